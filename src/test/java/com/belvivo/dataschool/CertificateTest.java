/*
 * Three certificate tests against the shared server. The first picks the HONOUR category, steps
 * through the form's validation one message at a time in form order, fills text, list, date and
 * photo options and submits, then checks the stored Data entries in that same order. The second
 * seeds a pending certificate straight into the server's list, opens it read-only from the history
 * and swipes it away. The third opens the form for a category the server doesn't know and expects
 * an error dialog whose confirm closes the form.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Certificates: submit one by category, the upload history. */
public class CertificateTest extends AppTestBase {
    /**
     * Used to find the grid cell and to check both the form title and the stored Category.
     */
    private static final String HONOUR = "\u8363\u8a89\u8bc1\u4e66";

    @Test
    public void certificateSubmittedWithOptionsAndPhoto() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openMenu(main, "CerSubmit");
        assertTrue(f instanceof CertificateCategoryFragment);
        GridView grid = f.getView().findViewById(R.id.certificate_category_gridView);
        // The adapter can still be null while the categories load, so it is checked before
        // searching.
        waitFor("categories", () -> grid.getAdapter() != null && categoryIndex(grid, HONOUR) >= 0);
        int at = categoryIndex(grid, HONOUR);
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        CertificateSubmitActivity form = DocsTest.open(main, CertificateSubmitActivity.class);
        Fragment ef = form.getSupportFragmentManager().findFragmentById(R.id.content_main);
        LinearLayout options = ef.getView().findViewById(R.id.option_container);
        // Four option rows appear once the form definition arrives: a text field, a list choice, a
        // date and a photo grid, used below by index 0 to 3.
        waitFor("form", () -> options.getChildCount() == 4);
        assertEquals(HONOUR, ((TextView) ef.getView().findViewById(R.id.title_label)).getText().toString());
        assertEquals(View.VISIBLE, ef.getView().findViewById(R.id.bottom_container).getVisibility());

