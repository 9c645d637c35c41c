/*
 * Drives the app under Robolectric through its media features: each test signs in as a teacher,
 * opens a menu screen, and then hands back the results of outside activities (camera, crop, file
 * picker, album picker) by calling receiveResult itself. Server-side effects are checked against
 * the stub school server, a local OSS stub or an Apache FtpServer started inside the test. Shared
 * helpers build real JPEG bytes, send touches, wait out holds on the main looper, and reach into
 * the voice view's recorder by reflection. Every test calls grantAll first, so storage and
 * permission checks pass before any screen opens.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.AppHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.server.Json;

/** Student avatars, voice input, web page uploads (OSS, FTP video), picture viewer, photo grid. */
public class MediaTest extends AppTestBase {

    // ---------------------------------------------------------------- student avatar

    @Test
    public void studentAvatarTakePhotoCropUpload() throws Exception {
        // Must run before signIn so that storage is mounted and permissions are granted before any
        // screen checks them.
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        StudentAvatarFragment avatars = (StudentAvatarFragment) openMenu(main, "StudentAvatar");
        ListView list = avatars.getView().findViewById(R.id.country_lvcountry);
        // The students load from the stub server asynchronously, so rows are only read once all
        // three are in the adapter.
        waitFor("students", () -> list.getAdapter().getCount() == 3);
        // sorted by first letter: CHENHAO, LIXIAOHONG, ZHANGXIAOMING; the letter header shows on each first row
        assertEquals("陈浩", text(list.getAdapter().getView(0, null, list), R.id.title));
        // Row 2 is the first row under its letter, so its catalog header is visible and shows the
        // letter.
        assertEquals("Z", text(list.getAdapter().getView(2, null, list), R.id.catalog));

        EditText search = avatars.getView().findViewById(R.id.search_editText);
        // The filter applies as soon as the text changes, so the count can be checked without
        // waiting; two of the three names contain this character.
        search.setText("小");
        assertEquals(2, list.getAdapter().getCount());
        // Clearing the query brings back the full list of three.
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());

