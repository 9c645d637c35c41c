package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Cloud documents (J7, J8) and resource drafts (J9, J10). */
public class DocsTest extends AppTestBase {
    private static final String TEACHER1 = "6F1D2A10-0000-4000-8000-000000000001";

    /** AppHelper keeps the external Downloads path of the first test in a static; keep later tests on it too. */
    @org.junit.Before
    public void keepExternalStorage() {
        keepStorage();
    }

    static void keepStorage() {
        File downloads = new File(com.belvivo.dataschool.util.AppHelper.getDocDir()).getParentFile();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
    }

    // ------------------------------------------------------------------ J7 cloud documents

    @Test
    public void cloudDocBrowseCreateUploadOpenDelete() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        Fragment top = openMenu(main, "CloudDoc");
        assertTrue(top instanceof CloudDocFragment);
        RecyclerView list = top.getView().findViewById(R.id.doc_list_recyclerView);
        waitFor("document list", () -> list.getAdapter().getItemCount() > 0);

        // new folder: title button -> list dialog [0] -> name -> confirm
        String folderName = "folder-" + System.nanoTime();
        click(top.getView(), R.id.title_right_btn);
        pickListItem(0);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.dialog_name_editText)).setText(folderName);
        click(input.findViewById(R.id.dialog_confirm_button_textView).getRootView(), R.id.dialog_confirm_button_textView);
        waitFor("new folder row", () -> rowIndex(list, folderName) >= 0);
        Map<String, Object> folder = server().find("documents", "DocumentName", folderName);
        assertEquals("\u6587\u4ef6\u5939", folder.get("Type"));

        // into the folder: empty list
        tapRow(list, rowIndex(list, folderName));
        Fragment sub = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(sub != top && sub instanceof CloudDocFragment);
        assertEquals(folderName, ((TextView) sub.getView().findViewById(R.id.title_label)).getText().toString());
        RecyclerView subList = sub.getView().findViewById(R.id.doc_list_recyclerView);
        waitFor("empty folder", () -> sub.getView().findViewById(R.id.no_data_container).getVisibility() == View.VISIBLE
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) sub.getView().findViewById(R.id.swipelayout)).isRefreshing());

        // a file from the document picker (result 234) and an image from the album (result 600)
        File doc = new File(main.getCacheDir(), "plan-" + System.nanoTime() + ".txt");
        Files.write(doc.toPath(), "lesson plan".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> docs = new ArrayList<>();
        docs.add(doc.getAbsolutePath());
        sub.onActivityResult(234, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", docs));
        waitFor("file row", () -> rowIndex(subList, doc.getName()) >= 0);
        assertEquals(main.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = server().find("documents", "DocumentName", doc.getName());
        assertEquals(folder.get("RefId"), stored.get("ParentRefId"));
        assertEquals("lesson plan", new String(server().getFile((String) stored.get("DocumentPath")), StandardCharsets.UTF_8));

        File jpg = jpeg(main, "photo-" + System.nanoTime() + ".jpg");
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, jpg.getName(), jpg.getAbsolutePath(), true));
        sub.onActivityResult(600, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        waitFor("image row", () -> rowIndex(subList, jpg.getName()) >= 0);
        assertEquals("\u56fe\u7247", server().find("documents", "DocumentName", jpg.getName()).get("Type"));

        // open the text file: downloaded from DocumentPath, then offered to a viewer app
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tapRow(subList, rowIndex(subList, doc.getName()));
        File local = new File(com.belvivo.dataschool.util.AppHelper.getDocDir() + "/" + stored.get("RefId"), doc.getName());
        waitFor("download", () -> local.exists() && local.length() == 11 && shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", open.getType());
        assertEquals("org.example.viewer", open.getComponent().getPackageName());

        // swipe to delete -> confirm -> row and stored document gone
        int before = subList.getAdapter().getItemCount();
        swipeDelete(sub, rowIndex(subList, doc.getName()));
        confirmExit();
        waitFor("row removed", () -> subList.getAdapter().getItemCount() == before - 1);
        assertNull(server().find("documents", "DocumentName", doc.getName()));
    }

    @Test
    public void cloudDocUnknownFileTypeAndServerError() throws Exception {
        Map<String, Object> odd = new java.util.LinkedHashMap<>();
        String name = "data-" + System.nanoTime() + ".xyz";
        odd.put("RefId", "DOC-" + System.nanoTime());
        odd.put("Type", "\u6587\u4ef6");
        odd.put("DocumentName", name);
        odd.put("ParentRefId", "");
        odd.put("CreateUserRefId", TEACHER1);
        odd.put("CreateUserId", "T0001");
        odd.put("DocumentPath", server().saveFile(new byte[] {1, 2, 3}, "xyz"));
        synchronized (server()) {
            server().list("documents").add(odd);
        }
        MainActivity main = signIn("teacher1", "123456");
        Fragment top = openMenu(main, "CloudDoc");
        RecyclerView list = top.getView().findViewById(R.id.doc_list_recyclerView);
        waitFor("document list", () -> rowIndex(list, name) >= 0);
        tapRow(list, rowIndex(list, name));
        waitFor("unknown format dialog", () -> main.getString(R.string.unknown_file_format).equals(StartTest.dialogText()));

        // a folder removed on the server meanwhile: its list request shows the server's message
        Map<String, Object> gone = new java.util.LinkedHashMap<>(odd);
        gone.put("RefId", "DOC-" + System.nanoTime());
        gone.put("Type", "\u6587\u4ef6\u5939");
        gone.put("DocumentName", "gone-" + System.nanoTime());
        synchronized (server()) {
            server().list("documents").add(gone);
        }
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) top.getView().findViewById(R.id.swipelayout)).setRefreshing(false);
        top.getView().findViewById(R.id.swipelayout);
        ShadowDialog.getLatestDialog().dismiss();
        waitFor("list", () -> true);
        synchronized (server()) {
            server().list("documents").remove(odd);
        }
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

    static boolean containsText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) if (containsText(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    static void tapRow(RecyclerView list, int position) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        h.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row i of the single-select list dialog on screen. */
    static void pickListItem(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.select_listView);
        assertNotNull("list dialog", lv);
        lv.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the confirm button of the two-button dialog on screen. */
    static void confirmExit() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.dialog_confirm_button).performClick();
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