        // empty text, no choice, no photo: one message each, in form order
        click(ef.getView(), R.id.next_button);
        // The message formats certificate_content_hint with the text option's label; each message
        // is dismissed before the next tap, as a user would.
        assertEquals(String.format(form.getString(R.string.certificate_content_hint), "\u8bc1\u4e66\u540d\u79f0"), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) options.getChildAt(0).findViewById(R.id.value_editText)).setText("\u4f18\u79c0\u6559\u5e08");
        click(ef.getView(), R.id.next_button);
        // With the text filled, validation moves on to the unchosen list option, formatted into
        // unselected_hint.
        assertEquals(String.format(form.getString(R.string.unselected_hint), "\u7ea7\u522b"), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        options.getChildAt(1).findViewById(R.id.item_container).performClick();
        // Row 2 is the list's third choice; the option row then shows that choice's text.
        pickListItem(2);
        assertEquals("\u5e02\u7ea7", ((TextView) options.getChildAt(1).findViewById(R.id.value_textView)).getText().toString());
        options.getChildAt(2).findViewById(R.id.item_container).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so updateDate(2024, 4, 6) is 6 May and the row shows
        // "2024-05-06".
        picker.updateDate(2024, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback so the row's text is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-05-06", ((TextView) options.getChildAt(2).findViewById(R.id.value_textView)).getText().toString());

        click(ef.getView(), R.id.next_button);
        // With text, choice and date set, only the photo is missing, so its message is the
        // image_view string.
        assertEquals(form.getString(R.string.image_view), dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // the add cell -> album -> one photo in the grid
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        GridView photos = options.getChildAt(3).findViewById(R.id.photos);
        TextView hint = options.getChildAt(3).findViewById(R.id.hint_textView);
        assertEquals("\u8bf7\u4e0a\u4f20\u6e05\u6670\u7684\u8bc1\u4e66\u7167\u7247", hint.getText().toString());
        // Position 0 of the still empty grid is the add cell; its list dialog's row 0 leads to
        // album selection, which the next line expects to have been started.
        photos.performItemClick(null, 0, 0);
        pickListItem(0);
        Intent album = DocsTest.startedFor(form, com.darsh.multipleimageselect.activities.AlbumSelectActivity.class).intent;
        // nanoTime keeps the file name unique, so files from other tests or runs aren't picked up.
        File jpg = DocsTest.jpeg(form, "cert-" + System.nanoTime() + ".jpg");
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, jpg.getName(), jpg.getAbsolutePath(), true));
        // a picked picture that is gone is left out of what is sent
        File gone = new File(form.getCacheDir(), "gone-" + System.nanoTime() + ".jpg");
        // This file is never created; only its path is handed back as a picked image.
        images.add(new Image(2, gone.getName(), gone.getAbsolutePath(), true));
        // Returns the album's result as picked images under the "images" extra.
        shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        // The grid's three cells cover both picks, the missing one included, though only one
        // picture URL is stored later.
        assertEquals(3, photos.getAdapter().getCount());

        // Counted just before submitting, since other tests also add to this list.
        int before = server().list("certificates").size();
        click(ef.getView(), R.id.next_button);
        // The form finishes once the submit succeeds, so the test waits on that instead of a fixed
        // delay.
        waitFor("submitted", form::isFinishing);
        assertEquals(form.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        List<Object> all = server().list("certificates");
        assertEquals(before + 1, all.size());
        // The new certificate is the last in the list; its Data entries keep the form's order.
        Map<?, ?> stored = (Map<?, ?>) all.get(all.size() - 1);
        assertEquals(HONOUR, stored.get("Category"));
        List<?> data = (List<?>) stored.get("Data");
        assertEquals("\u4f18\u79c0\u6559\u5e08", ((Map<?, ?>) data.get(0)).get("textValue"));
        assertEquals("\u5e02\u7ea7", ((Map<?, ?>) data.get(1)).get("textValue"));
        assertEquals("2024-05-06", ((Map<?, ?>) data.get(2)).get("textValue"));
        List<?> pics = (List<?>) ((Map<?, ?>) data.get(3)).get("picturesUrl");
        assertEquals(1, pics.size());
        // The stored URL must resolve to a file the server saved, so the photo was really
        // uploaded.
        assertNotNull(server().getFile((String) pics.get(0)));
    }

    @Test
    public void historyShowsDetailsReadOnlyAndDeletes() throws Exception {
        // nanoTime keeps the id and the text value unique on the shared server.
        String id = "CR-" + System.nanoTime();
        // The returned reference is what the seeded photo entry lists and what the details grid
        // must show.
        String pic = server().saveFile(new byte[] {1, 2, 3}, "jpg");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("CertificateResourceRefId", id);
        c.put("Category", HONOUR);
        c.put("Status", "pending");
        c.put("UploadDate", "2030-01-02 03:04:05");
        c.put("UserRefId", "6F1D2A10-0000-4000-8000-000000000001");
        List<Object> data = new ArrayList<>();
        data.add(param("T", "\u8bc1\u4e66\u540d\u79f0", "history-" + id, null));
        data.add(param("I", "\u8bc1\u4e66\u7167\u7247", "", pic));
        c.put("Data", data);
        // The certificate goes straight into the server's list, under the server's monitor, rather
        // than through the app.
        synchronized (server()) {
            server().list("certificates").add(c);
        }

        MainActivity main = signIn("teacher1", "123456");
        // This menu key also opens the category screen; its title-bar right button leads to the
        // upload history.
        Fragment f = openMenu(main, "CerSubmitS");
        assertTrue(f instanceof CertificateCategoryFragment);
        click(f.getView(), R.id.title_right_btn);
        CertificateSubmitActivity history = DocsTest.open(main, CertificateSubmitActivity.class);
        Fragment lf = history.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(lf instanceof CertificateListFragment);
        RecyclerView list = lf.getView().findViewById(R.id.certificate_recyclerView);
        // Rows are found by upload date, which only the seeded certificate carries.
        waitFor("history", () -> DocsTest.rowIndex(list, "2030-01-02 03:04:05") >= 0);

        // details: stored values, not editable, the stored picture in the grid
        DocsTest.tapRow(list, DocsTest.rowIndex(list, "2030-01-02 03:04:05"));
        CertificateSubmitActivity details = DocsTest.open(history, CertificateSubmitActivity.class);
        Fragment df = details.getSupportFragmentManager().findFragmentById(R.id.content_main);
        LinearLayout options = df.getView().findViewById(R.id.option_container);
        // One option row per seeded Data entry, so two.
        waitFor("details", () -> options.getChildCount() == 2);
        EditText name = options.getChildAt(0).findViewById(R.id.value_editText);
        assertEquals("history-" + id, name.getText().toString());
        // Stored values are shown but can't be edited.
        assertFalse(name.isEnabled());
        GridView photos = options.getChildAt(1).findViewById(R.id.photos);
        assertEquals(1, photos.getAdapter().getCount());
        // The grid holds exactly the stored picture reference and no add cell.
        assertEquals(pic, photos.getAdapter().getItem(0));
        // Closing the details leaves the history list on screen for the delete.
        details.finish();

        // swipe to delete -> confirm -> gone
        int at = DocsTest.rowIndex(list, "2030-01-02 03:04:05");
        DocsTest.swipeDelete(lf, at);
        confirm();
        waitFor("deleted", () -> DocsTest.rowIndex(list, "2030-01-02 03:04:05") < 0);
        // find returns null once the server has removed the entry.
        assertNull(server().find("certificates", "CertificateResourceRefId", id));
    }

    @Test
    public void formOfUnknownCategoryShowsServerMessageAndLeaves() {
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openMenu(main, "CerSubmit");
        GridView grid = f.getView().findViewById(R.id.certificate_category_gridView);
        waitFor("categories", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // A category name unique by nanoTime, so the server can't know it.
        CertificateCategoryData gone = new CertificateCategoryData();
        gone.setCategory("gone-" + System.nanoTime());
        // The form is opened directly, with the action naming CertificateEditFragment plus the
        // title and category extras, bypassing the grid.
        Intent intent = new Intent(main, CertificateSubmitActivity.class).setAction(CertificateEditFragment.class.getSimpleName())
                .putExtra("Title", gone.getCategory()).putExtra(CertificateCategoryData.class.getSimpleName(), gone);
        CertificateSubmitActivity form = org.robolectric.Robolectric.buildActivity(CertificateSubmitActivity.class, intent).setup().get();
        // dialogText is called twice so it is known to be non-null before contains runs; the
        // message must name the category.
        waitFor("error", () -> dialogText() != null && dialogText().contains(gone.getCategory()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // Confirming the error dialog finishes the form.
        assertTrue(form.isFinishing());
    }

    /**
     * Builds one Data entry in the stored shape: type, label, text value, a picture list holding
     * pic only when it is non-null, and an empty value list.
     */
    private static Map<String, Object> param(String type, String content, String text, String pic) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("content", content);
        m.put("textValue", text);
        List<Object> pics = new ArrayList<>();
        if (pic != null) pics.add(pic);
        m.put("picturesUrl", pics);
        m.put("value", new ArrayList<>());
        return m;
    }

    /**
     * Linear search by category name; -1 when absent, which the waits treat as not loaded yet.
     */
    private static int categoryIndex(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((CertificateCategoryData) grid.getAdapter().getItem(i)).getCategory())) return i;
        }
        return -1;
    }
}
