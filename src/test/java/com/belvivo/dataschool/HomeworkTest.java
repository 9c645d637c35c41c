package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.server.Json;

/** Homework: list, delete, publish, detail, replies by state, reply, grading (area 3, J1-J9). */
public class HomeworkTest extends AppTestBase {

    /** A homework of teacher1 for 三年级一班 put straight into the server's store. */
    private static String addHomework(String title, String date) {
        String id = "HW-" + System.nanoTime();
        Map<String, Object> h = Json.obj("ClassNoticeRefId", id, "Title", title, "Type", "语文", "ClassNames", Json.arr("三年级一班"),
            "TeacherRefId", "6F1D2A10-0000-4000-8000-000000000001", "strContent", title + " 内容", "Date", date,
            "Imgs", Json.arr(), "Voices", Json.arr());
        server().list("homeworks").add(h);
        return id;
    }

    private static RecyclerView list(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.homework_recyclerView);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 5000);
        return rv;
    }

    /** The list row whose title is the text, laid out; null if absent. */
    private static View row(Fragment f, String title) {
        RecyclerView rv = list(f);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.notice_title_textView);
            if (t != null && title.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    private static Fragment homeworkList(MainActivity main, String title) {
        Fragment f = openMenu(main, "HomeWork");
        assertTrue(f instanceof HomeworkListFragment);
        waitFor("homework list", () -> row(f, title) != null);
        return f;
    }

    private static Fragment current(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void listGroupsByDateAndOpensDetailOrReply() {
        String older = "作业旧" + System.nanoTime();
        String newer = "作业新" + System.nanoTime();
        addHomework(older, "2024-01-02 08:00:00");
        addHomework(newer, "2024-01-05 08:00:00");

        MainActivity teacher = signIn("teacher1", "123456");
        Fragment tl = homeworkList(teacher, newer);
        RecyclerView rv = list(tl);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView c = rv.getChildAt(i).findViewById(R.id.catalog);
            TextView t = rv.getChildAt(i).findViewById(R.id.notice_title_textView);
            texts.add(c != null ? c.getText().toString() : t.getText().toString());
        }
        int iNew = texts.indexOf(newer), iOld = texts.indexOf(older);
        assertTrue(texts.toString(), iNew >= 0 && iOld > iNew);
        assertEquals("2024-01-05 星期五", texts.get(iNew - 1));
        assertEquals("2024-01-02 星期二", texts.get(iOld - 1));
        assertEquals(teacher.getString(R.string.add), ((TextView) tl.getView().findViewById(R.id.title_right_btn)).getText().toString());
        row(tl, newer).performClick();
        assertTrue(current(teacher) instanceof HomeworkDetailFragment);

        MainActivity student = signIn("student1", "123456");
        Fragment sl = homeworkList(student, newer);
        TextView status = row(sl, newer).findViewById(R.id.notice_status_textView);
        System.out.println("DBG " + com.belvivo.dataschool.util.AppHelper.getSchoolProfile(student).toJson() + " vis=" + status.getVisibility());
        assertEquals(student.getString(R.string.homework_unread), status.getText().toString());
        row(sl, newer).performClick();
        assertTrue(current(student) instanceof HomeworkDetailReplyFragment);

        MainActivity parent = signIn("parent1", "123456");
        Fragment pl = homeworkList(parent, older);
        row(pl, older).performClick();
        assertTrue(current(parent) instanceof HomeworkDetailReplyFragment);
    }
}
