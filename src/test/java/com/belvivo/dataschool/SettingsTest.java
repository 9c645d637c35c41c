/*
 * Drives the signed-in main screen under Robolectric against a stub school server to check app
 * upgrades, profile pictures, the current class, the settings pages, sign-out and password change.
 * Tests that change shared server data either copy the "version" record and restore it in place in
 * a finally block, or make a throwaway teacher with newTeacher, so the seeded accounts stay as
 * they were for other tests. Each test signs in, clicks a view, then idles or waits until a
 * dialog, toast, started intent, preference or server record shows the result. The picture tests
 * answer the picker, camera and crop screens with faked activity results and write small JPEG
 * files where those screens would.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.AppHelper;
import com.darsh.multipleimageselect.models.Image;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Version check and upgrade, profile picture, current class, settings rows, change password. */
public class SettingsTest extends AppTestBase {

    /**
     * Fails unless the content area currently holds a WebViewFragment, with the fragment's own
     * text as the failure message, and returns the address that page was opened with from its
     * "url" argument.
     */
    private static String webUrl(MainActivity main) {
        Fragment f = content(main);
        assertTrue(String.valueOf(f), f instanceof WebViewFragment);
        return f.getArguments().getString("url");
    }

    /**
     * Writes a 40 by 40 image filled with one colour as a JPEG at quality 90; it stands in for the
     * files that the album, camera and crop screens would produce, and try-with-resources closes
     * the stream even if compression throws.
     */
    private static void writeJpeg(File file) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // ---------------------------------------------------------------- version check and upgrade

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // The server hands back its live map, so the puts below change what the app's version
        // check receives.
        Map<String, Object> version = server().object("version");
        // A copy taken before any change, used by the finally block to put the seeded fields back.
        Map<String, Object> saved = new LinkedHashMap<>(version);
        byte[] apk = "PK fake apk bytes".getBytes("UTF-8");
        try {
            // Any number above the app's own version makes the app offer an upgrade right after
            // sign-in.
            version.put("version_number", "9.5");
            version.put("url", server().saveFile(apk, "apk"));
            grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity main = signIn("teacher1", "123456");
            // The offer appears without any click, so signing in is what starts the version check.
            waitFor("upgrade offer", () -> main.getString(R.string.dlg_upgrade_hint).equals(dialogText()));
            // Confirming the offer starts the download from the stub server.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
            waitFor("install permission hint", () -> main.getString(R.string.install_permission_hint).equals(dialogText()));
            // By the time the install hint shows, the download has finished: the file at the app's
            // apk path must hold exactly the bytes the server was given.
            assertTrue(Arrays.equals(apk, java.nio.file.Files.readAllBytes(new File(AppHelper.getApkFilePath()).toPath())));
            // Confirming the hint sends the user to the system screen for allowing installs from
            // unknown sources.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            // the settings screen answers RESULT_CANCELED whatever the user chose there
            shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
            // The install request is sent as soon as the settings screen returns, with no check of
            // its result code.
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertTrue(install.getData().toString().endsWith("DataSchool.apk"));
        } finally {
            // Clearing and refilling the same map, rather than replacing it, restores the object
            // the server actually serves.
            version.clear();
            version.putAll(saved);
        }
    }

    @Test
    public void sameOrOlderVersionOffersNothing() throws Exception {
        Map<String, Object> version = server().object("version");
        Map<String, Object> saved = new LinkedHashMap<>(version);
        try {
            // the app's own version, as the manifest and the about line give it, and an older one (9 before 35)
            for (String announced : new String[] {"2.35", "2.9"}) {
                version.put("version_number", announced);
                version.put("url", server().saveFile(new byte[] {1}, "apk"));
                MainActivity main = signInAs("teacher1");
                // No event marks that an offer did not appear, so the test waits a fixed 500 ms
                // for the version reply before checking that no offer dialog is showing.
                long until = System.currentTimeMillis() + 500;
                waitFor("version reply", () -> System.currentTimeMillis() > until);
                assertFalse(announced, main.getString(R.string.dlg_upgrade_hint).equals(dialogText()));
            }
        } finally {
            version.clear();
            version.putAll(saved);
        }
    }

    @Test
    public void failedDownloadIsReported() throws Exception {
        Map<String, Object> version = server().object("version");
        Map<String, Object> saved = new LinkedHashMap<>(version);
        try {
            version.put("version_number", "9.5");
            // This path was never saved on the server, so the download fails after the user
            // accepts the offer.
            version.put("url", server().getBaseUrl() + "/files/missing.apk");
            grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity main = signIn("teacher1", "123456");
            waitFor("upgrade offer", () -> main.getString(R.string.dlg_upgrade_hint).equals(dialogText()));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
            // Only the start of the toast is compared, so the failure message may carry more text
            // after the fixed prefix.
            waitFor("failure toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.upgrade_download_fail)));
        } finally {
            version.clear();
            version.putAll(saved);
        }
    }

    // ---------------------------------------------------------------- profile picture

    @Test
    public void profilePictureShowsFullScreen() {
        MainActivity main = signIn("teacher1", "123456");
        // Tapping the picture in the drawer header opens a dialog that must contain the full-size
        // image view.
        ShellMenuTest.drawerHeader(main).findViewById(R.id.profile_pic).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.photo_imageView));
    }

    @Test
    public void pictureFromAlbumIsCroppedAndUploaded() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        newTeacher("albumpic");
        MainActivity main = signIn("albumpic", "123456");
        // String.valueOf turns a missing picture into "null", so the later comparison still works
        // for an account that has none yet.
        String before = String.valueOf(server().find("users", "Account", "albumpic").get("UserImage"));
        ShellMenuTest.drawerHeader(main).findViewById(R.id.camera_imageView).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        choices.performItemClick(null, 0, 0); // album
        Intent album = shadowOf(main).getNextStartedActivity();
        // The album choice opens the multiple-image picker, identified here by its class name.
        assertEquals(com.darsh.multipleimageselect.activities.AlbumSelectActivity.class.getName(), album.getComponent().getClassName());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        ArrayList<Image> images = new ArrayList<>();
        images.add(new Image(1, "picked.jpg", picked.getPath(), true));
        // The picker's result is a list of Image objects under the "images" extra; the one entry
        // points at the JPEG just written.
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        cropAndCheckUpload(main, "albumpic", before);
    }

    @Test
    public void pictureFromCameraIsCroppedAndUploaded() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        newTeacher("camerapic");
        MainActivity main = signIn("camerapic", "123456");
        String before = String.valueOf(server().find("users", "Account", "camerapic").get("UserImage"));
        ShellMenuTest.drawerHeader(main).findViewById(R.id.camera_imageView).performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        choices.performItemClick(null, 1, 1); // camera
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writeJpeg(AppHelper.getTempPhotoFile()); // what the camera app writes to EXTRA_OUTPUT
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        cropAndCheckUpload(main, "camerapic", before);
    }

    /**
     * Shared ending of both picture tests: the app must next ask for a crop, then upload the
     * cropped file and reload the profile.
     */
    private void cropAndCheckUpload(MainActivity main, String account, String before) throws Exception {
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The test writes the cropped file itself because no crop screen runs under Robolectric.
        writeJpeg(AppHelper.getCropTempFile()); // what the crop app writes to EXTRA_OUTPUT
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
        Map<String, Object> user = server().find("users", "Account", account);
        // The upload is done once the user record's picture path differs from the one read before
        // the change.
        waitFor("upload", () -> !before.equals(String.valueOf(user.get("UserImage"))));
        // The new path must name a file that the server actually stored.
        assertNotNull(server().getFile(String.valueOf(user.get("UserImage"))));
        // The saved profile is JSON text in which each slash is written as \/, so the new path is
        // searched for in that escaped form.
        waitFor("profile reload", () -> prefs().getString("UserSchoolProfile", "").contains(
            String.valueOf(user.get("UserImage")).replace("/", "\\/")));
        assertEquals("picture updated", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- current class

    @Test
    public void chosenClassIsWhatClassScreensLoad() {
        MainActivity main = signIn("teacher1", "123456");
        // Tapping the class name in the drawer header opens the class chooser.
        ShellMenuTest.drawerHeader(main).findViewById(R.id.classname_textView).performClick();
        idle();
        Fragment select = content(main);
        assertTrue(select instanceof SelectClassFragment);
        ListView classes = select.getView().findViewById(R.id.classlist);
        // teacher1 is seeded with two classes; position 1 is the second.
        assertEquals(2, classes.getAdapter().getCount());
        classes.performItemClick(null, 1, 0);
        idle();
        // The chosen position is saved as the class index, so 1 here comes straight from the click
        // on position 1.
        assertEquals(1, prefs().getInt("UserSchoolProfileClassIndex", -1));
        assertEquals("三年级二班", ((TextView) ShellMenuTest.drawerHeader(main).findViewById(R.id.classname_textView)).getText().toString());
        // The Album screen is then opened to show that it loads data for the chosen class rather
        // than the first one.
        Fragment album = openMenu(main, "Album");
        ListView folders = findList(album.getView());
        waitFor("albums", () -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0);
        TextView title = folders.getAdapter().getView(0, null, folders).findViewById(R.id.title);
        assertEquals("运动会", title.getText().toString()); // the album of 三年级二班
    }

    /**
     * Depth-first search in child order that returns the first ListView it reaches, or null when
     * the tree holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- settings rows

    @Test
    public void settingsRowsOpenTheirPages() {
        MainActivity main = signIn("teacher1", "123456");
        ShellMenuTest.drawerHeader(main).findViewById(R.id.drawer_setting_container).performClick();
        idle();
        Fragment settings = content(main);
        assertTrue(settings instanceof SettingsFragment);
        assertEquals(View.GONE, settings.getView().findViewById(R.id.class_admin_container).getVisibility()); // teachers have none
        settings.getView().findViewById(R.id.my_qrcode_container).performClick();
        idle();
        // teacher1's own user id is appended to the server's QR code page address.
        assertEquals(server().getBaseUrl() + "/pages/qrcode.html?UserId=T0001", webUrl(main));
        // Each row is tried from a fresh settings page, so the test goes back before clicking the
        // next one.
        main.onBackPressed();
        idle();
        content(main).getView().findViewById(R.id.about_container).performClick();
        idle();
        assertEquals(server().getBaseUrl() + "/pages/about.html", webUrl(main));
        main.onBackPressed();
        idle();
        content(main).getView().findViewById(R.id.privacy_container).performClick();
        idle();
        // Unlike the other pages, the privacy page is a fixed address that does not depend on the
        // stub server.
        assertEquals("http://www.company.example/privacy.html", webUrl(main));
        main.onBackPressed();
        idle();
        content(main).getView().findViewById(R.id.modify_password_container).performClick();
        idle();
        assertTrue(content(main) instanceof ChangePasswordFragment);
    }

    @Test
    public void studentSeesClassPage() {
        MainActivity main = signIn("student1", "123456");
        Fragment settings = openMenu(main, "Settings");
        // For a student the class row is shown, and it leads to a server page for the student's
        // class.
        View row = settings.getView().findViewById(R.id.class_admin_container);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        idle();
        assertEquals(server().getBaseUrl() + "/pages/class1.html", webUrl(main));
    }

    @Test
    public void signOutClearsUserAndReturnsToSignIn() throws Exception {
        MainActivity main = signIn("parent1", "123456");
        Fragment settings = openMenu(main, "Settings");
        settings.getView().findViewById(R.id.logout_button).performClick();
        assertEquals(main.getString(R.string.dialog_logout), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // Sign-out ends with the main screen finishing.
        waitFor("sign-out", main::isFinishing);
        JSONObject user = new JSONObject(prefs().getString("UserInfo", ""));
        // The saved user may either lose UserRefId or keep it empty; both count as signed out.
        assertFalse(user.has("UserRefId") && user.getString("UserRefId").length() > 0);
        assertEquals("", prefs().getString("UserSchoolProfile", ""));
        LoginActivity login = started(main, LoginActivity.class);
        assertFalse(login.isFinishing());
        // The login screen comes up with the last account already filled in.
        assertEquals("parent1", ((EditText) login.findViewById(R.id.login_account_editText)).getText().toString());
    }

    @Test
    public void refusedSignOutKeepsUser() throws Exception {
        newTeacher("refusedout");
        MainActivity main = signIn("refusedout", "123456");
        Fragment settings = openMenu(main, "Settings");
        // Removing the account on the server makes its sign-out request fail.
        server().list("users").remove(server().find("users", "Account", "refusedout")); // the school removed the account
        settings.getView().findViewById(R.id.logout_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        // The server's refusal message is shown in a dialog, and neither the screen nor the saved
        // user is cleared.
        waitFor("error", () -> "not signed in".equals(dialogText()));
        assertFalse(main.isFinishing());
        assertTrue(new JSONObject(prefs().getString("UserInfo", "")).getString("UserRefId").length() > 0);
    }

    // ---------------------------------------------------------------- change password

    @Test
    public void changePasswordChecksEachField() {
        MainActivity main = signIn("teacher1", "123456");
        main.openMenuByKey("ChangePassword", null, true);
        idle();
        View page = content(main).getView();
        // Each row is current, new and confirm password, then the expected message; each row
        // breaks one rule the earlier rows already let through, for example "abc" has 3 characters
        // and so fails the length rule after both fields were filled.
        String[][] cases = {
            {"", "abcd", "abcd", main.getString(R.string.modify_password_current_hint)},
            {"123456", "", "", main.getString(R.string.modify_password_new_hint)},
            {"123456", "abc", "abc", main.getString(R.string.modify_password_error_length)},
            {"123456", "abcd", "", main.getString(R.string.modify_password_confirm_new_hint)},
            {"123456", "abcd", "abce", main.getString(R.string.modify_password_confirm_error)},
        };
        for (String[] c : cases) {
            fill(page, c[0], c[1], c[2]);
            // The check runs while the click is handled, so the dialog can be read at once without
            // waiting.
            assertEquals(c[3], dialogText());
            // Dismissing each dialog keeps the next check from reading an old message.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // This input passes every local check, so it reaches the server, which rejects the wrong
        // current password and leaves the stored one as it was.
        fill(page, "not-my-password", "abcd", "abcd");
        waitFor("server error", () -> "current password is wrong".equals(dialogText()));
        assertEquals("123456", server().find("users", "Account", "teacher1").get("Password"));
    }

    @Test
    public void changePasswordSucceeds() {
        newTeacher("pwchanger");
        MainActivity main = signIn("pwchanger", "123456");
        Fragment settings = openMenu(main, "Settings");
        settings.getView().findViewById(R.id.modify_password_container).performClick();
        idle();
        fill(content(main).getView(), "123456", "pass", "pass"); // 4 characters: the shortest the rule takes
        waitFor("success", () -> main.getString(R.string.modify_password_success).equals(dialogText()));
        assertEquals("pass", server().find("users", "Account", "pwchanger").get("Password"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        idle();
        assertTrue(content(main) instanceof SettingsFragment);
    }

    /** A teacher of its own (a copy of teacher2), so that what a test changes touches no one else's account. */
    private static void newTeacher(String account) {
        // A new map built from teacher2's fields, so the puts below do not change teacher2's
        // record.
        Map<String, Object> user = new LinkedHashMap<>(server().find("users", "Account", "teacher2"));
        // A fresh reference id keeps the copy from being taken for teacher2.
        user.put("UserRefId", stubs.server.SchoolServer.newId());
        user.put("Account", account);
        // The account name in upper case, for example "albumpic" becomes "ALBUMPIC".
        user.put("UserId", account.toUpperCase());
        user.put("UserName", account);
        // The remainder lies between -99999999 and 99999999, so after Math.abs it has at most 8
        // digits, without zero padding; different account names give different numbers only if
        // their hash codes differ in those digits.
        user.put("PhoneNum", "139" + Math.abs(account.hashCode() % 100000000));
        server().list("users").add(user);
    }

    /**
     * Fills the current, new and confirm password fields in that order and then taps the change
     * button.
     */
    private static void fill(View page, String old, String neu, String confirm) {
        ((EditText) page.findViewById(R.id.old_password_editText)).setText(old);
        ((EditText) page.findViewById(R.id.new_password_editText)).setText(neu);
        ((EditText) page.findViewById(R.id.confirm_password_editText)).setText(confirm);
        page.findViewById(R.id.change_pwd_btn).performClick();
    }
}
