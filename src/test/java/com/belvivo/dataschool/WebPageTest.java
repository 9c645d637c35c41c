/*
 * Tests the in-app browser that drawer menu pages open in, and the native actions it performs for
 * them. Each test opens a page from the drawer, then drives the WebView's client, chrome client or
 * download listener through Robolectric shadows as a real page would. Page commands arrive as
 * JavaScript alerts: photo, voice and share commands start pickers, recording or the share sheet,
 * and uploads go to the stub server, where each post is appended to a list the test inspects.
 * After an upload the page is reloaded by loading the RELOAD URL, which is how the tests detect a
 * refresh.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.voiceinput.VoiceRecord;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Web pages of the drawer menu (HTML / HTMLA entries) and the native commands WebViewFragment runs for them. */
public class WebPageTest extends AppTestBase {
    /**
     * The URL the fragment loads to refresh the current page, used by the title's refresh button
     * and after each upload.
     */
    private static final String RELOAD = "javascript:window.location.reload( true )";

    @Test
    public void htmlMenuEntryOpensItsPageOnTheServer() {
        MainActivity main = signIn("teacher1", "123456");
        String url = server().getBaseUrl() + "/pages/school.html";
        WebViewFragment page = openPage(main, url);
        WebView web = webView(page);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Every page load carries a fixed Referer header, checked here on the first load and again
        // on followed links.
        assertEquals("http://classcard.portal.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("学校主页", text(page, R.id.title_label));
        // a plain page offers only "refresh", as a text button, which reloads the page
        assertEquals(main.getString(R.string.refresh), text(page, R.id.title_right_btn));
        // The refresh button reloads in place instead of fetching the page URL again.
        click(page.getView(), R.id.title_right_btn);
        assertEquals(RELOAD, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unreachablePageShowsTheNetworkErrorPicture() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        String url = server().getBaseUrl() + "/pages/school.html";
        WebView web = webView(openPage(main, url));
        // Calls the client's error callback directly, as a failed connection would.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
        // The error picture is shown as inline HTML based at the app's assets, so a relative image
        // name resolves to a bundled file.
        assertEquals("file:///android_asset/", shown.baseUrl);
        assertTrue(shown.data.contains("src=\"network_error.png\""));
        try (InputStream in = main.getAssets().open("network_error.png")) {
            // Checks the referenced asset exists and decodes as a picture.
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void linksOpenPhoneAppsOrLoadInThePage() {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, server().getBaseUrl() + "/pages/school.html");
        WebView web = webView(page);
        // Clears earlier activity starts so the next one read is the dial intent.
        shadowOf(main).clearNextStartedActivities();

        // A tel: link is handed to a phone app through a VIEW intent instead of being loaded in
        // the WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:02812345678");
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:02812345678"), dial.getData());

        String next = server().getBaseUrl() + "/pages/about.html?ShareFlag=1";
        // An ordinary http link is loaded in the same WebView, with the same Referer header.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next);
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://classcard.portal.example", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // the new page's ShareFlag adds "share": two entries now sit in the title's popup menu
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.title_right_image_btn).getVisibility());
    }

    @Test
    public void commandPageOffersItsCommandsInTheTitleMenu() {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, menuUrl("M-Media"));
        // A command page uses the image button and a popup menu instead of the text refresh
        // button.
        click(page.getView(), R.id.title_right_image_btn);
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) titles.add(popup.getMenu().getItem(i).getTitle().toString());
        // The order matters: the test picks entries by index below.
        assertEquals(java.util.Arrays.asList(main.getString(R.string.refresh), main.getString(R.string.scan), main.getString(R.string.photo),
                main.getString(R.string.voice), main.getString(R.string.take_video)), titles);

