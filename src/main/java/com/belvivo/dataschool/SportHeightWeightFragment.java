package com.belvivo.dataschool;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import androidx.fragment.app.FragmentManager;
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

/**
 * Every view field below is looked up in onCreateView, and the adapter is created there, so each
 * handler in this class assumes onCreateView has already run.
 */
public class SportHeightWeightFragment extends CommonFragment {

    private static final String TAG = SportHeightWeightFragment.class.getSimpleName();

    /**
     * Holds two lists: getAllStudents is every loaded student, and getCurrentList is the
     * gender-filtered list on screen. Positions used in this class, including the selection tag,
     * index the current list, while counting, submitting and caching walk the full list.
     */
    private SportTestMemberAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView genderTextView = null;
    private View heightContainer = null;
    private View weightContainer = null;
    /**
     * The text in these two views is the working value for the keypad methods; they read it back
     * on every key press instead of keeping a separate buffer.
     */
    private TextView heightValueTextView = null;
    private TextView weightValueTextView = null;
    private SwipeRefreshLayout swipeLayout;
    private TextView dialogTextView;
    private SportSideBar sideBar;
    private TextView completeRateTextView = null;
    private TextView waitSubmitTextView = null;
    private TextView currentSelectedTextView = null;

    /**
     * One entry per side-bar letter: the pixel width given to that letter's view by
     * rebuildSideBar, index-aligned with letters.
     */
    private ArrayList<Integer> sideBarIds = new ArrayList<>();
    /**
     * Distinct first letters of the current list, in order of first appearance. rebuildSideBar
     * clears and refills this list and the two beside it in place, and these are the same list
     * objects passed to sideBar in onCreateView.
     */
    private ArrayList<String> letters = new ArrayList<>();
    /**
     * View id for each side-bar letter from letterToResId, index-aligned with letters.
     */
    private ArrayList<Integer> letterResIds = new ArrayList<>();
    /**
     * Built from the "url" fragment argument; its base directory plus a named parameter
     * (GetStudents, GetStandardList, SaveRecord, NextUrl) forms each request URL, and its
     * parameters are also sent as form data and copied into every submitted record.
     */
    private ActionUrl recordConfig;
    /**
     * Score rules from the code 86 reply; findStandard scans them in list order, so earlier rules
     * win when ranges overlap.
     */
    private ArrayList<ScoreRule> morals = new ArrayList<>();
    /**
     * Keeps loadStudents from starting a second request while one is pending; it is reset in the
     * finally block of the code 85 branch of onResponse.
     */
    private boolean isLoading;
    /**
     * Gender filter as returned by parseGender: 0 for all, 1 and 2 for the two menu choices;
     * passed to the adapter to filter its current list.
     */
    private int gender = 0;
    private PopupMenu genderMenu = null;
    private ProgressDialog progressDialog = null;
    private Dialog confirmDialog = null;
    /**
     * Key for the local draft cache: the RecordRefId parameter, with "-" and the TeamName
     * parameter appended when that parameter is present.
     */
    private String recordRefId = "";


    /**
     * Empty; all view lookup happens in onCreateView and all sizing in setupViews.
     */
    @Override
    public void onInitViews() {
    }

