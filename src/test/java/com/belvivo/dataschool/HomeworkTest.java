/*
 * Robolectric tests cover the homework flow for teacher, student and parent. Homework and replies
 * are seeded straight into the server's "homeworks" and "jobReplies" lists as Json objects, and
 * the tests drive the list, detail, reply, publish, reply-check and marking fragments, checking
 * both the screen and the stored records. Helpers force a layout before searching list rows,
 * replay raw touch events for the swipe gesture, and look up stored homework by title and replies
 * by homework and student RefId. Seeded dates use the "yyyy-MM-dd HH:mm:ss" form.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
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

/** Homework: list, delete, publish, detail, replies by state, reply, grading. */
public class HomeworkTest extends AppTestBase {

    /** A homework of teacher1 for 三年级一班 put straight into the server's store. */
    private static String addHomework(String title, String date) {
        // Type, class and teacher RefId are fixed. The content is the title followed by a fixed
        // suffix, which the detail test expects. The generated id is returned so replies can point
        // at the homework.
        String id = "HW-" + System.nanoTime();
        Map<String, Object> h = Json.obj("ClassNoticeRefId", id, "Title", title, "Type", "语文", "ClassNames", Json.arr("三年级一班"),
            "TeacherRefId", "6F1D2A10-0000-4000-8000-000000000001", "strContent", title + " 内容", "Date", date,
            "Imgs", Json.arr(), "Voices", Json.arr());
        server().list("homeworks").add(h);
        return id;
    }


