/*
 * A form that collects start and end times, a type, a day, hour and minute duration, a
 * description, per-item agent choices, course agents and up to six photos, and submits them to the
 * server. onCreateView binds the views and restores values still held in fields. It also sends the
 * first requests: the agent works list (code 22, only when empty) and the duration model (code
 * 60). Each request passes a code and an incremented state to ApiRequester, and onResponse
 * switches on that code to fill caches, open pickers or report errors. On submit, the form is
 * validated and turned into JSON, and SubmitLeaveTask encodes the photos off the main thread
 * before posting everything with code 25. Type and agent lists are shared through AppMenuCache
 * static fields, and the teacher list is cached on the fragment after the first fetch.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.data.WorkData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fields below outlive the view, so values kept here are written back when onCreateView runs
 * again.
 */
public class LeaveFragment extends CommonFragment {

    private static final String TAG = LeaveFragment.class.getSimpleName();

    TextView startTimeView = null;
    /**
     * Copy of the start view's text, set by TimePickerListener and used to restore the view after
     * recreation; endTimeText works the same way for the end view.
     */
    String startTimeText = null;
    TextView endTimeView = null;
    String endTimeText = null;
    /**
     * Date and time parts written by DatePickerListener and TimePickerListener while a pick is in
     * progress; the month is already 1-based.
     */
    int pickedYear;
    int pickedMonth;
    int pickedDay;
    int pickedHour;
    int pickedMinute;
    private TextView typeValueView = null;
    private EditText descriptionEditText = null;
    private EditText dayEditText = null;
    private EditText hourEditText = null;
    private EditText minuteEditText = null;
    private CheckBox deferCheckBox = null;
    private ListView agentListView = null;
    private AttendanceAdapter agentAdapter = null;
    private ListView classAgentListView = null;
    private CourseAgentAdapter classAgentAdapter = null;
    private GridView uploadGridView;
    private ImageGridAdapter uploadAdapter;
    /**
     * Holds whichever list dialog is open, either the type list or the photo source list; item
     * handlers null it after dismissing so a second tap does nothing.
     */
    private Dialog photoSourceDialog;
    private ProgressDialog uploadProgressDialog;
    private String fileUrl = null;
    /**
     * Per-form agent work items that the agent adapter displays; each item is newly constructed
     * from a cached record, and submitLeave reads each item's selected value.
     */
    private ArrayList<AttendanceData> attendanceList = new ArrayList<>();
    private AttendanceData selectedType = null;
    private ArrayList<TeacherData> teacherList = null;
    /**
     * Record passed to the teacher picker as the current choice; it is set from
     * AppMenuCache.attendanceRecords by list position, not from attendanceList.
     */
    private AttendanceData selectedTeacher = null;
    private ArrayList<CourseAgentData> courseAgentList = new ArrayList<>();

    /**
     * Gives every section label the same layout and text parameters against the given design
     * width.
     */
    private void layoutLabel(int designWidth, int viewId) {
        layoutView(designWidth, rootView, viewId, 0, 50, 0, 0, 0, 0, 30, 0, 0, 0);
        CommonFragment.layoutText(designWidth, rootView, viewId, 26, null);
    }

    /**
     * Clears the form after a successful submit and rebuilds the agent items from the cached
     * records, so earlier agent choices are dropped while the cache itself is left untouched.
     */
    private void resetForm() {
        startTimeView.setText("");
        startTimeText = null;
        endTimeView.setText("");
        endTimeText = null;
        typeValueView.setText("");
        dayEditText.setText("");
        hourEditText.setText("");
        minuteEditText.setText("");
        descriptionEditText.setText("");
        selectedType = null;
        if (AppMenuCache.attendanceRecords != null) {
            attendanceList.clear();
            for (AttendanceData attendanceData : AppMenuCache.attendanceRecords) {
                attendanceList.add(new AttendanceData(attendanceData));
            }
        }
        agentAdapter.notifyDataSetChanged();
        courseAgentList.clear();
        classAgentAdapter.notifyDataSetChanged();
        // The class agent list is now empty, so its height has to be recomputed from the new
        // count.
        updateClassAgentListHeight();
        selectedTeacher = null;
        uploadAdapter.clear();
    }

