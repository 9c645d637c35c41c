/*
 * Shows a searchable, letter-indexed list of teachers taken from the fragment arguments and
 * returns the picked teacher to the host activity as its result. onCreateView reads the
 * AttendanceData and the teacher list, connects the search box to filterTeachers and the side bar
 * to the adapter's section positions, and installs the item click handler. That handler writes the
 * teacher's name into the shared attendanceData. Then, depending on whether a "position" argument
 * was given and how many classes the school profile has, it either finishes at once or first asks
 * for a class in a list dialog and appends that class name. The result bundle always carries
 * attendanceData under its simple class name, plus "position" and a nonzero "date" when they
 * apply.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.util.AppHelper;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.TeacherListAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class TeacherPickFragment extends CommonFragment {

    private ListView listView;
    private EditText searchEditText;
    private SideBar sideBar;
    private TextView dialogTextView;
    private TeacherListAdapter adapter;
    /**
     * Filled from the arguments in onCreateView, which must run before onInitViews because
     * onInitViews reads its item name for the title.
     */
    private AttendanceData attendanceData = null;
    /**
     * The full, unfiltered list; the adapter is switched back to it whenever the search box
     * becomes empty.
     */
    private ArrayList<TeacherData> teacherList = null;
    /**
     * The class picker dialog while it is open; it is set to null on the first choice so that a
     * second tap in the same dialog returns early.
     */
    private Dialog currentDialog;

    /**
     * Uses a reference width of 720 in portrait and 1280 in any other orientation, and passes it
     * to the inherited layoutView and layoutText to size the search icon, the search field and its
     * text; rootView must already be inflated.
     */
    private void adjustLayout() {
        int screenWidth = 720;
        Resources res = rootView.getResources();
        if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = 1280;
        }

        layoutView(screenWidth, rootView, R.id.search_imageView, 50, 50, 10, 0, 0, 0, 0, 0, 0, 0);
        layoutView(screenWidth, rootView, R.id.search_editText, 0, 80, 0, 0, 0, 0, 70, 0, 20,0);
        layoutText(screenWidth, rootView, R.id.search_editText, 30, null);
    }

    /**
     * Case-insensitive substring match on teacher names: both sides are upper-cased with Locale.US
     * so the device locale cannot change the result. For example, "li" becomes "LI" and matches
     * both "Li Ming" and "Ali". The result keeps the list order, and the contains check adds an
     * entry equal to one already added only once.
     */
    private ArrayList<TeacherData> filterTeachers(String keyword) {
        String upperCaseKeyword = keyword.toUpperCase(Locale.US);
        ArrayList<TeacherData> result = new ArrayList<>();

        for(TeacherData p : teacherList) {
            String value = p.getName().toUpperCase(Locale.US);
            if (value.contains(upperCaseKeyword) && !result.contains(p)) {
                result.add(p);
            }
        }

        return result;
    }

    /**
     * This fragment sends no HTTP requests, so the callback has nothing to handle.
     */
    @Override
    public void onResponse(Message msg, HttpResponse httpResponse) {
    }

    /**
     * Repeats the title and layout setup from the end of onCreateView.
     */
    @Override
    public void onInitViews() {
        setTitleBar(true, attendanceData.getItemName(), null);
        adjustLayout();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_teacher_pick, container, false);
        searchEditText = (EditText) findViewById(R.id.search_editText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than s; both hold the same text once the edit is
                // done.
                String keyword = TeacherPickFragment.this.searchEditText.getText().toString();
                ArrayList<TeacherData> filteredList;
                // An empty box restores the original list object instead of filtering with an
                // empty keyword.
                if (keyword.length() > 0) {
                    filteredList = filterTeachers(keyword);
                    TeacherPickFragment.this.adapter.setTeachers(filteredList);
                } else {
                    TeacherPickFragment.this.adapter.setTeachers(TeacherPickFragment.this.teacherList);
                }

                // Jumps back to the top so an old scroll position does not point past the end of a
                // shorter filtered list.
                TeacherPickFragment.this.listView.setSelection(0);
            }
        });

        listView = (ListView) findViewById(R.id.country_lvcountry);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        dialogTextView = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogTextView);
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // -1 means no entry starts with the touched letter, so the list stays where it is.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        // The caller must store both values under the simple class names of AttendanceData and
        // TeacherData.
        Bundle bundle = getArguments();
        attendanceData = bundle.getParcelable(AttendanceData.class.getSimpleName());
        teacherList = bundle.getParcelableArrayList(TeacherData.class.getSimpleName());

        // If the view is rebuilt while this fragment instance lives on, the existing adapter and
        // its current list are reused.
        if (this.adapter == null) {
            this.adapter = new TeacherListAdapter(this, teacherList);
        }
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides the keyboard first, because every path below ends by finishing the
                // activity or by opening a dialog.
                hideSoftKeyboard();

                TeacherData teacherData = (TeacherData) TeacherPickFragment.this.adapter.getItem(position);
                // Starts with the bare teacher name; the class branches below rewrite it as "name
                // class".
                attendanceData.setSelectedValue(teacherData.getName());
                // With no "position" argument (-1), this is a plain pick and the result holds only
                // attendanceData.
                final int requestPosition = TeacherPickFragment.this.getArguments().getInt("position", -1);
                if (requestPosition == -1) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(AttendanceData.class.getSimpleName(), attendanceData);
                    intent.putExtras(bundle);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                } else {
                    final ArrayList<ClassInfo> classes = AppHelper.getSchoolProfile(getActivity()).getClasses();
                    // With zero classes or one class, no dialog is shown. For example, teacher
                    // "Wang" with the single class "Class 1" gives the selected value "Wang Class
                    // 1".
                    if (classes == null || classes.size() <= 1) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();

                        if (classes != null && classes.size() == 1) {
                            attendanceData.setSelectedValue(String.format("%s %s", teacherData.getName(),
                                    classes.get(0).getClassName()));
                        }

                        bundle.putParcelable(AttendanceData.class.getSimpleName(), attendanceData);
                        bundle.putInt("position", requestPosition);

                        // A date of 0 is treated as absent and is not forwarded.
                        long currentDateValue = TeacherPickFragment.this.getArguments().getLong("date", 0);
                        if (currentDateValue != 0) {
                            bundle.putLong("date", currentDateValue);
                        }

                        intent.putExtras(bundle);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                    } else {
                        // With several classes, the user picks one from a list dialog, and the
                        // activity stays open until that choice.
                        ArrayList<String> classNames = new ArrayList<>();
                        for (ClassInfo classInfo : classes) {
                            classNames.add(classInfo.getClassName());
                        }

                        currentDialog = showListDialog(getString(R.string.title_select_class), classNames, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Ignores any tap that arrives after the dialog has already been
                                // handled.
                                if (currentDialog == null) {
                                    return;
                                }

                                currentDialog.dismiss();
                                currentDialog = null;

                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // Appends the chosen class to the name set earlier, for example
                                // "Wang" plus "Class 2" gives "Wang Class 2"; the position indexes
                                // classes directly because classNames was built in the same order.
                                attendanceData.setSelectedValue(String.format("%s %s",
                                        attendanceData.getSelectedValue(), classes.get(position).getClassName()));
                                bundle.putParcelable(AttendanceData.class.getSimpleName(), attendanceData);
                                bundle.putInt("position", requestPosition);

                                long currentDateValue = TeacherPickFragment.this.getArguments().getLong("date", 0);
                                if (currentDateValue != 0) {
                                    bundle.putLong("date", currentDateValue);
                                }

                                intent.putExtras(bundle);
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                // Finishes here because the outer handler has already returned.
                                getActivity().finish();
                            }
                        });

                        // Skips the finish below so the activity stays open while the dialog is
                        // showing.
                        return;
                    }
                }

                // Reached on the no-position path and on the path with zero classes or one class.
                getActivity().finish();
            }
        });

        setTitleBar(true, attendanceData.getItemName(), null);
        adjustLayout();
        return rootView;
    }

}
