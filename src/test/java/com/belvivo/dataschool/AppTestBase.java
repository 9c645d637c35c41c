package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.SchoolServer;

/** Runs the app under Robolectric against one stand-in school server shared by every test of the run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static SchoolServer server;

    /** The app caches the server address in a static, so every test of the run talks to one server. */
    protected static synchronized SchoolServer server() {
        if (server == null) {
            try {
                server = SchoolServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // Each test is a fresh app process: the app's static caches start empty (the server address stays).
        resetStatic(com.belvivo.dataschool.util.AppHelper.class, "sUserSchoolProfile", null);
        resetStatic(com.belvivo.dataschool.util.AppHelper.class, "sUserInfo", null);
        resetStatic(com.belvivo.dataschool.util.AppHelper.class, "sUserSchoolProfileClassIndex", -1);
        resetStatic(com.belvivo.dataschool.util.AppHelper.class, "memberRefId", null);
        resetStatic(com.belvivo.dataschool.util.AppMenuCache.class, "appMenuData", null);
        prefs().edit().putString("Server", server().getBaseUrl()).commit();
    }

    private static void resetStatic(Class<?> type, String name, Object value) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", 0);
    }

    /** Runs the main looper until the condition holds: replies arrive from HttpTask's own threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts LoginActivity as a launcher does. */
    protected static LoginActivity launch() {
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
        waitFor("sign-in", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("main screen content", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) != null);
        return main;
    }

    /** Taps the drawer row whose menu function is the key, as a user does, and returns what content_main then shows. */
    protected static androidx.fragment.app.Fragment openMenu(MainActivity main, String function) {
        android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i - 1);
            if (item instanceof com.belvivo.dataschool.data.MenuItem2
                    && function.equals(((com.belvivo.dataschool.data.MenuItem2) item).getFunction())) {
                drawer.performItemClick(drawer.getChildAt(0), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
            }
        }
        throw new AssertionError("no drawer row for " + function);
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
}
