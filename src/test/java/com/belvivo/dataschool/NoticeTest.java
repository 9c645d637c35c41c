/*
 * Robolectric tests for class notices: the list with refresh, paging and delete, the detail thread
 * with read statistics, writing and sending a notice, and templates. Notices are seeded straight
 * into the stub server's "notices" list by addNotice. Screens are reached with openMenu, and the
 * tests inspect the NoticeAdapter's data through notices, position and row. Most tests remove
 * their seeded notices in a finally block by title prefix ("list-" or "detail-"), so the shared
 * store stays the same for other tests. The send test removes the notice it finds by title.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.Message2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import stubs.server.Json;
import stubs.server.SchoolServer;

/** Class notice list, notice detail, writing a notice, templates. */
public class NoticeTest extends AppTestBase {
    /**
     * TEACHER1 is the signed-in teacher's ref id and TEACHER2 another sender; addNotice maps them
     * to the message author ids T0001 and T0002.
     */
    private static final String TEACHER1 = "6F1D2A10-0000-4000-8000-000000000001";
    private static final String TEACHER2 = "6F1D2A10-0000-4000-8000-000000000002";
    /**
     * The only class the seeded notices address.
     */
    private static final String CLASS1 = "三年级一班";

    // ---------------------------------------------------------------- notice list

    @Test
    public void noticeListRefreshLoadMoreAndTeacherDelete() {
        // Seeds 25 notices, one per day numbered 01 to 25, so a first page of 20 leaves 5 older
        // ones for paging.
        for (int i = 1; i <= 25; i++) addNotice("list-" + i, TEACHER1, String.format("2023-06-%02d 09:00:00", i), 0);
        try {
            MainActivity main = signInAs("teacher1");
            NoticeFragment fragment = (NoticeFragment) openMenu(main, "ClassNotice");
            ListView list = fragment.getView().findViewById(R.id.noticelist);
            // The first page holds exactly 20 of the 25 seeded notices.
            waitFor("first page", () -> list.getAdapter().getCount() == 20);
            assertEquals(main.getString(R.string.add), ((TextView) fragment.getView().findViewById(R.id.title_right_btn)).getText().toString());
            List<Message2> shown = notices(fragment);
            // Newest first: no row's date may be later than the row above it.
            for (int i = 1; i < shown.size(); i++) assertFalse(shown.get(i).getDate().after(shown.get(i - 1).getDate()));
            // a day header on the first row of each day; unread titles bold
            View row = row(list, 0);
            // The header reads as year/month/day followed by 星期 and one character.
            assertTrue(text(row, R.id.catalog).matches("\\d{4}/\\d{2}/\\d{2} 星期.")); 
            assertEquals(View.VISIBLE, row.findViewById(R.id.catalog).getVisibility());
            // teacher1 is not in ReadBy, so the title is bold.
            assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row.findViewById(R.id.notice_title_textView)).getTypeface());