    /**
     * Checks the fields top to bottom and stops at the first empty one, showing only that field's
     * hint. For example, with both times set but no type chosen, only the type hint appears. It
     * does not check whether the hour and minute text is numeric.
     */
    private boolean validateForm() {
        boolean result = true;

        try {
            if (TextUtils.isEmpty(startTimeView.getText())) {
                throw new Exception(getString(R.string.leave_start_hint));
            }

            if (TextUtils.isEmpty(endTimeView.getText())) {
                throw new Exception(getString(R.string.leave_end_hint));
            }

            if (selectedType == null) {
                throw new Exception(getString(R.string.leave_type_hint));
            }

            if (TextUtils.isEmpty(dayEditText.getText())) {
                throw new Exception(getString(R.string.leave_total_day_hint));
            }

            if (TextUtils.isEmpty(hourEditText.getText())) {
                throw new Exception(getString(R.string.leave_total_hour_hint));
            }

            if (TextUtils.isEmpty(minuteEditText.getText())) {
                throw new Exception(getString(R.string.leave_total_minute_hint));
            }

            if (TextUtils.isEmpty(descriptionEditText.getText())) {
                throw new Exception(getString(R.string.leave_description_hint));
            }
        } catch (Exception ex) {
            result = false;
            showDialog(ex.getMessage());
        }

        return result;
    }

    /**
     * Lays out every view against a design width of 720 in portrait or 1280 otherwise, and wires
     * the click listeners for both time containers, the type dropdown and the submit button.
     */
    private void layoutViews() {
        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 1280;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        }

        this.layoutLabel(width, R.id.leave_start_label_textView);
        layoutView(width, rootView, R.id.leave_start_container, 0, 80, 0, 0, 0, 0, 30, 0, 0, 0);
        findViewById(R.id.leave_start_container).setOnClickListener(this);
        layoutView(width, rootView, R.id.leave_start_arrow_imageView, 12, 22, 30, 0, 30, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.leave_start_textView, 32, null);
        this.layoutLabel(width, R.id.leave_end_label_textView);
        layoutView(width, rootView, R.id.leave_end_container, 0, 80, 0, 0, 0, 0, 30, 0, 0, 0);
        findViewById(R.id.leave_end_container).setOnClickListener(this);
        layoutView(width, rootView, R.id.leave_end_arrow_imageView, 12, 22, 30, 0, 30, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.leave_end_textView, 32, null);
        this.layoutLabel(width, R.id.leave_type_label_textView);
        layoutView(width, rootView, R.id.leave_type_container, 0, 80, 0, 0, 0, 0, 30, 0, 30, 0);
        layoutView(width, rootView, R.id.type_dropdown_container, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        findViewById(R.id.type_dropdown_container).setOnClickListener(this);
        layoutView(width, rootView, R.id.type_dropdown_imageView, 48, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.type_value_textView, 26, null);
        layoutView(width, rootView, R.id.defer_checkBox, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.defer_checkBox, 28, null);
        layoutView(width, rootView, R.id.leave_time_unit_container, 0, 80, 0, 0, 0, 0, 30, 0, 30, 0);
        layoutView(width, rootView, R.id.leave_day_unit_editText, 60, 0, 0, 0, 0, 0, 0, 0, 10, 0);
        CommonFragment.layoutText(width, rootView, R.id.leave_day_unit_editText, 26, null);
        CommonFragment.layoutText(width, rootView, R.id.leave_day_unit_detail_textView, 30, null);
        layoutView(width, rootView, R.id.leave_hour_unit_editText, 80, 0, 0, 0, 0, 0, 20, 0, 10, 0);
        CommonFragment.layoutText(width, rootView, R.id.leave_hour_unit_editText, 26, null);
        CommonFragment.layoutText(width, rootView, R.id.leave_hour_unit_detail_textView, 30, null);
        layoutView(width, rootView, R.id.leave_minute_unit_editText, 80, 0, 0, 0, 0, 0, 20, 0, 10, 0);
        CommonFragment.layoutText(width, rootView, R.id.leave_minute_unit_editText, 26, null);
        CommonFragment.layoutText(width, rootView, R.id.leave_minute_unit_detail_textView, 30, null);
        this.layoutLabel(width, R.id.leave_content_label_textView);
        layoutView(width, rootView, R.id.leave_description_editText, 0, 200, 0, 0, 0, 0, 30, 30, 30, 30);
        CommonFragment.layoutText(width, rootView, R.id.leave_description_editText, 26, null);
        // The three list and grid heights depend on their current item counts, so they are set by
        // the update methods rather than fixed here.
        this.layoutLabel(width, R.id.leave_agent_label_textView);
        this.updateAgentListHeight();
        this.layoutLabel(width, R.id.leave_class_agent_label_textView);
        this.updateClassAgentListHeight();
        this.layoutLabel(width, R.id.leave_upload_pic_label_textView);
        this.updateUploadGridHeight();
        layoutView(width, rootView, R.id.submit_button, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.submit_button, 34, null);
        findViewById(R.id.submit_button).setOnClickListener(this);
    }

