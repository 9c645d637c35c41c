/*
 * Robolectric tests for the app shell: signing in again automatically from stored preferences, the
 * login checks, the splash delay, the register page, the profile and menu the main screen loads,
 * the drawer routing each function key to its fragment, refresh, rotation and the back and exit
 * sequence. Preferences ("UserInfo", "UserSchoolProfile", "Orientation") outlive `resetStatics()`,
 * which is how the tests stand in for a new process with stored data. The static helpers `settle`
 * and `drawerHeader` drive the drawer, whose slide and header a test cannot reach otherwise.
 * Several tests use `settle` after opening the drawer, because without it the drawer never
 * finishes opening.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.MenuItem2;
import com.belvivo.dataschool.qrcodescanner.CardActiveFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Start, sign-in, register page, main screen with its drawer, leaving the app. */
public class ShellMenuTest extends AppTestBase {

    /** Lets the drawer slide: Robolectric draws no frames, so the frames' computeScroll is run here. */
    static void settle(MainActivity main) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // 60 steps of 16 ms each give about one second of frames, long enough for the slide to
        // finish.
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** The drawer's header row, whose buttons the activity listens to. */
    static View drawerHeader(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        View header = drawer.getChildAt(0);
        // Child 0 is the header once the list has been laid out; otherwise a fresh header view is
        // built from the adapter.
        return header != null ? header : drawer.getAdapter().getView(0, null, drawer);
    }

    // ---------------------------------------------------------------- start and sign-in

