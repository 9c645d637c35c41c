package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubs.server.Json;

/** PE test entry (one value per student) and height / weight / BMI entry, opened from their web-page menu rows. */
public class SportTest extends AppTestBase {

    @Test
    public void peValueIsScoredByServerRulesAndSubmitted() {
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openSportMenu(main, "M-SportTest");
        assertTrue(f instanceof SportTestFragment);
        View root = f.getView();
        waitLoaded(root);
        // 三年级一班 sorted by pinyin initial: 陈浩 (C, boy) first
        assertEquals(main.getString(R.string.current_selected, "陈浩", "20230103"), text(root, R.id.current_selected_textView));
        keys(root, R.id.nine_textView, R.id.dot_textView, R.id.five_textView);
        assertEquals("9.5", text(root, R.id.value_textView));
        assertEquals("良好", text(root, R.id.range_textView).replace("\n", ""));
        assertTrue(text(root, R.id.wait_submit_textView).contains("1"));

        click(root, R.id.title_right_btn);
        try { Thread.sleep(2000); } catch (Exception e) {}
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("DLG=" + dialogText() + " loading=" + loadingShown() + " recs=" + server().list("sportRecords"));
        waitFor("submit reply", () -> dialogText() != null && dialogText().equals(main.getString(R.string.submit_success_confirm_continue_edit)));
        Map<String, Object> rec = record("PE-RUN50", "5A0C0000-0000-4000-8000-000000000003");
        assertEquals("9.5", rec.get("PEValue"));
        assertEquals("80", rec.get("Score"));
        assertEquals("良好", rec.get("PERange"));
    }

    // ---------------------------------------------------------------- helpers

    private static Fragment openSportMenu(MainActivity main, String menuRefId) {
        String function = null;
        for (Object o : server().list("menus")) {
            Map<String, Object> m = Json.map(o);
            if (menuRefId.equals(Json.str(m, "MenuRefId"))) function = Json.str(m, "MenuFunction");
        }
        return openMenu(main, server().getBaseUrl() + function);
    }

    /** Students (reply 85) are shown and the loading spinner of the rules request (86) is gone. */
    private static void waitLoaded(View root) {
        waitFor("students and rules", () -> text(root, R.id.current_selected_textView).length() > 0 && !loadingShown());
    }

    private static boolean loadingShown() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    /** Keypad keys react to a touch going down. */
    private static void keys(View root, int... ids) {
        for (int id : ids) {
            View v = root.findViewById(id);
            MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
            v.dispatchTouchEvent(down);
            MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0);
            v.dispatchTouchEvent(up);
        }
    }

    private static String text(View root, int id) {
        TextView t = root.findViewById(id);
        assertNotNull("no view " + id, t);
        return t.getText().toString();
    }

    private static Map<String, Object> record(String recordRefId, String studentRefId) {
        for (Object o : server().list("sportRecords")) {
            Map<String, Object> m = Json.map(o);
            if (recordRefId.equals(Json.str(m, "RecordRefId")) && studentRefId.equals(Json.str(m, "StudentRefId"))) return m;
        }
        throw new AssertionError("no record for " + studentRefId);
    }

    private static String dialogText() {
        return StartTest.dialogText();
    }
}