    /**
     * Single click handler for the containers, status texts, title buttons, the next key and the
     * gender label; keypad digits go through touch listeners in layoutKeypadKey instead.
     */
    @Override
    public void onClick(View view) {

        int position;

        switch (view.getId()) {

            case R.id.height_container:
            case R.id.weight_container:
                selectField(view.getId());
                break;

            case R.id.current_selected_textView:

                // Empty text means no student is selected, in which case the tag is not read.
                if (currentSelectedTextView.getText().length() == 0) {
                    return;
                }

                position = (int) currentSelectedTextView.getTag();
                recyclerView.scrollToPosition(position);
                break;

            case R.id.current_complete_rate_textView:
                goToNextUnCompleteItem();
                break;

            case R.id.wait_submit_textView:
                goToNextWaitSubmitItem();
                break;

            case R.id.title_right_btn:

                // The title's right button submits every pending draft across all students, not
                // just the filtered ones, with code 87, whose reply promotes the drafts into the
                // saved values.
                ArrayList<SportStudentData> needToSubmit = new ArrayList<>();

                for (int i = 0; i < adapter.getAllStudents().size(); i++) {
                    SportStudentData sportStudentData = adapter.getAllStudents().get(i);
                    SportStudentData linkedData = sportStudentData.getLinkedData();
                    if (linkedData == null) {
                        continue;
                    }
                    needToSubmit.add(linkedData);
                }

                // With no drafts the button does nothing and no progress dialog appears.
                if (needToSubmit.size() > 0) {
                    submitRecords(87, needToSubmit);
                }
                break;

            case R.id.title_back_btn:
                confirmExit();
                break;

            // The next key selects the first student when none is selected, otherwise the
            // following one. Example: with five students on screen and the tag at 4, position
            // becomes 5, which is not less than 5, so the selection stays on the last student.
            case R.id.next_textView:

                String text = currentSelectedTextView.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    selectStudent(0);
                    recyclerView.scrollToPosition(0);
                    return;
                }

                position = (int) currentSelectedTextView.getTag();
                position += 1;

                if (position >= adapter.getItemCount()) {
                    return;
                }

                selectStudent(position);
                recyclerView.scrollToPosition(position);
                break;

            case R.id.gender_textView:

                // Any showing menu is closed before being shown again; exceptions from dismiss are
                // ignored.
                if (genderMenu != null) {

                    try {
                        genderMenu.dismiss();
                    } catch (Exception e) {
                    }
                }

                genderMenu.show();
                break;
        }
    }

    /**
     * Sends the given drafts as one JSON array to the SaveRecord URL; what becomes the message
     * code that onResponse switches on (87 or 88) when the reply arrives.
     */
    private void submitRecords(final int what, final ArrayList<SportStudentData> items) {

        // An earlier progress dialog is closed and forgotten first, so progressDialog only ever
        // refers to the dialog for the latest submit.
        if (progressDialog != null) {

            try {
                progressDialog.dismiss();
            } catch (Exception exception) {
            } finally {
                progressDialog = null;
            }
        }

        String actionName = recordConfig.getParams().get("SaveRecord");
        String url = recordConfig.getBaseDir() + actionName;
        // With no items or an empty URL nothing is sent and no progress dialog is shown.
        if (items.size() > 0 && !TextUtils.isEmpty(url)) {

            progressDialog = ProgressDialog.show(
                    getActivity(), this.getString(R.string.submit_title), this.getString(R.string.data_submitting_data)
            );

            // Each record gets every config parameter plus the draft's range, value, score and
            // student id, with an empty test comment.
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < items.size(); i++) {

                SportStudentData item = items.get(i);
                JSONObject jsonObject = new JSONObject();

                try {

                    // Parameters are written first, so any parameter named PERange, PEValue,
                    // Score, StudentRefId or TestComment is overwritten by the per-record values
                    // put after it.
                    for (Map.Entry<String, String> entry : recordConfig.getParams().entrySet()) {
                        jsonObject.put(entry.getKey(), entry.getValue());
                    }

                    jsonObject.put("PERange", item.getPeRange());
                    jsonObject.put("PEValue", item.getPeValue());
                    jsonObject.put("Score", item.getScore());
                    jsonObject.put("StudentRefId", item.getStudentRefId());
                    jsonObject.put("TestComment", "");
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                    e.printStackTrace();
                }
            }

            ApiRequester apiRequester = new ApiRequester(this.getContext());
            // The request counter inherited from the base fragment is incremented for each request
            // and passed along with the handler.
            apiRequester.submitImages(handler, what, ++state, url, jsonArray);
        }
    }

    /**
     * Rebuilds the side-bar letter views from the first letters of the current (filtered) list;
     * called after every load or gender change so the letters match what is shown.
     */
    private void rebuildSideBar() {

        sideBar.removeAllViews();
        letters.clear();
        sideBarIds.clear();
        letterResIds.clear();

        // Collects distinct letters in order of first appearance with a linear search. Example:
        // first letters A, A, C, B give letters A, C, B.
        for (int i = 0; i < adapter.getCurrentList().size(); i++) {

            SportStudentData studentData = adapter.getCurrentList().get(i);
            boolean found = false;

            for (int j = 0; j < letters.size(); j++) {

                if (studentData.getFirstLetter().equals(letters.get(j))) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                letters.add(studentData.getFirstLetter());
            }
        }

        for (int i = 0; i < letters.size(); i++) {

            final TextView textView = new TextView(this.getActivity());
            // Sizes are given for a 720-pixel-wide design and scaled to the screen: each letter
            // view is 25 by 54 units with 30-unit text.
            final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewUtil.scaleToScreen(getResources(), 25, 720),
                    ViewUtil.scaleToScreen(getResources(), 54, 720)
            );

            textView.setLayoutParams(params);
            textView.setText(letters.get(i));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(getResources(), 30, 720));
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray8));
            textView.setGravity(Gravity.CENTER);

            // letterToResId returns 0 for anything outside A to Z, so such a letter gets id 0.
            int resId = letterToResId(letters.get(i));
            textView.setId(resId);
            letterResIds.add(resId);
            // The width stored here is the scaled pixel width, the same value the letter view was
            // given.
            sideBarIds.add(params.width);
            sideBar.addView(textView);
        }
    }

    /**
     * Recounts progress over all students and writes it to the two status texts; called after
     * every edit, load and submit.
     */
    private void updateProgressUi() {

        int completeNum = 0;
        int waitSubmitNum = 0;

        for (int i = 0; i < adapter.getAllStudents().size(); i++) {

            SportStudentData sportStudentData = adapter.getAllStudents().get(i);

            // A draft takes precedence over saved values: a student with a draft counts as waiting
            // for submit, and as complete only if the draft has a BMI (index 2 of the height,
            // weight, BMI list).
            if (sportStudentData.getLinkedData() != null) {

                waitSubmitNum++;

                if (TextUtils.isEmpty(sportStudentData.getLinkedData().getHeightWeightBmi().get(2))) {
                    continue;
                }
            } else {

                if (TextUtils.isEmpty(sportStudentData.getHeightWeightBmi().get(2))) {
                    continue;
                }
            }

            // Example: three students, one with a draft holding a BMI, one with a saved BMI and no
            // draft, one with neither, gives complete 2 of 3 and 1 waiting.
            completeNum++;
        }

        String text = this.getString(R.string.complete_rate);
        completeRateTextView.setText(String.format(text, completeNum, adapter.getAllStudents().size()));

        // A zero count is shown as plain text; any other count is shown in red.
        if (waitSubmitNum == 0) {
            text = this.getString(R.string.wait_submit_count);
            waitSubmitTextView.setText(String.format(text, waitSubmitNum));
        } else {

            text = this.getString(R.string.wait_submit_count);
            SpannableStringBuilder builder = new SpannableStringBuilder(String.format(text, waitSubmitNum));
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            // The red span starts at character 4 of the formatted text and covers the count's
            // digits, so it relies on the wait_submit_count format placing the count there.
            // Example: a count of 12 colours characters 4 and 5.
            int start = 4, end = start + String.valueOf(waitSubmitNum).length();
            builder.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            waitSubmitTextView.setText(builder);
        }
    }

    /**
     * Returns the score rule for a value, looking only at rules whose grade and gender match the
     * student's, or null. A range match is tried first, then a fallback for values beyond the
     * outermost bounds.
     */
    private ScoreRule findStandard(SportStudentData student, double value) {

        DsLog.logInfo(TAG, "getMatchSportStandard, " + student.getGrade() + ", value = " + value);
        ScoreRule matchRule = null;
        // Set from every rule the first loop reads, before the grade and gender checks, so after
        // the loop it holds the mode of the rule it stopped on or the last rule in morals.
        int compareMode = 0;

        for (int i = 0; i < morals.size(); i++) {

            ScoreRule rule = morals.get(i);
            compareMode = rule.getCompareMode();

            if (!rule.getGrade().equals(student.getGrade())) {
                continue;
            }

            if (!rule.getGender().equals(student.getGender())) {
                continue;
            }

            // Mode 0 treats a range as A inclusive to B exclusive; any other mode as A exclusive
            // to B inclusive. The first rule in list order that contains the value wins.
            if (rule.getCompareMode() == 0) {

                if (value >= rule.getCompareParamA()
                        && value < rule.getCompareParamB()) {
                    matchRule = rule;
                    break;
                }
            } else {

                if (value <= rule.getCompareParamB()
                        && value > rule.getCompareParamA()) {
                    matchRule = rule;
                    break;
                }
            }
        }

        // No range matched: find the lowest A and highest B among the student's rules and map
        // values past either end to the rule holding that bound. A value in a gap between ranges
        // still returns null.
        if (matchRule == null) {

            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            ScoreRule minRule = null, maxRule = null;

            for (int i = 0; i < morals.size(); i++) {

                ScoreRule rule = morals.get(i);

                if (!rule.getGrade().equals(student.getGrade())) {
                    continue;
                }

                if (!rule.getGender().equals(student.getGender())) {
                    continue;
                }

                // Strict comparison keeps the first rule with the lowest A; the non-strict
                // comparison for B below keeps the last rule with the highest B.
                if (min > rule.getCompareParamA()) {
                    min = rule.getCompareParamA();
                    minRule = rule;
                }

                if (max <= rule.getCompareParamB()) {
                    max = rule.getCompareParamB();
                    maxRule = rule;
                }
            }

            // Example in mode 0 with ranges [18.5, 24) and [24, 28): value 30 is at least max 28
            // and gets the second rule; value 17 is below min 18.5 and gets the first.
            if (compareMode == 0) {

                if (value >= max) {
                    matchRule = maxRule;
                } else if (value < min) {
                    matchRule = minRule;
                }
            } else {

                if (value > max) {
                    matchRule = maxRule;
                } else if (value <= min) {
                    matchRule = minRule;
                }
            }

            DsLog.logInfo(TAG, "value = " + value);
            DsLog.logInfo(TAG, "min = " + min + ", " + (minRule == null ? "" : minRule.getRange()));
            DsLog.logInfo(TAG, "max = " + max + ", " + (maxRule == null ? "" : maxRule.getRange()));
        }

        return matchRule;
    }

    /**
     * Sizes one keypad key and its text, then attaches the input listener. The score, next and
     * minus keys get no touch listener; next is handled by onClick after setupViews sets its click
     * listener.
     */
    private void layoutKeypadKey(int canvasWidth, int height, int width, int margin, int textSize, View view, int id) {
        layoutView(canvasWidth, view, id, width, height, margin, margin, margin, margin, 0, 0,
                0, 0);
        layoutText(canvasWidth, view, id, textSize, null);

        if (id == R.id.score_textView || id == R.id.next_textView || id == R.id.minus_textView) {
            return;
        }

        view.findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the press is acted on, so one tap produces one input however long the
                // finger stays down.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }

                switch (v.getId()) {
                    case R.id.one_textView:
                    case R.id.two_textView:
                    case R.id.three_textView:
                    case R.id.four_textView:
                    case R.id.five_textView:
                    case R.id.six_textView:
                    case R.id.seven_textView:
                    case R.id.eight_textView:
                    case R.id.nine_textView:
                    case R.id.zero_textView:
                        // Digit keys pass their own label text, so the appended character is
                        // whatever the key shows.
                        appendDigit(((TextView) v).getText().toString());
                        break;

                    case R.id.dot_textView:
                        inputDot();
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
                }

                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Exactly one of the two containers ends up selected; the keypad methods edit height when the
     * height container is selected and weight otherwise.
     */
    private void selectField(int id) {
        heightContainer.setSelected(id == R.id.height_container);
        weightContainer.setSelected(id == R.id.weight_container);
    }

    /**
     * Maps the menu title to the gender code; the "all" title, or any unknown text, gives 0.
     */
    private int parseGender(String text) {

        if (text.equals(this.getString(R.string.men))) {
            return 1;
        }

        if (text.equals(this.getString(R.string.women))) {
            return 2;
        }

        return 0;
    }

    /**
     * Makes the student at this position in the current list the only checked student and shows
     * their values; -1 clears the selection. Checks are cleared across all students first, because
     * the same object may sit in both lists.
     */
    private void selectStudent(int position) {

        String name = "", studentNum = "", height = "", weight = "", bmi = "", range = "";
        ArrayList<SportStudentData> allStudentData = adapter.getAllStudents();

        for (int i = 0; i < allStudentData.size(); i++) {

            SportStudentData studentData = allStudentData.get(i);

            if (studentData.isChecked()) {
                studentData.setChecked(false);
            }
        }

        // With -1, or a position past the end of the list, name stays empty, so the
        // current-selection text is cleared and the class treats nothing as selected.
        if (position != -1) {

            ArrayList<SportStudentData> studentsData = adapter.getCurrentList();

            for (int i = 0; i < studentsData.size(); i++) {

                SportStudentData studentData = studentsData.get(i);

                if (i == position) {
                    studentData.setChecked(true);
                    ArrayList<String> heightWeightBmi;

                    // The draft's values are shown when one exists, so unsaved edits survive
                    // moving away and back.
                    if (studentData.getLinkedData() == null) {
                        heightWeightBmi = studentData.getHeightWeightBmi();
                        range = studentData.getPeRange();
                    } else {
                        heightWeightBmi = studentData.getLinkedData().getHeightWeightBmi();
                        range = studentData.getLinkedData().getPeRange();
                    }

                    height = heightWeightBmi.get(0);
                    weight = heightWeightBmi.get(1);
                    bmi = heightWeightBmi.get(2);
                    name = studentData.getStudentName();
                    studentNum = studentData.getStudentNum();
                    name = String.format(getString(R.string.current_selected), name, studentNum);
                    // The tag is the only record of the selected position; other methods cast it
                    // back to int whenever the selection text is non-empty.
                    currentSelectedTextView.setTag(position);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        currentSelectedTextView.setText(name);
        heightValueTextView.setText(height);
        weightValueTextView.setText(weight);

        // When there is a range, the BMI is added on a second line in brackets and the text
        // shrinks from 42 to 36 units to fit.
        if (range.length() > 0) {
            range += "\n(" + bmi + ")";
            layoutText(720, rootView, R.id.range_textView, 36, range);
        } else {
            layoutText(720, rootView, R.id.range_textView, 42, range);
        }
    }

    /**
     * Maps a single upper-case letter to its side-bar view id; any other string, including lower
     * case, returns 0.
     */
    private int letterToResId(String letter) {

        int resId = 0;

        switch (letter) {

            case "A":
                resId = R.id.letter_a_textView;
                break;

            case "B":
                resId = R.id.letter_b_textView;
                break;

            case "C":
                resId = R.id.letter_c_textView;
                break;

            case "D":
                resId = R.id.letter_d_textView;
                break;

            case "E":
                resId = R.id.letter_e_textView;
                break;

            case "F":
                resId = R.id.letter_f_textView;
                break;

            case "G":
                resId = R.id.letter_g_textView;
                break;

            case "H":
                resId = R.id.letter_h_textView;
                break;

            case "I":
                resId = R.id.letter_i_textView;
                break;

            case "J":
                resId = R.id.letter_j_textView;
                break;

            case "K":
                resId = R.id.letter_k_textView;
                break;

            case "L":
                resId = R.id.letter_l_textView;
                break;

            case "M":
                resId = R.id.letter_m_textView;
                break;

            case "N":
                resId = R.id.letter_n_textView;
                break;

            case "O":
                resId = R.id.letter_o_textView;
                break;

            case "P":
                resId = R.id.letter_p_textView;
                break;

            case "Q":
                resId = R.id.letter_q_textView;
                break;

            case "R":
                resId = R.id.letter_r_textView;
                break;

            case "S":
                resId = R.id.letter_s_textView;
                break;

            case "T":
                resId = R.id.letter_t_textView;
                break;

            case "U":
                resId = R.id.letter_u_textView;
                break;

            case "V":
                resId = R.id.letter_v_textView;
                break;

            case "W":
                resId = R.id.letter_w_textView;
                break;

            case "X":
                resId = R.id.letter_x_textView;
                break;

            case "Y":
                resId = R.id.letter_y_textView;
                break;

            case "Z":
                resId = R.id.letter_z_textView;
                break;
        }

        return resId;
    }

    /**
     * Appends a keypad digit to the selected field, then regrades. Nothing happens without a
     * selected student.
     */
    private void appendDigit(String text) {

        String currentHint = currentSelectedTextView.getText().toString();

        if (TextUtils.isEmpty(currentHint)) {
            return;
        }

        String height = heightValueTextView.getText().toString();
        String weight = weightValueTextView.getText().toString();

        if (heightContainer.isSelected()) {

            // A lone "0" is replaced by the digit and "-0" becomes a minus and the digit;
            // otherwise the digit is appended.
            if (!height.equals("0")) {

                if (height.equals("-0")) {
                    text = "-" + text;
                } else {
                    text = height + text;
                }
            }

            // A two-character height with no dot gets one inserted after the first digit. Example:
            // an empty field gives "5", then pressing 2 gives "52", which becomes "5.2", and a
            // further 3 gives "5.23".
            if (text.length() == 2 && !text.contains(".")) {
                text = text.substring(0, 1) + "." + text.substring(1, 2);
            }

            heightValueTextView.setText(text);
            height = text;
        } else {

            if (!weight.equals("0")) {

                if (weight.equals("-0")) {
                    text = "-" + text;
                } else {

                    // Weight stops at three integer digits: a three-character weight with no dot
                    // ignores further digits. Example: "123" stays "123" when 4 is pressed.
                    if (weight.length() == 3 && !weight.contains(".") && !text.equals(".")) {
                        text = weight;
                    } else {

                        text = weight + text;

                        // The appended weight is kept only if it is below 300. Example: "29" then
                        // 9 gives "299", kept; "30" then 0 gives "300", so the field stays "30".
                        if (!(Float.valueOf(text) < 300)) {
                            text = weight;
                        }
                    }
                }
            }

            weightValueTextView.setText(text);
            weight = text;
        }

        // Both field texts are passed, including the one not being edited, because regrading needs
        // the pair.
        updateRangeUi(height, weight);
    }

    /**
     * Strips trailing zeros, and then a trailing dot, from a decimal string, repeating until the
     * last character is neither. Strings without a dot are returned unchanged, so zeros of a whole
     * number are kept.
     */
    private String removeTrailingZero(String text) {

        DsLog.logInfo(TAG, "removeLastZero, text = " + text);

        if (!text.contains(".")) {
            return text;
        }

        // Example: "60.00" becomes "60.0", then "60.", then "60"; the final "60" has no dot and
        // returns as it is. "65.50" becomes "65.5".
        if (String.valueOf(text.charAt(text.length() - 1)).equals("0") ||
                String.valueOf(text.charAt(text.length() - 1)).equals(".")) {
            text = text.substring(0, text.length() - 1);
        }

        if (String.valueOf(text.charAt(text.length() - 1)).equals("0") ||
                String.valueOf(text.charAt(text.length() - 1)).equals(".")) {
            text = removeTrailingZero(text);
        }

        return text;
    }

    /**
     * Regrades the selected student from the two field texts. It drops the draft when both values
     * equal the saved ones and otherwise replaces it with a new draft carrying the BMI's range and
     * score.
     */
    private void updateRangeUi(String height, String weight) {

        if (TextUtils.isEmpty(currentSelectedTextView.getText())) {
            return;
        }

        // The selection text was just checked to be non-empty, so the tag holds a position in the
        // current list.
        int position = (int) currentSelectedTextView.getTag();
        SportStudentData studentData = adapter.getCurrentList().get(position);
        double bmi;
        String range = "", hint = "";
        ScoreRule rule = null;
        height = normalizeInput(height);
        weight = normalizeInput(weight);
        ArrayList<String> heightWeightBmi = studentData.getHeightWeightBmi();

        // Values are compared as normalised strings, so undoing an edit back to the saved text
        // removes the draft and the student no longer counts as waiting for submit.
        if (height.equals(heightWeightBmi.get(0)) && weight.equals(heightWeightBmi.get(1))) {
            range = studentData.getPeRange();
            studentData.setLinkedData(null);
        } else {

            // A new draft is made on every call, replacing any earlier one, so it never keeps
            // values from previous key presses.
            SportStudentData si = new SportStudentData();

            studentData.setLinkedData(si);
            si.setStudentRefId(studentData.getStudentRefId());
            si.setHeight(height);
            // setWeight returns the BMI worked out from the height already set, which is why
            // height is set first; Double.MIN_VALUE as the result is treated as no BMI, which
            // leaves range and score empty.
            bmi = si.setWeight(weight);

            if (bmi != Double.MIN_VALUE) {
                hint = String.valueOf(bmi);
                rule = findStandard(studentData, bmi);
                // No matching rule, for example a BMI in a gap between ranges, also leaves range
                // and score empty, but the BMI hint is still shown.
                if (rule != null) {
                    si.setPeRange(rule.getRange());
                    si.setScore(rule.getScore());
                } else {
                    si.setPeRange("");
                    si.setScore("");
                }
            } else {

                si.setPeRange("");
                si.setScore("");
            }

            if (rule != null) {
                range = rule.getRange();
            }
        }

        DsLog.logInfo(TAG, "updateRangeUi, range = " + range.length());

        // The BMI line is added only for a draft with a BMI; when the draft was dropped above,
        // only the saved range is shown, at the larger size.
        if (hint.length() > 0) {
            range += "\n(" + hint + ")";
            layoutText(720, rootView, R.id.range_textView, 36, range);
        } else {
            layoutText(720, rootView, R.id.range_textView, 42, range);
        }

        DsLog.logInfo(TAG, "updateRangeUi, range = " + range);
        // Progress is refreshed because adding or dropping a draft changes both counts.
        updateProgressUi();
    }

    /**
     * Turns the raw field text into the value stored on a draft and compared with saved values.
     */
    private String normalizeInput(String value) {

        /* 去掉末尾的零和小数点 */
        String result = removeTrailingZero(value);

        /* 处理特殊情况的字符串 */
        if (result.equals("-0.") || result.equals("0.") || result.equals("-0")) {
            // A negative or dotted zero is stored as plain "0".
            result = "0";
        }

        // A field holding only the minus sign counts as empty.
        if (result.equals("-")) {
            result = "";
        }

        return result;
    }

    /**
     * Closes and forgets the confirm dialog; exceptions from dismiss are ignored and the field is
     * cleared in any case.
     */
    private void dismissConfirmDialog() {

        if (confirmDialog != null) {

            try {
                confirmDialog.dismiss();
            } catch (Exception e) {
            } finally {
                confirmDialog = null;
            }
        }
    }

    /**
     * Moves the selection to the next student in the current list with no PE value, searching
     * forward from the current one and then wrapping to the start. A draft's value is checked when
     * one exists, otherwise the saved value.
     */
    private void goToNextUnCompleteItem() {

        // With no selection the search starts after position 0.
        int curPosition = 0;

        if (!TextUtils.isEmpty(currentSelectedTextView.getText())) {
            curPosition = (int) currentSelectedTextView.getTag();
        }

        int nextPosition = -1;

        for (int i = curPosition + 1; i < adapter.getCurrentList().size(); i++) {

            SportStudentData studentData = adapter.getCurrentList().get(i);

            if (studentData.getLinkedData() == null && TextUtils.isEmpty(studentData.getPeValue())) {
                nextPosition = i;
                break;
            }

            if (studentData.getLinkedData() != null) {

                if (TextUtils.isEmpty(studentData.getLinkedData().getPeValue())) {
                    nextPosition = i;
                    break;
                }
            }
        }

        // The wrap-around pass stops before the current position, so the current student is never
        // the result.
        if (nextPosition == -1) {

            for (int i = 0; i < curPosition; i++) {

                SportStudentData studentData = adapter.getCurrentList().get(i);

                if (studentData.getLinkedData() == null && TextUtils.isEmpty(studentData.getPeValue())) {
                    nextPosition = i;
                    break;
                }

                if (studentData.getLinkedData() != null && TextUtils.isEmpty(studentData.getLinkedData().getPeValue())) {
                    nextPosition = i;
                    break;
                }
            }
        }

        // Nothing changes when every other student already has a value.
        if (nextPosition != -1) {
            selectStudent(nextPosition);
            recyclerView.scrollToPosition(nextPosition);
        }

        DsLog.logInfo(TAG, "goToNextUnCompleteItem(), curPosition = " + curPosition + ", nextPosition = " + nextPosition);
    }

    /**
     * Moves the selection to the next student in the current list that has a draft, with the same
     * forward-then-wrap search as goToNextUnCompleteItem.
     */
    private void goToNextWaitSubmitItem() {

        int curPosition = 0;

        if (!TextUtils.isEmpty(currentSelectedTextView.getText())) {
            curPosition = (int) currentSelectedTextView.getTag();
        }

        int nextPosition = -1;

        for (int i = curPosition + 1; i < adapter.getCurrentList().size(); i++) {

            SportStudentData studentData = adapter.getCurrentList().get(i);

            if (studentData.getLinkedData() != null) {
                nextPosition = i;
                break;
            }
        }

        if (nextPosition == -1) {

            for (int i = 0; i < curPosition; i++) {

                SportStudentData studentData = adapter.getCurrentList().get(i);

                if (studentData.getLinkedData() != null) {
                    nextPosition = i;
                    break;
                }
            }
        }

        if (nextPosition != -1) {
            selectStudent(nextPosition);
            recyclerView.scrollToPosition(nextPosition);
        }

        DsLog.logInfo(TAG, "goToNextWaitSubmitItem(), curPosition = " + curPosition + ", nextPosition = " + nextPosition);
    }

    /**
     * Leaves straight away when no student has a draft; otherwise asks whether to submit the
     * drafts before leaving.
     */
    private void confirmExit() {

        final ArrayList<SportStudentData> pending = new ArrayList<>();

        for (int i = 0; i < adapter.getAllStudents().size(); i++) {

            SportStudentData studentData = adapter.getAllStudents().get(i);
            SportStudentData linkedData = studentData.getLinkedData();

            if (linkedData != null) {
                pending.add(linkedData);
            }
        }

        // Drafts are gathered from all students, including those hidden by the gender filter.
        if (pending.size() <= 0) {
            getActivity().onBackPressed();
            return;
        }

        // Any earlier confirm dialog is closed before a new one is stored in the same field.
        dismissConfirmDialog();

        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissConfirmDialog();
                // Submitting uses code 88, whose reply shows a toast and leaves the screen whether
                // or not the submit worked.
                submitRecords(88, pending);
            }
        };

        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissConfirmDialog();
                // Leaving without submitting keeps the drafts attached to their students, so
                // onDestroyView still caches them.
                getActivity().onBackPressed();
            }
        };

        confirmDialog = showDialog(this.getString(R.string.exit_submit_hint), confirmListener, cancelListener);
    }

    /**
     * Empties the selected field and regrades with the other field's current text.
     */
    private void clearInput() {

        if (heightContainer.isSelected()) {
            heightValueTextView.setText("");
            updateRangeUi("", weightValueTextView.getText().toString());
        } else {
            weightValueTextView.setText("");
            updateRangeUi(heightValueTextView.getText().toString(), "");
        }
    }

    /**
     * Removes the last character of the selected field; an already empty field is left alone.
     * Example: "5.2" becomes "5.", which normalizes to "5" when regraded.
     */
    private void deleteInput() {

        String height = heightValueTextView.getText().toString();
        String weight = weightValueTextView.getText().toString();
        String originText = "";

        if (heightContainer.isSelected()) {

            if (height.length() <= 0) {
                return;
            }

            originText = height.substring(0, height.length() - 1);
            heightValueTextView.setText(originText);
            height = originText;
        } else {

            if (weight.length() <= 0) {
                return;
            }

            originText = weight.substring(0, weight.length() - 1);
            weightValueTextView.setText(originText);
            weight = originText;
        }

        updateRangeUi(height, weight);
    }

    /**
     * Adds a decimal point to the selected field, at most one per field.
     */
    private void inputDot() {

        String height = heightValueTextView.getText().toString();
        String weight = weightValueTextView.getText().toString();
        String originText = "";

        if (heightContainer.isSelected()) {

            if (height.contains(".")) {
                return;
            }

            // A bare minus or an empty field gets a leading zero, giving "-0." or "0.".
            if (height.equals("-")) {
                originText = "-0.";
            } else if (height.length() == 0) {
                originText = "0.";
            } else {
                originText = height + ".";
            }

            heightValueTextView.setText(originText);
            height = originText;
        } else {

            if (weight.contains(".")) {
                return;
            }

            if (weight.equals("-")) {
                originText = "-0.";
            } else if (weight.length() == 0) {
                originText = "0.";
            } else {
                originText = weight + ".";
            }

            weightValueTextView.setText(originText);
            weight = originText;
        }

        // The trailing dot is removed by normalizeInput, so a dot alone does not change the graded
        // value.
        updateRangeUi(height, weight);
    }

    /**
     * Adds or removes a leading minus on the selected field. Example: an empty field becomes "-",
     * which normalizes to an empty value.
     */
    private void toggleSign() {

        String height = heightValueTextView.getText().toString();
        String weight = weightValueTextView.getText().toString();
        String originText = "";

        if (heightContainer.isSelected()) {

            if (height.startsWith("-")) {
                originText = height.substring(1);
            } else {
                originText = "-" + height;
            }

            heightValueTextView.setText(originText);
            height = originText;
        } else {

            if (weight.startsWith("-")) {
                originText = weight.substring(1);
            } else {
                originText = "-" + weight;
            }

            weightValueTextView.setText(originText);
            weight = originText;
        }

        updateRangeUi(height, weight);
    }

    /**
     * Requests the student list with code 85; skipped while a request is pending or when no config
     * was parsed from the arguments.
     */
    private void loadStudents() {

        if (isLoading) {
            return;
        }

        if (recordConfig == null) {
            return;
        }

        isLoading = true;

        // The refresh indicator is switched on through post, so the call runs on the layout's
        // message queue.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });

        String actionName = recordConfig.getParams().get("GetStudents");
        String url = recordConfig.getBaseDir() + actionName;

        if (!TextUtils.isEmpty(url)) {
            ApiRequester apiRequester = new ApiRequester(this.getContext());
            // All config parameters are sent as the form body.
            apiRequester.submitForm(handler, 85, ++state, url, recordConfig.getParams());
        }
    }

    /**
     * Requests the score rules with code 86.
     */
    private void loadStandardList() {

        final String actionName = recordConfig.getParams().get("GetStandardList");
        final String url = recordConfig.getBaseDir() + actionName;
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Paired with clearActivityState at the start of the code 86 branch of onResponse.
        enableActivityFlag();
        ApiRequester apiRequester = new ApiRequester(this.getContext());
        apiRequester.submitForm(handler, 86, ++state, url, recordConfig.getParams());
    }

    /**
     * Sizes and positions the screen's views. Every call passes 720, the design width that the
     * other numbers are measured against, as in rebuildSideBar.
     */
    private void setupViews() {

        layoutView(720, rootView, R.id.swipelayout, 0, 180, 0, 0, 0, 0, 0, 0, 0, 0);

        /*
         * build grade name and team name
         */

        layoutView(720, rootView, R.id.grade_name_container, 0, 120, 0, 0, 0, 0, 0, 0, 0, 0);
        // Grade and team names come from the config parameters; a missing parameter shows as empty
        // text.
        layoutView(720, rootView, R.id.grade_name_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        String itemName = recordConfig.getParams().get("GradeName");
        itemName = TextUtils.isEmpty(itemName) ? "" : itemName;
        layoutText(720, rootView, R.id.grade_name_textView, 32, itemName);
        layoutView(720, rootView, R.id.team_name_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        itemName = recordConfig.getParams().get("TeamName");
        itemName = TextUtils.isEmpty(itemName) ? "" : itemName;
        layoutText(720, rootView, R.id.team_name_textView, 32, itemName);

        /*
         * build gender
         */
        layoutView(720, rootView, R.id.gender_textView, 112, 56, 20, 0, 20, 0, 0, 0, 0, 0);
        // The gender label follows the current filter, so a recreated view shows the filter the
        // adapter is using.
        itemName = this.getString(R.string.all);

        if (gender == 1) {
            itemName = this.getString(R.string.men);
        } else if (gender == 2) {
            itemName = this.getString(R.string.women);
        }

        layoutText(720, rootView, R.id.gender_textView, 30, itemName);
        layoutView(720, rootView, R.id.sidrbar, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.dialog, 32, null);
        layoutText(720, rootView, R.id.current_selected_textView, 34, null);
        findViewById(R.id.current_selected_textView).setOnClickListener(this);

        /*
         * layout height and weight container
         */
        layoutView(720, rootView, R.id.height_weight_container, 412, 130, 7, 0, 7, 0, 0, 0, 0, 0);

        layoutView(720, rootView, R.id.height_container, 412, 0, 0, 3, 0, 3, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.height_check_imageView, 40, 40, 0, 0, 0, 0, 5, 5, 5, 5);
        layoutView(720, rootView, R.id.height_label_textView, 0, 0, 0, 0, 0, 0, 12, 0, 12, 0);
        layoutText(720, rootView, R.id.height_label_textView, 34, null);
        layoutView(720, rootView, R.id.height_value_textView, 0, 0, 0, 0, 0, 0, 10, 0, 10, 0);
        layoutText(720, rootView, R.id.height_value_textView, 38, null);
        layoutView(720, rootView, R.id.height_unit_textView, 76, 0, 0, 0, 0, 0, 10, 0, 0, 0);
        layoutText(720, rootView, R.id.height_unit_textView, 32, null);

        layoutView(720, rootView, R.id.weight_container, 412, 0, 0, 3, 0, 3, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.weight_check_imageView, 40, 40, 0, 0, 0, 0, 5, 5, 5, 5);
        layoutView(720, rootView, R.id.weight_label_textView, 0, 0, 0, 0, 0, 0, 12, 0, 12, 0);
        layoutText(720, rootView, R.id.weight_label_textView, 34, null);
        layoutView(720, rootView, R.id.weight_value_textView, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0);
        layoutText(720, rootView, R.id.weight_value_textView, 38, null);
        layoutView(720, rootView, R.id.weight_unit_textView, 76, 0, 0, 0, 0, 0, 10, 0, 0, 0);
        layoutText(720, rootView, R.id.weight_unit_textView, 32, null);

        layoutView(720, rootView, R.id.sidrbar, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0);

        /*
         * layout range container
         */
        layoutView(720, rootView, R.id.range_container, 128, 128, 7, 7, 7, 7, 0, 0, 0, 0);

        // The keypad keys are square, 128 units with a 7-unit margin and 54-unit text; the next
        // key is 270 units wide.
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.clear_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.seven_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.eight_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.nine_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.delete_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.four_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.five_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.six_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.minus_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.three_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.two_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.one_textView);
        layoutKeypadKey(720, 128, 270, 7, 54, rootView, R.id.next_textView);
        // The next key is skipped by layoutKeypadKey's touch listener, so its click listener is
        // set here and it is handled in onClick.
        this.findViewById(R.id.next_textView).setOnClickListener(this);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.zero_textView);
        layoutKeypadKey(720, 128, 128, 7, 54, rootView, R.id.dot_textView);
        layoutView(720, rootView, R.id.current_complete_rate_textView, 0, 0, 76, 0, 0, 0, 10, 0, 10, 0);
        layoutText(720, rootView, R.id.current_complete_rate_textView, 32, null);
        layoutView(720, rootView, R.id.wait_submit_textView, 0, 0, 0, 0, 76, 0, 10, 0, 10, 0);
        layoutText(720, rootView, R.id.wait_submit_textView, 32, null);
    }

    /**
     * Inflates the layout, wires the views and listeners, reads the arguments, attaches the
     * adapter and starts the loads that are still needed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_sport_height_weight, container, false);
        // The root view takes focus so its key listener receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                DsLog.logInfo(TAG, "onKey");

                // The back key goes through confirmExit, so pending drafts are offered for submit
                // before leaving.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    confirmExit();
                    return true;
                }

                return false;
            }
        });

        completeRateTextView = (TextView) findViewById(R.id.current_complete_rate_textView);
        completeRateTextView.setOnClickListener(this);

        waitSubmitTextView = (TextView) findViewById(R.id.wait_submit_textView);
        waitSubmitTextView.setOnClickListener(this);

        genderTextView = (TextView) findViewById(R.id.gender_textView);
        genderTextView.setOnClickListener(this);
        // The menu's three titles are the same strings parseGender compares against.
        genderMenu = new PopupMenu(getActivity(), genderTextView);
        genderMenu.getMenu().add(getString(R.string.all));
        genderMenu.getMenu().add(getString(R.string.men));
        genderMenu.getMenu().add(getString(R.string.women));
        genderMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                String genderStr = menuItem.getTitle().toString();
                genderTextView.setText(genderStr);
                int newGender = parseGender(genderStr);

                // Choosing the gender already shown changes nothing. Otherwise the list is
                // refiltered, the side bar rebuilt and the first student selected, so the
                // selection tag indexes the new list.
                if (gender != newGender) {
                    gender = newGender;
                    adapter.switchTab(gender);
                    rebuildSideBar();
                    selectStudent(0);

                    if (adapter.getItemCount() > 0) {

                        // The scroll back to the start is posted 200 ms later, and only when the
                        // filtered list has items.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(0);
                            }
                        }, 200);
                    }
                }

                return true;
            }
        });

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        // Pull-to-refresh is disabled; the layout is used only to show the loading indicator.
        swipeLayout.setEnabled(false);

        heightContainer = findViewById(R.id.height_container);
        heightContainer.setOnClickListener(this);

        heightValueTextView = (TextView) findViewById(R.id.height_value_textView);

        weightContainer = findViewById(R.id.weight_container);
        weightContainer.setOnClickListener(this);

        weightValueTextView = (TextView) findViewById(R.id.weight_value_textView);

        currentSelectedTextView = (TextView) findViewById(R.id.current_selected_textView);

        sideBar = (SportSideBar) findViewById(R.id.sidrbar);
        dialogTextView = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialogTextView);
        // The side bar gets the same list objects that rebuildSideBar refills later.
        sideBar.setLetterWithArray(sideBarIds);
        sideBar.setLetterArray(letters);
        sideBar.setResIdArray(letterResIds);
        sideBar.setRootView(rootView);

        sideBar.setOnTouchingLetterChangedListener(new SportSideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {

                DsLog.logInfo(TAG, "onTouchingLetterChanged, " + s);

                // Looks up the adapter position for the first character of the touched letter; -1
                // means no student with that letter, and the list does not move.
                int position = adapter.findPositionForLetter(s.charAt(0));

                if (position != -1) {

                    recyclerView.smoothScrollToPosition(position);
                    recyclerView.scrollToPosition(position);
                }
            }
        });

        String title;
        Bundle bundle = this.getArguments();

        if (bundle != null) {

            String url = bundle.getString("url");
            recordConfig = new ActionUrl(url);
            recordRefId = recordConfig.getParams().get("RecordRefId");

            // A team name in the config makes the cache key specific to that team.
            if (recordConfig.getParams().containsKey("TeamName")) {
                recordRefId = recordRefId + "-" + recordConfig.getParams().get("TeamName");
            }
        }

        /* setup recyclerView */
        recyclerView = (RecyclerView) findViewById(R.id.member_recyclerView);
        layoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created only once, so when only the view is recreated the loaded students
        // and their drafts are kept.
        if (adapter == null) {

            adapter = new SportTestMemberAdapter(this.getActivity(), new ArrayList<SportStudentData>(), gender,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TextView textView = view.findViewById(R.id.member_name_textView);
                            // The list item stores its position in the current list as a tag on
                            // its name view.
                            int position = (int) textView.getTag();

                            // Tapping the student already selected does not reselect it.
                            if (!adapter.getCurrentList().get(position).isChecked()) {
                                selectStudent(position);
                            }
                        }
                    });
        }

        recyclerView.setAdapter(adapter);

        // Students are requested only when none are held; otherwise the side bar, selection and
        // progress are rebuilt from the kept data.
        if (adapter.getAllStudents() == null || adapter.getAllStudents().size() == 0) {
            loadStudents();
        } else {
            rebuildSideBar();
            selectStudent(0);
            updateProgressUi();
        }

        // Rules are requested only when none are held.
        if (morals.size() == 0) {
            loadStandardList();
        }

        // Height is the field edited first after opening.
        heightContainer.setSelected(true);
        title = bundle.getString("title");
        setTitleBar(true, title, this.getString(R.string.submit));
        setupViews();
        return rootView;
    }

    /**
     * Caches every draft under recordRefId before the view goes away; an empty list is passed when
     * there are none. Exceptions are logged so super.onDestroyView always runs.
     */
    @Override
    public void onDestroyView() {

        try {

            ArrayList<SportStudentData> pendingData = new ArrayList<>();

            for (int i = 0; i < adapter.getAllStudents().size(); i++) {

                SportStudentData studentData = adapter.getAllStudents().get(i);
                SportStudentData linkedData = studentData.getLinkedData();

                if (linkedData == null) {
                    continue;
                }

                pendingData.add(linkedData);
            }

            AppHelper.saveSportStudentData(getContext(), recordRefId, pendingData);
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }

        super.onDestroyView();
    }

    /**
     * Handles every reply by its message code. An exception anywhere is logged, so a bad reply
     * never reaches the caller.
     */
    @Override
    public void onResponse(Message msg, HttpResponse response) {

        try {

            switch (msg.what) {

                case 85:

                    try {

                        // Any code other than 10000 is reported and the list left as it was; the
                        // return still runs the finally block, so isLoading and the refresh
                        // indicator are reset.
                        if (response.getErrorCode() != 10000) {
                            showDialog(response.getMessage());
                            return;
                        }

                        // Drafts cached by onDestroyView under the same key are reattached to the
                        // students they belong to.
                        ArrayList<SportStudentData> cachedData = AppHelper.loadSportStudentData(
                                getActivity(), recordRefId);
                        ArrayList<SportStudentData> allStudentData = new ArrayList<>();
                        JSONArray jsonArray = response.getBodyArray();

                        if (jsonArray != null) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                try {
                                    SportStudentData student = new SportStudentData(getActivity(), jsonArray.getJSONObject(i));

                                    /* 从缓存中恢复输入的数据 */

                                    for (int j = 0; j < cachedData.size(); j++) {
                                        // Matching is by student id, and the first cached draft
                                        // with that id is used.
                                        SportStudentData cached = cachedData.get(j);

                                        if (!cached.getStudentRefId().equals(student.getStudentRefId())) {
                                            continue;
                                        }

                                        student.setLinkedData(cached);
                                        break;
                                    }

                                    allStudentData.add(student);
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        }

                        if (allStudentData.size() > 0) {
                            // Sorting uses SportStudentData's own ordering.
                            Collections.sort(allStudentData);
                        }

                        // The gender is read back from the label, so a filter chosen before a
                        // reload also applies to the new data.
                        gender = parseGender(genderTextView.getText().toString());
                        adapter.updateData(allStudentData, gender);
                        rebuildSideBar();

                        // The first student is selected only when the filtered list has items.
                        if (adapter.getItemCount() > 0) {
                            selectStudent(0);
                        }

                        updateProgressUi();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DsLog.logError(TAG, e.toString());
                    } finally {
                        isLoading = false;
                        swipeLayout.setRefreshing(false);
                    }
                    break;

                case 86:
                    // Runs before the error check, so it happens for every code 86 reply.
                    clearActivityState();

                    try {

                        if (response.getErrorCode() != 10000) {
                            showDialog(response.getMessage());
                            return;
                        }

                        // Old rules are dropped only after a successful reply, so a failed reload
                        // keeps the previous rules.
                        morals.clear();

                        JSONArray jsonArray = JsonUtils.getJSONArray(response.getBody(), "Morals");

                        // Entries come from the "Morals" array of the reply body; an entry that
                        // fails to parse is skipped.
                        if (jsonArray != null && jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                try {
                                    ScoreRule rule = new ScoreRule(jsonArray.getJSONObject(i));
                                    morals.add(rule);
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DsLog.logError(TAG, e.toString());
                    }
                    break;

                // Reply to a submit from the title button: the progress dialog is closed, and
                // exceptions from that are ignored.
                case 87:

                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }

                    if (response.getErrorCode() != 10000) {

                        showDialog(response.getMessage());
                    } else {

                        // On success every draft's score, range and PE value are copied onto the
                        // saved student and the draft is dropped, so the student counts as saved.
                        for (int i = 0; i < adapter.getAllStudents().size(); i++) {

                            SportStudentData studentData = adapter.getAllStudents().get(i);

                            if (studentData.getLinkedData() == null) {
                                continue;
                            }

                            studentData.setScore(studentData.getLinkedData().getScore());
                            studentData.setPeRange(studentData.getLinkedData().getPeRange());
                            studentData.setPeValue(studentData.getLinkedData().getPeValue());
                            studentData.setLinkedData(null);
                        }

                        updateProgressUi();

                        dismissConfirmDialog();

                        View.OnClickListener confirmListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissConfirmDialog();
                                openRecordWebPage();
                            }
                        };

                        View.OnClickListener cancelListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissConfirmDialog();
                                getActivity().onBackPressed();
                            }
                        };

                        // After a successful submit the user chooses between opening the record
                        // web page and leaving the screen.
                        confirmDialog = showDialog(this.getString(R.string.submit_success_confirm_continue_edit),
                                confirmListener, cancelListener);
                    }
                    break;

                // Reply to a submit from the exit prompt: drafts are dropped on success only, and
                // the screen is left in both cases.
                case 88:
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }

                    Toast toast;

                    if (response.getErrorCode() != 10000) {
                        // The failure toast adds the server's message in brackets after the
                        // failure text.
                        String submitStatus = String.format("%s(%s)", this.getString(R.string.submit_fail), response.getMessage());
                        toast = Toast.makeText(getActivity(), submitStatus, Toast.LENGTH_SHORT);
                    } else {

                        for (int i = 0; i < adapter.getAllStudents().size(); i++) {

                            SportStudentData studentData = adapter.getAllStudents().get(i);

                            if (studentData.getLinkedData() == null) {
                                continue;
                            }

                            studentData.setLinkedData(null);
                        }

                        toast = Toast.makeText(getActivity(), this.getString(R.string.submit_success), Toast.LENGTH_SHORT);
                    }

                    toast.show();
                    // On failure the drafts are still attached here, so onDestroyView caches them
                    // for the next visit.
                    getActivity().onBackPressed();
                    break;
            }
        } catch (Exception e) {
            // Logs any exception from the branches above, so a malformed reply cannot escape
            // onResponse.
            DsLog.logError(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the record page in a WebViewFragment. The URL is the NextUrl action followed by
     * RecordRefId and Model (from the APPModel parameter), plus TeamName when present.
     */
    private void openRecordWebPage() {

        String itemName = this.getString(R.string.record);
        String actionName = recordConfig.getParams().get("NextUrl");
        String url = recordConfig.getBaseDir() + actionName;

        StringBuilder builder = new StringBuilder(url);
        builder.append("?");
        builder.append(String.format("RecordRefId=%s", recordConfig.getParams().get("RecordRefId")));
        builder.append("&");
        builder.append(String.format("Model=%s", recordConfig.getParams().get("APPModel")));

        if (recordConfig.getParams().containsKey("TeamName")) {

            builder.append("&");
            builder.append(String.format("TeamName=%s", recordConfig.getParams().get("TeamName")));
            // With a team name the page title becomes that name instead of the record string.
            itemName = recordConfig.getParams().get("TeamName");
        }

        Fragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", itemName);
        bundle.putString("url", builder.toString());
        // The type value 3 is passed to WebViewFragment as it is.
        bundle.putInt("type", 3);

        fragment.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The web page replaces this screen in the content_main container. It is tagged with its
        // own URL and goes on the back stack under the SportTestFragment name, so back returns
        // here.
        fragmentTransaction.replace(R.id.content_main, fragment, builder.toString());
        fragmentTransaction.addToBackStack(SportTestFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }
}
