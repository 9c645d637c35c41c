/*
 * Records a numeric test value for each student in a class, using a horizontal student list, a
 * letter index bar and an on-screen keypad. onCreateView reads the "url" argument into recordData,
 * whose parameters name the endpoints for the student list (reply 85), the score rules (reply 86)
 * and saving (replies 87 and 88), and all replies come back through onResponse. Each keypad press
 * rewrites the value text, and refreshRangeDisplay stores the typed value, with the score and
 * range of the matching rule, as a pending "linked" record on the selected student. Pending
 * records are counted as waiting to submit and are sent in one request from the submit button or
 * when leaving. Any still pending when the view is destroyed are saved locally under recordRefId
 * and re-attached to matching students on the next load.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.ActionUrl;
import com.belvivo.dataschool.data.ScoreRule;
import com.belvivo.dataschool.data.SportStudentData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.example.sortlistview.SportSideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportTestFragment extends CommonFragment {
    private static final String TAG = SportTestFragment.class.getSimpleName();

    /**
     * Parsed from the "url" argument; its parameter map supplies the endpoint paths (GetStudents,
     * GetStandardList, SaveRecord, NextUrl), the labels shown in the header, and every key/value
     * copied into each submitted record.
     */
    private ActionUrl recordData;
    /**
     * Key for locally saved pending records: the RecordRefId parameter, with "-" and the TeamName
     * appended when that parameter exists, so RecordRefId "7" with TeamName "T2" gives "7-T2" and
     * each team keeps its own saved edits.
     */
    private String recordRefId;
    /**
     * Keypad display; its text is the working input string that appendInput, deleteInput,
     * toggleSign and appendDot read, rewrite and pass to refreshRangeDisplay.
     */
    private TextView valueTextView;
    private TextView letterDialog;
    private TextView  genderTextView = null;
    private TextView  completeRateTextView = null;
    private TextView  waitSubmitTextView = null;
    /**
     * Empty text means no student is selected; otherwise its tag holds the selected index in the
     * adapter's current (gender-filtered) list, set by selectStudent and read back with an int
     * cast by the navigation and input methods.
     */
    private TextView  currentSelectedTextView = null;
    private RecyclerView memberRecyclerView;
    private SportTestMemberAdapter memberAdapter;

    private SportSideBar sideBar;
    /**
     * These three lists are handed to the side bar by reference in onCreateView, so refreshSideBar
     * clears and refills them in place; assigning new lists would leave the side bar holding the
     * old ones.
     */
    private ArrayList<Integer> letterWidths = new ArrayList<>();
    private ArrayList<String> letters = new ArrayList<>();
    private ArrayList<Integer> letterViewIds = new ArrayList<>();
    /**
     * Score rules from reply 86; while empty, findMatchedStandard matches nothing and typed values
     * get no score or range.
     */
    private ArrayList<ScoreRule> standardList = new ArrayList<>();
    /**
     * Gender filter index as produced by parseGenderIndex: 0 for all, 1 for men, 2 for women.
     */
    private int genderFilter = 0;
    private PopupMenu genderMenu = null;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressDialog progressDialog = null;
    private Dialog currentDialog = null;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set by loadStudents and cleared in the finally block of reply 85, so a second student load
     * cannot start while one is in flight.
     */
    private boolean isLoading;

    /**
     * Opens the record page in a WebViewFragment. The URL is the base directory plus NextUrl, then
     * "?RecordRefId=…&Model=…" from the RecordRefId and APPModel parameters, and "&TeamName=…"
     * when that parameter exists; for example NextUrl "rec.html", RecordRefId "7" and APPModel "m"
     * give base + "rec.html?RecordRefId=7&Model=m". The title is the team name when present,
     * otherwise the record string.
     */
    private void openRecordWebView() {
        Fragment fr = new WebViewFragment();
        Bundle b = new Bundle();
        StringBuilder urlStringBuilder = new StringBuilder(recordData.getBaseDir() + recordData.getParams().get("NextUrl"));
        urlStringBuilder.append("?");
        urlStringBuilder.append(String.format("RecordRefId=%s",recordData.getParams().get("RecordRefId")));
        urlStringBuilder.append("&");
        urlStringBuilder.append(String.format("Model=%s",recordData.getParams().get("APPModel")));
        String title;
        if (recordData.getParams().containsKey("TeamName")) {
            urlStringBuilder.append("&");
            urlStringBuilder.append(String.format("TeamName=%s",recordData.getParams().get("TeamName")));
            title = recordData.getParams().get("TeamName");
        } else {
            title = getString(R.string.record);
        }
        b.putString("title", title);
        b.putString("url", urlStringBuilder.toString());
        b.putInt("type", 3);
        fr.setArguments(b);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The full URL doubles as the fragment tag, and the transaction is added to the back stack
        // so Back returns to this screen.
        ft.replace(R.id.content_main, fr, urlStringBuilder.toString());
        ft.addToBackStack(SportTestFragment.class.getSimpleName());
        ft.commit();
    }

    /**
     * Rebuilds the letter index from the adapter's current list, adding each first letter once in
     * order of first appearance: first letters B, B, C, A give the index B, C, A. Old views are
     * removed and the shared lists cleared first, so the bar always matches the filtered list.
     */
    private void refreshSideBar() {
        sideBar.removeAllViews();
        letters.clear();
        letterWidths.clear();
        letterViewIds.clear();

        // 更新字母索引
        for (int i=0; i<memberAdapter.getCurrentList().size(); i++) {
            SportStudentData dataBase = memberAdapter.getCurrentList().get(i);
            boolean isContain = false;
            for(int j=0; j<letters.size(); j++) {
                if (dataBase.getFirstLetter().equals((letters.get(j)))) {
                    isContain = true;
                    break;
                }
            }
            if(!isContain) {
                letters.add(dataBase.getFirstLetter());
            }
        }


        // 添加字母索引
        for (int i=0; i<letters.size(); i++) {
            TextView tv = new TextView(getActivity());
            // Each letter cell is sized from a 720-wide design: 25 by 54 design pixels, with
            // 30-pixel text, scaled to the screen.
            ViewGroup.LayoutParams lp = new ViewGroup.MarginLayoutParams(ViewUtil.scaleToScreen(getResources(),25,720), ViewUtil.scaleToScreen(getResources(),54,720));
            tv.setLayoutParams(lp);
            tv.setText(letters.get(i));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ViewUtil.scaleToScreen(getResources(), 30, 720));
            tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray8));
            tv.setGravity(Gravity.CENTER);
            // letterToViewId gives 0 for anything outside "A" to "Z", so such a letter is added
            // with view id 0.
            int resId = letterToViewId(letters.get(i));
            tv.setId(resId);
            letterViewIds.add(resId);
            // The cell width is recorded alongside the letter and view id so the three lists stay
            // index-aligned for the side bar.
            letterWidths.add(((ViewGroup.MarginLayoutParams)lp).width);
            sideBar.addView(tv);
        }
    }

    /**
     * Counts over all students, not just the filtered list. A student with a pending record counts
     * as waiting to submit and is complete when the pending value is non-empty; otherwise the
     * saved value decides. Example: pending "12", saved "8" and one with neither gives complete 2
     * of 3 and 1 waiting.
     */
    private void updateCompleteRate() {
        int completeCount = 0;
        int notSubmitCount = 0;
        for(int i=0; i< memberAdapter.getAllStudents().size(); i++) {
            SportStudentData studentData = memberAdapter.getAllStudents().get(i);
            boolean isComplete;
            if (studentData.getLinkedData()!= null) {
                isComplete = !TextUtils.isEmpty(studentData.getLinkedData().getPeValue());
                notSubmitCount++;
            } else {
                isComplete = !TextUtils.isEmpty(studentData.getPeValue());
            }
            if (isComplete) {
                completeCount++;
            }
        }
        String rate = String.format(getString(R.string.complete_rate), completeCount, memberAdapter.getAllStudents().size());
        completeRateTextView.setText(rate);
        if(notSubmitCount == 0) {
            waitSubmitTextView.setText(String.format(getString(R.string.wait_submit_count), notSubmitCount));
        } else {
            // A non-zero count is drawn in red; the span starts at character 4 and covers the
            // count's digits, so it relies on the format string placing the number at offset 4 (a
            // count of 12 colours characters 4 and 5).
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format(getString(R.string.wait_submit_count), notSubmitCount));
            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
            builder.setSpan(redSpan, 4, String.valueOf(notSubmitCount).length()+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            waitSubmitTextView.setText(builder);
        }
    }

    /**
     * Picks the score rule for a value in two passes. The first takes the first rule with the
     * student's grade and gender whose interval holds the value: (A, B] when its compare mode is
     * non-zero, [A, B) when it is zero. Failing that, the value is clamped to the lowest or
     * highest rule of that grade and gender, or null is returned.
     */
    private ScoreRule findMatchedStandard(SportStudentData studentData, double val) {
        int compareMode = 0;
        ScoreRule standard = null;
        DsLog.logInfo(TAG, "getMatchSportStandard, " + studentData.getGrade() + ", " + studentData.getGender());
        for (int i=0; i < standardList.size(); i++) {
            standard = standardList.get(i);
            compareMode = standard.getCompareMode();

            if (standard.getGrade().equals(studentData.getGrade()) && standard.getGender().equals(studentData.getGender())) {
                boolean pass = false;
                if (standard.getCompareMode() != 0) {
                    if (val > standard.getCompareParamA() && val <= standard.getCompareParamB()) {
                        pass = true;
                    }
                } else {
                    if (val >= standard.getCompareParamA() && val < standard.getCompareParamB()) {
                        pass = true;
                    }
                }
                if (pass) {
                    break;
                }
            }
            // Cleared after every rule that does not break out, so after the loop standard is
            // non-null only when a rule matched.
            standard = null;
        }
        // Fallback when no interval holds the value. compareMode here is the mode of the last rule
        // visited, which is the last rule in standardList when the loop ran to the end. Example
        // with mode 0 and rules [0,10) and [10,20): 25 gives min 0, max 20 and, since 25 >= 20,
        // the [10,20) rule; -3 is below 0 and gives the [0,10) rule.
        if (standard == null) {
            double min = Double.MAX_VALUE;
            // Double.MIN_VALUE is the smallest positive double, not the most negative, so a rule
            // only becomes maxStandard if its B is at least that tiny positive value.
            double max = Double.MIN_VALUE;
            ScoreRule minStandard = null;
            ScoreRule maxStandard = null;
            for (int i=0; i < standardList.size(); i++) {
                ScoreRule tempStandard = standardList.get(i);
                if (tempStandard.getGrade().equals(studentData.getGrade()) && tempStandard.getGender().equals(studentData.getGender())) {
                    // The strict comparison keeps the earliest rule among equal lowest A values,
                    // while the "<=" below keeps the latest among equal highest B values.
                    if (min > tempStandard.getCompareParamA()) {
                        min = tempStandard.getCompareParamA();
                        minStandard = tempStandard;
                    }
                    if (max <= tempStandard.getCompareParamB()) {
                        max = tempStandard.getCompareParamB();
                        maxStandard = tempStandard;
                    }
                }

            }
            // A value strictly between min and max that still matched no interval (a gap between
            // rules) falls through both branches and leaves standard null.
            if (compareMode != 0) {
                if (val > max) {
                    standard = maxStandard;
                } else if (val <= min) {
                    standard = minStandard;
                }
            } else {
                if (val >= max) {
                    standard = maxStandard;
                } else if (val < min) {
                    standard = minStandard;
                }
            }
            DsLog.logInfo(TAG, "value = " + val);
            // If no rule matches the student's grade and gender, minStandard and maxStandard are
            // null here.
            DsLog.logInfo(TAG, "min = " + min + ", " + (minStandard == null ? "none" : minStandard.getRange()));
            DsLog.logInfo(TAG, "max = " + max + ", " + (maxStandard == null ? "none" : maxStandard.getRange()));
        }
        return standard;
    }

    /**
     * Maps one uppercase letter to its index view id from R.id; any other string leaves the result
     * at 0.
     */
    private int letterToViewId(String letter) {
        int ViewId = 0;
        switch (letter) {
            case "A":
                ViewId = R.id.letter_a_textView;
                break;
            case "B":
                ViewId = R.id.letter_b_textView;
                break;
            case "C":
                ViewId = R.id.letter_c_textView;
                break;
            case "D":
                ViewId = R.id.letter_d_textView;
                break;
            case "E":
                ViewId = R.id.letter_e_textView;
                break;
            case "F":
                ViewId = R.id.letter_f_textView;
                break;
            case "G":
                ViewId = R.id.letter_g_textView;
                break;
            case "H":
                ViewId = R.id.letter_h_textView;
                break;
            case "I":
                ViewId = R.id.letter_i_textView;
                break;
            case "J":
                ViewId = R.id.letter_j_textView;
                break;
            case "K":
                ViewId = R.id.letter_k_textView;
                break;
            case "L":
                ViewId = R.id.letter_l_textView;
                break;
            case "M":
                ViewId = R.id.letter_m_textView;
                break;
            case "N":
                ViewId = R.id.letter_n_textView;
                break;
            case "O":
                ViewId = R.id.letter_o_textView;
                break;
            case "P":
                ViewId = R.id.letter_p_textView;
                break;
            case "Q":
                ViewId = R.id.letter_q_textView;
                break;
            case "R":
                ViewId = R.id.letter_r_textView;
                break;
            case "S":
                ViewId = R.id.letter_s_textView;
                break;
            case "T":
                ViewId = R.id.letter_t_textView;
                break;
            case "U":
                ViewId = R.id.letter_u_textView;
                break;
            case "V":
                ViewId = R.id.letter_v_textView;
                break;
            case "W":
                ViewId = R.id.letter_w_textView;
                break;
            case "X":
                ViewId = R.id.letter_x_textView;
                break;
            case "Y":
                ViewId = R.id.letter_y_textView;
                break;
            case "Z":
                ViewId = R.id.letter_z_textView;
                break;
        }
        return ViewId;
    }

    @Override
    public void onResponse(Message msg, HttpResponse httpResponse) {
        try {
            switch (msg.what) {
                case 86:
                    // Pairs with the enableActivityFlag call made in loadStandards before the
                    // request.
                    clearActivityState();
                    try {
                        if (httpResponse.getErrorCode() != 10000) {
                            showDialog(httpResponse.getMessage());
                        } else {
                            // Cleared before parsing so a reload replaces rather than appends; if
                            // the "Morals" array is missing or empty, the list stays empty.
                            standardList.clear();
                            JSONArray standards = JsonUtils.getJSONArray(httpResponse.getBody(), "Morals");
                            if (standards != null && standards.length() > 0) {
                                for (int i = 0; i < standards.length(); i++) {
                                    try {
                                        // An entry that fails to parse is logged and skipped, and
                                        // the remaining entries are still loaded.
                                        ScoreRule data = new ScoreRule(standards.getJSONObject(i));
                                        standardList.add(data);
                                        data.log();
                                    } catch (JSONException e) {
                                        DsLog.logError(TAG, e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DsLog.logError(TAG, e.toString());
                    }
                    break;
                case 85:
                    try {
                        try {
                            if (httpResponse.getErrorCode() != 10000) {
                                showDialog(httpResponse.getMessage());
                            } else {
                                // Locally saved pending records for this record key are attached
                                // to the students from the server by StudentRefId, the first match
                                // winning. Saved records whose student is not in the reply are not
                                // attached.
                                ArrayList<SportStudentData> linkedDatas = AppHelper.loadSportStudentData(getActivity(), recordRefId);
                                ArrayList<SportStudentData> studentDatas = new ArrayList<>();
                                JSONArray data = httpResponse.getBodyArray();
                                if (data != null) {
                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            SportStudentData studentData = new SportStudentData(getActivity(), data.getJSONObject(i));
                                            for (int j = 0; j < linkedDatas.size(); j++) {
                                                SportStudentData linkedData = linkedDatas.get(j);
                                                if (linkedData.getStudentRefId().equals(studentData.getStudentRefId())) {
                                                    studentData.setLinkedData(linkedData);
                                                    break;
                                                }
                                            }
                                            studentDatas.add(studentData);
                                        } catch (JSONException e) {
                                            DsLog.logError(TAG, e.toString());
                                        }
                                    }
                                }
                                if (studentDatas.size() > 0) {
                                    Collections.sort(studentDatas);
                                }
                                // The filter is re-read from the gender label so a reload keeps
                                // the choice already shown in the menu.
                                genderFilter = parseGenderIndex(genderTextView.getText().toString());
                                memberAdapter.updateData(studentDatas, genderFilter);
                                refreshSideBar();
                                // Only a non-empty filtered list gets its first student selected;
                                // the rates are refreshed either way.
                                if(memberAdapter.getItemCount() > 0) {
                                    selectStudent(0);
                                }
                                updateCompleteRate();
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            DsLog.logError(TAG, e.toString());
                        }finally {
                            isLoading = false;
                            swipeLayout.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DsLog.logError(TAG, e.toString());
                    }
                    break;
                case 88:
                    try {
                        // progressDialog may already be null or dismissed; any exception here is
                        // ignored and the field is cleared.
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {

                    }
                    String strSubmitResult;
                    Toast toast;
                    if (httpResponse.getErrorCode() != 10000) {
                        strSubmitResult = String.format("%s(%s)", getString(R.string.submit_fail), httpResponse.getMessage());
                        toast = Toast.makeText(getActivity(), strSubmitResult, Toast.LENGTH_SHORT);
                    } else {
                        // On a successful exit submit, pending records are dropped without being
                        // copied into the saved values, since the screen is left right after.
                        for (int i=0; i<memberAdapter.getAllStudents().size(); i++) {
                            SportStudentData studentData = memberAdapter.getAllStudents().get(i);
                            if (studentData.getLinkedData() != null) {
                                studentData.setLinkedData(null);
                            }
                        }
                        toast = Toast.makeText(getActivity(), getString(R.string.submit_success), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    // The screen is left whether the submit succeeded or failed; on failure the
                    // toast carries the server message.
                    getActivity().onBackPressed();
                    break;
                case 87:
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {

                    }
                    if (httpResponse.getErrorCode() != 10000) {
                        showDialog(httpResponse.getMessage());
                    } else {
                        // On success each pending record's score, range and value are copied into
                        // the student's saved fields and the pending record is removed, so the
                        // waiting count drops to zero.
                        for (int i=0; i<memberAdapter.getAllStudents().size(); i++) {
                            SportStudentData studentData = memberAdapter.getAllStudents().get(i);
                            if (studentData.getLinkedData() != null) {
                                studentData.setScore(studentData.getLinkedData().getScore());
                                studentData.setPeRange(studentData.getLinkedData().getPeRange());
                                studentData.setPeValue(studentData.getLinkedData().getPeValue());
                                studentData.setLinkedData(null);
                            }
                        }
                        updateCompleteRate();
                        dismissDialog();
                        // The dialog is kept in currentDialog so that dismissDialog can close it before
                        // another dialog is shown.
                        currentDialog = showDialog(getString(R.string.submit_success_confirm_continue_edit), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                                // The first listener closes the dialog and opens the record web
                                // page; the second closes it and leaves the screen.
                                openRecordWebView();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                                getActivity().onBackPressed();
                            }
                        });
                    }
                    break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onInitViews() {

    }

    @Override
    public void onClick(View v) {
        int selectPosition;
        switch (v.getId()) {
            case R.id.title_back_btn:
                handleBack();
                break;
            case R.id.gender_textView: {
                if (genderMenu != null) {
                    try {
                        // An open menu is dismissed before it is shown again; any exception from
                        // dismissing is ignored.
                        genderMenu.dismiss();
                    } catch (Exception e) {

                    }
                }
                genderMenu.show();
                break;
            }
            case R.id.title_right_btn: {
                // Submits only the pending records across all students; with none pending nothing
                // is sent.
                ArrayList<SportStudentData> linkedDatas = new ArrayList<>();
                for(int i=0; i< memberAdapter.getAllStudents().size(); i++) {
                    SportStudentData linkedDataTemp = memberAdapter.getAllStudents().get(i).getLinkedData();
                    if (linkedDataTemp!= null) {
                        linkedDatas.add(linkedDataTemp);
                    }
                }
                if (linkedDatas.size() > 0) {
                    submitRecords(87, linkedDatas);
                }
                break;
            }
            case R.id.current_selected_textView:
                // With no selection the tap is ignored; otherwise the list scrolls back to the
                // selected student stored in the tag.
                if (currentSelectedTextView.getText().length() == 0) {
                    return;
                } else {
                    selectPosition = (int)currentSelectedTextView.getTag();
                }
                memberRecyclerView.scrollToPosition(selectPosition);
                break;
            case R.id.wait_submit_textView:
                goToNextWaitSubmit();
                break;
            case R.id.current_complete_rate_textView:
                goToNextIncomplete();
                break;
            case R.id.next_textView:
                // With no selection the first student is chosen; otherwise the next index in the
                // filtered list is chosen, and on the last student nothing happens (tag 4 with 5
                // items gives 5, which is not below 5).
                if (TextUtils.isEmpty(currentSelectedTextView.getText())) {
                    selectStudent(0);
                    memberRecyclerView.scrollToPosition(0);
                } else {
                    selectPosition = 1 + (int)currentSelectedTextView.getTag();
                    if (selectPosition < memberAdapter.getItemCount()) {
                        selectStudent(selectPosition);
                        memberRecyclerView.scrollToPosition(selectPosition);
                    } else {
                        return;
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_sport_test, container, false);
        // The root view takes focus so its key listener receives the hardware Back key, which goes
        // through handleBack so pending records prompt before leaving.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                DsLog.logInfo(TAG, "onKey");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        return true;
                    }
                }
                return false;
            }
        });

        completeRateTextView = (TextView)findViewById(R.id.current_complete_rate_textView);
        completeRateTextView.setOnClickListener(this);
        waitSubmitTextView = (TextView)findViewById(R.id.wait_submit_textView);
        waitSubmitTextView.setOnClickListener(this);

        // 性别
        genderTextView = (TextView) findViewById(R.id.gender_textView);
        genderTextView.setOnClickListener(this);
        // Menu titles are the all, men and women strings in that order, and parseGenderIndex turns
        // a chosen title back into 0, 1 or 2.
        genderMenu = new PopupMenu(getActivity(), genderTextView);
        genderMenu.getMenu().add(getString(R.string.all));
        genderMenu.getMenu().add(getString(R.string.men));
        genderMenu.getMenu().add(getString(R.string.women));
        genderMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String gender = item.getTitle().toString();
                genderTextView.setText(gender);
                int select = parseGenderIndex(gender);
                // Only a changed filter re-filters the adapter, rebuilds the index and selects the
                // first student; the scroll back to the start is delayed 200 ms and skipped when
                // the filtered list is empty.
                if (genderFilter != select) {
                    genderFilter = select;
                    memberAdapter.switchTab(genderFilter);
                    refreshSideBar();
                    selectStudent(0);
                    if (memberAdapter.getItemCount() > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                memberRecyclerView.scrollToPosition(0);
                            }
                        },200);
                    }
                }
                return true;
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        // Pull-to-refresh is disabled; the layout is only used as a loading indicator through
        // setRefreshing.
        swipeLayout.setEnabled(false);


        valueTextView = (TextView) findViewById(R.id.value_textView);
        currentSelectedTextView = (TextView) findViewById(R.id.current_selected_textView);


        // 初始化索引和索引列表
        sideBar = (SportSideBar) findViewById(R.id.sidrbar);
        letterDialog = (TextView) findViewById(R.id.dialog);
        // The side bar receives the shared letter, width and view-id lists, which refreshSideBar
        // fills later.
        sideBar.setTextView(letterDialog);
        sideBar.setLetterWithArray(letterWidths);
        sideBar.setLetterArray(letters);
        sideBar.setResIdArray(letterViewIds);
        sideBar.setRootView(rootView);

        sideBar.setOnTouchingLetterChangedListener(new SportSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                DsLog.logInfo(TAG, "onTouchingLetterChanged, " + s);
                // findPositionForLetter returns -1 when no student in the filtered list starts
                // with the letter, and then the list does not move.
                int position = memberAdapter.findPositionForLetter(s.charAt(0));
                if (position != -1) {
                    memberRecyclerView.smoothScrollToPosition(position);
                    memberRecyclerView.scrollToPosition(position);
                }
            }
        });
        Bundle b = getArguments();
        if (b != null) {
            String url = b.getString("url");
            // recordData and recordRefId are set only when arguments are present.
            recordData = new ActionUrl(url);
            recordRefId = recordData.getParams().get("RecordRefId");
            if (recordData.getParams().containsKey("TeamName")) {
                recordRefId += "-" + recordData.getParams().get("TeamName");
            }
        }

        memberRecyclerView = (RecyclerView) findViewById(R.id.member_recyclerView);
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        memberRecyclerView.setLayoutManager(layoutManager);

        if (memberAdapter == null) {
            memberAdapter = new SportTestMemberAdapter(getActivity(), new ArrayList<SportStudentData>(), genderFilter, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The name view's tag holds the item's index in the current list; tapping the
                    // already selected student does nothing.
                    int position = (int)((TextView)v.findViewById(R.id.member_name_textView)).getTag();
                    if (!memberAdapter.getCurrentList().get(position).isChecked()) {
                        selectStudent(position);
                    }
                }
            });
        }
        memberRecyclerView.setAdapter(memberAdapter);

        // 加载运动员信息
        if(memberAdapter.getAllStudents() == null || memberAdapter.getAllStudents().size() == 0) {
            loadStudents();
        } else {
            refreshSideBar();
            selectStudent(0);
            updateCompleteRate();
        }

        // Rules are fetched once per fragment instance, while standardList is empty.
        if (standardList.size() == 0) {
            loadStandards();
        }

        // The right title button reads "submit" and reaches onClick as title_right_btn.
        setTitleBar(true, b.getString("title"), getString(R.string.submit));
        initViews();
        return rootView;
    }

    /**
     * Compares against the localized menu strings: the men string gives 1, the women string 2,
     * anything else, including the all string, 0.
     */
    private int parseGenderIndex(String gender) {
        int select = 0;
        if (gender.equals(getString(R.string.men))) {
            select = 1;
        } else if (gender.equals(getString(R.string.women))) {
            select = 2;
        }
        return select;
    }

    /**
     * Unchecks every student in the full list, then checks the one at selectPosition in the
     * filtered list and shows its pending value and range when it has a pending record, else its
     * saved ones. An index of -1 or one outside the list clears the selected label, the value and
     * the range.
     */
    private void selectStudent(int selectPosition) {
        String range = "";
        String value = "";
        for (int i=0; i<memberAdapter.getAllStudents().size(); i++) {
            SportStudentData tmp = memberAdapter.getAllStudents().get(i);
            if (tmp.isChecked()) {
                tmp.setChecked(false);
            }
        }
        String strCurrentSelected = "";
        if (selectPosition != -1) {
            ArrayList<SportStudentData> studentDatas = memberAdapter.getCurrentList();
            for (int i=0; i < studentDatas.size(); i++) {
                SportStudentData studentData = studentDatas.get(i);
                if (i == selectPosition) {
                    studentData.setChecked(true);
                    if (studentData.getLinkedData() == null) {
                        value = studentData.getPeValue();
                        range = studentData.getPeRange();
                    } else {
                        value = studentData.getLinkedData().getPeValue();
                        range = studentData.getLinkedData().getPeRange();
                    }
                    strCurrentSelected = String.format(getString(R.string.current_selected), studentData.getStudentName(), studentData.getStudentNum());
                    // The tag is set only when a student is found, so it keeps the last selected
                    // index while the label text is empty.
                    currentSelectedTextView.setTag(selectPosition);
                    memberAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        currentSelectedTextView.setText(strCurrentSelected);
        valueTextView.setText(value);
        // A three-character range is split after its first character onto two lines with smaller
        // text (38 instead of 42), so "abc" shows as "a" over "bc".
        if (range.length() == 3) {
            range = range.substring(0,1) + "\n" + range.substring(1);
            layoutText(720, rootView, R.id.range_textView, 38, range);
        } else {
            layoutText(720, rootView, R.id.range_textView, 42, range);
        }
    }

    /**
     * Sizes a key from the 720-wide design, passing the same margin value to four layout slots,
     * and sets its text size. Except for the score and next keys, a touch listener acts on
     * ACTION_DOWN; it returns false so the touch still reaches normal view handling.
     * value_textView also gets the listener, but its id matches no case.
     */
    private void setupKeypadButton(int designScreenSize, int btnHeight, int btnWidth, int mariginH, int fontSize, View rootView, int resId) {
        layoutView(designScreenSize, rootView, resId, btnWidth, btnHeight, mariginH, mariginH, mariginH, mariginH, 0,0,0,0);
        layoutText(designScreenSize, rootView, resId, fontSize, null);
        if (resId != R.id.score_textView && resId != R.id.next_textView) {
            rootView.findViewById(resId).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        switch (v.getId()) {
                            case R.id.zero_textView:
                            case R.id.one_textView:
                            case R.id.two_textView:
                            case R.id.three_textView:
                            case R.id.four_textView:
                            case R.id.five_textView:
                            case R.id.six_textView:
                            case R.id.seven_textView:
                            case R.id.eight_textView:
                            case R.id.nine_textView:
                                appendInput(((TextView) v).getText().toString());
                                break;
                            case R.id.clear_textView:
                                clearInput();
                                break;
                            case R.id.delete_textView:
                                deleteInput();
                                break;
                            case R.id.minus_textView:
                                toggleSign();
                                break;
                            case R.id.dot_textView:
                                appendDot();
                                break;
                        }

                    }
                    return false;
                }
            });
        }
    }

    /**
     * Normalizes partial input, then rebuilds the selected student's pending record from scratch
     * on every call: the value, plus the score and range from findMatchedStandard when the input
     * parses and a rule matches. The shown range comes from that rule, empty when there is none,
     * and the rates are refreshed.
     */
    private void refreshRangeDisplay(String strInput) {
        // Partial entries are stored as complete numbers: "0.", "-0." and "-0" become "0", and a
        // lone "-" becomes empty. Only the stored value changes; the keypad display keeps the raw
        // text.
        if (strInput.equals("-0.") || strInput.equals("0.") || strInput.equals("-0")) {
            strInput = "0";
        }
        if (strInput.equals("-")) {
            strInput = "";
        }
        ScoreRule standard = null;
        if (!TextUtils.isEmpty(currentSelectedTextView.getText())) {
            int position = (int)currentSelectedTextView.getTag();
            SportStudentData studentData = memberAdapter.getCurrentList().get(position);
            // A new record replaces any earlier pending one, so a score or range from a previous
            // input never lingers.
            studentData.setLinkedData(new SportStudentData());
            studentData.getLinkedData().setStudentRefId(studentData.getStudentRefId());
            studentData.getLinkedData().setPeValue(strInput);
            double input = Double.MIN_VALUE;
            double oldValue = Double.MIN_VALUE;

            try {
                input = Double.valueOf(strInput);
                standard = findMatchedStandard(studentData, input);
                // When no rule matches, standard is null and the score and range are left unset.
                if (standard != null) {
                    studentData.getLinkedData().setScore(standard.getScore());
                    studentData.getLinkedData().setPeRange(standard.getRange());
                }
            } catch (NumberFormatException e) {
                DsLog.logTrace(TAG, "updateRangeUi, + value = " + strInput + ", " + e.toString());
            }
            try {
                oldValue = Double.valueOf(studentData.getPeValue());
            } catch (NumberFormatException e) {
                DsLog.logTrace(TAG, "updateRangeUi, + studentData.getPEValue() = " + studentData.getPeValue() + ", " + e.toString());
            }

            // Retyping the saved value removes the pending record, so it stops counting as waiting
            // to submit: saved "12" and input "12" compare equal. Both doubles start at
            // Double.MIN_VALUE, so when neither string parses (for example cleared input and an
            // empty saved value) they are also equal and the record is removed.
            if (oldValue == input) {
                studentData.setLinkedData(null);
            }

        }
        String strRange = "";
        if (standard != null) {
            strRange = standard.getRange();
        }
        if (strRange.length() == 3) {
            strRange = strRange.substring(0,1) + "\n" + strRange.substring(1);
            layoutText(720, rootView, R.id.range_textView, 38, strRange);
        } else {
            layoutText(720, rootView, R.id.range_textView, 42, strRange);
        }

        DsLog.logInfo(TAG, "updateRangeUi, range = " + strRange);
        updateCompleteRate();
    }

    /**
     * Closes the tracked dialog, ignoring any exception, and always clears the field so a closed
     * dialog is never dismissed twice.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
            } finally {
                currentDialog = null;
            }
        }
    }

    /**
     * Any previous progress dialog is closed first. Each record is every recordData parameter
     * followed by PERange, PEValue, Score, StudentRefId and an empty TestComment, written after
     * the parameters so they replace any parameter with the same key. msgId (87 or 88) decides
     * which onResponse branch handles the reply.
     */
    private void submitRecords(int msgId, ArrayList<SportStudentData> mLinkedDatas) {
        if(progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            } finally {
                progressDialog = null;
            }
        }
        String apiUrl = recordData.getBaseDir() + recordData.getParams().get("SaveRecord");
        if (mLinkedDatas.size() > 0 && !TextUtils.isEmpty(apiUrl)) {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.submit_title), getString(R.string.data_submitting_data));
            JSONArray arrJson = new JSONArray();
            for (int i=0; i<mLinkedDatas.size(); i++) {
                SportStudentData tmp = mLinkedDatas.get(i);
                JSONObject json = new JSONObject();
                try {
                    for (Map.Entry<String, String> entry : recordData.getParams().entrySet()) {
                        json.put(entry.getKey(), entry.getValue());
                    }
                    json.put("PERange", tmp.getPeRange());
                    json.put("PEValue", tmp.getPeValue());
                    json.put("Score", tmp.getScore());
                    json.put("StudentRefId", tmp.getStudentRefId());
                    json.put("TestComment", "");

                    arrJson.put(json);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            ApiRequester requester = new ApiRequester(getContext());
            // Each request takes a new value of the inherited state counter.
            requester.submitImages(handler, msgId, ++state, apiUrl, arrJson);
        }
    }

    /**
     * Appends a digit to the display text, replacing a lone "0" so no leading zero remains: "0"
     * then "5" gives "5", "-0" then "5" gives "-5", and "1.2" then "3" gives "1.23".
     */
    private void appendInput(String input) {
        String strInput = valueTextView.getText().toString();
        if (!strInput.equals("0")) {
            if (strInput.equals("-0")) {
                strInput = "-" + input;
            } else {
                strInput += input;
            }
        } else {
            strInput = input;
        }
        valueTextView.setText(strInput);
        refreshRangeDisplay(strInput);
    }

    /**
     * Searches the filtered list for the next student without a value, from after the current
     * index to the end and then from the start up to just before it, so the current student is
     * never chosen. With a current index of 3 in five items and only index 1 incomplete, index 4
     * is checked and then 0 to 2, giving 1. With no selection the search starts at 0, so it covers
     * index 1 onward and the second pass is empty.
     */
    private void goToNextIncomplete() {
        int nextPosition = -1;
        int curPosition;
        if (!TextUtils.isEmpty(currentSelectedTextView.getText())) {
            curPosition = (int)currentSelectedTextView.getTag();
        } else {
            curPosition = 0;
        }
        for(int i=curPosition+1; i<memberAdapter.getCurrentList().size(); i++) {
            SportStudentData studentData = memberAdapter.getCurrentList().get(i);
            boolean isComplete;
            if (studentData.getLinkedData() == null ) {
                isComplete = !TextUtils.isEmpty(studentData.getPeValue());
            } else {
                isComplete = !TextUtils.isEmpty(studentData.getLinkedData().getPeValue());
            }
            if (!isComplete) {
                nextPosition = i;
                break;
            }
        }
        if (nextPosition == -1) {
            for(int i=0; i<curPosition; i++) {
                SportStudentData studentData = memberAdapter.getCurrentList().get(i);
                boolean isComplete;
                if (studentData.getLinkedData() == null ) {
                    isComplete = !TextUtils.isEmpty(studentData.getPeValue());
                } else {
                    isComplete = !TextUtils.isEmpty(studentData.getLinkedData().getPeValue());
                }
                if (!isComplete) {
                    nextPosition = i;
                    break;
                }
            }
        }

        if (nextPosition != -1) {
            selectStudent(nextPosition);
            memberRecyclerView.scrollToPosition(nextPosition);
        }
        DsLog.logInfo(TAG, "goToNextUnCompleteItem(), curPosition = " + curPosition + ", nextPosition = " + nextPosition);
    }

    /**
     * Same wrap-around search as goToNextIncomplete, but stops at the next student with a pending
     * record.
     */
    private void goToNextWaitSubmit() {
        int nextPosition = -1;
        int curPosition;
        if (!TextUtils.isEmpty(currentSelectedTextView.getText())) {
            curPosition = (int)currentSelectedTextView.getTag();
        } else {
            curPosition = 0;
        }
        for(int i=curPosition+1; i<memberAdapter.getCurrentList().size(); i++) {
            if (memberAdapter.getCurrentList().get(i).getLinkedData() != null) {
                nextPosition = i;
                break;
            }
        }
        if(nextPosition == -1) {
            for(int i=0; i<curPosition; i++) {
                if (memberAdapter.getCurrentList().get(i).getLinkedData() != null) {
                    nextPosition = i;
                    break;
                }
            }
        }
        if(nextPosition != -1) {
            selectStudent(nextPosition);
            memberRecyclerView.scrollToPosition(nextPosition);
        }
        DsLog.logInfo(TAG, "goToNextWaitSubmitItem(), curPosition = " + curPosition + ", nextPosition = " + nextPosition);
    }

    /**
     * Empties the display; refreshRangeDisplay then stores an empty pending value, or drops the
     * record when the saved value does not parse either.
     */
    private void clearInput() {
        valueTextView.setText("");
        refreshRangeDisplay("");
    }

    /**
     * Removes the last character, and empty input is left alone; "-5" becomes "-", which
     * refreshRangeDisplay treats as empty.
     */
    private void deleteInput() {
        String strInput = valueTextView.getText().toString();
        if (strInput.length() > 0) {
            strInput = strInput.substring(0,strInput.length() - 1);
            valueTextView.setText(strInput);
            refreshRangeDisplay(strInput);
        }
    }

    /**
     * Flips the leading minus: "3" gives "-3", "-3" gives "3", and empty input gives "-", which
     * refreshRangeDisplay stores as empty.
     */
    private void toggleSign() {
        String strInput = valueTextView.getText().toString();
        if (strInput.startsWith("-")) {
            strInput = strInput.substring(1);
        } else {
            strInput = "-" + strInput;
        }
        valueTextView.setText(strInput);
        refreshRangeDisplay(strInput);
    }

    /**
     * Allows one dot and keeps a digit before it: "-" becomes "-0.", empty becomes "0.", and "12"
     * becomes "12.".
     */
    private void appendDot() {
        String strInput = valueTextView.getText().toString();
        if (strInput.contains(".")) {
            return;
        }
        if (strInput.equals("-")) {
            strInput = "-0.";
        }  else if (strInput.length() == 0) {
            strInput = "0.";
        } else {
            strInput = strInput + ".";
        }
        valueTextView.setText(strInput);
        refreshRangeDisplay(strInput);
    }

    /**
     * Leaves at once when no student has a pending record. Otherwise a dialog asks first: its
     * first listener submits the pending records with code 88, whose reply leaves the screen, and
     * its second leaves without submitting, and onDestroyView then saves the pending records
     * locally.
     */
    private void handleBack() {
        ArrayList<SportStudentData> linkedDatas = new ArrayList<>();
        for (int i = 0; i < memberAdapter.getAllStudents().size(); i++) {
            SportStudentData tmp = memberAdapter.getAllStudents().get(i).getLinkedData();
            if (tmp != null) {
                linkedDatas.add(tmp);
            }
        }
        if(linkedDatas.size() > 0) {
            dismissDialog();
            currentDialog = showDialog(getString(R.string.exit_submit_hint), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    submitRecords(88, linkedDatas);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                    getActivity().onBackPressed();
                }
            });
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Posts the recordData parameters as a form to the GetStandardList path; the reply arrives as
     * code 86.
     */
    private void loadStandards() {
        String apiUrl = recordData.getBaseDir() + recordData.getParams().get("GetStandardList");
        if (!TextUtils.isEmpty(apiUrl)) {
            enableActivityFlag();
            ApiRequester requester = new ApiRequester(getContext());
            requester.submitForm(handler, 86, ++state, apiUrl, recordData.getParams());
        }
    }

    /**
     * Posts the recordData parameters to the GetStudents path; the reply arrives as code 85. The
     * spinner is started through post, on the view's message queue, rather than set directly.
     */
    private void loadStudents() {
        if (isLoading) {
            return;
        }
        if (recordData != null) {
            isLoading = true;
            swipeLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(true);
                }
            });
            String apiUrl = recordData.getBaseDir() + recordData.getParams().get("GetStudents");
            if (!TextUtils.isEmpty(apiUrl)) {
                ApiRequester requester = new ApiRequester(getContext());
                requester.submitForm(handler, 85, ++state, apiUrl, recordData.getParams());
            }
        }
    }

    private void initViews() {
        // All sizes use a 720-wide design scaled to the screen.
        layoutView(720, rootView, R.id.swipelayout, 0, 180, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.grade_name_container, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0);
        // 年级
        layoutView(720, rootView, R.id.grade_name_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        String gradeName = recordData.getParams().get("GradeName");
        layoutText(720, rootView, R.id.grade_name_textView, 32, TextUtils.isEmpty(gradeName) ? "" : gradeName);
        // 班级
        layoutView(720, rootView, R.id.team_name_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        String teamName = recordData.getParams().get("TeamName");
        layoutText(720, rootView, R.id.team_name_textView, 32, TextUtils.isEmpty(teamName) ? "" : teamName);
        // 性别
        layoutView(720, rootView, R.id.gender_textView, 112, 56, 20, 0, 20, 0, 0, 0, 0, 0);
        // The gender label is set from genderFilter, so a rebuilt view shows the filter the
        // retained adapter still uses.
        String strGender = getString(R.string.all);
        if (genderFilter == 1) {
            strGender = getString(R.string.men);
        } else if (genderFilter == 2) {
            strGender = getString(R.string.women);
        }
        layoutText(720, rootView, R.id.gender_textView, 30, strGender);
        // 右侧索引条
        layoutView(720, rootView, R.id.sidrbar, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.dialog, 32, null);
        // 当前选中的学生
        layoutText(720, rootView, R.id.current_selected_textView, 34, null);
        currentSelectedTextView.setOnClickListener(this);

        // The value display uses the key layout at 412 wide, and next_textView is 270 wide; next
        // gets a click listener because setupKeypadButton gives it no touch listener.
        setupKeypadButton(720, 128, 412, 7, 54, rootView, R.id.value_textView);
        layoutView(720, rootView, R.id.range_container, 128, 128, 7, 7, 7, 7, 0,0,0,0);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.clear_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.seven_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.eight_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.nine_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.delete_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.four_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.five_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.six_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.minus_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.three_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.two_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.one_textView);
        setupKeypadButton(720, 128, 270, 7, 54, rootView, R.id.next_textView);
        findViewById(R.id.next_textView).setOnClickListener(this);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.zero_textView);
        setupKeypadButton(720, 128, 128, 7, 54, rootView, R.id.dot_textView);

        layoutView(720, rootView, R.id.current_complete_rate_textView, 0, 0, 76, 0, 0, 0, 10, 0, 10,0);
        layoutText(720, rootView, R.id.current_complete_rate_textView, 32, null);

        layoutView(720, rootView, R.id.wait_submit_textView, 0, 0, 0, 0, 76, 0, 10, 0, 10,0);
        layoutText(720, rootView, R.id.wait_submit_textView, 32, null);
    }

    @Override
    public void onDestroyView() {
        try {
            ArrayList<SportStudentData> linkedDatas = new ArrayList<>();
            for(int i=0; i< memberAdapter.getAllStudents().size(); i++) {
                SportStudentData tmp = memberAdapter.getAllStudents().get(i).getLinkedData();
                if (tmp != null) {
                    linkedDatas.add(tmp);
                }
            }
            AppHelper.saveSportStudentData(getContext(), recordRefId, linkedDatas);
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }
        super.onDestroyView();
    }
}