        // choosing "photo" there asks where the pictures come from, as the page's alert does
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        assertEquals(main.getString(R.string.photo_select),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_textView)).getText().toString());
    }

    @Test
    public void linkToShakePageOpensShakeScreen() {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, server().getBaseUrl() + "/pages/school.html");
        WebView web = webView(page);
        String shake = server().getBaseUrl() + "/Shake/Draw.html?OpenShake=true&ShakeStart=ShakeStart.ashx&ShakeEnd=ShakeEnd.html";
        // A link with OpenShake=true is not loaded in the page; it opens a separate shake screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shake);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(shown instanceof ShakeFragment);
        // The new fragment keeps the full link and gets the shake title.
        assertEquals(shake, shown.getArguments().getString("url"));
        assertEquals(main.getString(R.string.shake), shown.getArguments().getString("title"));
        // Exactly one back-stack entry, so back returns to the web page.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void pagePhotoFromAlbumIsUploadedToThePageService() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, menuUrl("M-Media"));
        // Album access needs only the read permission; without it the picker would not start.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Post count before the action, so lastPost can check that exactly one upload followed.
        int before = server().list("mediaPosts").size();

        // The page asks for photos by raising an alert with this command text.
        alert(webView(page), "NousTakePic");
        // List item 0 chooses the album, item 1 the camera.
        pickListItem(0);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.darsh.multipleimageselect.activities.AlbumSelectActivity", album.intent.getComponent().getClassName());
        // The page photo command allows up to 6 pictures, while a form file input allows 1.
        assertEquals(6, album.intent.getIntExtra("limit", 0));
        ArrayList<Image> picked = new ArrayList<>();
        // A real JPEG file is needed because the app reads the picked file to upload it.
        picked.add(new Image(1, "a.jpg", jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg")).getPath(), true));
        // Delivers the album's result as the picker activity would, with the chosen images in the
        // "images" extra.
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));

        waitFor("upload reply", () -> "pictures saved".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> post = lastPost(before);
        assertTrue(String.valueOf(post.get("Path")).endsWith("/Media/SavePictures.ashx"));
        // The upload reaches the page's picture service with the module set to "Class".
        assertEquals("Class", post.get("Module"));
        List<?> imgs = (List<?>) post.get("Imgs");
        assertEquals(1, imgs.size());
        // Each entry of Imgs names a file the server stored.
        assertNotNull(server().getFile(String.valueOf(imgs.get(0))));
        assertEquals(RELOAD, shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void pagePhotoFromCameraIsUploaded() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, menuUrl("M-Media"));
        // The camera path checks three permissions; all are granted here so the capture intent
        // starts.
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = server().list("mediaPosts").size();

        alert(webView(page), "NousTakePic");
        pickListItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent returns no data, so the app reads the photo from its temp file; the
        // test writes a picture there before delivering the result.
        jpeg(AppHelper.getTempPhotoFile());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        waitFor("upload reply", () -> "pictures saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((List<?>) lastPost(before).get("Imgs")).size());
    }

    @Test
    public void fileInputGetsAlbumPictureOrNothingWhenCancelled() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, server().getBaseUrl() + "/pages/school.html");
        WebView web = webView(page);
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);

        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // The chrome client is asked for a file as an input element would, and answers through the
        // callback.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new Chooser());
        pickListItem(0);
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        // A file input takes a single picture from the album.
        assertEquals(1, album.intent.getIntExtra("limit", 0));
        File file = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "form.jpg"));
        ArrayList<Image> picked = new ArrayList<>();
        picked.add(new Image(1, "form.jpg", file.getPath(), true));
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
        assertEquals(1, answers.size());
        // The callback receives the picked file as a file Uri.
        assertEquals(Uri.fromFile(file), answers.get(0)[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new Chooser());
        // Cancelling still answers the callback, with null, so the page's file input is not left
        // waiting.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_textView).performClick();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void pageVoiceRecordingIsUploadedToThePageService() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, menuUrl("M-Media"));
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int before = server().list("mediaPosts").size();

        // The voice command shows the recorder view in the page instead of starting another
        // activity.
        alert(webView(page), "NousTakeVoice");
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.conversation_voiceInputView).getVisibility());
        // what VoiceInputView hands its owner when the user releases the button after 3 seconds
        File amr = new File(RuntimeEnvironment.getApplication().getCacheDir(), "v.amr");
        // Any bytes serve as the recording, since the test only checks they reach the server
        // unchanged.
        byte[] sound = "#!AMR\n0123456789".getBytes("US-ASCII");
        Files.write(amr.toPath(), sound);
        VoiceRecord record = new VoiceRecord();
        record.duration = 3;
        // Hands the fragment the finished recording directly, as the voice view would.
        page.onVoiceInput(record, amr.getPath());

        waitFor("upload reply", () -> "voice saved".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> post = lastPost(before);
        assertTrue(String.valueOf(post.get("Path")).endsWith("/Media/SaveVoice.ashx"));
        // The duration is sent as a string field next to the uploaded file.
        assertEquals("3", post.get("Duration"));
        assertEquals("Class", post.get("Module"));
        assertTrue(java.util.Arrays.equals(sound, server().getFile(String.valueOf(post.get("VoiceAmr")))));
        // After the upload the recorder view is hidden again and the page reloads.
        assertEquals(View.GONE, page.getView().findViewById(R.id.conversation_voiceInputView).getVisibility());
        assertEquals(RELOAD, shadowOf(webView(page)).getLastLoadedUrl());
    }

    @Test
    public void voiceWithoutMicrophonePermissionAsksForIt() {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, menuUrl("M-Media"));
        // No permissions are granted here, so the command must stop at the permission request.
        alert(webView(page), "NousTakeVoice");
        android.app.AlertDialog asked = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_audio_tips),
                ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        // The recorder view stays hidden until the permission is given.
        assertEquals(View.GONE, page.getView().findViewById(R.id.conversation_voiceInputView).getVisibility());
    }

    @Test
    public void shareCommandOpensTheShareSheet() {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, server().getBaseUrl() + "/pages/school.html");
        shadowOf(main).clearNextStartedActivities();
        // Share commands are fields separated by ";": command, link, title and text.
        alert(webView(page), "NousShare;http://127.0.0.1/pages/news.html;校运会;今天开幕");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is title, text and link, each on its own line.
        assertEquals("校运会\n今天开幕\nhttp://127.0.0.1/pages/news.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherAlertIsShownAndOkStepsBackInThePage() {
        MainActivity main = signIn("teacher1", "123456");
        String first = server().getBaseUrl() + "/pages/school.html";
        WebViewFragment page = openPage(main, first);
        WebView web = webView(page);
        String second = server().getBaseUrl() + "/pages/about.html?ShareFlag=1";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, second);
        // Robolectric's WebView loads nothing: the history a real one keeps of the two pages is handed to it
        shadowOf(web).pushEntryToHistory(first);
        shadowOf(web).pushEntryToHistory(second);

        // An alert that is not a command is shown as a plain message.
        alert(webView(page), "已保存");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("已保存", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        // Confirming the message steps back once in the page history rather than closing the page.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(first, web.getOriginalUrl());
        // back on the first page: its own title menu (refresh only) again
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.title_right_btn).getVisibility());
        // The title menu follows the current page, so leaving the page with ShareFlag hides the
        // image button again.
        assertEquals(View.GONE, page.getView().findViewById(R.id.title_right_image_btn).getVisibility());
    }

    @Test
    public void pageImageDownloadIsSavedToPictures() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = openPage(main, server().getBaseUrl() + "/pages/school.html");
        // Saving to the pictures folder needs the write permission.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The download is a data URL whose base64 body holds the image bytes, so nothing is
        // fetched from the network.
        String dataUrl = "data:image/png;base64," + android.util.Base64.encodeToString(png, android.util.Base64.NO_WRAP);
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(dataUrl, "", "", "image/png", png.length);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The download asks for confirmation before writing anything.
        confirm.findViewById(R.id.dialog_confirm_button).performClick();
        // Lets the save and the toast posted to the main thread run before checking.
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = AppHelper.getPictureDir().listFiles((d, n) -> n.endsWith(".png"));
        // Exactly one PNG must be written, holding the decoded bytes unchanged.
        assertEquals(1, saved.length);
        assertTrue(java.util.Arrays.equals(png, Files.readAllBytes(saved[0].toPath())));
        // The toast names the saved file.
        assertEquals(String.format(main.getString(R.string.download_success), saved[0].getName()), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the drawer row of the page and lets the fragment's delayed first load run. */
    private static WebViewFragment openPage(MainActivity main, String function) {
        // Fails with the fragment in the message if the row opened something other than a web
        // page.
        Fragment f = openMenu(main, function);
        assertTrue("not a web page: " + f, f instanceof WebViewFragment);
        // Advances the main looper by one second so the fragment's delayed first load has run
        // before the test reads the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (WebViewFragment) f;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastPost(int before) {
        List<Object> posts = server().list("mediaPosts");
        // Exactly one post since the count was taken, so the last entry is the one this action
        // caused.
        assertEquals(before + 1, posts.size());
        return (Map<String, Object>) posts.get(posts.size() - 1);
    }

    /** A small real JPEG, as a camera or the album would leave it. */
    private static File jpeg(File file) throws Exception {
        // Creates the folder first, since the cache or temp photo path may not exist yet.
        file.getParentFile().mkdirs();
        // An 8 by 8 RGB image written with the desktop image library, which gives a valid JPEG
        // inside the test JVM.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        try (FileOutputStream out = new FileOutputStream(file)) {
            javax.imageio.ImageIO.write(img, "jpg", out);
        }
        return file;
    }

    /** What the WebView passes for an <input type=file>. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        /**
         * Single-file open mode for image types with no capture, matching a plain image input.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The intent the fragment could start for this input: any content of an image type.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
