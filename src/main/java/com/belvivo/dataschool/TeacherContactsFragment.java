/*
 * Shows a searchable list of teachers fetched from the server, with a side letter index, and
 * starts the phone dialer for a chosen teacher. onCreateView wires the search box, letter bar and
 * list to one adapter and requests the list only when the in-memory list is empty; onResponse
 * fills that shared list, sorts it and refreshes the adapter. Typing swaps the adapter's data
 * between the full list and a filtered copy. Tapping an item with a phone number opens either a
 * confirm dialog or a number picker before dialing.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;
import com.example.sortlistview.SideBar;
import com.example.sortlistview.TeacherListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TeacherContactsFragment extends CommonFragment {
    private static final String TAG = TeacherContactsFragment.class.getSimpleName();

    private ProgressBar progressBar;
    private ListView contactListView;
    private SideBar sideBar;
    private TextView dialogText;
    private TeacherListAdapter adapter;
    /**
     * Kept across view recreation, so a new view reuses the loaded teachers instead of requesting
     * them again.
     */
    private ArrayList<TeacherData> teachers = new ArrayList<TeacherData>();
    private EditText searchEditText;

    /**
     * Holds the open call dialog so its own click handlers can dismiss it.
     */
    private Dialog currentDialog;

    /**
     * 根据输入框中的值来过滤数据
     */
    private ArrayList<TeacherData> filterTeachers(String filterStr) {
        // Names are matched case-insensitively, while phone numbers are matched against the raw
        // input. Example: "li" matches a teacher named "Li Na", and "138" matches any number
        // containing 138.
        String filter_str_string = filterStr.toUpperCase(Locale.US);
        ArrayList<TeacherData> foundTeachers = new ArrayList<TeacherData>();
        for (TeacherData teacher : teachers){ // 遍历所有老师
            if (teacher.getName().toUpperCase(Locale.US).contains(filter_str_string)
                    || teacher.getPhoneNum().contains(filterStr)) { // 根据老师姓名和手机号进行过滤
                // Skips a teacher already in the results, as judged by TeacherData equality.
                if (!foundTeachers.contains(teacher)) { // 去重
                    foundTeachers.add(teacher);
                }
            }
        }
        return foundTeachers;
    }

    private void setupSearchLayout() {
        // Portrait uses 720 as the layout width argument and any other orientation uses 1280.
        int screen_width = 720;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            screen_width = 1280;
        layoutView(screen_width, rootView, R.id.search_imageView, 50, 50, 10, 0, 0, 0, 0, 0, 0, 0);
        layoutView(screen_width, rootView, R.id.search_editText, 0, 80, 0, 0, 0, 0, 70, 0, 20, 0);
        layoutText(screen_width, rootView, R.id.search_editText, 30, null);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                // Reply to the teacher list request: the spinner hides either way, and a non-10000
                // error code shows the server message.
                case 23:
                    progressBar.setVisibility(View.GONE);
                    if (response.getErrorCode() != 10000)
                        showDialog(response.getMessage());
                    else {
                        JSONArray jsonarray = JsonUtils.getJSONArray(response.getBody(), "Teachers");
                        if (jsonarray != null && jsonarray.length() > 0) {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                try {
                                    TeacherData teacher = new TeacherData(this.getContext(), jsonarray.getJSONObject(i));
                                    String pinyin = teacher.getFirstLetter();
                                    // Any first letter outside A to Z is grouped under "#".
                                    if (pinyin.matches("[A-Z]") == false)
                                        pinyin = "#";
                                    teacher.setSortLetters(pinyin);
                                    // Teachers are appended to the list the adapter already holds,
                                    // so notifyDataSetChanged is enough to show them.
                                    teachers.add(teacher);
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                            if (teachers != null && teachers.size() > 0) {
                                // Sorted by TeacherData's own ordering so entries with the same
                                // letter sit together for the side index.
                                Collections.sort(teachers);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG, "handleMessage, " + e.toString());
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getArguments().getString("Title"), null);
        setupSearchLayout();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_teacher_contacts, container, false);

        searchEditText = (EditText) findViewById(R.id.search_editText);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box restores the full list, and any text shows a freshly filtered copy;
                // either way the list scrolls back to the top.
                String filter_str = searchEditText.getText().toString();
                if (filter_str.length() > 0) {
                    ArrayList<TeacherData> filteredDateList = filterTeachers(filter_str);
                    adapter.setTeachers(filteredDateList);
                } else {
                    adapter.setTeachers(teachers);
                }
                // 回到列表顶部
                contactListView.setSelection(0);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.list_progressBar);
        contactListView = (ListView) findViewById(R.id.country_lvcountry);//左边的listview
        sideBar = (SideBar) findViewById(R.id.sidrbar);//右边的字母索引栏
        dialogText = (TextView) findViewById(R.id.dialog);//中间显示的字母
        sideBar.setTextView(dialogText);
        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    contactListView.setSelection(position);
                }
            }
        });
        // The adapter is created once and reused when the view is recreated, so it keeps its data.
        if (adapter == null) {
            adapter = new TeacherListAdapter(TeacherContactsFragment.this, teachers, true);
        }
        contactListView.setAdapter(adapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Read from the adapter, so the position refers to the filtered list when a search
                // is active.
                final TeacherData teacher = (TeacherData) adapter.getItem(position);
                if (!TextUtils.isEmpty(teacher.getPhoneNum())) {
                    String phone_str = teacher.getPhoneNum();
                    // Numbers are separated by "/": "111/222" gives two entries and a picker,
                    // while a single number gets a confirm dialog.
                    final String[] phones = phone_str.split("/");
                    final ArrayList<String> phoneList = new ArrayList<String>();
                    for (int i = 0; i < phones.length; i++) {
                        phoneList.add(phones[i]);
                    }
                    if (phoneList.size() == 1) {
                        currentDialog = showDialog(String.format(getString(R.string.make_call), teacher.getName(), teacher.getPhoneNum()),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        currentDialog.dismiss();
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in; the user still places the call.
                                        Uri data = Uri.parse("tel:" + phoneList.get(0));
                                        intent.setData(data);
                                        startActivity(intent);
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        currentDialog.dismiss();
                                    }
                                });
                    } else {
                        currentDialog = showListDialog(teacher.getName(), phoneList, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                currentDialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                Uri data = Uri.parse("tel:" + phoneList.get(position));
                                intent.setData(data);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        });

        // Requests teachers only when none are loaded; the reply arrives in onResponse as code 23.
        if (teachers.size() == 0) {
            progressBar.setVisibility(View.VISIBLE);
            new ApiRequester(getActivity()).getTeachers(handler, 23, ++state);
        } else
            progressBar.setVisibility(View.GONE);

        // The title and search layout are set again here as well as in onInitViews.
        setTitleBar(true, getArguments().getString("Title"), null);
        setupSearchLayout();

        return (rootView);
    }
}