            // pull to refresh shows a notice that arrived meanwhile on top
            addNotice("list-new", TEACHER1, SchoolServer.now(), 0);
            SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipelayout);
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            waitFor("refreshed", () -> "list-new".equals(notices(fragment).get(0).getTitle()));

            // scrolling to the end and stopping loads 20 more
            list.setSelection(list.getCount() - 1);
            idle();
            AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // More than 25 rows means a second page arrived, which brings in old notices such as
            // list-3.
            waitFor("more", () -> list.getAdapter().getCount() > 25);

            // swipe a row open, tap delete, confirm
            int pos = position(fragment, "list-3");
            click(row(list, pos), R.id.delete_textView);
            Dialog confirm = ShadowDialog.getLatestDialog();
            // The confirm dialog title is delete_confirm formatted with the notice's title.
            assertEquals(String.format(main.getString(R.string.delete_confirm), "list-3"), text(confirm.getWindow().getDecorView(), R.id.dialog_exit_title));
            click(confirm.getWindow().getDecorView(), R.id.dialog_confirm_button);
            waitFor("row removed", () -> position(fragment, "list-3") < 0);
            // The delete reached the server: no record with that title is left in the store.
            assertNull(server().find("notices", "Title", "list-3"));
        } finally {
            // The prefix also catches list-new.
            server().list("notices").removeIf(n -> Json.str(Json.map(n), "Title").startsWith("list-"));
        }
    }

    @Test
    public void deletingAnotherTeachersNoticeShowsServerMessage() {
        // The sender is TEACHER2 while teacher1 signs in, so the server refuses the delete.
        addNotice("list-other", TEACHER2, SchoolServer.now(), 0);
        try {
            MainActivity main = signInAs("teacher1");
            NoticeFragment fragment = (NoticeFragment) openMenu(main, "ClassNotice");
            ListView list = fragment.getView().findViewById(R.id.noticelist);
            waitFor("list", () -> position(fragment, "list-other") >= 0);
            click(row(list, position(fragment, "list-other")), R.id.delete_textView);
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_confirm_button);
            // The server's refusal text is shown in a dialog, and both the row and the stored
            // record remain.
            waitFor("refusal", () -> "only the sender may delete".equals(dialogText()));
            assertTrue(position(fragment, "list-other") >= 0);
            assertNotNull(server().find("notices", "Title", "list-other"));
        } finally {
            server().list("notices").removeIf(n -> Json.str(Json.map(n), "Title").startsWith("list-"));
        }
    }

    // ---------------------------------------------------------------- notice detail

    @Test
    public void openNoticeShowsThreadAttachmentsAndReadStatistics() {
        // pictures = 2 gives a thread of three messages (the teacher's text, a parent text and a
        // parent voice) plus two stored pictures.
        Map<String, Object> n = addNotice("detail-detail", TEACHER1, SchoolServer.now(), 2);
        Json.list(n.get("ReadBy")).add("6F1D2A10-0000-4000-8000-000000000004"); // parent1: one of the class's 3 students has read it
        try {
            MainActivity main = signInAs("teacher1");
            NoticeFragment fragment = (NoticeFragment) openMenu(main, "ClassNotice");
            ListView list = fragment.getView().findViewById(R.id.noticelist);
            waitFor("list", () -> position(fragment, "detail-detail") >= 0);
            click(row(list, position(fragment, "detail-detail")), R.id.swipe_front);
            idle();
            NoticeDetailFragment detail = (NoticeDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            assertEquals("detail-detail", text(detail.getView(), R.id.title_label));
            RecyclerView thread = detail.getView().findViewById(R.id.content_recyclerView);
            // Four items: the picture grid at index 0 plus the three messages at 1 to 3.
            waitFor("thread", () -> thread.getAdapter().getItemCount() == 4);
            // own text, someone else's text, someone else's voice after the picture grid
            assertEquals(3, thread.getAdapter().getItemViewType(1));
            assertEquals(4, thread.getAdapter().getItemViewType(2));
            assertEquals(6, thread.getAdapter().getItemViewType(3));
            layout(thread);
            GridView grid = thread.getChildAt(0).findViewById(R.id.photos);
            assertEquals(2, grid.getAdapter().getCount());
            TextView first = thread.getChildAt(1).findViewById(R.id.message_textView);
            assertEquals("detail-detail 正文", first.getText().toString());
            TextView stats = detail.getView().findViewById(R.id.statistic_textView);
            assertEquals(View.VISIBLE, stats.getVisibility());
            // With 3 students and 1 reader, the statistic is formatted with total 3, read 1 and
            // unread 3 - 1 = 2.
            assertEquals(String.format(main.getString(R.string.notice_state_statistic), 3, 1, 2), stats.getText().toString());
            // Tapping the statistic starts HomeworkCheckingListActivity, passing the notice's
            // RefId as notice_id.
            stats.performClick();
            Intent checking = shadowOf(main).getNextStartedActivity();
            assertEquals(HomeworkCheckingListActivity.class.getName(), checking.getComponent().getClassName());
            assertEquals(Json.str(n, "RefId"), checking.getStringExtra("notice_id"));
        } finally {
            server().list("notices").removeIf(o -> Json.str(Json.map(o), "Title").startsWith("detail-"));
        }
    }


    @Test
    public void parentSeesNoticeBoldUntilOpened() {
        // No pictures: a single message, and no parent in ReadBy.
        addNotice("detail-parent", TEACHER1, SchoolServer.now(), 0);
        try {
            MainActivity main = signInAs("parent1");
            NoticeFragment fragment = (NoticeFragment) openMenu(main, "ClassNotice");
            ListView list = fragment.getView().findViewById(R.id.noticelist);
            waitFor("list", () -> position(fragment, "detail-parent") >= 0);
            // A parent gets no add button on the list.
            assertTrue(fragment.getView().findViewById(R.id.title_right_btn).getVisibility() != View.VISIBLE);
            View row = row(list, position(fragment, "detail-parent"));
            assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row.findViewById(R.id.notice_title_textView)).getTypeface());
            click(row, R.id.swipe_front);
            idle();
            NoticeDetailFragment detail = (NoticeDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            RecyclerView thread = detail.getView().findViewById(R.id.content_recyclerView);
            // One message gives two items, the grid item plus the message, as in the teacher's
            // thread.
            waitFor("thread", () -> thread.getAdapter().getItemCount() == 2);
            assertEquals(main.getString(R.string.submit), text(detail.getView(), R.id.title_right_btn));
            assertEquals(View.GONE, detail.getView().findViewById(R.id.statistic_textView).getVisibility());

            // After popping back, the list fragment is looked up again instead of reusing the old
            // reference.
            main.getSupportFragmentManager().popBackStackImmediate();
            NoticeFragment back = (NoticeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            // Waits until the reloaded list reports the notice as read, which turns its title to
            // the normal typeface.
            waitFor("read", () -> {
                int p = position(back, "detail-parent");
                return p >= 0 && notices(back).get(p).getIsRead() == 1;
            });
            ListView list2 = back.getView().findViewById(R.id.noticelist);
            assertEquals(Typeface.DEFAULT, ((TextView) row(list2, position(back, "detail-parent")).findViewById(R.id.notice_title_textView)).getTypeface());
        } finally {
            server().list("notices").removeIf(o -> Json.str(Json.map(o), "Title").startsWith("detail-"));
        }
    }

    @Test
    public void openingANoticeDeletedMeanwhileShowsServerMessage() {
        Map<String, Object> n = addNotice("detail-gone", TEACHER1, SchoolServer.now(), 0);
        try {
            MainActivity main = signInAs("teacher1");
            NoticeFragment fragment = (NoticeFragment) openMenu(main, "ClassNotice");
            ListView list = fragment.getView().findViewById(R.id.noticelist);
            waitFor("list", () -> position(fragment, "detail-gone") >= 0);
            // The record is removed after the list has shown it, so the row still exists but
            // loading its detail fails on the server.
            server().list("notices").remove(n);
            click(row(list, position(fragment, "detail-gone")), R.id.swipe_front);
            waitFor("error", () -> dialogText() != null && dialogText().startsWith("no notices record"));
        } finally {
            // Removing again is harmless: List.remove returns false when the map is already gone.
            server().list("notices").remove(n);
        }
    }

    // ---------------------------------------------------------------- write and send a notice

    @Test
    public void writeNoticeWithClassesTextVoiceAndSixPhotosThenSend() throws Exception {
        // Grants the camera, recording and storage permissions that the photo and voice paths ask
        // for.
        grant(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signInAs("teacher1");
        AddNoticeTemplateFragment add = (AddNoticeTemplateFragment) openMenu(main, "AddNotice");
        View root = add.getView();
        RecyclerView form = root.findViewById(R.id.content_recyclerView);
        layout(form);

        // nothing chosen: the first check (type) answers
        click(root, R.id.title_right_btn);
        assertEquals(main.getString(R.string.select_type), dialogText());

        // type: the list comes from the server
        form.getChildAt(1).performClick();
        waitFor("type list", () -> listDialog() != null && listDialog().getAdapter().getCount() == 3);
        listDialog().performItemClick(null, 0, 0);
        layout(form);
        assertEquals("普通通知", text(form.getChildAt(1), R.id.type_value_textView));

        // classes: the current class is ticked, tick the second one too
        form.getChildAt(0).performClick();
        Dialog classes = ShadowDialog.getLatestDialog();
        ListView classList = classes.findViewById(R.id.select_listView);
        ((android.widget.CheckBox) classList.getAdapter().getView(1, null, classList).findViewById(R.id.name_checkBox)).setChecked(true);
        classes.findViewById(R.id.cancel_textView).performClick();
        layout(form);
        assertEquals("三年级一班, 三年级二班", text(form.getChildAt(0), R.id.class_value_textView));

        // title missing: the last check answers
        click(root, R.id.title_right_btn);
        assertEquals(main.getString(R.string.title_label_hint), dialogText());
        ((TextView) form.getChildAt(2).findViewById(R.id.title_value_editText)).setText("春游通知");

        // a text message, then a recorded voice message as the voice button hands it in
        ((TextView) root.findViewById(R.id.comment_editText)).setText("周三春游，请带水。");
        click(root, R.id.add_imageView);
        // Fixed bytes, so the server's copy of the upload can be compared with them byte for byte.
        byte[] amr = {35, 33, 65, 77, 82, 10, 1, 2, 3, 4};
        java.io.File voice = new java.io.File(com.belvivo.dataschool.util.AppHelper.getAppDir(), "j3.amr");
        voice.getParentFile().mkdirs();
        java.nio.file.Files.write(voice.toPath(), amr);
        com.belvivo.dataschool.voiceinput.VoiceRecord record = new com.belvivo.dataschool.voiceinput.VoiceRecord();
        // A start time 3000 ms in the past makes the finished record's duration 3 seconds, which
        // the stored message must carry.
        record.startTime = System.currentTimeMillis() - 3000;
        record.finish(voice.getAbsolutePath());
        // Hands the record to the fragment the same way the voice button would.
        add.onVoiceInput(record, voice.getAbsolutePath());
        layout(form);
        // Six items: classes, type and title (0 to 2), text (3, view type 3), voice (4, view type
        // 5) and the picture grid (5).
        assertEquals(6, form.getAdapter().getItemCount());
        assertEquals(3, form.getAdapter().getItemViewType(3));
        assertEquals(5, form.getAdapter().getItemViewType(4));

        // five photos from the album, one from the camera, then the grid is full
        pickPhotoSource(main, form, 0);
        Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
        // The album may return up to 6 pictures, because none are chosen yet.
        assertEquals(6, album.getIntExtra("limit", 0));
        java.util.ArrayList<com.darsh.multipleimageselect.models.Image> picked = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) {
            java.io.File f = new java.io.File(com.belvivo.dataschool.util.AppHelper.getAppDir(), "j3-" + i + ".jpg");
            java.nio.file.Files.write(f.toPath(), MediaTest.jpeg(160, 120));
            picked.add(new com.darsh.multipleimageselect.models.Image(i, f.getName(), f.getAbsolutePath(), true));
        }
        // Returns five real JPEG files from the album as the "images" list.
        shadowOf(main).receiveResult(album, android.app.Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        pickPhotoSource(main, form, 1);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the picture is written to the temp photo file
        // first; the app reads it from there.
        java.nio.file.Files.write(com.belvivo.dataschool.util.AppHelper.getTempPhotoFile().toPath(), MediaTest.jpeg(120, 160));
        shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, new Intent());
        layout(form);
        GridView grid = form.getChildAt(form.getChildCount() - 1).findViewById(R.id.photos);
        // Seven cells: six photos plus the add cell at index 6, and tapping that cell now gives
        // the pic_limit message for 6.
        assertEquals(7, grid.getAdapter().getCount());
        grid.performItemClick(null, 6, 6);
        assertEquals(String.format(main.getString(R.string.pic_limit), 6), dialogText());

        click(root, R.id.title_right_btn);
        waitFor("sent", () -> "notice sent".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        Map<String, Object> n = server().find("notices", "Title", "春游通知");
        try {
            assertNotNull(n);
            assertEquals("普通通知", Json.str(n, "Type"));
            assertEquals(Json.arr("三年级一班", "三年级二班"), n.get("ClassNames"));
            List<Object> content = Json.list(n.get("MessageContent"));
            assertEquals(2, content.size());
            assertEquals("周三春游，请带水。", Json.str(Json.map(content.get(0)), "strContent"));
            // The voice message's duration is the 3 seconds set by the start time above.
            assertEquals(3, Json.num(Json.map(content.get(1)), "duration", 0));
            assertTrue(java.util.Arrays.equals(amr, server().getFile(Json.str(Json.map(content.get(1)), "voiceAmrUrl"))));
            List<Object> imgs = Json.list(n.get("Imgs"));
            assertEquals(6, imgs.size());
            byte[] jpg = server().getFile(String.valueOf(imgs.get(5)));
            // Checks that the sixth stored image starts with the JPEG start-of-image marker 0xFF
            // 0xD8.
            assertTrue("JPEG", (jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
        } finally {
            server().list("notices").remove(n);
        }
    }

    // ---------------------------------------------------------------- template

    @Test
    public void templateChosenFromListFillsTheNotice() {
        MainActivity main = signInAs("teacher1");
        AddNoticeTemplateFragment add = (AddNoticeTemplateFragment) openMenu(main, "AddNotice");
        // The second title button starts the template list for a result.
        click(add.getView(), R.id.title_right_second_btn);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Builds the template activity from the captured intent, because Robolectric records the
        // start without running it.
        NoticeTemplateListActivity templates = org.robolectric.Robolectric.buildActivity(NoticeTemplateListActivity.class, pick).setup().get();
        ListView list = templates.findViewById(R.id.template_listView);
        waitFor("templates", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("三年级", text(first, R.id.catalog));
        assertEquals("背诵课文", text(first, R.id.title_textView));
        // Picking row 1 finishes the activity, and its result code and intent are handed back to
        // MainActivity by hand.
        list.performItemClick(null, 1, 1);
        assertTrue(templates.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());

        RecyclerView form = add.getView().findViewById(R.id.content_recyclerView);
        // Five items: classes, type, title, the template's message and the picture grid.
        waitFor("template detail", () -> form.getAdapter().getItemCount() == 5);
        layout(form);
        assertEquals("数学", text(form.getChildAt(1), R.id.type_value_textView));
        assertEquals("口算练习", text(form.getChildAt(2), R.id.title_value_editText));
        assertEquals("完成口算练习第5页。", text(form.getChildAt(3), R.id.message_textView));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the grid's add cell and picks a source (0 album, 1 camera). */
    private static void pickPhotoSource(MainActivity main, RecyclerView form, int source) {
        layout(form);
        GridView grid = form.getChildAt(form.getChildCount() - 1).findViewById(R.id.photos);
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(null, last, last);
        listDialog().performItemClick(null, source, source);
    }

    /** A notice for class 1 straight into the store; with pictures a thread of three messages and that many pictures. */
    private static Map<String, Object> addNotice(String title, String sender, String time, int pictures) {
        List<Object> content = Json.arr();
        // The author id is T0001 for TEACHER1 and T0002 for any other sender.
        content.add(Json.obj("messageType", 0, "strContent", title + " 正文", "strRefId", sender.equals(TEACHER1) ? "T0001" : "T0002",
            "strIcon", "", "voiceAmrUrl", ""));
        List<Object> imgs = Json.arr();
        if (pictures > 0) {
            content.add(Json.obj("messageType", 0, "strContent", "家长回复", "strRefId", "P0001", "strIcon", "", "voiceAmrUrl", ""));
            content.add(Json.obj("messageType", 2, "strContent", "", "strRefId", "P0001", "strIcon", "", "duration", 3,
                "voiceAmrUrl", server().saveFile(new byte[] {35, 33, 65, 77, 82, 10}, "amr")));
            for (int i = 0; i < pictures; i++) imgs.add(server().saveFile(new byte[] {1, 2, 3}, "jpg"));
        }
        Map<String, Object> n = Json.obj("RefId", SchoolServer.newId(), "Title", title, "Type", "普通通知", "ClassNames", Json.arr(CLASS1),
            "CreateUserRefId", sender, "InsertTime", time, "MessageContent", content, "Imgs", imgs, "ReadBy", Json.arr(), "Feedback", Json.arr());
        server().list("notices").add(n);
        return n;
    }

    @SuppressWarnings("unchecked")
    private static List<Message2> notices(NoticeFragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.noticelist);
        return ((NoticeAdapter) list.getAdapter()).getNotices();
    }

    /**
     * Index of the first notice with this title, or -1.
     */
    private static int position(NoticeFragment fragment, String title) {
        List<Message2> l = notices(fragment);
        for (int i = 0; i < l.size(); i++) if (title.equals(l.get(i).getTitle())) return i;
        return -1;
    }

    /** The row shown for an adapter position, scrolled into view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
