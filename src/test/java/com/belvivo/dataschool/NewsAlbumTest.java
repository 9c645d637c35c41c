package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.AppHelper;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Json;
import stubs.server.SchoolServer;

/** School news, class album (folders, thumbnails, gallery, upload), drawer unread counters. */
public class NewsAlbumTest extends AppTestBase {
    private static final String TEACHER1 = "6F1D2A10-0000-4000-8000-000000000001";

    // ---------------------------------------------------------------- school news

    @Test
    public void schoolNewsShowsCoversAndListAndOpensArticle() {
        MainActivity main = signInAs("teacher1");
        NewsFragment news = (NewsFragment) openMenu(main, "SchoolNew");
        ListView list = news.getView().findViewById(R.id.newslist);
        ViewPager covers = news.getView().findViewById(R.id.coverpager);
        waitFor("news", () -> list.getCount() == 3 && covers.getAdapter().getCount() == 1);
        layout(list);
        assertEquals("我校获评书香校园", text(covers.getChildAt(0), R.id.cover_textView));
        // newest first under the cover header
        View first = list.getChildAt(1);
        assertEquals("开学典礼", text(first, R.id.item_news_title_textView));
        assertEquals("新学期开学典礼顺利举行。", text(first, R.id.item_news_summary_textView));
        assertEquals("2024-02-26 09:00:00", text(first, R.id.item_news_date_textView));
        assertEquals(View.GONE, news.getView().findViewById(R.id.no_data_container).getVisibility());

        // pull to refresh brings a news item published meanwhile to the top
        Map<String, Object> fresh = Json.obj("RefId", "NW-fresh", "Title", "最新新闻", "Content", "刚发布", "AuditTime", "2030/01/01 08:00:00",
            "Url", "/pages/j5.html", "Cover", "/icons/j5.png", "IsCover", false);
        server().list("news").add(fresh);
        try {
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipelayout);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
                org.robolectric.util.ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
            waitFor("refreshed", () -> list.getCount() == 4);
            layout(list);
            assertEquals("最新新闻", text(list.getChildAt(1), R.id.item_news_title_textView));
        } finally {
            server().list("news").remove(fresh);
        }
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener)
            org.robolectric.util.ReflectionHelpers.getField(news.getView().findViewById(R.id.swipelayout), "mListener")).onRefresh();
        waitFor("refreshed again", () -> list.getCount() == 3);
        layout(list);
        first = list.getChildAt(1);

        list.performItemClick(first, 1, 1);
        idle();
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(page instanceof WebViewFragment);
        assertEquals(server().getBaseUrl() + "/pages/news2.html", page.getArguments().getString("url"));
        assertEquals("开学典礼", page.getArguments().getString("title"));

        main.getSupportFragmentManager().popBackStackImmediate();
        NewsFragment back = (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        ViewPager covers2 = back.getView().findViewById(R.id.coverpager);
        layout(back.getView());
        covers2.getChildAt(0).findViewById(R.id.cover_imageView).performClick();
        idle();
        page = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(server().getBaseUrl() + "/pages/news1.html", page.getArguments().getString("url"));
    }

    // ---------------------------------------------------------------- album folders, thumbnails, gallery

    @Test
    public void albumFolderThumbnailsGalleryAndTeacherDelete() {
        Map<String, Object> album = addAlbum("画廊相册", "三年级一班", 3);
        try {
            MainActivity main = signInAs("teacher1");
            AlbumFragment folders = (AlbumFragment) openMenu(main, "Album");
            ListView list = folders.getView().findViewById(R.id.albumlist);
            waitFor("folders", () -> folderRow(list, "画廊相册") >= 0);
            layout(list);
            int row = folderRow(list, "画廊相册");
            View cell = list.getChildAt(row);
            assertEquals(String.format(main.getString(R.string.folderlist_summary), 3), text(cell, R.id.content));

            list.performItemClick(cell, row, row);
            idle();
            AlbumFolderFragment folder = (AlbumFolderFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            assertEquals("画廊相册", text(folder.getView(), R.id.title_label));
            assertEquals(main.getString(R.string.upload), text(folder.getView(), R.id.title_right_btn));
            RecyclerView thumbs = folder.getView().findViewById(R.id.thumbs);
            // two days: a header for each, three pictures
            waitFor("thumbnails", () -> thumbs.getAdapter().getItemCount() == 5);
            layout(thumbs);
            List<String> headers = new ArrayList<>();
            View picture = null;
            for (int i = 0; i < thumbs.getChildCount(); i++) {
                View c = thumbs.getChildAt(i);
                if (c.findViewById(R.id.title_textView) != null) headers.add(text(c, R.id.title_textView));
                else if (picture == null) picture = c;
            }
            assertTrue(headers.contains("2024-03-02 14:00:00") && headers.contains("2024-03-03 09:00:00"));

            picture.performClick();
            idle();
            GalleryFragment gallery = (GalleryFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            ViewPager pager = gallery.getView().findViewById(R.id.gallery_viewPager);
            assertEquals(3, pager.getAdapter().getCount());
            int shown = pager.getCurrentItem();
            assertEquals((shown + 1) + "/3", text(gallery.getView(), R.id.title_label));
            pager.setCurrentItem(2);
            assertEquals("3/3", text(gallery.getView(), R.id.title_label));

            click(gallery.getView(), R.id.title_right_btn);
            waitFor("deleted", () -> Json.list(album.get("Photos")).size() == 2);
            waitFor("gallery updated", () -> pager.getAdapter().getCount() == 2);
            assertEquals("2/2", text(gallery.getView(), R.id.title_label));
            for (Object p : Json.list(album.get("Photos"))) assertTrue(!"画廊相册-2".equals(Json.str(Json.map(p), "AlbumDetailRefId")));

            // back in the folder and the folder list the counts follow
            main.getSupportFragmentManager().popBackStackImmediate();
            idle();
            waitFor("folder reloaded", () -> ((ThumbGridAdapter) thumbs(main).getAdapter()).getThumbCount() == 2);
            main.getSupportFragmentManager().popBackStackImmediate();
            AlbumFragment again = (AlbumFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            ListView list2 = again.getView().findViewById(R.id.albumlist);
            waitFor("folder list reloaded", () -> {
                layout(list2);
                int r = folderRow(list2, "画廊相册");
                return r >= 0 && text(list2.getChildAt(r), R.id.content).equals(String.format(main.getString(R.string.folderlist_summary), 2));
            });
        } finally {
            server().list("albums").remove(album);
        }
    }

    // ---------------------------------------------------------------- upload

    @Test
    public void albumPhotosUploadIntoTheChosenFolder() throws Exception {
        grant(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Map<String, Object> album = addAlbum("上传相册", "三年级一班", 0);
        try {
            MainActivity main = signInAs("teacher1");
            AlbumFolderFragment folder = openFolder(main, "上传相册");
            waitFor("empty folder", () -> folder.getView().findViewById(R.id.no_data_container).getVisibility() == View.VISIBLE);
            click(folder.getView(), R.id.title_right_btn);
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(6, pick.getIntExtra("limit", 0));
            ArrayList<Image> images = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                File f = new File(AppHelper.getAppDir(), "j8-" + i + ".jpg");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), MediaTest.jpeg(200, 150));
                images.add(new Image(i, f.getName(), f.getAbsolutePath(), true));
            }
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));

            // teacher1 may upload into folders of both classes: choose one
            waitFor("folder choice", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof UploadImageFragment);
            UploadImageFragment choose = (UploadImageFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            ListView choices = choose.getView().findViewById(R.id.albumlist);
            layout(choices);
            int row = folderRow(choices, "上传相册");
            assertTrue(choices.getAdapter().getCount() >= 3);
            choices.getChildAt(row).findViewById(R.id.checkBox).performClick();
            click(choose.getView(), R.id.title_right_btn);
            waitFor("uploaded", () -> Json.list(album.get("Photos")).size() == 2);
            for (Object p : Json.list(album.get("Photos"))) {
                byte[] jpg = server().getFile(Json.str(Json.map(p), "ImageURL"));
                assertTrue("JPEG", (jpg[0] & 0xff) == 0xff && (jpg[1] & 0xff) == 0xd8);
            }
            // back in the folder both pictures show
            waitFor("back in folder", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof AlbumFolderFragment);
            waitFor("thumbnails", () -> thumbs(main).getAdapter().getItemCount() == 3);
        } finally {
            server().list("albums").remove(album);
        }
    }

    @Test
    public void cameraPhotoGoesStraightIntoTheOnlyFolder() throws Exception {
        grant(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Map<String, Object> album = server().find("albums", "AlbumRefId", "AL-0002");
        int before = Json.list(album.get("Photos")).size();
        try {
            MainActivity main = signInAs("teacher2");
            AlbumFolderFragment folder = openFolder(main, "运动会");
            click(folder.getView(), R.id.title_right_second_btn);
            Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            Files.write(AppHelper.getTempPhotoFile().toPath(), MediaTest.jpeg(320, 240));
            shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
            waitFor("uploaded", () -> Json.list(album.get("Photos")).size() == before + 1);
            waitFor("thumbnail shown", () -> ((ThumbGridAdapter) thumbs(main).getAdapter()).getThumbCount() == before + 1);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof AlbumFolderFragment);
        } finally {
            List<Object> photos = Json.list(album.get("Photos"));
            while (photos.size() > before) photos.remove(photos.size() - 1);
        }
    }

    // ---------------------------------------------------------------- unread counters

    @Test
    public void drawerShowsUnreadCountersFromServer() {
        MainActivity main = signInAs("teacher1");
        Map<String, Object> log = Json.map(Json.parse(postReadLog()));
        ListView drawer = main.findViewById(R.id.left_drawer);
        waitFor("counters", () -> main.getReadLogData() != null);
        int notices = Json.num(Json.map(log.get("body")), "NoticeIsRead", -1);
        assertTrue(notices > 0);
        assertEquals(String.valueOf(notices), badge(drawer, "ClassNotice"));
        assertEquals(String.valueOf(Json.num(Json.map(log.get("body")), "NewsIsRead", -1)), badge(drawer, "SchoolNew"));
        assertEquals(String.valueOf(Json.num(Json.map(log.get("body")), "AlbumIsRead", -1)), badge(drawer, "Album"));
        assertEquals(null, badge(drawer, "HomeWork"));
    }

    // ---------------------------------------------------------------- helpers

    /** What the server answers teacher1 for the read log of class 1 right now. */
    private static String postReadLog() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().getBaseUrl() + "/user/GetReadLog.ashx").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("{\"head\":{\"UserRefId\":\"" + TEACHER1 + "\"},\"body\":{\"ClassName\":\"三年级一班\"}}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unread badge text of a drawer row, or null when hidden. */
    private static String badge(ListView drawer, String function) {
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i - 1);
            if (item instanceof com.belvivo.dataschool.data.MenuItem2 && function.equals(((com.belvivo.dataschool.data.MenuItem2) item).getFunction())) {
                TextView b = drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.unread_textView);
                return b.getVisibility() == View.VISIBLE ? b.getText().toString() : null;
            }
        }
        throw new AssertionError("no drawer row " + function);
    }

    private static AlbumFolderFragment openFolder(MainActivity main, String name) {
        AlbumFragment folders = (AlbumFragment) openMenu(main, "Album");
        ListView list = folders.getView().findViewById(R.id.albumlist);
        waitFor("folders", () -> folderRow(list, name) >= 0);
        layout(list);
        int row = folderRow(list, name);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
        return (AlbumFolderFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private static RecyclerView thumbs(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main).getView().findViewById(R.id.thumbs);
    }

    /** An album straight into the store; pictures 0..n-1, the first two on one day, the rest on the next. */
    private static Map<String, Object> addAlbum(String name, String cls, int pictures) {
        List<Object> photos = Json.arr();
        for (int i = 0; i < pictures; i++) {
            String time = i < 2 ? "2024-03-02 14:00:00" : "2024-03-03 09:00:00";
            String url = server().saveFile(new byte[] {1, 2, 3}, "jpg");
            photos.add(Json.obj("AlbumDetailRefId", name + "-" + i, "AlbumDetailName", "照片" + i, "CreateTime", time,
                "CreateUserRefId", TEACHER1, "ThumbnailURL", url, "ImageURL", url, "ThumbnailCategory", time.substring(0, 10)));
        }
        Map<String, Object> a = Json.obj("AlbumRefId", SchoolServer.newId(), "AlbumName", name, "ClassName", cls, "CreateTime", SchoolServer.now(),
            "LastUpdateTime", SchoolServer.now(), "CreateUserRefId", TEACHER1, "Photos", photos);
        server().list("albums").add(a);
        return a;
    }

    private static int folderRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((com.belvivo.dataschool.data.AlbumFolder) list.getAdapter().getItem(i)).getAlbumName())) return i;
        return -1;
    }
}
