/*
 * Robolectric tests drive the cloud-document and resource-draft screens of MainActivity,
 * CloudDocActivity and DocResourceDraftEditActivity against the test server reached through
 * server(). They seed rows straight into its "documents" and "drafts" lists and check what the app
 * writes back there. Each test signs in, taps views or hands activity results straight to
 * fragments, then uses waitFor until the screen or the store shows the change. The static helpers
 * at the end have three jobs: they find rows by exact text after forcing a layout, they drain
 * Robolectric's started-activity queues while passing over unrelated starts, and they fire the
 * swipe-delete listener through reflection. DocumentProvider keeps its file and display name in
 * static fields, so a test sets both before it registers the provider.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Cloud documents and resource drafts. */
public class DocsTest extends AppTestBase {
    /**
     * Owner RefId put on seeded documents and drafts; the tests expect those rows to be listed for
     * the account signed in as teacher1.
     */
    private static final String TEACHER1 = "6F1D2A10-0000-4000-8000-000000000001";

    // ------------------------------------------------------------------ cloud documents

    @Test
    public void cloudDocBrowseCreateUploadOpenDelete() throws Exception {
        // Covers one full pass through a folder: it is created, it receives a picked document and
        // an album image, the text file is downloaded and offered to a viewer, and the file is
        // deleted.
        MainActivity main = signIn("teacher1", "123456");
        Fragment top = openMenu(main, "CloudDoc");
        assertTrue(top instanceof CloudDocFragment);
        RecyclerView list = top.getView().findViewById(R.id.doc_list_recyclerView);
        // The top-level list must hold rows before the new folder is made, so the later row search
        // runs against loaded data rather than an adapter that is still empty.
        waitFor("document list", () -> list.getAdapter().getItemCount() > 0);

        // new folder: title button -> list dialog [0] -> name -> confirm
        String folderName = "folder-" + System.nanoTime();
        click(top.getView(), R.id.title_right_btn);
        pickListItem(0);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_name_editText)).setText(folderName);
        // click takes a container view and an id; the dialog's root view is passed as the
        // container because the confirm button lives in the dialog, not in the fragment's view.
        click(input.findViewById(R.id.dialog_confirm_button_textView).getRootView(), R.id.dialog_confirm_button_textView);
        waitFor("new folder row", () -> rowIndex(list, folderName) >= 0);
        // The stored record of the new folder supplies two checks: its Type must be the folder
        // value, and its RefId is the ParentRefId that uploads into the folder must carry.
        Map<String, Object> folder = server().find("documents", "DocumentName", folderName);
        assertEquals("\u6587\u4ef6\u5939", folder.get("Type"));

        // into the folder: empty list
        tapRow(list, rowIndex(list, folderName));
        // Tapping a folder row puts a new CloudDocFragment for that folder into content_main, so
        // the fragment is fetched again and must be a different instance titled with the folder
        // name.
        Fragment sub = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(sub != top && sub instanceof CloudDocFragment);
        assertEquals(folderName, ((TextView) sub.getView().findViewById(R.id.title_label)).getText().toString());
        RecyclerView subList = sub.getView().findViewById(R.id.doc_list_recyclerView);
        // The empty-state view is accepted only once the refresh spinner has stopped, so the check
        // cannot pass on a placeholder shown before the folder's load has finished.
        waitFor("empty folder", () -> sub.getView().findViewById(R.id.no_data_container).getVisibility() == View.VISIBLE
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) sub.getView().findViewById(R.id.swipelayout)).isRefreshing());

        // a file from the document picker (result 234) and an image from the album (result 600)
        File doc = new File(main.getCacheDir(), "plan-" + System.nanoTime() + ".txt");
        // "lesson plan" is 11 UTF-8 bytes, the length the downloaded copy must have further down.
        Files.write(doc.toPath(), "lesson plan".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> docs = new ArrayList<>();
        docs.add(doc.getAbsolutePath());
        // The result goes straight to the fragment's onActivityResult, skipping the picker
        // activity; request code 234 with paths under "SELECTED_DOCS" is the shape in which the
        // fragment takes picked documents.
        sub.onActivityResult(234, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", docs));
        waitFor("file row", () -> rowIndex(subList, doc.getName()) >= 0);
        assertEquals(main.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = server().find("documents", "DocumentName", doc.getName());
        assertEquals(folder.get("RefId"), stored.get("ParentRefId"));
        // The bytes fetched back through the stored DocumentPath must equal what was written,
        // which shows the file itself reached the server and not only the record.
        assertEquals("lesson plan", new String(server().getFile((String) stored.get("DocumentPath")), StandardCharsets.UTF_8));

        File jpg = jpeg(main, "photo-" + System.nanoTime() + ".jpg");
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, jpg.getName(), jpg.getAbsolutePath(), true));
        // Request code 600 with Image parcelables under "images" is the album result, again handed
        // straight to the fragment.
        sub.onActivityResult(600, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        waitFor("image row", () -> rowIndex(subList, jpg.getName()) >= 0);
        // The album upload is stored with its own Type value, distinct from the one used for
        // folders.
        assertEquals("\u56fe\u7247", server().find("documents", "DocumentName", jpg.getName()).get("Type"));

        // open the text file: downloaded from DocumentPath, then offered to a viewer app
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter matches ACTION_VIEW with the default category and type text/plain, which is
        // how the app's open intent for a .txt document is resolved.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextActivity");
        // The viewer activity is registered in the shadow package manager so that opening the text
        // file finds a handler.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tapRow(subList, rowIndex(subList, doc.getName()));
        // The download is expected under AppHelper.getDocDir(), in a subfolder named by the
        // document's RefId, with the document's own name.
        File local = new File(com.belvivo.dataschool.util.AppHelper.getDocDir() + "/" + stored.get("RefId"), doc.getName());
        // A one-element array lets the lambda hand the found intent back out, since a lambda can
        // only capture effectively final locals.
        Intent[] started = new Intent[1];
        // startedWith consumes entries from the started-activity queue, so the match is kept on
        // the pass that finds it; a later call would no longer see it.
        waitFor("download and chooser", () -> (started[0] = startedWith(main, Intent.ACTION_CHOOSER)) != null);
        assertEquals(11, local.length());
        Intent chooser = started[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real open intent under EXTRA_INTENT; that intent carries the
        // text/plain type and is aimed at the registered viewer package.
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", open.getType());
        assertEquals("org.example.viewer", open.getComponent().getPackageName());

        // swipe to delete -> confirm -> row and stored document gone
        int before = subList.getAdapter().getItemCount();
        // swipeDelete calls the row's delete listener directly, and confirm answers the
        // confirmation dialog that follows.
        swipeDelete(sub, rowIndex(subList, doc.getName()));
        confirm();
        waitFor("row removed", () -> subList.getAdapter().getItemCount() == before - 1);
        assertNull(server().find("documents", "DocumentName", doc.getName()));
    }

    /**
     * Seeds two top-level documents owned by teacher1 that cannot be opened. One has a .xyz file
     * the app cannot match to a format. The other points to a file the server does not have. A
     * delete of a document already removed on the server must fail and leave the row in place.
     */
    @Test
    public void cloudDocUnknownFileTypeAndDeleteError() throws Exception {
        Map<String, Object> odd = new java.util.LinkedHashMap<>();
        String name = "data-" + System.nanoTime() + ".xyz";
        odd.put("RefId", "DOC-" + System.nanoTime());
        odd.put("Type", "\u6587\u4ef6");
        odd.put("DocumentName", name);
        // An empty ParentRefId puts the document at the top level; shared uploads at the top level
        // are stored the same way.
        odd.put("ParentRefId", "");
        odd.put("CreateUserRefId", TEACHER1);
        odd.put("CreateUserId", "T0001");
        // saveFile stores the bytes and returns the path that the record keeps as DocumentPath.
        odd.put("DocumentPath", server().saveFile(new byte[] {1, 2, 3}, "xyz"));
        // The copy shares Type, owner and parent with the first document, and then gets its own
        // RefId, name and path.
        Map<String, Object> gone = new java.util.LinkedHashMap<>(odd);
        String goneName = "gone-" + System.nanoTime() + ".txt";
        gone.put("RefId", "DOC-" + System.nanoTime());
        gone.put("DocumentName", goneName);
        gone.put("DocumentPath", server().getBaseUrl() + "/files/missing.txt");
        // Holding the server's monitor keeps these list changes from interleaving with other code
        // that synchronizes on the same server object.
        synchronized (server()) {
            server().list("documents").add(odd);
            server().list("documents").add(gone);
        }
        MainActivity main = signIn("teacher1", "123456");
        Fragment top = openMenu(main, "CloudDoc");
        RecyclerView list = top.getView().findViewById(R.id.doc_list_recyclerView);
        waitFor("document list", () -> rowIndex(list, name) >= 0);
        tapRow(list, rowIndex(list, name));
        // Tapping a document whose extension has no known format ends in a dialog with
        // unknown_file_format rather than a download.
        waitFor("unknown format dialog", () -> main.getString(R.string.unknown_file_format).equals(dialogText()));

        // a document whose file is gone from the server: the failed download is reported
        ShadowDialog.getLatestDialog().dismiss();
        tapRow(list, rowIndex(list, goneName));
        waitFor("download failure", () -> main.getString(R.string.download_fail_file_not_found).equals(dialogText()));

        // removed on the server meanwhile: the delete shows the server's message and the row stays
        synchronized (server()) {
            // Removing the record after it has been listed makes the later delete request name a
            // RefId the server no longer holds.
            server().list("documents").remove(odd);
        }
        // Taken before the delete so the last assertion can show that the failed delete left the
        // list as it was.
        int rows = list.getAdapter().getItemCount();
        ShadowDialog.getLatestDialog().dismiss();
        swipeDelete(top, rowIndex(list, name));
        confirm();
        // The error dialog passes through the server's message, which names the RefId that could
        // not be deleted.
        waitFor("error dialog", () -> dialogText() != null && dialogText().contains((String) odd.get("RefId")));
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ a file from another app

    @Test
    public void fileOpenedFromAnotherAppIsSavedIntoChosenFolder() throws Exception {
        // A file opened in the app from outside is routed from MainActivity to CloudDocActivity
        // for a result. It is uploaded into a folder the user picks, and both activities finish
        // once the success dialog is confirmed.
        signIn("teacher1", "123456");
        String folderName = "inbox-" + System.nanoTime();
        Map<String, Object> folder = new java.util.LinkedHashMap<>();
        folder.put("RefId", "DOC-" + System.nanoTime());
        folder.put("Type", "\u6587\u4ef6\u5939");
        folder.put("DocumentName", folderName);
        folder.put("ParentRefId", "");
        folder.put("CreateUserRefId", TEACHER1);
        folder.put("CreateUserId", "T0001");
        // A folder record has no file, so its DocumentPath is empty.
        folder.put("DocumentPath", "");
        synchronized (server()) {
            server().list("documents").add(folder);
        }
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes-" + System.nanoTime() + ".txt");
        Files.write(shared.toPath(), "meeting minutes".getBytes(StandardCharsets.UTF_8));

        // another app opens the file with this app: MainActivity passes it on to CloudDocActivity once the menu is in
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(shared), "text/plain")
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // Robolectric does not launch started activities, so each hand-off below is followed by
        // building the next activity from the intent that was queued.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult[] found = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // startedForOrNull drains the queue, so the matching start is kept in found[0] the moment
        // it turns up.
        waitFor("cloud doc screen", () -> (found[0] = startedForOrNull(main, CloudDocActivity.class)) != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = found[0];
        // MainActivity starts the upload screen with request code 5000, and the same intent is
        // later used to return the result.
        assertEquals(5000, forResult.requestCode);
        assertEquals(CloudDocActivity.class.getName(), forResult.intent.getComponent().getClassName());
        CloudDocActivity upload = Robolectric.buildActivity(CloudDocActivity.class, forResult.intent).setup().get();

        Fragment top = upload.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // In this mode the screen's title asks for an upload location, and folders are shown in a
        // ListView instead of the document RecyclerView.
        assertEquals(upload.getString(R.string.select_upload_path), ((TextView) top.getView().findViewById(R.id.title_label)).getText().toString());
        ListView folders = top.getView().findViewById(R.id.doc_list_listView);
        waitFor("folders", () -> listIndex(folders, folderName) >= 0);
        int at = listIndex(folders, folderName);
        // The clicked row view is built fresh from the adapter, and the main looper is idled so
        // the fragment change for the opened folder runs before the new fragment is read.
        folders.performItemClick(folders.getAdapter().getView(at, null, folders), at, at);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sub = upload.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(folderName, ((TextView) sub.getView().findViewById(R.id.title_label)).getText().toString());

        // The second title button uploads the shared file into the folder that is open.
        click(sub.getView(), R.id.title_right_second_btn);
        waitFor("upload success", () -> upload.getString(R.string.upload_success).equals(dialogText()));
        Map<String, Object> stored = server().find("documents", "DocumentName", shared.getName());
        assertEquals(folder.get("RefId"), stored.get("ParentRefId"));
        assertEquals("meeting minutes", new String(server().getFile((String) stored.get("DocumentPath")), StandardCharsets.UTF_8));

        // Confirming the success dialog finishes CloudDocActivity with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // Handing that result back to MainActivity under the original request intent makes
        // MainActivity finish as well.
        shadowOf(main).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertTrue(main.isFinishing());
    }

    // ------------------------------------------------------------------ resource drafts

    @Test
    public void draftsListedByDateAndTagThenDeleted() throws Exception {
        // Formatted as yyyy-MM-dd, the form in which the list shows its end date.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(new java.util.Date());
        // Three drafts are seeded. Two share one tag and differ only in date, and the third has
        // today's date under another tag. With the default filter (first tag, range ending today)
        // only the recent draft may be listed.
        String recent = draft("recent-" + System.nanoTime(), "\u8bed\u6587", today);
        String old = draft("old-" + System.nanoTime(), "\u8bed\u6587", "2020-01-15");
        String other = draft("other-" + System.nanoTime(), "\u6570\u5b66", today);
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openMenu(main, "DocResorceDraft");
        assertTrue(f instanceof DocResourceDraftListFragment);
        View v = f.getView();
        RecyclerView list = v.findViewById(R.id.draft_title_recyclerView);
        waitFor("drafts", () -> rowIndex(list, recent) >= 0);
        assertEquals("\u8bed\u6587", ((TextView) v.findViewById(R.id.draft_tag_value_textView)).getText().toString());
        assertEquals(today, ((TextView) v.findViewById(R.id.draft_end_value_textView)).getText().toString());
        assertEquals(-1, rowIndex(list, old));
        assertEquals(-1, rowIndex(list, other));

        // an earlier start date brings the old draft in
        click(v, R.id.draft_start_container);
        // Tapping the start container opens a DatePickerDialog.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (2020, 0, 1) is 2020-01-01, which lies before the old
        // draft's 2020-01-15.
        picker.updateDate(2020, 0, 1);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is idled before the start-date text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2020-01-01", ((TextView) v.findViewById(R.id.draft_start_value_textView)).getText().toString());
        waitFor("old draft", () -> rowIndex(list, old) >= 0 && rowIndex(list, recent) >= 0);

        // another tag
        click(v, R.id.draft_tag_container);
        // The tag at list index 1 is expected to be the other draft's tag; with it chosen, the
        // recent draft drops out of the list.
        pickListItem(1);
        waitFor("other tag", () -> rowIndex(list, other) >= 0 && rowIndex(list, recent) < 0);

        // swipe to delete, confirm
        swipeDelete(f, rowIndex(list, other));
        confirm();
        waitFor("deleted", () -> rowIndex(list, other) < 0);
        // The draft must also be gone from the server's "drafts" store, not just from the list.
        assertNull(server().find("drafts", "Title", other));
    }

    @Test
    public void draftWrittenWithImageThenEdited() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        Fragment listFragment = openMenu(main, "DocResorceDraft");
        RecyclerView list = listFragment.getView().findViewById(R.id.draft_title_recyclerView);
        // The first stored tag is the default filter, so waiting for it in the tag field shows the
        // tags have loaded.
        String firstTag = (String) server().list("draftTags").get(0);
        waitFor("tags", () -> firstTag.equals(((TextView) listFragment.getView().findViewById(R.id.draft_tag_value_textView)).getText().toString()));

        // new draft
        click(listFragment.getView(), R.id.title_right_btn);
        // The title button starts DocResourceDraftEditActivity for a result; the activity is then
        // built from that intent.
        Intent newIntent = startedFor(main, DocResourceDraftEditActivity.class).intent;
        DocResourceDraftEditActivity editor = Robolectric.buildActivity(DocResourceDraftEditActivity.class, newIntent).setup().get();
        Fragment ef = editor.getSupportFragmentManager().findFragmentById(R.id.content_main);
        RecyclerView rows = ef.getView().findViewById(R.id.content_recyclerView);
        // Laying out the rows makes their view holders available by adapter position: row 0 holds
        // the title, row 1 the tag picker and row 2 the first text paragraph.
        layout(rows);

        // submit without a title: the title hint
        click(ef.getView(), R.id.title_right_btn);
        assertEquals(editor.getString(R.string.draft_title_hint), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        String title = "draft-" + System.nanoTime();
        ((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_value_editText)).setText(title);
        // The title is checked first; once it is set, the next submit stops at the missing tag.
        click(ef.getView(), R.id.title_right_btn);
        assertEquals(editor.getString(R.string.draft_tag_select), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.type_container).performClick();
        // Index 2 of the tag list gives the tag that the type row must then display.
        pickListItem(2);
        layout(rows);
        assertEquals("\u73ed\u4f1a", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.type_value_textView)).getText().toString());
        ((EditText) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_eidtText)).setText("first paragraph");

        // photo button -> album (storage permission granted)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // -> the picked images are inserted after the text; one that is gone is left out of the saved draft
        click(ef.getView(), R.id.photo_imageView);
        // The first entry of the photo button's list leads to AlbumSelectActivity.
        pickListItem(0);
        Intent album = startedFor(editor, com.darsh.multipleimageselect.activities.AlbumSelectActivity.class).intent;
        File jpg = jpeg(editor, "draft-" + System.nanoTime() + ".jpg");
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, jpg.getName(), jpg.getAbsolutePath(), true));
        // This file is never written, so it stands for a picked image that no longer exists.
        File gone = new File(editor.getCacheDir(), "gone-" + System.nanoTime() + ".jpg");
        images.add(new Image(2, gone.getName(), gone.getAbsolutePath(), true));
        shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        layout(rows);
        // Both images get rows at this point, the missing one included, giving six rows in all;
        // the missing image is only dropped when the draft is saved.
        assertEquals(6, rows.getAdapter().getItemCount());

        click(ef.getView(), R.id.title_right_btn);
        waitFor("saved", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Map<String, Object> stored = server().find("drafts", "Title", title);
        assertEquals("\u73ed\u4f1a", stored.get("TAG"));
        // Data keeps only the body items: the paragraph, then the uploaded image. Title and tag
        // are stored in their own fields, and the missing image has no entry.
        List<Object> data = com.belvivo.dataschool.DocsTest.asList(stored.get("Data"));
        assertEquals(2, data.size());
        assertEquals("first paragraph", ((Map<?, ?>) data.get(0)).get("Content"));
        String url = (String) ((Map<?, ?>) data.get(1)).get("Content");
        // Type 1 marks an image item, whose Content is the URL of the uploaded file on the server.
        assertEquals(1, ((Number) ((Map<?, ?>) data.get(1)).get("Type")).intValue());
        assertNotNull(server().getFile(url));

        // the list reloads; with the new draft's tag chosen it shows the draft, a tap opens it for editing
        shadowOf(main).receiveResult(newIntent, Activity.RESULT_OK, null);
        click(listFragment.getView(), R.id.draft_tag_container);
        pickListItem(2);
        waitFor("new draft listed", () -> rowIndex(list, title) >= 0);
        tapRow(list, rowIndex(list, title));
        DocResourceDraftEditActivity editor2 = open(main, DocResourceDraftEditActivity.class);
        Fragment ef2 = editor2.getSupportFragmentManager().findFragmentById(R.id.content_main);
        RecyclerView rows2 = ef2.getView().findViewById(R.id.content_recyclerView);
        // At least four rows (title, tag, paragraph and the image) show that the stored content
        // has been loaded into the editor.
        waitFor("draft content", () -> rows2.getAdapter().getItemCount() >= 4);
        layout(rows2);
        assertEquals(title, ((EditText) rows2.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_value_editText)).getText().toString());
        EditText text = rows2.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_eidtText);
        assertEquals("first paragraph", text.getText().toString());
        text.setText("changed paragraph");
        click(ef2.getView(), R.id.title_right_btn);
        waitFor("edit saved", editor2::isFinishing);
        Map<String, Object> edited = server().find("drafts", "Title", title);
        // The same APPDocResourceDraftRefId shows that saving an edit updates the existing draft
        // rather than adding a new one.
        assertEquals(stored.get("APPDocResourceDraftRefId"), edited.get("APPDocResourceDraftRefId"));
        assertEquals("changed paragraph", ((Map<?, ?>) asList(edited.get("Data")).get(0)).get("Content"));
        // The image item keeps its uploaded URL, so the edit does not upload the image again.
        assertEquals(url, ((Map<?, ?>) asList(edited.get("Data")).get(1)).get("Content"));
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return (List<Object>) o;
    }

    /** A stored draft of teacher1; returns its title. */
    static String draft(String title, String tag, String date) {
        Map<String, Object> d = new java.util.LinkedHashMap<>();
        d.put("APPDocResourceDraftRefId", "DR-" + System.nanoTime());
        d.put("Title", title);
        d.put("TAG", tag);
        d.put("Date", date);
        d.put("UserRefId", TEACHER1);
        d.put("Data", new ArrayList<>());
        synchronized (server()) {
            server().list("drafts").add(d);
        }
        return title;
    }

    @Test
    public void fileSharedFromAnotherAppIsSavedAtTopLevel() throws Exception {
        signIn("teacher1", "123456");
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared-" + System.nanoTime() + ".txt");
        Files.write(shared.toPath(), "shared text".getBytes(StandardCharsets.UTF_8));
        CloudDocActivity upload = shareAndUpload(android.net.Uri.fromFile(shared));
        waitFor("upload success", () -> upload.getString(R.string.upload_success).equals(dialogText()));
        Map<String, Object> stored = server().find("documents", "DocumentName", shared.getName());
        assertEquals("", stored.get("ParentRefId"));
        assertEquals("shared text", new String(server().getFile((String) stored.get("DocumentPath")), StandardCharsets.UTF_8));
    }

    @Test
    public void sharedDocumentTakesItsProvidersNameAndUnreadableOneFails() throws Exception {
        signIn("teacher1", "123456");
        // a document provider's Uri ends in the document's id, not its name
        DocumentProvider.file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "doc-" + System.nanoTime());
        Files.write(DocumentProvider.file.toPath(), "provided text".getBytes(StandardCharsets.UTF_8));
        DocumentProvider.name = "plan-" + System.nanoTime() + ".txt";
        Robolectric.setupContentProvider(DocumentProvider.class, "docs.example");
        CloudDocActivity upload = shareAndUpload(android.net.Uri.parse("content://docs.example/document/1234"));
        waitFor("upload success", () -> upload.getString(R.string.upload_success).equals(dialogText()));
        Map<String, Object> stored = server().find("documents", "DocumentName", DocumentProvider.name);
        assertNotNull(stored);
        assertEquals("provided text", new String(server().getFile((String) stored.get("DocumentPath")), StandardCharsets.UTF_8));

        // a shared file that is gone: the failure replaces the progress dialog
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone-" + System.nanoTime() + ".txt");
        // This file is never created, so opening it for upload fails.
        CloudDocActivity failed = shareAndUpload(android.net.Uri.fromFile(gone));
        waitFor("failure shown", () -> failed.getString(R.string.submit_fail).equals(dialogText()));
        assertNull(server().find("documents", "DocumentName", gone.getName()));
    }

    /** Shares the Uri to the cloud documents as another app does, and taps upload once the top folder is listed. */
    private static CloudDocActivity shareAndUpload(android.net.Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
                .setClassName(RuntimeEnvironment.getApplication(), CloudDocActivity.class.getName());
        CloudDocActivity upload = Robolectric.buildActivity(CloudDocActivity.class, send).setup().get();
        Fragment top = upload.getSupportFragmentManager().findFragmentById(R.id.content_main);
        ListView folders = top.getView().findViewById(R.id.doc_list_listView);
        waitFor("folders", () -> folders.getAdapter().getCount() > 0);
        click(top.getView(), R.id.title_right_second_btn);
        return upload;
    }

    /** A document provider: one document, its bytes in a file, its display name apart. */
    public static class DocumentProvider extends android.content.ContentProvider {
        static File file;
        static String name;

        @Override public boolean onCreate() { return true; }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the projection and selection and returns a single row with one DISPLAY_NAME
            // column holding the static name.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {name});
            return cursor;
        }

        @Override public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the static file read-only; ParcelFileDescriptor.open throws
            // FileNotFoundException if the file does not exist.
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The remaining operations are not supported: they return null or 0.
         */
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The activity of that class started (for a result) from the screen; other starts (e.g. a push notice) are passed over. */
    static org.robolectric.shadows.ShadowActivity.IntentForResult startedFor(Activity from, Class<?> type) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r = startedForOrNull(from, type);
        if (r == null) throw new AssertionError("no " + type.getSimpleName() + " started from " + from);
        return r;
    }

    /**
     * Takes queued starts one at a time until one names the class. Starts without a component, and
     * any non-matching starts, are consumed and lost. It returns null once the queue is empty.
     */
    static org.robolectric.shadows.ShadowActivity.IntentForResult startedForOrNull(Activity from, Class<?> type) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (r.intent.getComponent() != null && type.getName().equals(r.intent.getComponent().getClassName())) return r;
        }
        return null;
    }

    /** The next started intent with that action, passing over others; null when there is none yet. */
    static Intent startedWith(Activity from, String action) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }

    /**
     * Builds and sets up the activity that the screen started for a result, from the intent it was
     * given.
     */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, startedFor(from, type).intent).setup().get();
    }

    /**
     * Builds each row fresh from the adapter with no convertView, so rows that are not on screen
     * are searched too; the first match's index is returned, or -1.
     */
    static int listIndex(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (containsText(lv.getAdapter().getView(i, null, lv), text)) return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    static int rowIndex(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), text)) return list.getChildAdapterPosition(list.getChildAt(i));
        }
        return -1;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text; a partial match
     * does not count.
     */
    static boolean containsText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (containsText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * The row must already be laid out, or the assertion fails. The looper is idled after the
     * click so the work it posts, such as a fragment change, has run when this returns.
     */
    static void tapRow(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        h.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A swipe that opened the row's delete button, then a tap on the button: the SwipeController's listener. */
    static void swipeDelete(Fragment f, int position) throws Exception {
        java.lang.reflect.Field fc = f.getClass().getDeclaredField("swipeController");
        fc.setAccessible(true);
        Object controller = fc.get(f);
        java.lang.reflect.Field fl = SwipeController.class.getDeclaredField("listener");
        fl.setAccessible(true);
        ((SwipeListener) fl.get(controller)).onDelete(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a 40×30 bitmap filled with a single colour as a JPEG at quality 90 into the
     * activity's cache dir.
     */
    static File jpeg(Activity a, String name) throws Exception {
        File f = new File(a.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
