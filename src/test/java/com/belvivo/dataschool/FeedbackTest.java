/*
 * Robolectric tests that drive feedback on a homework notice through a stub server whose "notices"
 * list the tests read and change directly. Each test seeds a notice with addNotice, signs in, and
 * reaches the notice's detail screen through openNotice. It then clicks through the activities and
 * fragments it gets from started and content, using waitFor to poll the store or the adapters. The
 * parent test checks that an empty form sends nothing, that a text row is stored under STUDENT1
 * and that the history lists it. The teacher test seeds one feedback, then checks the unread
 * count, the conversation that opens by itself and the stored reply.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import stubs.server.Json;

/** Feedback on a homework notice: teacher's member and feedback lists, conversation, new feedback, history. */
public class FeedbackTest extends AppTestBase {
    /**
     * Student ref id that the parent's feedback must carry, and whose row the teacher looks up in
     * the member list.
     */
    private static final String STUDENT1 = "5A0C0000-0000-4000-8000-000000000001";

    /** A homework-type class notice for 三年级一班 in the server's store. */
    private static Map<String, Object> addNotice(String title) {
        // RefId and title carry nanoTime so notices from repeated runs in the shared store don't
        // collide, and Feedback starts empty so the tests can count what arrives.
        Map<String, Object> n = Json.obj("RefId", "N-" + System.nanoTime(), "Title", title, "Type", "家庭作业", "ClassNames", Json.arr("三年级一班"),
            "CreateUserRefId", "6F1D2A10-0000-4000-8000-000000000001", "InsertTime", "2024-01-11 08:00:00",
            "MessageContent", Json.arr(Json.obj("messageType", 0, "strContent", "请反馈", "duration", 0, "voiceAmrUrl", "")),
            "Imgs", Json.arr(), "ReadBy", Json.arr(), "Feedback", Json.arr());
        // The map placed in the store is returned, and the tests later poll its Feedback list to
        // see what the app sent.
        server().list("notices").add(n);
        return n;
    }

    /** Signs in, opens the class notices and taps the notice: the notice's detail screen. */
    private static Fragment openNotice(MainActivity main, String refId) {
        Fragment f = openMenu(main, "ClassNotice");
        assertTrue(f instanceof NoticeFragment);
        NoticeFragment list = (NoticeFragment) f;
        ListView lv = list.getView().findViewById(R.id.noticelist);
        // position stays -1 until the list has an adapter holding a Message2 with this RefId, so
        // this waits for the asynchronous load.
        waitFor("notice listed", () -> position(lv, refId) >= 0);
        // Calls the fragment's click handler with the row index instead of tapping a view.
        list.onClickFrontView(position(lv, refId));
        // Idling the main looper lets the fragment transaction commit before content_main is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(detail instanceof NoticeDetailFragment);
        return detail;
    }