        // tap 张小明 → source dialog → camera
        list.performItemClick(null, 2, 2);
        Dialog source = ShadowDialog.getLatestDialog();
        assertEquals("张小明", ((TextView) source.findViewById(R.id.title_textView)).getText().toString());
        ListView choices = source.findViewById(R.id.select_listView);
        // Position 1 of the source list starts the camera, as the captured intent's action shows.
        choices.performItemClick(null, 1, 1);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo goes into the temp file before the result is delivered, because the returned
        // Intent is empty and the app takes the image from that file.
        Files.write(AppHelper.getTempPhotoFile().toPath(), jpeg(800, 600));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // the crop app writes its output where the app asked and returns
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A missing aspectX extra would read as the default 0, so 1 proves the crop request set
        // it.
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        // The crop result is delivered with a null Intent, so the upload can only find the 300x300
        // image through the crop temp file.
        Files.write(AppHelper.getCropTempFile().toPath(), jpeg(300, 300));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);

        String upload = main.getString(R.string.upload_success);
        // The upload runs off the main thread; the success toast is the only sign that it has
        // finished.
        waitFor("upload", () -> upload.equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> st = server().find("students", "StudentName", "张小明");
        String pic = Json.str(st, "StudentPic");
        byte[] stored = server().getFile(pic);
        assertNotNull(pic, stored);
        // The bytes FF D8 open every JPEG, so this checks that the server stored image data under
        // the student's picture key.
        assertTrue("JPEG", (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8);
    }

    // ---------------------------------------------------------------- voice input

    @Test
    public void voiceButtonRecordsWhileHeldAndHandsFileToNotice() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        AddNoticeTemplateFragment add = (AddNoticeTemplateFragment) openMenu(main, "AddNotice");
        android.view.View root = add.getView();
        // Tapping the voice icon swaps the text input for the voice input view.
        click(root, R.id.voice_imageView);
        com.belvivo.dataschool.voiceinput.VoiceInputView voice = root.findViewById(R.id.conversation_voiceInputView);
        assertEquals(android.view.View.VISIBLE, voice.getVisibility());
        // the toggle now offers the way back to typing, and says so
        assertEquals(main.getString(R.string.text_input), root.findViewById(R.id.voice_imageView).getContentDescription().toString());
        android.widget.Button speak = voice.findViewById(R.id.mutil_inpit_btn_speak);

        // press and hold: the microphone records AMR into the app folder, a popup shows
        touch(speak, android.view.MotionEvent.ACTION_DOWN, 0);
        assertEquals(main.getString(R.string.release_to_end), speak.getText().toString());
        // The recorder is private to the view, so it is fetched by reflection and its state read
        // through its shadow.
        android.media.MediaRecorder mic = recorder(voice);
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
        assertEquals(android.media.MediaRecorder.AudioEncoder.AMR_NB, shadowOf(mic).getAudioEncoder());
        String path = shadowOf(mic).getOutputPath();
        assertTrue(path, path.startsWith(AppHelper.getAppDir()) && path.endsWith(".amr"));
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // dragging up past the line offers cancel; back down, release sends
        touch(speak, android.view.MotionEvent.ACTION_MOVE, -200);
        assertEquals(main.getString(R.string.release_to_cancel), text(popup.getContentView(), R.id.voice_input_title_textView));
        touch(speak, android.view.MotionEvent.ACTION_MOVE, 0);
        assertEquals(main.getString(R.string.up_to_cancel), text(popup.getContentView(), R.id.voice_input_title_textView));
        // The recording length comes from the wall clock, so without this hold the release would
        // count as a press under a second and be dropped.
        hold();
        touch(speak, android.view.MotionEvent.ACTION_UP, 0);
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
        assertTrue(!popup.isShowing());
        assertEquals(main.getString(R.string.press_to_talk), speak.getText().toString());
        androidx.recyclerview.widget.RecyclerView content = root.findViewById(R.id.content_recyclerView);
        java.util.ArrayList<com.belvivo.dataschool.data.ChatMessage> items =
            ((AddNoticeTemplateRecyclerAdapter) content.getAdapter()).getItems();
        com.belvivo.dataschool.data.ChatMessage last = items.get(items.size() - 1);
        assertEquals(path, last.getVoiceAmrUrl());
        // The 1100 ms hold is reported as a duration of 1.0 seconds.
        assertEquals(1.0, last.getDuration(), 0.01);

        // a press shorter than a second is dropped with a hint
        int count = items.size();
        // Down and up with no hold in between make a press shorter than a second.
        touch(speak, android.view.MotionEvent.ACTION_DOWN, 0);
        touch(speak, android.view.MotionEvent.ACTION_UP, 0);
        assertEquals(main.getString(R.string.voices_recode_err), ShadowToast.getTextOfLatestToast());
        assertEquals(count, ((AddNoticeTemplateRecyclerAdapter) content.getAdapter()).getItems().size());

        // tap-to-toggle mode: one tap starts, the next stops and sends
        voice.setClickMode(true);
        speak.performClick();
        assertEquals(main.getString(R.string.stop_audio_record), speak.getText().toString());
        // The hold between the two taps keeps this recording above the one-second minimum, so it
        // is added to the list.
        hold();
        speak.performClick();
        assertEquals(main.getString(R.string.start_audio_record), speak.getText().toString());
        assertEquals(count + 1, ((AddNoticeTemplateRecyclerAdapter) content.getAdapter()).getItems().size());
    }

    @Test
    public void voiceButtonWithoutMicrophonePermissionAsksForIt() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        AddNoticeTemplateFragment add = (AddNoticeTemplateFragment) openMenu(main, "AddNotice");
        // Denied only after the screen is open, so the only thing that meets the missing
        // permission is the press on the speak button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        click(add.getView(), R.id.voice_imageView);
        android.widget.Button speak = add.getView().findViewById(R.id.mutil_inpit_btn_speak);
        touch(speak, android.view.MotionEvent.ACTION_DOWN, 0);
        touch(speak, android.view.MotionEvent.ACTION_UP, 0);
        // The app answers the press with an alert explaining why the microphone is needed.
        android.app.AlertDialog asked = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(asked);
        assertEquals(main.getString(R.string.permission_audio_tips), shadowOf(asked).getMessage().toString());
    }

    // ---------------------------------------------------------------- web page upload to OSS

    private static final String MEDIA_PAGE = "/Media/Record.html?TakePic=SavePictures.ashx&TakeVoice=SaveVoice.ashx&TakeVideo=SaveVideo.ashx&ScanFlag=Code&Module=Class";

    @Test
    public void webPagePicksFilesUploadsThemToOssAndCallsPageBack() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = (WebViewFragment) openMenu(main, server().getBaseUrl() + MEDIA_PAGE);
        android.webkit.WebView web = webView(page);
        // A real JPEG photo and a seeded random clip are written into the app folder; the clip is
        // compared byte for byte after the upload.
        File photo = new File(AppHelper.getAppDir(), "oss_photo.jpg");
        Files.write(photo.toPath(), jpeg(640, 480));
        File video = new File(AppHelper.getAppDir(), "oss_clip.mp4");
        byte[] clip = new byte[5000];
        new java.util.Random(7).nextBytes(clip);
        Files.write(video.toPath(), clip);

        stubs.server.OssServer oss = stubs.server.OssServer.start();
        // Points the app's STS request at the local OSS stub.
        prefs().edit().putString("OssSts", "http://127.0.0.1:" + oss.getPort() + "/schoolapps/OssSTSHandler/OssSTSHandler.ashx").commit();
        // These JVM proxy settings send plain HTTP requests for the media host to the stub; the
        // finally block clears them so later tests are not routed there too.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(oss.getPort()));
        try {
            // The page's alert text carries a semicolon-separated command that the app intercepts;
            // the last field names the page function called back, and the path field reappears in
            // the returned URLs.
            alert(web, "NousOss;3;2;school-media;http://media.school.example;http://media.school.example;/class/;onUploaded");
            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(com.jaiselrahman.filepicker.activity.FilePickerActivity.class.getName(), picker.getComponent().getClassName());
            java.util.ArrayList<com.jaiselrahman.filepicker.model.MediaFile> picked = new java.util.ArrayList<>();
            // Picker entries are built the way the file picker returns them: one for the photo and
            // one for the video.
            picked.add(new com.jaiselrahman.filepicker.model.MediaFile(1, photo.getName(), photo.getPath(), photo.length(), 1));
            picked.add(new com.jaiselrahman.filepicker.model.MediaFile(2, video.getName(), video.getPath(), video.length(), 3));
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", picked));

            // The app reports back by loading a javascript: URL that calls the named function, so
            // that load marks the end of both uploads.
            waitFor("page callback", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:onUploaded("));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            oss.stop();
        }
        String js = shadowOf(web).getLastLoadedUrl();
        // Takes the text between the first and last double quote; the app joins one URL per
        // uploaded file with semicolons, in the order the files were picked.
        String[] urls = js.substring(js.indexOf('"') + 1, js.lastIndexOf('"')).split(";");
        assertEquals(2, urls.length);
        // Images go under Image/ and videos under Video/, each under a generated name of hex
        // digits and dashes.
        assertTrue(urls[0], urls[0].matches("http://media\\.school\\.example/class/Image/[-0-9a-f]+\\.jpg"));
        assertTrue(urls[1], urls[1].matches("http://media\\.school\\.example/class/Video/[-0-9a-f]+\\.mp4"));
        byte[] image = oss.object(urls[0]);
        // The photo is re-encoded before upload, so only its JPEG header is checked; the video
        // must arrive unchanged.
        assertTrue("re-encoded JPEG", image != null && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8);
        assertTrue(java.util.Arrays.equals(clip, oss.object(urls[1])));
    }

    @Test
    public void webPageVideoOver30MbIsRefused() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = (WebViewFragment) openMenu(main, server().getBaseUrl() + MEDIA_PAGE);
        alert(webView(page), "NousOss;2;1;school-media;http://media.school.example;http://media.school.example;class/;onUploaded");
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        java.util.ArrayList<com.jaiselrahman.filepicker.model.MediaFile> picked = new java.util.ArrayList<>();
        // 31 MiB is over the 30MB limit; the path need not exist because the size the picker
        // reports is enough to refuse the file.
        picked.add(new com.jaiselrahman.filepicker.model.MediaFile(3, "big.mp4", "/sdcard/big.mp4", 31L * 1024 * 1024, 3));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("MEDIA_FILES", picked));
        // The refusal names the file and the limit.
        assertEquals(main.getString(R.string.video_too_large, "big.mp4", "30MB"), dialogText());
    }

    // ---------------------------------------------------------------- record a video, FTP it, submit the page's form

    @Test
    public void webPageTakeVideoRecordsUploadsByFtpAndSubmits() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        WebViewFragment page = (WebViewFragment) openMenu(main, server().getBaseUrl() + MEDIA_PAGE);
        alert(webView(page), "NousTakeVideo");
        Intent take = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TakeVideoActivity.class.getName(), take.getComponent().getClassName());
        // Robolectric does not launch started activities, so the recorder activity is built by
        // hand from the captured intent.
        TakeVideoActivity rec = org.robolectric.Robolectric.buildActivity(TakeVideoActivity.class, take).setup().get();
        com.wonderkiln.camerakit.CameraView camera = rec.findViewById(R.id.camera);
        assertTrue(camera.isStarted());

        // tap: records (80 s countdown); 5 s later tap again: preview with confirm/cancel
        click(rec.getWindow().getDecorView(), R.id.take_btn_container);
        assertTrue(camera.isRecording());
        byte[] clip = new byte[20000];
        new java.util.Random(3).nextBytes(clip);
        // Puts bytes into the camera's output file, as a real recording would, so the upload has
        // something to send.
        Files.write(camera.getVideoFile().toPath(), clip);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // Advancing the looper by 5 seconds takes the 80-second countdown to 75.
        assertEquals("75", ((TextView) rec.findViewById(R.id.countdown_textView)).getText().toString());
        click(rec.getWindow().getDecorView(), R.id.take_btn_container);
        assertTrue(!camera.isRecording());
        assertEquals(android.view.View.VISIBLE, rec.findViewById(R.id.check_btn).getVisibility());

        // on mobile data the size is shown first; the FTP server is not up yet: error with retry
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) rec.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // On a mobile connection the app asks the user to accept the data cost before uploading.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Nothing listens on this port yet, so the first upload attempt fails.
        int port = freePort();
        prefs().edit().putString("FtpHost", "127.0.0.1").putInt("FtpPort", port).commit();
        click(rec.getWindow().getDecorView(), R.id.check_btn);
        // 20000 bytes / 1024 = 19.53, shown as "19.5 KB".
        assertEquals(rec.getString(R.string.data_connection_cost_hint) + "19.5 KB", exitDialogText());
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_confirm_button);
        // The failed upload leaves a dialog whose confirm button retries.
        waitFor("upload error", () -> rec.getString(R.string.upload_video_error_hint).equals(exitDialogText()));

        File home = java.nio.file.Files.createTempDirectory("ftp").toFile();
        org.apache.ftpserver.FtpServer ftp = ftpServer(port, home);
        try {
            // Confirming again retries, now against the running FTP server.
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_confirm_button);
            // The activity finishes only after the page's form has been submitted, so this waits
            // for the whole chain.
            waitFor("submit", rec::isFinishing);
        } finally {
            ftp.stop();
        }
        assertEquals(rec.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        // Takes the most recent media post the stub server received.
        Map<String, Object> post = Json.map(server().list("mediaPosts").get(server().list("mediaPosts").size() - 1));
        String store = Json.str(post, "VideoURL");
        String user = new org.json.JSONObject(prefs().getString("UserInfo", "")).getString("UserId");
        // The stored path is the module, the member reference, the user id and a 14-digit
        // timestamp; the same relative path is looked up under the FTP home below.
        assertTrue(store, store.matches("Class/" + AppHelper.getMemberRefId(rec) + "/" + user + "/\\d{14}\\.mp4"));
        // The 5 seconds of looper time between the two taps are sent as the duration.
        assertEquals("5", Json.str(post, "Duration"));
        assertEquals("Class", Json.str(post, "Module"));
        assertTrue(java.util.Arrays.equals(clip, Files.readAllBytes(new File(home, store).toPath())));
    }

    // ---------------------------------------------------------------- photo grid of a certificate form

    @Test
    public void certificatePhotoGridAddsFromAlbumPreviewsAndStopsAtSix() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        androidx.fragment.app.Fragment categories = openMenu(main, "CerSubmit");
        android.widget.GridView kinds = categories.getView().findViewById(R.id.certificate_category_gridView);
        // Categories arrive from the server asynchronously; the first one is tapped once any are
        // shown.
        waitFor("categories", () -> kinds.getAdapter() != null && kinds.getAdapter().getCount() > 0);
        kinds.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // The form activity is built by hand from the intent the category tap started.
        CertificateSubmitActivity form = org.robolectric.Robolectric.buildActivity(CertificateSubmitActivity.class, open).setup().get();
        waitFor("certificate form", () -> form.findViewById(R.id.photos) != null);
        android.widget.GridView photos = form.findViewById(R.id.photos);
        assertEquals(1, photos.getAdapter().getCount());   // the add cell

        // add cell → source dialog → album (limit 6) → two pictures join the grid
        photos.performItemClick(null, 0, 0);
        Dialog source = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.photo_select), ((TextView) source.findViewById(R.id.title_textView)).getText().toString());
        ((ListView) source.findViewById(R.id.select_listView)).performItemClick(null, 0, 0);
        Intent album = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(com.darsh.multipleimageselect.activities.AlbumSelectActivity.class.getName(), album.getComponent().getClassName());
        // With no pictures yet, the album may return up to 6.
        assertEquals(6, album.getIntExtra("limit", 0));
        shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", pictures(2)));
        // Two pictures plus the add cell make 3 cells.
        assertEquals(3, photos.getAdapter().getCount());

        // tap a picture → full-size preview of that file
        photos.performItemClick(null, 1, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertNotNull(preview.findViewById(R.id.photo_imageView));
        assertTrue(preview.isShowing());

        // fill up to six; the add cell then only says the limit
        photos.performItemClick(null, 2, 2);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.select_listView)).performItemClick(null, 0, 0);
        // The limit sent to the album is 6 minus the 2 pictures already added.
        album = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(4, album.getIntExtra("limit", 0));
        shadowOf(form).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", pictures(4)));
        // Six pictures plus the add cell give 7 cells; the add cell now sits at position 6.
        assertEquals(7, photos.getAdapter().getCount());
        photos.performItemClick(null, 6, 6);
        // Once the grid is full, tapping the add cell shows the limit message instead of the
        // source dialog.
        assertEquals(String.format(form.getString(R.string.pic_limit), 6), dialogText());
    }

    // ---------------------------------------------------------------- read-only grid opens the picture viewer

    @Test
    public void uploadedCertificatePicturesOpenInFullScreenViewer() throws Exception {
        grantAll();
        // Both pictures are stored on the stub server first; their keys become the certificate's
        // picture URLs.
        String first = server().saveFile(jpeg(100, 100), "jpg");
        String second = server().saveFile(jpeg(120, 90), "jpg");
        Map<String, Object> teacher = server().find("users", "Account", "teacher1");
        // Seeded before sign-in, so the history list includes a certificate with one entry that
        // lists both pictures.
        server().list("certificates").add(Json.obj("CertificateResourceRefId", stubs.server.SchoolServer.newId(), "Category", "培训证书",
            "Status", "pending", "UploadDate", stubs.server.SchoolServer.now(), "UserRefId", Json.str(teacher, "UserRefId"),
            "Data", java.util.Arrays.asList(Json.obj("content", "证书照片", "type", "I", "textValue", "",
                "picturesUrl", java.util.Arrays.asList(first, second), "value", new java.util.ArrayList<>()))));
        MainActivity main = signIn("teacher1", "123456");
        androidx.fragment.app.Fragment categories = openMenu(main, "CerSubmit");
        // The title bar's right button opens the list of uploaded certificates.
        click(categories.getView(), R.id.title_right_btn);
        CertificateSubmitActivity history = org.robolectric.Robolectric.buildActivity(CertificateSubmitActivity.class,
            shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        androidx.recyclerview.widget.RecyclerView rows = history.findViewById(R.id.certificate_recyclerView);
        waitFor("uploaded certificates", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // A RecyclerView creates child views only after measure and layout; without these,
        // getChildAt would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 720, 2000);
        // Opens the last row of the list.
        rows.getChildAt(rows.getAdapter().getItemCount() - 1).performClick();
        CertificateSubmitActivity view = org.robolectric.Robolectric.buildActivity(CertificateSubmitActivity.class,
            shadowOf(history).getNextStartedActivityForResult().intent).setup().get();
        waitFor("pictures", () -> view.findViewById(R.id.photos) != null
            && ((android.widget.GridView) view.findViewById(R.id.photos)).getAdapter().getCount() == 2);
        android.widget.GridView photos = view.findViewById(R.id.photos);
        // Tapping the second picture opens the viewer at index 1.
        photos.performItemClick(null, 1, 1);
        // Lets the viewer's fragment transaction run before the fragment is looked up.
        idle();
        ImageFragment viewer = (ImageFragment) view.getSupportFragmentManager().findFragmentById(R.id.content_main);
        TextView title = viewer.getView().findViewById(R.id.title_label);
        // The title shows the 1-based position over the count, so index 1 of 2 reads "2/2".
        assertEquals("2/2", title.getText().toString());
        androidx.viewpager.widget.ViewPager pager = viewer.getView().findViewById(R.id.gallery_viewPager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle();
        assertEquals("1/2", title.getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Picture files on the device as the album picker returns them. */
    private static java.util.ArrayList<com.darsh.multipleimageselect.models.Image> pictures(int n) throws Exception {
        // Each call writes n new files with unique temp names in the app folder; the Image ids run
        // from 0 to n-1.
        java.util.ArrayList<com.darsh.multipleimageselect.models.Image> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = File.createTempFile("album", ".jpg", new File(AppHelper.getAppDir()));
            Files.write(f.toPath(), jpeg(200, 150));
            out.add(new com.darsh.multipleimageselect.models.Image(i, f.getName(), f.getAbsolutePath(), true));
        }
        return out;
    }

    /**
     * Binds an ephemeral port on loopback and releases it when the try block closes the socket, so
     * the port can be used right away.
     */
    private static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** An FTP server (Apache FtpServer) on 127.0.0.1 with the account the app signs in with, writing under home. */
    private static org.apache.ftpserver.FtpServer ftpServer(int port, File home) throws Exception {
        // The user file is placed beside home as "<home>.users" and created empty before the user
        // manager loads it.
        org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
        org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        org.apache.ftpserver.usermanager.PropertiesUserManagerFactory users = new org.apache.ftpserver.usermanager.PropertiesUserManagerFactory();
        File userFile = new File(home.getParentFile(), home.getName() + ".users");
        userFile.createNewFile();
        users.setFile(userFile);
        org.apache.ftpserver.ftplet.UserManager manager = users.createUserManager();
        org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
        user.setName("ftp_user");
        user.setPassword("YOUR_FTP_PASSWORD");
        user.setHomeDirectory(home.getAbsolutePath());
        // Write permission lets the app store its upload under home.
        user.setAuthorities(java.util.Collections.singletonList(new org.apache.ftpserver.usermanager.impl.WritePermission()));
        manager.save(user);
        factory.setUserManager(manager);
        org.apache.ftpserver.FtpServer server = factory.createServer();
        server.start();
        return server;
    }



    /** Keeps the button down a little over a second: the recording's length is read from the wall clock. */
    private static void hold() throws InterruptedException {
        // Waits in real time and also advances the looper by the same 1100 ms, so both the
        // wall-clock length and any posted timers pass one second.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }

    private static void touch(android.view.View v, int action, float y) {
        // Down time and event time are the same; the event is recycled after dispatch, and idle()
        // runs the work the view posted.
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t, action, 10, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** The MediaRecorder the view's AudioRecorder holds (device state is read through Robolectric's shadow). */
    private static android.media.MediaRecorder recorder(Object voice) throws Exception {
        // Two reflection steps: the view's "recorder" field holds an object whose own "recorder"
        // field is the MediaRecorder.
        java.lang.reflect.Field f = voice.getClass().getDeclaredField("recorder");
        f.setAccessible(true);
        Object audio = f.get(voice);
        java.lang.reflect.Field r = audio.getClass().getDeclaredField("recorder");
        r.setAccessible(true);
        return (android.media.MediaRecorder) r.get(audio);
    }


    /** Grants the device permissions; the external storage is mounted. */
    private static void grantAll() throws Exception {
        // Marks external storage as mounted and grants the camera, microphone and storage
        // permissions the media screens check.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A real JPEG made on the JVM side, as a camera or cropper would write it. */
    static byte[] jpeg(int w, int h) throws Exception {
        // Paints a gradient with red rising along x and green along y; for w = 800, x = 400 gives
        // red 400*255/800 = 127.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
