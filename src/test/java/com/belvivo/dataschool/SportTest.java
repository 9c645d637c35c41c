/*
 * Tests the physical-education screens against the stub server: a single-value PE test and a
 * height/weight entry that derives BMI. Each test signs in, opens the screen from its menu row,
 * waits until both the student list and the scoring rules have arrived, and types values on the
 * on-screen keypad. It then submits and reads the saved record back from the server's shared
 * lists. The record helpers and the rule removal lock the server object while changing those
 * lists.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Json;

/** PE test entry (one value per student) and height / weight / BMI entry, opened from their web-page menu rows. */
public class SportTest extends AppTestBase {
    /**
     * Student ref ids of the first and second student in the class list, used to find their saved
     * records on the server.
     */
    private static final String CHEN = "5A0C0000-0000-4000-8000-000000000003";
    private static final String LI = "5A0C0000-0000-4000-8000-000000000002";

    @Test
    public void peValueIsScoredByServerRulesAndSubmitted() {
        // Earlier tests may have left records for this test; without clearing, record() could
        // return a stale entry instead of the one submitted here.
        clearRecords("PE-RUN50");
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openRow(main, menuUrl("M-SportTest"));
        assertTrue(f instanceof SportTestFragment);
        View root = f.getView();
        waitLoaded(f);
        // 三年级一班 sorted by pinyin initial: 陈浩 (C, boy) first
        assertEquals(main.getString(R.string.current_selected, "陈浩", "20230103"), text(root, R.id.current_selected_textView));
        // Pressing 9, dot and 5 builds "9.5"; the range label comes from the server's rules and
        // may wrap, so line breaks are stripped before comparing.
        keys(root, R.id.nine_textView, R.id.dot_textView, R.id.five_textView);
        assertEquals("9.5", text(root, R.id.value_textView));
        assertEquals("良好", text(root, R.id.range_textView).replace("\n", ""));
        // The typed value is held on the device as one waiting edit until it is submitted.
        assertEquals(main.getString(R.string.wait_submit_count, 1), text(root, R.id.wait_submit_textView));

        // Submitting goes through the server, so the test waits for the confirm dialog rather than
        // asserting at once.
        click(root, R.id.title_right_btn);
        waitFor("submit reply", () -> main.getString(R.string.submit_success_confirm_continue_edit).equals(exitDialogText()));
        Map<String, Object> rec = record("PE-RUN50", CHEN);
        assertEquals("9.5", rec.get("PEValue"));
        // The score and range come from the server's rules for PE-RUN50 and are stored as strings,
        // so "9.5" is expected to give "80" and "良好".
        assertEquals("80", rec.get("Score"));
        assertEquals("良好", rec.get("PERange"));
        assertEquals(main.getString(R.string.wait_submit_count, 0), text(root, R.id.wait_submit_textView));
        // One of the class's three students now has a value, so the rate reads 1 of 3 and the
        // waiting count falls to 0.
        assertEquals(main.getString(R.string.complete_rate, 1, 3), text(root, R.id.current_complete_rate_textView));

        // "continue" opens the record web page named by NextUrl
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // Runs the queued fragment transaction so the content area holds the new page before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment web = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(web instanceof WebViewFragment);
        // The page URL is the server base plus the record page, with this record's RecordRefId and
        // the model passed as query parameters.
        assertEquals(server().getBaseUrl() + "/Sport/Record.html?RecordRefId=PE-RUN50&Model=STPE", web.getArguments().getString("url"));
    }