    private void showTypeDialog() {
        // This local name hides the field of the same name. It refers to the cached type
        // categories, not the per-form agent items.
        ArrayList<AttendanceData> attendanceList = AppMenuCache.attendanceList;
        if (attendanceList != null && attendanceList.size() != 0) {
            ArrayList<String> names = new ArrayList<String>();
            for (AttendanceData data : AppMenuCache.attendanceList) {
                names.add(data.getItemName());
            }

            photoSourceDialog = this.showListDialog(getString(R.string.select_type), names,
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (photoSourceDialog == null) {
                                return;
                            }
                            photoSourceDialog.dismiss();
                            photoSourceDialog = null;

                            // The position maps into AppMenuCache.attendanceList because the names
                            // were built from that list in the same order.
                            AttendanceData data = AppMenuCache.attendanceList.get(position);
                            selectedType = data;
                            typeValueView.setText(data.getItemName());
                        }
                    });
        }
    }

    /**
     * Sends the full teacher list and the current course agents to the picker; the returned list
     * arrives in onActivityResult under code 1001.
     */
    private void startCourseAgentPicker() {
        Intent intent = new Intent(this.getActivity(), CourseAgentPickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(TeacherData.class.getSimpleName(), this.teacherList);
        bundle.putParcelableArrayList(CourseAgentData.class.getSimpleName(), this.courseAgentList);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1001);
    }

    /**
     * The teacher picker gets the full teacher list plus the current record, and its result
     * returns under code 1000 to update one agent row.
     */
    private void startTeacherPicker() {
        Intent intent = new Intent(getActivity(), TeacherPickActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(TeacherData.class.getSimpleName(), teacherList);
        bundle.putParcelable(AttendanceData.class.getSimpleName(), selectedTeacher);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1000);
    }

    private void submitLeave() {
        hideSoftKeyboard();

        // Any earlier progress dialog is closed first so that only one stays on screen; a failure
        // while dismissing is ignored.
        ProgressDialog progressDialog = this.uploadProgressDialog;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        uploadProgressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        // Keeps the screen on while photos are encoded and uploaded, which can take a while.
        uploadProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Agent works
        JSONArray works = new JSONArray();
        if (attendanceList != null) {
            for (AttendanceData attendanceData : attendanceList) {
                // One entry per agent item, pairing its name with whatever value the user selected
                // for it.
                WorkData workData = new WorkData(attendanceData.getItemName(), attendanceData.getSelectedValue());
                works.put(workData.toJson());
            }
        }

        // Course agents
        JSONArray courses = new JSONArray();
        for (CourseAgentData data : courseAgentList) {
            courses.put(data.toJson(getActivity()));
        }

        // Runs on the thread pool executor rather than the default serial one, so it does not wait
        // behind other AsyncTasks. Start and end gain ":00" seconds, so a picked 09:05 is sent as
        // 09:05:00. The hour and minute text is parsed to int here on the main thread.
        new SubmitLeaveTask(works, courses,
                uploadAdapter.getImages(),
                startTimeView.getText().toString() + ":00",
                endTimeView.getText().toString() + ":00",
                selectedType.getItemValue(),
                dayEditText.getText().toString(),
                Integer.valueOf(hourEditText.getText().toString()),
                Integer.valueOf(minuteEditText.getText().toString()),
                deferCheckBox.isChecked(),
                descriptionEditText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sizes the course agent list to fit all rows, so the list itself never scrolls. For example,
     * 3 rows with a 2-pixel divider give 80 times 3 plus 2 times 2, which is 244. The method also
     * refreshes the upload grid's vertical spacing.
     */
    private void updateClassAgentListHeight() {
        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 1280;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        }

        int space = scaleToScreen(getResources(), 6, width);
        uploadGridView.setVerticalSpacing(space);

        int count = classAgentAdapter.getCount();
        int dividerHeight = ViewUtil.dpToPx(getResources(), 1);
        int height = 80 * count + dividerHeight * (count - 1);
        layoutView(width, rootView, R.id.leave_class_agent_listView, 0, height, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private void updateUploadGridHeight() {
        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 1280;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        }

        int space = scaleToScreen(getResources(), 6, width);
        uploadGridView.setVerticalSpacing(space);

        int count = uploadAdapter.getCount();
        // Rows are the item count divided by 4, rounded up. For example, 5 cells give 2 rows, and
        // 2 times 168 plus 1 times 6 gives a height of 342. The count includes the trailing cell
        // that the click handler treats as the add button.
        int row = count / 4 + (count % 4 == 0 ? 0 : 1);
        int thumbHeight = 168;
        int thumbSpace = 6;
        int gridHeight = row * thumbHeight + (row - 1) * thumbSpace;
        DsLog.logInfo(TAG, "row = " + row + ", height = " + gridHeight);


        layoutView(width, rootView, R.id.leave_upload_pic_gridView, 0, gridHeight, 14, 14, 14, 14, 0, 0, 0, 0);
    }

    /**
     * Uses the same row formula as the class agent list, but counts the agent works adapter.
     */
    private void updateAgentListHeight() {
        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 1280;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        }

        int space = scaleToScreen(getResources(), 6, width);
        uploadGridView.setVerticalSpacing(space);

        int count = agentAdapter.getCount();
        int dividerHeight = ViewUtil.dpToPx(getResources(), 1);
        int height = 80 * count + dividerHeight * (count - 1);
        layoutView(width, rootView, R.id.leave_agent_listView, 0, height, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Handles each server reply by the request code it was sent with; 10000 is the success code
     * checked in each branch. Any exception is only logged, so the screen stays as it was.
     */
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 21:
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        JSONArray categoryArray = response.getBodyArray();
                        if (categoryArray != null && categoryArray.length() > 0) {
                            // A fresh list replaces the cache only when the reply holds items.
                            // Entries that fail to parse are logged and skipped, and the dialog
                            // opens with whatever was cached.
                            AppMenuCache.attendanceList = new ArrayList<>();
                            for (int i = 0; i < categoryArray.length(); i++) {
                                try {
                                    AppMenuCache.attendanceList.add(new AttendanceData(categoryArray.getJSONObject(i)));
                                } catch (JSONException ex) {
                                    DsLog.logError(TAG, ex.toString());
                                }
                            }
                        }

                        this.showTypeDialog();
                    } else {
                        this.showDialog(response.getMessage());
                    }
                    break;
                case 22:
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        JSONArray categoryItems = response.getBodyArray();
                        if (categoryItems != null && categoryItems.length() > 0) {
                            // Cache and form each get their own objects built from the same JSON,
                            // so choices made in the form do not change the cached records that
                            // resetForm later copies.
                            AppMenuCache.attendanceRecords = new ArrayList<>();
                            attendanceList = new ArrayList<>();
                            for (int i = 0; i < categoryItems.length(); i++) {
                                try {
                                    AppMenuCache.attendanceRecords.add(new AttendanceData(categoryItems.getJSONObject(i)));
                                    attendanceList.add(new AttendanceData(categoryItems.getJSONObject(i)));
                                } catch (JSONException ex) {
                                    DsLog.logError(TAG, ex.toString());
                                }
                            }

                            agentAdapter.setItems(attendanceList);
                            this.updateAgentListHeight();
                        }
                    } else {
                        this.showDialog(response.getMessage());
                    }
                    break;
                case 23:
                case 24:
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        JSONArray teachers = JsonUtils.getJSONArray(response.getBody(), "Teachers");
                        if (teachers != null && teachers.length() > 0) {
                            teacherList = new ArrayList<>();
                            for (int i = 0; i < teachers.length(); i++) {
                                try {
                                    TeacherData data = new TeacherData(this.getContext(), teachers.getJSONObject(i));
                                    String firstLetter = data.getFirstLetter();
                                    // Teachers whose first letter is not A to Z are grouped under
                                    // "#" so the sorted picker can index them.
                                    if (!firstLetter.matches("[A-Z]")) {
                                        firstLetter = "#";
                                    }
                                    data.setSortLetters(firstLetter);
                                    teacherList.add(data);
                                } catch (JSONException ex) {
                                    DsLog.logError(TAG, ex.toString());
                                }
                            }

                            if (teacherList.size() != 0) {
                                Collections.sort(teacherList);
                                // Code 23 came from an agent row tap and 24 from a course agent
                                // tap, so the same teacher fetch continues to whichever picker
                                // started it.
                                if (msg.what == 23) {
                                    this.startTeacherPicker();
                                } else {
                                    this.startCourseAgentPicker();
                                }
                            }
                        }
                    } else {
                        this.showDialog(response.getMessage());
                    }
                    break;
                case 60:
                    clearActivityState();
                    if (response.getErrorCode() != 10000) {
                        DsLog.logError(TAG, "REQUEST_GET_ATTENDANCE_MODEL, " + response.getMessage());
                    } else {
                        String providedModel = JsonUtils.getString(response.getBody(), "modelName", "");
                        // Only the ShowHour model lets the user enter hours and minutes. Any other
                        // model fixes both to "0" and disables them, which still passes
                        // validateForm and parses as 0 on submit.
                        if ("ShowHour".equals(providedModel)) {
                            hourEditText.setText("");
                            hourEditText.setEnabled(true);
                            minuteEditText.setText("");
                            minuteEditText.setEnabled(true);
                        } else {
                            hourEditText.setText("0");
                            hourEditText.setEnabled(false);
                            minuteEditText.setText("0");
                            minuteEditText.setEnabled(false);
                        }
                    }
                    break;
                case 25:
                    // The submit flow uses its own progress dialog instead of clearActivityState,
                    // so it is closed here before the result is shown.
                    if (uploadProgressDialog != null) {
                        uploadProgressDialog.dismiss();
                    }

                    if (response.getErrorCode() == 10000) {
                        resetForm();
                        showDialog(getString(R.string.submit_success));
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
                case 17:
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        String url = JsonUtils.getString(response.getBody(), "url", null);
                        if (url != null) {
                            // A relative address is made absolute by prefixing the server. The
                            // result is kept in fileUrl so later title button taps open it without
                            // another request.
                            if (!url.startsWith("http")) {
                                url = AppHelper.getServer(getActivity()) + url;
                            }
                            fileUrl = url;
                            this.openWebPage(url, getString(R.string.check));
                        }
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
            }
        } catch (Exception ex) {
            DsLog.logError(TAG, "handleMessage, " + ex.toString());
        }
    }

    /**
     * A new Calendar supplies today's date as the dialog default and the current time for the time
     * dialog that follows.
     */
    public void showDatePicker(TextView view) {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this.getActivity(),
                new DatePickerListener(this, view, calendar), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Repeats the grid spacing, adapter, title bar and layout setup done at the end of
     * onCreateView.
     */
    @Override
    public void onInitViews() {
        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 1280;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        }
        int space = scaleToScreen(getResources(), 6, width);
        uploadGridView.setVerticalSpacing(space);
        uploadGridView.setAdapter(uploadAdapter);

        this.setTitleBar(Boolean.valueOf(true),
                getArguments().getString("Title"),
                getString(R.string.check));

        this.layoutViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // 601: photo taken with the camera, 600: photos picked from the album
            if (requestCode == 601 || requestCode == 600) {
                ArrayList<Image> images = null;
                if (requestCode == 601) {
                    // The camera writes to a shared temporary file, which is renamed to a
                    // millisecond-stamped JPEG in the app folder so the next capture cannot
                    // overwrite it.
                    File tempFile = AppHelper.getTempPhotoFile();
                    if (tempFile == null || !tempFile.exists()) {
                        return;
                    }

                    File dstFile = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    tempFile.renameTo(dstFile);

                    images = new ArrayList<Image>();
                    // The camera result is wrapped as a single Image with only its path set, so it
                    // is handled the same way as album picks.
                    images.add(new Image(0, null, dstFile.getAbsolutePath(), true));
                } else if (requestCode == 600) {
                    if (data != null) {
                        images = data.getParcelableArrayListExtra("images");
                    }
                }

                if (images != null && images.size() > 0) {
                    // New photos are appended to the adapter's existing list when it has one;
                    // otherwise that list becomes the adapter's list.
                    final ArrayList<Image> arrayList = uploadAdapter.getImages();
                    if (arrayList == null) {
                        uploadAdapter.setImages(images);
                    } else {
                        for (Image image : images) {
                            arrayList.add(image);
                        }
                    }

                    uploadAdapter.notifyDataSetChanged();
                    this.updateUploadGridHeight();
                }
            } else if (requestCode == 1000) {
                DsLog.logInfo(TAG, "requestCode == REQUEST_SELECT_TEACHER");
                // The teacher picker returns one updated record, and the adapter matches it
                // against its own items.
                AttendanceData attendanceData = data.getExtras().getParcelable(AttendanceData.class.getSimpleName());
                agentAdapter.updateItem(attendanceData);
            } else if (requestCode == 1001) {
                DsLog.logInfo(TAG, "requestCode == REQUEST_SELECT_COURSE_TEACHER");
                // The field is replaced by the picker's list, so submitLeave and the next picker
                // launch both use the returned selection.
                courseAgentList = data.getExtras().getParcelableArrayList(CourseAgentData.class.getSimpleName());
                classAgentAdapter.setCourseAgents(courseAgentList);
                this.updateClassAgentListHeight();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.leave_end_container:
                this.showDatePicker(this.endTimeView);
                break;
            case R.id.leave_start_container:
                this.showDatePicker(this.startTimeView);
                break;
            case R.id.type_dropdown_container:
                // As in showTypeDialog, this local refers to the cached type categories. The
                // request is sent only when that cache is empty, and its reply opens the dialog
                // under code 21.
                ArrayList<AttendanceData> attendanceList = AppMenuCache.attendanceList;
                if (attendanceList != null && attendanceList.size() > 0) {
                    this.showTypeDialog();
                } else {
                    this.enableActivityFlag();
                    new ApiRequester(getActivity()).getAttendanceCategories(handler, 21, ++state);
                }
                break;
            case R.id.submit_button:
                if (this.validateForm()) {
                    this.submitLeave();
                }
                break;
            case R.id.title_right_btn:
                // The title button opens the page address cached by a code 17 reply, or requests
                // it once when none is stored yet.
                if (fileUrl != null) {
                    this.hideSoftKeyboard();
                    this.openWebPage(fileUrl, getString(R.string.check));
                } else {
                    this.enableActivityFlag();
                    new ApiRequester(getActivity()).getViewPage(handler, 17, ++state);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance can outlive its view, so the text and type kept in fields are
        // written back into the freshly inflated views.
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_leave, container, false);
        startTimeView = (TextView) findViewById(R.id.leave_start_textView);
        if (!TextUtils.isEmpty(startTimeText)) {
            startTimeView.setText(startTimeText);
        }

        endTimeView = (TextView) findViewById(R.id.leave_end_textView);
        if (!TextUtils.isEmpty(endTimeText)) {
            endTimeView.setText(endTimeText);
        }
        typeValueView = (TextView) findViewById(R.id.type_value_textView);
        if (selectedType != null) {
            typeValueView.setText(selectedType.getItemName());
        }

        dayEditText = (EditText) findViewById(R.id.leave_day_unit_editText);
        hourEditText = (EditText) findViewById(R.id.leave_hour_unit_editText);
        minuteEditText = (EditText) findViewById(R.id.leave_minute_unit_editText);
        deferCheckBox = (CheckBox) findViewById(R.id.defer_checkBox);
        descriptionEditText = (EditText) findViewById(R.id.leave_description_editText);

        agentListView = (ListView) findViewById(R.id.leave_agent_listView);
        // The adapter is built once per fragment and reused after the view is recreated. While it
        // has no items, the agent works are fetched under code 22.
        if (agentAdapter == null) {
            if (AppMenuCache.attendanceRecords != null) {
                attendanceList.clear();
                for (AttendanceData attendanceData : AppMenuCache.attendanceRecords) {
                    attendanceList.add(new AttendanceData(attendanceData));
                }
            }

            agentAdapter = new AttendanceAdapter(this.getActivity(), attendanceList);
        }

        if (agentAdapter.getCount() == 0) {
            this.enableActivityFlag();
            new ApiRequester(getActivity()).getAttendanceWorks(handler, 22, ++state);
        }

        agentListView.setAdapter(agentAdapter);
        agentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record comes from the cache by list position. Teachers are fetched only when
                // none are cached, and the picker then opens from the code 23 reply.
                selectedTeacher = AppMenuCache.attendanceRecords.get(position);
                if (teacherList != null && teacherList.size() != 0) {
                    startTeacherPicker();
                } else {
                    enableActivityFlag();
                    new ApiRequester(getActivity()).getTeachers(handler, 23, ++state);
                }
            }
        });

        classAgentListView = (ListView) findViewById(R.id.leave_class_agent_listView);
        classAgentAdapter = new CourseAgentAdapter(this.getActivity(), courseAgentList);
        classAgentListView.setAdapter(classAgentAdapter);
        classAgentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (teacherList != null && teacherList.size() != 0) {
                    startCourseAgentPicker();
                } else {
                    enableActivityFlag();
                    new ApiRequester(getActivity()).getTeachers(handler, 24, ++state);
                }
            }
        });

        this.uploadGridView = (GridView) this.findViewById(R.id.leave_upload_pic_gridView);
        uploadGridView.setNumColumns(4);

        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 1280;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        }
        int space = scaleToScreen(getResources(), 6, width);
        uploadGridView.setVerticalSpacing(space);

        if (uploadAdapter == null) {
            // Starts with no images and a thumbnail size of 168, which matches the row height used
            // in updateUploadGridHeight.
            uploadAdapter = new ImageGridAdapter(getActivity(), null, 168, true);
        }

        uploadGridView.setAdapter(uploadAdapter);
        uploadGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last cell is the add button. A count of 7 means 6 photos plus that cell, so
                // the limit is reached.
                if (position == uploadAdapter.getCount() - 1) {
                    int maxImages = 6;
                    if (uploadAdapter.getCount() >= maxImages + 1) {
                        showDialog(String.format(getString(R.string.pic_limit), maxImages));
                        return;
                    }

                    ArrayList<String> itemList = new ArrayList<String>();
                    String[] photoSources = getResources().getStringArray(R.array.photo_from_array);
                    for (int i = 0; i < photoSources.length; i++) {
                        itemList.add(photoSources[i]);
                    }

                    photoSourceDialog = showListDialog(getString(R.string.photo_select), itemList, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (photoSourceDialog == null) {
                                return;
                            }
                            photoSourceDialog.dismiss();
                            photoSourceDialog = null;

                            if (position == 0) {
                                // The album may add only the remaining slots. For example, 2
                                // photos already chosen leave 6 minus 2, which is 4.
                                int pickCount = uploadAdapter.getImages() == null ? 0 : uploadAdapter.getImages().size();
                                int maxImages = 6;
                                int limit = maxImages - pickCount;
                                openAlbum(limit);
                            } else {
                                openCamera();
                            }

                        }
                    });
                } else {
                    Image image = (Image) uploadAdapter.getItem(position);
                    DsLog.logInfo(TAG, "path = " + ((Image) uploadAdapter.getItem(position)).path);
                    showImageDialog(image.path);
                }
            }
        });

        // The duration model is requested every time the view is created, so the hour and minute
        // fields match the server's current setting.
        new ApiRequester(getActivity()).getAttendanceModel(handler, 60, ++state);

        this.setTitleBar(Boolean.valueOf(true),
                getArguments().getString("Title"),
                getString(R.string.check));

        this.layoutViews();

        return rootView;
    }

    /**
     * Holds a copy of the form values taken on the main thread. It encodes the photos in the
     * background and sends the request on the main thread once they are ready.
     */
    public class SubmitLeaveTask extends AsyncTask<String, Void, JSONArray> {

        private JSONArray agentsJson;
        private JSONArray courseAgentsJson;
        private ArrayList<Image> images;
        private String startTime;
        private String endTime;
        private String leaveTypeId;
        private String dayCount;
        private int hourCount;
        private int minuteCount;
        private boolean deferred;
        private String description;

        public SubmitLeaveTask(JSONArray works, JSONArray courses, ArrayList<Image> images, String startTime,
                               String endTime, String leaveTypeId, String dayCount, int hourCount, int minuteCount, boolean deferred, String description) {
            agentsJson = works;
            courseAgentsJson = courses;
            this.images = images;
            this.startTime = startTime;
            this.endTime = endTime;
            this.leaveTypeId = leaveTypeId;
            this.dayCount = dayCount;
            this.hourCount = hourCount;
            this.minuteCount = minuteCount;
            this.deferred = deferred;
            this.description = description;
        }

        /**
         * Decodes only the bounds first, then chooses a power-of-two sample size that aims for at
         * most 1024 by 1024 pixels. It decodes at that size and rotates the image by the EXIF
         * angle. If reading the orientation fails, the decoded but unrotated bitmap is still
         * returned.
         */
        private Bitmap decodeSampledBitmap(String path) {
            Bitmap result = null;
            try {
                BitmapFactory.Options bopts = new BitmapFactory.Options();
                bopts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, bopts);

                final int MIN_SIDE_LENGTH = -1;
                final int MAX_NUM_OF_PIXELS = 1024 * 1024;
                int sampleSize = BitmapSizing
                        .roundToPowerOfTwo(bopts, MIN_SIDE_LENGTH, MAX_NUM_OF_PIXELS);
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = sampleSize;

                result = BitmapFactory.decodeFile(path, decodeOptions);

                final int orientation = requestOrientation(path);
                if (orientation > 0) {
                    final Matrix m = new Matrix();
                    m.postRotate(orientation);
                    result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
                            result.getHeight(), m, true);
                }
            } catch (Exception ex) {
                DsLog.logError(TAG, ex.toString());
                ex.printStackTrace();
            }

            return result;
        }

        /**
         * Maps the EXIF rotate tags to 90, 180 or 270 degrees. Any other value gives -1, which the
         * caller treats as no rotation.
         */
        private int requestOrientation(String path) throws IOException {
            int result = -1;
            final Uri targetUri = Uri.fromFile(new File(path));

            ExifInterface ei = new ExifInterface(targetUri.getPath());
            String orientation = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                result = 90;
            } else if (orientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                result = 180;
            } else if (orientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                result = 270;
            }

            return result;
        }

        @Override
        protected JSONArray doInBackground(final String... strings) {
            JSONArray photoArray = new JSONArray();
            if (images != null && images.size() > 0) {
                // A photo that fails to decode or encode is logged and skipped, so the array can
                // hold fewer entries than images. Each bitmap is recycled in finally to free its
                // memory before the next one is decoded.
                for (int i = 0; i < images.size(); i++) {
                    Bitmap bitmap = null;
                    try {
                        DsLog.logInfo(TAG, images.get(i).path);
                        bitmap = this.decodeSampledBitmap(images.get(i).path);
                        if (bitmap != null) {
                            photoArray.put(ViewUtil.encodeBitmapToBase64(bitmap));
                        }
                    } catch (Exception ex) {
                        DsLog.logError(TAG, ex.toString());
                        ex.printStackTrace();
                    } finally {
                        if (bitmap != null) {
                            try {
                                bitmap.recycle();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }

            return photoArray;
        }

        @Override
        protected void onPostExecute(final JSONArray photoArray) {
            super.onPostExecute(photoArray);

            // The deferred flag is sent as "1" or "0". The reply returns to onResponse under code
            // 25, which closes the progress dialog.
            new ApiRequester(getActivity()).submitAttendance(handler, 25, ++state,
                    startTime, endTime, leaveTypeId, dayCount, hourCount, minuteCount, Integer.toString(this.deferred ? 1 : 0), description,
                    agentsJson, photoArray, courseAgentsJson);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