    static android.app.Dialog dialog() {
        // Idles the main looper first, so a dialog whose showing was posted is already the latest
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static void touch(View v, int action, float x, float y) {
        // Each event uses the current uptime for both down time and event time. After dispatch the
        // view is drawn into a throwaway bitmap (at least 1×1, as createBitmap rejects zero sizes)
        // so drawing-time work runs between events, and then the looper is idled.
        long t = android.os.SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
            android.graphics.Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Map<String, Object> homework(String title) {
        // Returns the first stored homework with that title, or null.
        for (Object o : server().list("homeworks")) if (title.equals(Json.map(o).get("Title"))) return Json.map(o);
        return null;
    }

    private static RecyclerView list(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.homework_recyclerView);
        // Forces a 720×5000 layout so the RecyclerView has children to search; the swipe test's
        // coordinates rely on the 720 px width.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 5000);
        return rv;
    }

    /** The list row whose title is the text, laid out; null if absent. */
    private static View row(Fragment f, String title) {
        RecyclerView rv = list(f);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Date header rows have no title view, so the null check passes over them.
            TextView t = rv.getChildAt(i).findViewById(R.id.notice_title_textView);
            if (t != null && title.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    private static Fragment homeworkList(MainActivity main, String title) {
        Fragment f = openMenu(main, "HomeWork");
        assertTrue(f instanceof HomeworkListFragment);
        // Opening the menu fetches the list asynchronously, so it waits until the expected row is
        // laid out.
        waitFor("homework list", () -> row(f, title) != null);
        return f;
    }

    @Test
    public void listGroupsByDateAndOpensDetailOrReply() {
        String older = "作业旧" + System.nanoTime();
        String newer = "作业新" + System.nanoTime();
        addHomework(older, "2024-01-02 08:00:00");
        addHomework(newer, "2024-01-05 08:00:00");

        MainActivity teacher = signInAs("teacher1");
        Fragment tl = homeworkList(teacher, newer);
        RecyclerView rv = list(tl);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView c = rv.getChildAt(i).findViewById(R.id.catalog);
            TextView t = rv.getChildAt(i).findViewById(R.id.notice_title_textView);
            // Header rows contribute their catalog text and homework rows their title, giving one
            // flat sequence in screen order.
            texts.add(c != null ? c.getText().toString() : t.getText().toString());
        }
        int iNew = texts.indexOf(newer), iOld = texts.indexOf(older);
        assertTrue(texts.toString(), iNew >= 0 && iOld > iNew);
        // The row right above each homework is its date header: the date followed by its weekday
        // name.
        assertEquals("2024-01-05 星期五", texts.get(iNew - 1));
        assertEquals("2024-01-02 星期二", texts.get(iOld - 1));
        assertEquals(teacher.getString(R.string.add), ((TextView) tl.getView().findViewById(R.id.title_right_btn)).getText().toString());
        row(tl, newer).performClick();
        assertTrue(content(teacher) instanceof HomeworkDetailFragment);

        MainActivity student = signInAs("student1");
        Fragment sl = homeworkList(student, newer);
        TextView status = row(sl, newer).findViewById(R.id.notice_status_textView);
        // student1 has no reply to this homework, so the row shows the unread status.
        assertEquals(student.getString(R.string.homework_unread), status.getText().toString());
        row(sl, newer).performClick();
        assertTrue(content(student) instanceof HomeworkDetailReplyFragment);

        MainActivity parent = signInAs("parent1");
        Fragment pl = homeworkList(parent, older);
        row(pl, older).performClick();
        assertTrue(content(parent) instanceof HomeworkDetailReplyFragment);
    }

    @Test
    public void teacherDeletesHomeworkBySwipingItsRow() {
        String title = "作业删" + System.nanoTime();
        addHomework(title, "2024-01-07 08:00:00");
        MainActivity teacher = signInAs("teacher1");
        Fragment tl = homeworkList(teacher, title);
        RecyclerView rv = tl.getView().findViewById(R.id.homework_recyclerView);
        View r = row(tl, title);
        // The gesture runs through the middle of the row and starts 5 px inside its right edge.
        float y = r.getTop() + r.getHeight() / 2f;
        float right = r.getRight() - 5;
        // swipe the row to the left past the button width, then release
        touch(rv, MotionEvent.ACTION_DOWN, right, y);
        // Each step moves a fifteenth of the list width; at 720 px that is 48 px, so ten steps end
        // 480 px left of the start, where the finger is lifted.
        for (int i = 1; i <= 10; i++) touch(rv, MotionEvent.ACTION_MOVE, right - i * rv.getWidth() / 15f, y);
        touch(rv, MotionEvent.ACTION_UP, right - rv.getWidth() * 10 / 15f, y);
        // tap the delete button drawn at the row's right end
        touch(rv, MotionEvent.ACTION_DOWN, r.getRight() - 10, y);
        touch(rv, MotionEvent.ACTION_UP, r.getRight() - 10, y);
        // The confirmation text is the delete_confirm format filled in with the homework's title.
        assertEquals(String.format(teacher.getString(R.string.delete_confirm), title), dialogText());
        confirm();
        waitFor("row removed", () -> row(tl, title) == null);
        assertNull(homework(title));
    }

    @Test
    public void teacherPublishesHomeworkWithClassesVoiceAndPhotos() throws Exception {
        MainActivity teacher = signInAs("teacher1");
        // Granting the recording, storage and camera permissions up front keeps the voice and
        // photo steps from stopping at permission requests.
        shadowOf(teacher.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA);
        Fragment tl = openMenu(teacher, "HomeWork");
        click(tl.getView(), R.id.title_right_btn);
        Fragment add = content(teacher);
        assertTrue(add instanceof HomeworkAddFragment);
        View v = add.getView();
        // no type yet: the type hint
        click(v, R.id.title_right_btn);
        assertEquals(teacher.getString(R.string.homework_type_hint), dialogText());
        click(v, R.id.type_change_imageView);
        // Waits until the type picker is showing with its list, so chooseInList works on that
        // dialog.
        waitFor("type picker", () -> dialog() != null && dialog().findViewById(R.id.select_listView) != null && dialog().isShowing());
        chooseInList("数学");
        // both classes
        click(v, R.id.class_add_imageView);
        android.widget.ListView classes = dialog().findViewById(R.id.select_listView);
        for (int i = 0; i < classes.getAdapter().getCount(); i++) {
            View item = classes.getAdapter().getView(i, null, classes);
            android.widget.CheckBox cb = item.findViewById(R.id.name_checkBox);
            // performClick toggles the box, so only unchecked boxes are clicked; each item view is
            // built fresh from the adapter.
            if (!cb.isChecked()) cb.performClick();
        }
        dialog().findViewById(R.id.cancel_textView).performClick();
        // Cancel closes the picker but keeps the checked classes, joined with ", " in the class
        // field.
        assertEquals("三年级一班, 三年级二班", ((TextView) v.findViewById(R.id.class_value_textView)).getText().toString());
        String title = "新作业" + System.nanoTime();
        ((android.widget.EditText) v.findViewById(R.id.title_value_editText)).setText(title);
        ((android.widget.EditText) v.findViewById(R.id.content_editText)).setText("读课文");
        // one voice clip: start, wait over a second, stop; the recorder's file holds the sound
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        View speak = v.findViewById(R.id.mutil_inpit_btn_speak);
        speak.performClick();
        Thread.sleep(1100);
        speak.performClick();
        android.widget.GridView voices = v.findViewById(R.id.voice_gridView);
        assertEquals(1, voices.getAdapter().getCount());
        // The clip's file path is read from the grid's ChatMessage item.
        String clip = ((com.belvivo.dataschool.data.ChatMessage) voices.getAdapter().getItem(0)).getVoiceAmrUrl();
        java.nio.file.Files.write(new java.io.File(clip).toPath(), "#!AMR\nvoice".getBytes());
        // one photo from the album
        android.widget.GridView photos = v.findViewById(R.id.photos);
        // The last grid cell is the add-photo cell; it is clicked by position, with no view.
        photos.performItemClick(null, photos.getAdapter().getCount() - 1, 0);
        chooseInList(teacher.getResources().getStringArray(R.array.photo_from_array)[0]);
        java.io.File jpg = java.io.File.createTempFile("hwphoto", ".jpg");
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpg)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<com.darsh.multipleimageselect.models.Image> picked = new ArrayList<>();
        picked.add(new com.darsh.multipleimageselect.models.Image(1L, "hw.jpg", jpg.getAbsolutePath(), true));
        // The album picker is taken as the next started activity, and the picked image is
        // delivered as its result.
        android.content.Intent albumIntent = shadowOf(teacher).getNextStartedActivity();
        shadowOf(teacher).receiveResult(albumIntent, android.app.Activity.RESULT_OK, new android.content.Intent().putParcelableArrayListExtra("images", picked));
        // Two cells after one photo: the photo and the add cell.
        assertEquals(2, photos.getAdapter().getCount());

        click(v, R.id.title_right_btn);
        // Publishing stores the homework and returns the screen to the homework list.
        waitFor("published", () -> homework(title) != null && content(teacher) instanceof HomeworkListFragment);
        Map<String, Object> h = homework(title);
        assertEquals("数学", h.get("Type"));
        assertEquals(Arrays.asList("三年级一班", "三年级二班"), h.get("ClassNames"));
        assertEquals("读课文", h.get("strContent"));
        assertEquals(1, Json.list(h.get("Voices")).size());
        assertEquals(1, Json.list(h.get("Imgs")).size());
        // The stored image URL must resolve to a non-empty file on the server.
        assertTrue(server().getFile(String.valueOf(Json.list(h.get("Imgs")).get(0))).length > 0);
        waitFor("new homework listed", () -> row(content(teacher), title) != null);
    }

    private static Map<String, Object> jobOf(String homeworkId, String studentRefId) {
        // Returns the reply for that homework and student RefId, or null.
        for (Object o : server().list("jobReplies")) {
            Map<String, Object> j = Json.map(o);
            if (homeworkId.equals(j.get("ClassNoticeRefId")) && studentRefId.equals(j.get("StudentRefId"))) return j;
        }
        return null;
    }

    private static final String STUDENT1 = "5A0C0000-0000-4000-8000-000000000001";
    private static final String STUDENT2 = "5A0C0000-0000-4000-8000-000000000002";

    @Test
    public void studentWritesChangesAndDeletesReply() {
        String title = "作业答" + System.nanoTime();
        String id = addHomework(title, "2024-01-08 08:00:00");
        MainActivity student = signInAs("student1");
        Fragment sl = homeworkList(student, title);
        row(sl, title).performClick();
        Fragment detail = content(student);
        waitFor("homework shown", () -> title.equals(text(detail, R.id.title_textView)));
        // Before any reply, the write button is shown and the student's own reply area is hidden.
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.bottom_btn_container).getVisibility());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.student_main_container).getVisibility());
        // write a reply
        click(detail.getView(), R.id.bottom_btn_textView);
        Fragment reply = content(student);
        assertTrue(reply instanceof HomeworkReplyFragment);
        assertEquals(title, text(reply, R.id.title_value_editText));
        ((android.widget.EditText) reply.getView().findViewById(R.id.content_editText)).setText("我的答案");
        click(reply.getView(), R.id.title_right_btn);
        waitFor("reply stored", () -> jobOf(id, STUDENT1) != null);
        waitFor("reply shown", () -> content(student) instanceof HomeworkDetailReplyFragment
            && "我的答案".equals(text(content(student), R.id.student_reply_content_textView)));
        Fragment shown = content(student);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.student_main_container).getVisibility());
        // change it
        click(shown.getView(), R.id.modify_imageView);
        // Changing a reply asks for confirmation first, and confirming opens the reply editor
        // filled with the current answer.
        assertEquals(student.getString(R.string.confirm_modify_homework_reply), dialogText());
        confirm();
        Fragment edit = content(student);
        assertTrue(edit instanceof HomeworkReplyFragment);
        assertEquals("我的答案", text(edit, R.id.content_editText));
        ((android.widget.EditText) edit.getView().findViewById(R.id.content_editText)).setText("改过的答案");
        click(edit.getView(), R.id.title_right_btn);
        waitFor("reply changed", () -> "改过的答案".equals(jobOf(id, STUDENT1).get("strContent")));
        waitFor("change shown", () -> content(student) instanceof HomeworkDetailReplyFragment
            && "改过的答案".equals(text(content(student), R.id.student_reply_content_textView)));
        // delete it
        Fragment again = content(student);
        click(again.getView(), R.id.delete_imageView);
        assertEquals(student.getString(R.string.confirm_delete_homework_reply), dialogText());
        confirm();
        // After deleting, the stored reply must be gone and the reply area hidden, and the write
        // button comes back.
        waitFor("reply deleted", () -> jobOf(id, STUDENT1) == null
            && again.getView().findViewById(R.id.student_main_container).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.bottom_btn_container).getVisibility());
    }

    /** student1's reply to the homework put straight into the server's store; returned to add to. */
    private static Map<String, Object> addReply(String homeworkId, String title, String content) {
        // The map that is returned is the same one added to the store, so a caller's put (Voices,
        // Appraise) changes the stored reply directly.
        Map<String, Object> j = Json.obj("JobRefId", "J-" + System.nanoTime(), "ClassNoticeRefId", homeworkId, "ClassName", "三年级一班",
            "StudentRefId", STUDENT1, "SUserRefId", "6F1D2A10-0000-4000-8000-000000000003", "Date", "2024-01-09 18:00:00",
            "Title", title, "strContent", content, "Imgs", Json.arr(), "Voices", Json.arr());
        server().list("jobReplies").add(j);
        return j;
    }

    @Test
    public void replyChangedWhenItsVoiceClipCannotBeFetched() {
        String title = "作业音" + System.nanoTime();
        String id = addHomework(title, "2024-01-10 08:00:00");
        addReply(id, title, "有录音").put("Voices", Json.arr(Json.obj("voiceAmrUrl", server().getBaseUrl() + "/files/gone.amr", "duration", "3")));
        MainActivity student = signInAs("student1");
        homeworkList(student, title);
        row(content(student), title).performClick();
        Fragment detail = content(student);
        waitFor("reply shown", () -> "有录音".equals(text(detail, R.id.student_reply_content_textView)));
        click(detail.getView(), R.id.modify_imageView);
        confirm();
        Fragment edit = content(student);
        assertTrue(edit instanceof HomeworkReplyFragment);
        ((android.widget.EditText) edit.getView().findViewById(R.id.content_editText)).setText("录音没了");
        click(edit.getView(), R.id.title_right_btn);
        // the clip that cannot be fetched is left out; the rest of the reply is sent
        waitFor("reply changed", () -> "录音没了".equals(jobOf(id, STUDENT1).get("strContent")));
        assertEquals(0, Json.list(jobOf(id, STUDENT1).get("Voices")).size());
    }

    @Test
    public void gradedReplyCannotBeChanged() {
        String title = "作业评" + System.nanoTime();
        String id = addHomework(title, "2024-01-09 08:00:00");
        addReply(id, title, "已交").put("Appraise",
            Json.obj("Score", 4, "GoodAppraise", Json.arr("书写工整"), "BadAppraise", Json.arr(), "Comment", "很好"));
        MainActivity student = signInAs("student1");
        Fragment sl = homeworkList(student, title);
        assertEquals(student.getString(R.string.homework_status_score_done), ((TextView) row(sl, title).findViewById(R.id.notice_status_textView)).getText().toString());
        row(sl, title).performClick();
        Fragment detail = content(student);
        waitFor("graded reply shown", () -> "已交".equals(text(detail, R.id.student_reply_content_textView)));
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.appraise_container).getVisibility());
        assertTrue(detail.getView().findViewById(R.id.star_four_imageView).isSelected());
        assertTrue(!detail.getView().findViewById(R.id.star_five_imageView).isSelected());
        assertTrue(text(detail, R.id.teacher_comment_textView).contains("很好"));
        // a pull to refresh shows the praise once
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = detail.getView().findViewById(R.id.swipelayout);
        // setRefreshing does not call the refresh listener, so the listener is read from the
        // private "mListener" field and called directly.
        swipe.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitFor("refreshed", () -> !swipe.isRefreshing());
        // Moves the main looper's clock on by one second so delayed work posted by the refresh has
        // run before the praise tags are counted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, ((android.view.ViewGroup) detail.getView().findViewById(R.id.praise_tagView)).getChildCount());
        click(detail.getView(), R.id.delete_imageView);
        assertEquals(student.getString(R.string.cannot_modify_delete_homework_reply), dialogText());
        assertNotNull(jobOf(id, STUDENT1));
    }

    @Test
    public void teacherViewsDetailChecksRepliesAndGradesSeveral() {
        String title = "作业批" + System.nanoTime();
        String id = addHomework(title, "2024-01-10 08:00:00");
        // One reply each for STUDENT1 and STUDENT2, with content ending in the last character of
        // the student's RefId.
        for (String st : new String[] {STUDENT1, STUDENT2})
            server().list("jobReplies").add(Json.obj("JobRefId", "J-" + st + System.nanoTime(), "ClassNoticeRefId", id, "ClassName", "三年级一班",
                "StudentRefId", st, "SUserRefId", "", "Date", "2024-01-10 18:00:00", "Title", title, "strContent", "答案" + st.substring(st.length() - 1),
                "Imgs", Json.arr(), "Voices", Json.arr()));
        MainActivity teacher = signInAs("teacher1");
        Fragment tl = homeworkList(teacher, title);
        row(tl, title).performClick();
        // the detail
        Fragment detail = content(teacher);
        waitFor("detail", () -> title.equals(text(detail, R.id.title_textView)));
        assertEquals(title + " 内容", text(detail, R.id.content_textView));
        assertEquals("王芳", text(detail, R.id.author_name_textView));
        assertEquals(teacher.getString(R.string.homework_check_reply), text(detail, R.id.bottom_btn_textView));
        // the four tabs with their counts (3 students in the class: 1 unread, 0 read, 2 to grade, 0 graded)
        click(detail.getView(), R.id.bottom_btn_textView);
        Fragment check = content(teacher);
        assertTrue(check instanceof HomeworkCheckReplyFragment);
        // The counts load asynchronously, so it waits for the to-grade count of 2 and then checks
        // the other tabs.
        waitFor("counts", () -> text(check, R.id.wait_score_textView).contains("(2)"));
        assertTrue(text(check, R.id.unread_textView).contains("(1)"));
        assertTrue(text(check, R.id.wait_reply_textView).contains("(0)"));
        assertTrue(text(check, R.id.score_done_textView).contains("(0)"));
        click(check.getView(), R.id.wait_score_container);
        // The to-grade list is the child HomeworkCheckReplyListFragment whose "Type" argument is
        // 2.
        HomeworkCheckReplyListFragment tab2 = (HomeworkCheckReplyListFragment) check.getChildFragmentManager().getFragments().stream()
            .filter(f -> f instanceof HomeworkCheckReplyListFragment && f.getArguments().getInt("Type") == 2).findFirst().get();
        android.widget.ListView replies = tab2.getView().findViewById(R.id.data_listView);
        waitFor("replies", () -> replies.getAdapter() != null && replies.getAdapter().getCount() == 2);
        // select both and mark them
        assertEquals(teacher.getString(R.string.select), text(check, R.id.title_right_btn));
        // The first title button switches the list into selection mode; tapping both rows selects
        // them, and the second title button opens marking for the selection.
        click(check.getView(), R.id.title_right_btn);
        replies.performItemClick(null, 0, 0);
        replies.performItemClick(null, 1, 1);
        click(check.getView(), R.id.title_right_second_btn);
        Fragment marking = content(teacher);
        assertTrue(marking instanceof HomeworkMarkingFragment);
        // 3 stars, a praise tag, a comment
        click(marking.getView(), R.id.star_three_imageView);
        com.cunoraz.tagview.TagView praise = marking.getView().findViewById(R.id.praise_tagView);
        // The tag view only creates its tag children during layout, so it is measured at 700 px
        // wide, laid out and sent a global-layout pass until its three tags exist.
        waitFor("tags", () -> {
            praise.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            praise.layout(0, 0, 700, praise.getMeasuredHeight());
            praise.getViewTreeObserver().dispatchOnGlobalLayout();
            return praise.getChildCount() == 3;
        });
        // The second tag is the praise stored later in GoodAppraise.
        praise.getChildAt(1).performClick();
        ((android.widget.EditText) marking.getView().findViewById(R.id.content_editText)).setText("继续努力");
        click(marking.getView(), R.id.title_right_btn);
        assertEquals(teacher.getString(R.string.confirm_submit_remarking), dialogText());
        confirm();
        // One submit grades both selected replies.
        waitFor("graded", () -> jobOf(id, STUDENT1).get("Appraise") != null && jobOf(id, STUDENT2).get("Appraise") != null);
        Map<String, Object> a = Json.map(jobOf(id, STUDENT2).get("Appraise"));
        // Json.num falls back to -1 when the value is missing, so a missing score fails the check
        // instead of matching.
        assertEquals(3, Json.num(a, "Score", -1));
        assertEquals(Arrays.asList("思路清晰"), a.get("GoodAppraise"));
        assertEquals("继续努力", a.get("Comment"));
        waitFor("back to the tabs", () -> content(teacher) instanceof HomeworkCheckReplyFragment);
    }
}