    /**
     * Linear scan of the adapter that returns the first index whose Message2 has this RefId; it
     * returns -1 when there is no adapter yet, no match, or only items of other types.
     */
    private static int position(ListView lv, String refId) {
        if (lv.getAdapter() == null) return -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof com.belvivo.dataschool.data.Message2 && refId.equals(((com.belvivo.dataschool.data.Message2) o).getRefId())) return i;
        }
        return -1;
    }

    /**
     * Returns the notice's own Feedback list, so the same call reads what the app stored and, in
     * the teacher test, seeds a feedback.
     */
    private static List<Object> feedback(Map<String, Object> n) {
        return Json.list(n.get("Feedback"));
    }

    @Test
    public void parentSendsFeedbackAndSeesHistory() {
        Map<String, Object> n = addNotice("反馈" + System.nanoTime());
        MainActivity parent = signInAs("parent1");
        Fragment detail = openNotice(parent, (String) n.get("RefId"));
        // The right title button turning visible is the sign that the detail screen finished
        // loading.
        waitFor("detail loaded", () -> detail.getView().findViewById(R.id.title_right_btn).getVisibility() == View.VISIBLE);
        // new feedback with a text row
        click(detail.getView(), R.id.title_right_btn);
        HomeworkSubmitActivity submit = started(parent, HomeworkSubmitActivity.class);
        Fragment form = content(submit);
        assertTrue(form instanceof HomeworkSubmitDetailFragment);
        // nothing written yet: nothing is sent
        click(form.getView(), R.id.title_right_btn);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback(n).isEmpty());
        ((EditText) form.getView().findViewById(R.id.comment_editText)).setText("孩子已完成");
        // Tapping add_imageView adds the typed text as a message row, which the following send
        // posts.
        click(form.getView(), R.id.add_imageView);
        click(form.getView(), R.id.title_right_btn);
        waitFor("feedback stored", () -> feedback(n).size() == 1);
        Map<String, Object> f = Json.map(feedback(n).get(0));
        // StudentRefId is filled in by the app; the parent never picks a student.
        assertEquals(STUDENT1, f.get("StudentRefId"));
        assertEquals("孩子已完成", Json.map(Json.list(f.get("MessageContent")).get(0)).get("strContent"));
        waitFor("form closed", submit::isFinishing);
        // the history lists it
        click(detail.getView(), R.id.title_right_second_btn);
        HomeworkSubmitActivity history = started(parent, HomeworkSubmitActivity.class);
        Fragment h = content(history);
        assertTrue(h instanceof HomeworkSubmitHistoryFragment);
        ListView rows = h.getView().findViewById(R.id.feedback_listView);
        waitFor("history row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // Tapping the single history row swaps the conversation fragment into the same activity.
        rows.performItemClick(null, 0, 0);
        Fragment convo = content(history);
        assertTrue(convo instanceof HomeworkSubmitDetailFragment);
    }

    @Test
    public void teacherReadsStudentFeedbackAndReplies() {
        Map<String, Object> n = addNotice("反馈阅" + System.nanoTime());
        String fid = "F-" + System.nanoTime();
        // Seeds one feedback holding one parent message, which the member row below must count as
        // one unread.
        feedback(n).add(Json.obj("FeedbackRefId", fid, "StudentRefId", STUDENT1, "UserRefId", "6F1D2A10-0000-4000-8000-000000000004",
            "UserId", "P0001", "FeedbackTime", "2024-01-11 19:00:00", "State", 0,
            "MessageContent", Json.arr(Json.obj("messageType", 0, "strContent", "已完成", "strRefId", "P0001", "strIcon", "", "duration", 0)),
            "Imgs", Json.arr()));
        MainActivity teacher = signInAs("teacher1");
        Fragment detail = openNotice(teacher, (String) n.get("RefId"));
        // the member list, one student's feedback list
        click(detail.getView(), R.id.statistic_textView);
        HomeworkCheckingListActivity members = started(teacher, HomeworkCheckingListActivity.class);
        ListView students = members.findViewById(R.id.member_listView);
        // The class has three students, so the list is complete at three rows.
        waitFor("members", () -> students.getAdapter() != null && students.getAdapter().getCount() == 3);
        int pos = -1;
        for (int i = 0; i < students.getAdapter().getCount(); i++)
            if (STUDENT1.equals(((com.belvivo.dataschool.data.HomeworkStudent) students.getAdapter().getItem(i)).getStudentRefId())) pos = i;
        // Builds the row straight from the adapter instead of relying on the on-screen list being
        // laid out.
        View row = students.getAdapter().getView(pos, null, students);
        assertEquals("1", ((android.widget.TextView) row.findViewById(R.id.unread_value)).getText().toString());
        students.performItemClick(null, pos, pos);
        // one feedback: it opens by itself
        waitFor("conversation opened", () -> shadowOf(members).peekNextStartedActivity() != null);
        HomeworkSubmitActivity convo = started(members, HomeworkSubmitActivity.class);
        Fragment c = content(convo);
        RecyclerView rv = c.getView().findViewById(R.id.content_recyclerView);
        waitFor("messages", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        ((EditText) c.getView().findViewById(R.id.comment_editText)).setText("收到，很好");
        click(c.getView(), R.id.add_imageView);
        click(c.getView(), R.id.title_right_btn);
        // f is the seeded feedback map; the reply is appended to its MessageContent, so the count
        // grows from 1 to 2 and the reply sits at index 1.
        Map<String, Object> f = Json.map(feedback(n).get(0));
        waitFor("reply stored", () -> Json.list(f.get("MessageContent")).size() == 2);
        assertEquals("收到，很好", Json.map(Json.list(f.get("MessageContent")).get(1)).get("strContent"));
        // The adapter going from 2 to 3 items shows the conversation reloaded with the reply.
        waitFor("conversation reloaded", () -> rv.getAdapter().getItemCount() == 3);
    }
}