    @Test
    public void unsentValueIsKeptAndSubmittedWhenLeaving() {
        clearRecords("PE-RUN50");
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openRow(main, menuUrl("M-SportTest"));
        View root = f.getView();
        waitLoaded(f);
        // Moves the selection from the first student in the list to the second.
        click(root, R.id.next_textView); // 李小红 (girl)
        assertEquals(main.getString(R.string.current_selected, "李小红", "20230102"), text(root, R.id.current_selected_textView));
        // Keys 1 and 2 make "12", which the rules put in the "及格" range.
        keys(root, R.id.one_textView, R.id.two_textView);
        assertEquals("及格", text(root, R.id.range_textView).replace("\n", ""));

        // leaving the page keeps the edit; opening it again shows it as waiting
        Fragment reopened = openRow(main, menuUrl("M-SportTest"));
        waitLoaded(reopened);
        root = reopened.getView();
        assertEquals(main.getString(R.string.wait_submit_count, 1), text(root, R.id.wait_submit_textView));
        // Tapping the waiting counter jumps to the student whose value is pending and shows that
        // value.
        click(root, R.id.wait_submit_textView);
        assertEquals(main.getString(R.string.current_selected, "李小红", "20230102"), text(root, R.id.current_selected_textView));
        assertEquals("12", text(root, R.id.value_textView));

        // back with an edit waiting asks to submit it first
        click(root, R.id.title_back_btn);
        assertEquals(main.getString(R.string.exit_submit_hint), exitDialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitFor("submit on leaving", () -> main.getString(R.string.submit_success).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> rec = record("PE-RUN50", LI);
        assertEquals("12", rec.get("PEValue"));
        // "12" is expected to score "60" under the same rules.
        assertEquals("60", rec.get("Score"));
    }

    @Test
    public void missingRulesShowServerMessage() {
        // This is the server's live list, so entries removed from it disappear from the server's
        // replies.
        List<Object> rules = server().list("sportRules");
        List<Object> saved = new ArrayList<>();
        synchronized (server()) {
            // Iterates over a copy because matching entries are removed from the list being
            // scanned.
            for (Object o : new ArrayList<>(rules))
                if ("PE-RUN50".equals(Json.str(Json.map(o), "RecordRefId"))) {
                    saved.add(o);
                    rules.remove(o);
                }
        }
        try {
            MainActivity main = signIn("teacher1", "123456");
            openRow(main, menuUrl("M-SportTest"));
            // The dialog must show the server's own error text for a record with no rules.
            waitFor("error dialog", () -> "no rules for PE-RUN50".equals(dialogText()));
        } finally {
            synchronized (server()) {
                // Restored in finally, so later tests that share the server still find the
                // PE-RUN50 rules even if this one fails.
                rules.addAll(saved);
            }
        }
    }

    @Test
    public void heightAndWeightGiveScoredBmi() {
        clearRecords("PE-BMI");
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openRow(main, menuUrl("M-SportBMI"));
        // The BMI row opens a different fragment class, whose rules list lives in another field.
        assertTrue(f instanceof SportHeightWeightFragment);
        View root = f.getView();
        waitLoaded(f);
        assertEquals(main.getString(R.string.current_selected, "陈浩", "20230103"), text(root, R.id.current_selected_textView));
        keys(root, R.id.one_textView, R.id.three_textView);
        assertEquals("1.3", text(root, R.id.height_value_textView));
        // Tapping the weight box moves keypad input from the height field to the weight field.
        click(root, R.id.weight_container);
        keys(root, R.id.three_textView, R.id.zero_textView);
        assertEquals("30", text(root, R.id.weight_value_textView));
        // 30 / 1.3² = 17.75 -> 17.8, boys' 正常 band [13.5, 18.2)
        assertEquals("正常\n(17.8)", text(root, R.id.range_textView));

        click(root, R.id.title_right_btn);
        waitFor("submit reply", () -> main.getString(R.string.submit_success_confirm_continue_edit).equals(exitDialogText()));
        Map<String, Object> rec = record("PE-BMI", CHEN);
        // The saved value joins height, weight and the rounded BMI with "|"; the server scores the
        // BMI, here "100" in the "正常" band.
        assertEquals("1.3|30|17.8", rec.get("PEValue"));
        assertEquals("100", rec.get("Score"));
        assertEquals("正常", rec.get("PERange"));
    }

    // ---------------------------------------------------------------- helpers

    /** Students (reply 85) are shown and the loading spinner of the rules request (86) is gone. */
    /** The host's own replies may close the shared loading dialog early, so the rules are looked for in the screen. */
    private static void waitLoaded(Fragment f) {
        // The rules list is a private field read by reflection, and its name depends on which
        // fragment class is shown.
        String rules = f instanceof SportTestFragment ? "standardList" : "morals";
        // Both conditions are needed: a non-empty selection label means the students arrived, a
        // non-empty list means the rules did.
        waitFor("students and rules", () -> text(f.getView(), R.id.current_selected_textView).length() > 0
                && !((List<?>) org.robolectric.util.ReflectionHelpers.getField(f, rules)).isEmpty());
    }

    /** Keypad keys react to a touch going down. */
    private static void keys(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            // Arguments are down time, event time, action, x, y and meta state; a down at time 0
            // followed by an up at 10 on the same view completes one key press.
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            v.dispatchTouchEvent(down);
            MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0);
            v.dispatchTouchEvent(up);
        }
    }

    /**
     * Returns the first saved record matching both ids; if none exists the test fails with the
     * student id in the message.
     */
    private static Map<String, Object> record(String recordRefId, String studentRefId) {
        for (Object o : server().list("sportRecords")) {
            Map<String, Object> m = Json.map(o);
            if (recordRefId.equals(Json.str(m, "RecordRefId")) && studentRefId.equals(Json.str(m, "StudentRefId"))) return m;
        }
        throw new AssertionError("no record for " + studentRefId);
    }

    private static void clearRecords(String recordRefId) {
        // Holds the server object's lock while removing from its shared record list, the same lock
        // the rule-removal test takes.
        synchronized (server()) {
            server().list("sportRecords").removeIf(o -> recordRefId.equals(Json.str(Json.map(o), "RecordRefId")));
        }
    }
}
