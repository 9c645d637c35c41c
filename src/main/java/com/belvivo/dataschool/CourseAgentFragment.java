/*
 * Lets the user set a name for each of ten course slots per day, browsing one week at a time.
 * buildDayBar creates a row of seven day cells, and displayWeek fills them for a chosen date. That
 * date is kept in the calendar field and as a millisecond tag on dateTextView, which deleteAgent
 * and openTeacherPicker read. Tapping a slot launches TeacherPickActivity for a result, and
 * onActivityResult adds or updates the entry for that date and slot in agentDataList, the same
 * list the adapter was built with. Swiping a row deletes its entry, and the save button sorts the
 * list, returns it to the host activity and finishes it.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.util.DsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class CourseAgentFragment extends CommonFragment {
    private static final String TAG = CourseAgentFragment.class.getSimpleName();

    private LinearLayout dayBarContainer = null;
    /**
     * Tracks the selected day. The week arrows move it by seven days and tapping a day cell sets
     * it to that cell's date, so it stays inside the week on screen.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView dateTextView = null;
    private RecyclerView recyclerView = null;
    private CourseAgentPickerAdapter adapter = null;
    private SwipeController swipeController = null;
    /**
     * Read by the adapter through the same reference. onActivityResult updates an existing entry
     * for the same date and slot instead of adding a second one.
     */
    private ArrayList<CourseAgentData> agentDataList = null;

    // Returns the year that the week of the given calendar belongs to
    private static int weekYear(Calendar c) {
        int year = c.get(Calendar.YEAR);
        int week = c.get(Calendar.WEEK_OF_YEAR);
        // WEEK_OF_YEAR wraps at new year. A late-December day in the week that holds the first of
        // January reports week 1 and belongs to the next year. An early-January day still in the
        // previous year's last week reports 52 or 53 and belongs to the previous year.
        if (c.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1)
            return year + 1;
        if (c.get(Calendar.MONTH) == Calendar.JANUARY && week > 50)
            return year - 1;
        return year;
    }

    // Fills the day bar with the dates of the given week and refreshes the selected day
    private void displayWeek(int week, int year) {
        // Builds a calendar positioned at the start of the given week, using Sunday as the
        // first day of week. The seven day cells are then filled in order from that day.
        Calendar cal = Calendar.getInstance();
        // clear() resets the date fields but keeps this first-day setting, so the week lookup
        // below stays Sunday-based.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.clear();
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.set(Calendar.YEAR, year);
        // Each cell gets its date tag before the selected check, so later clicks and deletes read
        // the right millis. The selected cell keeps its weekday across weeks, so moving one week
        // shifts the label by seven days.
        for (int i = 0; i < 7; i++) {
            TextView dayTextView = (TextView) dayBarContainer.getChildAt(i);
            dayTextView.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            dayTextView.setTag(R.id.tag_key_date, cal.getTimeInMillis());
            // Only the highlighted cell updates the label, its tag and the adapter. If no cell is
            // selected, they keep their old date.
            if (dayTextView.isSelected()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                dateTextView.setText(dateFormat.format(cal.getTime()));
                dateTextView.setTag(R.id.tag_key_date, cal.getTimeInMillis());
                adapter.setSelectedDate(cal.getTimeInMillis());
                recyclerView.smoothScrollToPosition(0);
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void deleteAgent(int pos) {
        // The date comes from the label's tag, which displayWeek or onClick set. buildDayBar
        // always selects one of the seven cells, so the tag exists before any swipe.
        long selectedDate = (long) dateTextView.getTag(R.id.tag_key_date);
        for (int i = 0; i < agentDataList.size(); ++i) {
            CourseAgentData data = agentDataList.get(i);
            // pos is the swiped row, matched as the slot number. Only the first matching entry is
            // removed.
            if ((data.getDate() == selectedDate) && (data.getCourseNumber() == pos)) {
                agentDataList.remove(i);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void openTeacherPicker(int pos) {
        Intent intent = new Intent(getActivity(), TeacherPickActivity.class);
        // The extras carry everything already in the fragment's arguments, such as any list passed
        // in, plus the slot and date. These two keys are written into the arguments bundle itself.
        Bundle arguments = getArguments();
        arguments.putInt("position", pos);
        arguments.putLong("date", (long) dateTextView.getTag(R.id.tag_key_date));
        // The picker's title formats which_course with pos+1, so row 3 yields the string for 4.
        AttendanceData data = new AttendanceData(String.format(getString(R.string.which_course), pos+1));
        arguments.putParcelable(AttendanceData.class.getSimpleName(), data);
        intent.putExtras(arguments);
        // 1000 is the only request code onActivityResult handles.
        startActivityForResult(intent, 1000);
    }

    private void buildDayBar() {
        // Clearing first lets this run from both onCreateView and onInitViews without stacking
        // extra cells.
        dayBarContainer.removeAllViews();
        // Sizes scale against a nominal width, 720 in portrait and 1280 otherwise, not the real
        // screen width.
        int screenWidth = 1280;
        int orientation = rootView.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            screenWidth = 720;
        }
        int margin = scaleToScreen(getResources(), 10, screenWidth);
        for (int i = 0; i < 7; i++) {
            TextView dayTextView = new TextView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.setMargins(margin, margin, margin, margin);
            dayTextView.setLayoutParams(params);

            ColorStateList colors = ContextCompat.getColorStateList(getActivity(), R.color.green_fontcolor_selector);
            dayTextView.setTextColor(colors);
            dayTextView.setBackgroundResource(R.drawable.green_day_bg_selector);
            int dayTextSize = scaleToScreen(getResources(), 30, screenWidth);
            dayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayTextSize);
            dayTextView.setGravity(Gravity.CENTER);
            // The index tag marks day cells for onClick's default branch.
            dayTextView.setTag(R.id.tag_key_index, i);
            dayTextView.setOnClickListener(this);
            dayBarContainer.addView(dayTextView);
        }
        for (int i = 0; i < dayBarContainer.getChildCount(); i++) {
            TextView textView = (TextView) dayBarContainer.getChildAt(i);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one gives the
            // Sunday-first cell index: a Wednesday (4) selects cell 3.
            int today = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (today == i)
                textView.setSelected(true);
            else
                textView.setSelected(false);
        }
        // Sunday-first numbering must be set before WEEK_OF_YEAR is read, so the week number
        // matches the Sunday-based calendar in displayWeek.
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        displayWeek(calendar.get(Calendar.WEEK_OF_YEAR), weekYear(calendar));
    }

    private void applyStyles() {
        int screenWidth = 1280;
        int orientation = rootView.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            screenWidth = 720;
        }
        // Header rows, day names, arrows and date label are scaled against the same nominal width
        // as the day bar.
        layoutView(screenWidth, rootView, R.id.what_day_bar_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(screenWidth, rootView, R.id.sunday_textView, 32, null);
        CommonFragment.layoutText(screenWidth, rootView, R.id.monday_textView, 32, null);
        CommonFragment.layoutText(screenWidth, rootView, R.id.tuesday_textView, 32, null);
        CommonFragment.layoutText(screenWidth, rootView, R.id.wednesday_textView, 32, null);
        CommonFragment.layoutText(screenWidth, rootView, R.id.thursday_textView, 32, null);
        CommonFragment.layoutText(screenWidth, rootView, R.id.friday_textView, 32, null);
        CommonFragment.layoutText(screenWidth, rootView, R.id.saturday_textView, 32, null);
        layoutView(screenWidth, rootView, R.id.day_bar_container, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(screenWidth, rootView, R.id.date_bar_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(screenWidth, rootView, R.id.last_week_imageView, 120, 60, 10, 0, 0, 0, 0, 0, 0, 0);
        layoutView(screenWidth, rootView, R.id.next_week_imageView, 120, 60, 0, 0, 10, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(screenWidth, rootView, R.id.date_textView, 32, null);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
    }

    @Override
    public void onInitViews() {
        // Reattaches the adapter and rebuilds the day bar, so the selection returns to the
        // calendar's weekday.
        recyclerView.setAdapter(adapter);
        buildDayBar();
        setTitleBar(true, getString(R.string.class_agent), getString(R.string.save));
        applyStyles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 1000) {
            Bundle extras = data.getExtras();
            AttendanceData attendanceData = extras.getParcelable(AttendanceData.class.getSimpleName());
            int position = extras.getInt("position");
            long date = extras.getLong("date");
            // The picker's selected value becomes the slot's course name for that date.
            CourseAgentData agentData = new CourseAgentData(date, position, attendanceData.getSelectedValue());
            boolean modify = false;
            // An entry with the same date and slot is updated in place. Otherwise a new one is
            // appended, so repeated picks for one slot don't add duplicates.
            for (int i = 0; i < agentDataList.size(); ++i) {
                CourseAgentData cad = agentDataList.get(i);
                if ((cad.getDate() == agentData.getDate())
                        && (cad.getCourseNumber() == agentData.getCourseNumber())) {
                    cad.setCourseName(agentData.getCourseName());
                    modify = true;
                    break;
                }
            }
            if (!modify) {
                agentDataList.add(agentData);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees each click first. Then this switch handles the save button, the week
        // arrows and the day cells.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn: {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The list is sorted in CourseAgentData's natural order before it goes back as the
                // activity's result.
                Collections.sort(agentDataList);
                bundle.putParcelableArrayList(CourseAgentData.class.getSimpleName(), agentDataList);
                intent.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
            break;
            case R.id.last_week_imageView: {
                // Moving by a week keeps the weekday. weekYear supplies the matching year when the
                // move crosses new year.
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                displayWeek(calendar.get(Calendar.WEEK_OF_YEAR), weekYear(calendar));
            }
            break;
            case R.id.next_week_imageView: {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
                displayWeek(calendar.get(Calendar.WEEK_OF_YEAR), weekYear(calendar));
            }
            break;
            default: {
                // Only day cells carry an index tag, so any other view reaching this branch is
                // ignored.
                Integer idx = (Integer) v.getTag(R.id.tag_key_index);
                if (idx != null) {
                    for (int i = 0; i < dayBarContainer.getChildCount(); i++) {
                        TextView textView = (TextView) dayBarContainer.getChildAt(i);
                        if (i == idx) {
                            textView.setSelected(true);
                            long millis = (long) textView.getTag(R.id.tag_key_date);
                            // The calendar jumps to the tapped day so the week arrows move from
                            // it.
                            calendar.setTimeInMillis(millis);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
                            dateTextView.setText(dateFormat.format(calendar.getTime()));
                            dateTextView.setTag(R.id.tag_key_date, millis);
                            adapter.setSelectedDate(millis);
                            recyclerView.smoothScrollToPosition(0);
                        } else {
                            textView.setSelected(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_which_course, container, false);

        // Starts from any list passed in the arguments, or from an empty one. getArguments must
        // not return null here.
        agentDataList = getArguments().getParcelableArrayList(CourseAgentData.class.getSimpleName());
        if (agentDataList == null)
            agentDataList = new ArrayList<>();

        dayBarContainer = (LinearLayout) findViewById(R.id.day_bar_container);
        findViewById(R.id.last_week_imageView).setOnClickListener(this);
        findViewById(R.id.next_week_imageView).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.which_course_recyclerView);
        // The adapter starts with date 0 until buildDayBar sets the real day. It takes
        // agentDataList by reference, so the fragment's edits show after notifyDataSetChanged.
        if (adapter == null) {
            adapter = new CourseAgentPickerAdapter(0, agentDataList);
            adapter.setOnItemClickListener(new CourseAgentPickerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    openTeacherPicker(position);
                }
            });
        }
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        // The swipe's delete action reports the row position, which deleteAgent treats as the slot
        // number.
        swipeController = new SwipeController(getContext(), new SwipeListener() {
            @Override
            public void onDelete(int pos) {
                DsLog.logInfo(TAG, "onRightClicked = " + pos);
                deleteAgent(pos);
            }
        }, getString(R.string.delete), 4);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Lets the swipe controller draw on the list's canvas beneath the rows on every redraw.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // dateTextView and the adapter must exist before buildDayBar, because displayWeek writes
        // the selected date to both.
        dateTextView = (TextView) findViewById(R.id.date_textView);

        buildDayBar();
        setTitleBar(true, getString(R.string.class_agent), getString(R.string.save));
        applyStyles();

        return rootView;
    }
}