    @Test
    public void secondStartSignsInFromStoredUser() throws Exception {
        signIn("teacher1", "123456");
        resetStatics(); // the process ends; the preferences stay
        // A stored user makes the login screen start the main screen and close itself without
        // asking for anything.
        LoginActivity login = launch();
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyPasswordShowsHintAndSendsNothing() {
        LoginActivity login = launch();
        typeAndLogin(login, "teacher1", "");
        // An empty password shows the hint and stores no user, so no sign-in took place.
        assertEquals(login.getString(R.string.input_password_hint), dialogText());
        assertFalse(login.isFinishing());
        assertTrue(prefs().getString("UserInfo", "").isEmpty());
    }

    @Test
    public void splashSwallowsBackAndClosesAfterDelay() {
        StartActivity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Both the down and the up event of the back key are sent, so the splash screen ignores a
        // complete key press.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // It is still open at 2000 ms and closes by 2600 ms, so its delay falls in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());
    }

    // ---------------------------------------------------------------- register page

    @Test
    public void registerButtonOpensRegisterPage() {
        LoginActivity login = launch();
        click(login.findViewById(android.R.id.content), R.id.register_button);
        WebViewActivity web = started(login, WebViewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = findWebView(web.findViewById(R.id.content_main));
        assertNotNull(view);
        String url = shadowOf(view).getLastLoadedUrl();
        // The register page gets the member as a query parameter.
        assertTrue(url, url.startsWith("http://register.example/SchoolApps/SchoolRegister/SchoolRegisterA.aspx?MemberRefId="));
    }

    private static WebView findWebView(View v) {
        // Depth-first search that returns the first WebView it finds, or null if the tree has
        // none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- main screen and its drawer

    @Test
    public void mainScreenLoadsProfileAndOpensFirstEntry() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        // After sign-in the profile is stored as JSON under "UserSchoolProfile".
        JSONObject profile = new JSONObject(prefs().getString("UserSchoolProfile", ""));
        assertEquals("T0001", profile.getString("UserID"));
        ListView drawer = main.findViewById(R.id.left_drawer);
        MenuItem2 first = (MenuItem2) drawer.getAdapter().getItem(0);
        assertEquals("ClassNotice", first.getFunction());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof NoticeFragment);
        settle(main);
        // The drawer opens on its own once the menu arrives, but only after `settle` lets it
        // slide.
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertEquals("王芳", ((TextView) drawerHeader(main).findViewById(R.id.name_textView)).getText().toString());
        // unread counts of the current class: the album row shows the class's photos
        waitFor("read counts", () -> main.getReadLogData() != null);
        int photos = 0;
        // Photos of every album of the current class are added up: albums with 3 and 2 photos give
        // "5", and 0 leaves the badge empty.
        for (Map<String, Object> a : server().all("albums", "ClassName", "三年级一班"))
            photos += ((java.util.List<?>) a.get("Photos")).size();
        for (int i = 0; i < drawer.getAdapter().getCount() - 1; i++) {
            if (!"Album".equals(((MenuItem2) drawer.getAdapter().getItem(i)).getFunction())) continue;
            TextView unread = drawer.getAdapter().getView(i + 1, null, drawer).findViewById(R.id.unread_textView);
            assertEquals(photos > 0 ? String.valueOf(photos) : "", unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "");
        }
    }

    @Test
    public void everyDrawerKeyOpensItsScreen() {
        // The insertion order is kept, so TeacherSignIn is opened last, as its comment requires.
        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("Settings", SettingsFragment.class);
        screens.put("DocResorceDraft", DocResourceDraftListFragment.class);
        screens.put("ClassNotice", NoticeFragment.class);
        screens.put("TeacherAttendance", LeaveFragment.class);
        screens.put("AddNotice", AddNoticeTemplateFragment.class);
        screens.put("Album", AlbumFragment.class);
        screens.put("TeacherContacts", TeacherContactsFragment.class);
        screens.put("MoreAppMenu", MoreFragment.class);
        screens.put("SchoolNew", NewsFragment.class);
        screens.put("CerSubmit", CertificateCategoryFragment.class);
        screens.put("CerSubmitS", CertificateCategoryFragment.class);
        screens.put("EventSubmit", EventSubmitFragment.class);
        screens.put("ChangePassword", ChangePasswordFragment.class);
        screens.put("Inspect", PatrolZbarFragment.class);
        screens.put("CloudDoc", CloudDocFragment.class);
        screens.put("StudentAvatar", StudentAvatarFragment.class);
        screens.put("MoralQRCodeBind", CardActiveFragment.class);
        screens.put("HomeWork", HomeworkListFragment.class);
        screens.put("ClassroomAssessment", AssessmentListFragment.class);
        screens.put("TraineeAttendance", InternSignInFragment.class);
        screens.put("TraineeCourse", InternCourseVideoFragment.class);
        screens.put("EmergencySubmit", EmergencySubmitFragment.class);
        screens.put("FullAppMenu", FullAppMenuFragment.class);
        screens.put("TeacherSignIn", TeacherSignInFragment.class); // last: its time request goes to an outside host
        MainActivity main = signIn("teacher1", "123456");
        ListView drawer = main.findViewById(R.id.left_drawer);
        java.util.Set<String> held = new java.util.HashSet<>();
        for (int i = 0; i < drawer.getAdapter().getCount() - 1; i++) {
            MenuItem2 item = (MenuItem2) drawer.getAdapter().getItem(i);
            // Type 1 items are the ones opened by function key; these must match the map's keys
            // exactly, so an entry added to or removed from the menu fails the test.
            if (item.getType() == 1) held.add(item.getFunction());
        }
        assertEquals(screens.keySet(), held);
        for (Map.Entry<String, Class<?>> e : screens.entrySet()) {
            Fragment shown = openMenu(main, e.getKey());
            assertTrue(e.getKey() + " -> " + shown, e.getValue().isInstance(shown));
            // A wall-clock wait, so the network replies of each screen arrive before the next
            // screen replaces it.
            long until = System.currentTimeMillis() + 300; // let the screen's own replies arrive while it is shown
            waitFor("replies", () -> System.currentTimeMillis() > until);
        }
    }

    @Test
    public void webDrawerEntriesOpenTheirPages() {
        MainActivity main = signIn("teacher1", "123456");
        // These entries are found by parts of their URLs, and some URLs open native screens
        // instead of a web page.
        assertTrue(openMenu(main, findFunction(main, "school.html")) instanceof WebViewFragment);
        assertTrue(openMenu(main, findFunction(main, "OpenShake=true")) instanceof ShakeFragment);
        assertTrue(openMenu(main, findFunction(main, "APPModel=STPE&")) instanceof SportTestFragment);
        assertTrue(openMenu(main, findFunction(main, "APPModel=STPEBMI")) instanceof SportHeightWeightFragment);
    }

    private static String findFunction(MainActivity main, String part) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount() - 1; i++) {
            MenuItem2 item = (MenuItem2) drawer.getAdapter().getItem(i);
            if (item.getFunction().contains(part)) return item.getFunction();
        }
        throw new AssertionError("no entry with " + part);
    }

    @Test
    public void unknownKeyShowsMessage() {
        MainActivity main = signIn("teacher1", "123456");
        // A key the main screen does not know opens no screen and shows a message instead.
        main.openMenuByKey("NoSuchScreen", "x", true);
        assertEquals(main.getString(R.string.unknown_app_menu), dialogText());
    }

    @Test
    public void profileRefusedShowsServerMessage() throws Exception {
        // a stored user the server no longer knows
        prefs().edit().putString("UserInfo", new JSONObject().put("UserRefId", "00000000-DEAD-0000-0000-000000000000")
            .put("UserId", "X").put("Account", "gone").put("Password", "1").put("alias", true).toString()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server's refusal text is shown as it stands, no profile is stored and no screen
        // opens.
        waitFor("error dialog", () -> "not signed in".equals(dialogText()));
        assertEquals("", prefs().getString("UserSchoolProfile", ""));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) == null);
    }

    @Test
    public void refreshReloadsProfileAndMenu() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        Map<String, Object> me = server().find("users", "Account", "teacher1");
        Object oldName = me.get("UserName");
        // The server record is changed for this test only and restored in `finally`, so the other
        // tests still see the original name.
        try {
            me.put("UserName", "王芳老师");
            drawerHeader(main).findViewById(R.id.refresh_imageView).performClick();
            waitFor("profile reload", () -> prefs().getString("UserSchoolProfile", "").contains("王芳老师"));
            waitFor("header", () -> "王芳老师".equals(((TextView) drawerHeader(main).findViewById(R.id.name_textView)).getText().toString()));
        } finally {
            me.put("UserName", oldName);
        }
    }

    @Test
    public void rotateTogglesAndIsRestoredOnNextStart() {
        MainActivity main = signIn("teacher1", "123456");
        drawerHeader(main).findViewById(R.id.rotate_imageView).performClick();
        // Rotating is saved under "Orientation", and a newly created main screen applies the saved
        // value.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, prefs().getInt("Orientation", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
    }

    @Test
    public void backPopsThenOpensDrawerThenAsksToExit() {
        MainActivity main = signIn("teacher1", "123456");
        main.openMenuByKey("ChangePassword", null, true);
        shadowOf(Looper.getMainLooper()).idle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // With ChangePassword on top, back returns to the first screen, NoticeFragment.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof NoticeFragment);
        drawer.closeDrawer(Gravity.START, false);
        // With the drawer closed, back opens it; with the drawer open, back asks whether to exit.
        main.onBackPressed();
        settle(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        assertEquals(main.getString(R.string.dialog_exit), dialogText());
    }

    // ---------------------------------------------------------------- leaving the app

    @Test
    public void confirmingExitClosesAppButKeepsUser() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        settle(main);
        main.onBackPressed(); // drawer is open after the menu arrives
        Dialog d = ShadowDialog.getLatestDialog();
        // Cancel only closes the dialog and leaves the app running.
        d.findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(d.isShowing());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        assertTrue(main.isFinishing());
        // Exiting clears the profile to "" but keeps the user, so the next start signs in again
        // from "UserInfo".
        assertEquals("", prefs().getString("UserSchoolProfile", null));
        assertTrue(new JSONObject(prefs().getString("UserInfo", "")).getString("UserRefId").length() > 0);
        resetStatics();
        assertTrue(launch().isFinishing()); // next start signs in by itself
    }
}
