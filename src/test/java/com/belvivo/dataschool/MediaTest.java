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

/** Area 2 part b: student avatars, voice input, web page uploads (OSS, FTP video), picture viewer, photo grid. */
public class MediaTest extends AppTestBase {

    // ---------------------------------------------------------------- J9 student avatar

    @Test
    public void studentAvatarTakePhotoCropUpload() throws Exception {
        grantAll();
        MainActivity main = signIn("teacher1", "123456");
        StudentAvatarFragment avatars = (StudentAvatarFragment) openMenu(main, "StudentAvatar");
        ListView list = avatars.getView().findViewById(R.id.country_lvcountry);
        waitFor("students", () -> list.getAdapter().getCount() == 3);
        // sorted by first letter: CHENHAO, LIXIAOHONG, ZHANGXIAOMING; the letter header shows on each first row
        assertEquals("陈浩", text(list.getAdapter().getView(0, null, list), R.id.title));
        assertEquals("Z", text(list.getAdapter().getView(2, null, list), R.id.catalog));

        EditText search = avatars.getView().findViewById(R.id.search_editText);
        search.setText("小");
        assertEquals(2, list.getAdapter().getCount());
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());

        // tap 张小明 → source dialog → camera
        list.performItemClick(null, 2, 2);
        Dialog source = ShadowDialog.getLatestDialog();
        assertEquals("张小明", ((TextView) source.findViewById(R.id.title_textView)).getText().toString());
        ListView choices = source.findViewById(R.id.select_listView);
        choices.performItemClick(null, 1, 1);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Files.write(AppHelper.getTempPhotoFile().toPath(), jpeg(800, 600));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // the crop app writes its output where the app asked and returns
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(1, crop.getIntExtra("aspectX", 0));
        Files.write(AppHelper.getCropTempFile().toPath(), jpeg(300, 300));
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);

        String upload = main.getString(R.string.upload_success);
        waitFor("upload", () -> upload.equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> st = server().find("students", "StudentName", "张小明");
        String pic = Json.str(st, "StudentPic");
        byte[] stored = server().getFile(pic);
        assertNotNull(pic, stored);
        assertTrue("JPEG", (stored[0] & 0xff) == 0xff && (stored[1] & 0xff) == 0xd8);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Grants the device permissions and makes the external storage root the one the app's temp folders were fixed
     * under (AppHelper keeps them in statics from its first use), so its FileProvider "external-path" covers them.
     */
    private static void grantAll() throws Exception {
        File root = AppHelper.getTempPhotoFile().getParentFile().getParentFile().getParentFile();
        root.mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A real JPEG made on the JVM side, as a camera or cropper would write it. */
    static byte[] jpeg(int w, int h) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
