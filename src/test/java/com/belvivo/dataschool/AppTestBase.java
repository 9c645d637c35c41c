package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.AppMenuCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.SchoolServer;

/** Runs the app under Robolectric against one stand-in school server shared by every test of the run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Started once and shared by every test class of the run, so data one test adds is seen by
     * later tests.
     */
    private static SchoolServer server;

    /** The app caches the server address in a static, so every test of the run talks to one server. */
    protected static synchronized SchoolServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system choose a free port; getBaseUrl carries whichever port was
                // chosen.
                server = SchoolServer.start(0);
            } catch (java.io.IOException e) {
                // Wrapped unchecked so that callers, including lambdas and field setups, need not
                // declare IOException.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // Each test is a fresh app process: the app's static caches start empty (the server address stays).
        resetStatics();
        // commit, not apply: the address must be on disk before LoginActivity reads it during
        // launch().
        prefs().edit().putString("Server", server().getBaseUrl()).commit();
        // This runs after resetStatics, which leaves AppHelper's folder statics in place;
        // getAppDir still returns the folder from the first test.
        keepExternalStorage();
    }

    /** What ends with the app's process: the user, menus and drawer the app keeps in statics (the preferences stay). */
    protected static void resetStatics() throws Exception {
        // These are private fields set by reflection, so renaming one in AppHelper or MainActivity
        // fails every test here with NoSuchFieldException.
        resetStatic(AppHelper.class, "sUserSchoolProfile", null);
        resetStatic(AppHelper.class, "sUserInfo", null);
        resetStatic(AppHelper.class, "sUserSchoolProfileClassIndex", -1);
        resetStatic(AppHelper.class, "memberRefId", null);
        AppMenuCache.clearCache();
        resetStatic(MainActivity.class, "menuAdapter", null);
    }

    /**
     * This takes static fields only: set(null, ...) has no instance to write an instance field on.
     */
    private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * AppHelper keeps its Downloads/Pictures folders in statics taken in the first test of the run, while Robolectric
     * gives every test new storage folders: point this test's external storage (FileProvider's "external-path" root)
     * back at that folder, as it stays on a device, and drop the roots FileProvider cached.
     */
    private static void keepExternalStorage() throws Exception {
        // The app folder sits two levels below the storage root, so its grandparent becomes this
        // test's external storage directory.
        File root = new File(AppHelper.getAppDir()).getParentFile().getParentFile();
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // FileProvider keeps its path roots in the private static sCache; clearing it makes the
        // next lookup read the roots from the storage set above.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    protected static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the name has to match the file the app itself reads the "Server"
        // key from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0);
    }

    /** Runs the main looper until the condition holds: replies arrive from HttpTask's own threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 15 s deadline. The looper is idled before every check of the clock, so a condition met
        // in that last pass still succeeds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The sleep gives HttpTask's threads time to post their replies before the next
                // idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // This final idle runs whatever was posted along with the change that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts LoginActivity as a launcher does. */
    protected static LoginActivity launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit component makes LoginActivity see the
        // same intent a home screen sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Types the account and password and taps the login button. */
    protected static void typeAndLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account_editText)).setText(account);
        ((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
        login.findViewById(R.id.next_button).performClick();
    }

    /** Signs in from the launcher and returns the main screen once its menu has arrived. */
    protected static MainActivity signIn(String account, String password) {
        LoginActivity login = launch();
        typeAndLogin(login, account, password);
        // LoginActivity finishes only once it has moved on, so a rejected login keeps it open and
        // this times out after 15 s.
        waitFor("sign-in", login::isFinishing);
        // Robolectric records the started intent but does not start the activity, so MainActivity
        // is built from it here. getNextStartedActivity removes the intent it returns.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The menu arrives over HTTP after setup, so content_main stays empty until the reply has
        // been handled.
        waitFor("main screen content", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) != null);
        return main;
    }

    /** Signs in after dropping what the previous user left in AppHelper's statics, as logging out does. */
    protected static MainActivity signInAs(String account) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Without these, the previous test user's profile, class index, user info and menus would
        // carry into this sign-in.
        AppHelper.saveSchoolProfile(app, null);
        AppHelper.saveClassIndex(app, 0);
        AppHelper.clearUserInfo(app);
        AppMenuCache.clearCache();
        return signIn(account, "123456");
    }

    /** Taps the drawer row whose menu function is the key, as a user does, and returns what content_main then shows. */
    protected static androidx.fragment.app.Fragment openMenu(MainActivity main, String function) {
        android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
        // List positions here run one ahead of adapter items: adapter item i-1 is tapped at
        // position i.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i - 1);
            if (item instanceof com.belvivo.dataschool.data.MenuItem2
                    && function.equals(((com.belvivo.dataschool.data.MenuItem2) item).getFunction())) {
                // Child 0 is passed whatever the position; the listener receives position and id
                // i.
                drawer.performItemClick(drawer.getChildAt(0), i, i);
                // The idle lets the fragment transaction the click started commit before
                // content_main is read.
                shadowOf(Looper.getMainLooper()).idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            }
        }
        throw new AssertionError("no drawer row for " + function);
    }

    /** Waits for the drawer row of the menu function, then taps it. */
    protected static Fragment openRow(MainActivity main, String function) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The drawer rows come from the server after the main screen shows, so openMenu alone
        // could find no row and throw.
        waitFor("drawer row " + function, () -> {
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                Object o = drawer.getAdapter().getItem(i);
                if (o instanceof com.belvivo.dataschool.data.MenuItem2 && function.equals(((com.belvivo.dataschool.data.MenuItem2) o).getFunction())) return true;
            }
            return false;
        });
        return openMenu(main, function);
    }

    /** The absolute URL the drawer holds for an HTMLA entry of the store. */
    protected static String menuUrl(String menuRefId) {
        // The store keeps MenuFunction as a path, and the drawer holds it joined to the base URL.
        return server().getBaseUrl() + server().find("menus", "MenuRefId", menuRefId).get("MenuFunction");
    }

    /** What the activity's content_main shows once the main looper has run. */
    protected static Fragment content(FragmentActivity a) {
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull("no view " + id, v);
        v.performClick();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    protected static String text(View root, int id) {
        TextView t = root.findViewById(id);
        assertNotNull("no view " + id, t);
        return t.getText().toString();
    }

    protected static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    /** Every text shown in the view tree. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Measures and lays the view out on a tall screen, so that its rows are there. */
    protected static void layout(View v) {
        idle();
        // Exact 720 by 6000 specs: the height is large enough that list views create a child for
        // every row, so findViewById and getChildAt reach them.
        v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 720, 6000);
    }

    /** The text of the showing message or confirm dialog, or null. */
    protected static String dialogText() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; this yields null rather than stale text.
        if (d == null || !d.isShowing()) return null;
        TextView t = d.findViewById(R.id.dialog_message);
        // Two-button dialogs have no dialog_message, so their title is read instead.
        if (t == null) t = d.findViewById(R.id.dialog_exit_title);
        return t == null ? null : t.getText().toString();
    }

    /** The title of the showing two-button dialog, or null. */
    protected static String exitDialogText() {
        // Unlike dialogText, this does not idle first, so a dialog still queued on the looper is
        // not seen.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_exit_title);
        return t == null ? null : t.getText().toString();
    }

    /** Taps the confirm button of the dialog on screen. */
    protected static void confirm() {
        idle();
        // This throws NullPointerException when no dialog has been shown in this test.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        idle();
    }

    /** The showing single-select dialog's list, or null. */
    protected static ListView listDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : (ListView) d.findViewById(R.id.select_listView);
    }

    /** Taps row i of the single-select list dialog on screen. */
    protected static void pickListItem(int i) {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.select_listView);
        assertNotNull("list dialog", lv);
        // A freshly built row view is passed, so rows that are not laid out can be tapped too.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    /** Taps the row showing the text in the single-select list dialog on screen. */
    protected static void chooseInList(String text) {
        idle();
        ListView list = listDialog();
        assertNotNull("no list dialog", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter to read its texts, so rows outside the
            // visible children are matched as well.
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The page's WebView. */
    protected static android.webkit.WebView webView(Fragment page) {
        // Breadth-first, so the WebView nearest the page's root view is returned.
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(page.getView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no WebView");
    }

    /** The page runs alert(message): the WebView hands it to the app's WebChromeClient. */
    protected static void alert(android.webkit.WebView web, String message) {
        // The listener is called directly because Robolectric's WebView runs no script; a fresh
        // FakeJsResult per call records only that alert.
        shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), message, new FakeJsResult());
        idle();
    }

    /** A page's alert result as the WebView hands it over; it records whether the app cancelled it. */
    protected static final class FakeJsResult extends android.webkit.JsResult {
        boolean done;

        FakeJsResult() {
            // done turns true when the app calls confirm or cancel on the result; both reach this
            // listener.
            super(r -> ((FakeJsResult) r).done = true);
        }
    }
}
