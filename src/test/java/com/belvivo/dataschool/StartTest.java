/*
 * Tests the launch and sign-in flow: a good sign-in stores the user and shows a drawer menu built
 * from the server, while a wrong password or an empty account keeps the login screen with a
 * message. A launcher-style start of the login activity is checked to open the splash activity
 * first.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belvivo.dataschool.cdjitou.R;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherSignInOpensMainScreenWithServerMenu() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        // A successful sign-in leaves the user as a JSON string under "UserInfo" in the shared
        // preferences.
        JSONObject user = new JSONObject(prefs().getString("UserInfo", ""));
        assertEquals("teacher1", user.getString("Account"));
        assertTrue(user.getString("UserRefId").length() > 0);
        android.widget.ListView drawer = main.findViewById(R.id.left_drawer);
        // More than one drawer row shows the menu came from the server reply.
        assertTrue("drawer rows", drawer.getAdapter().getCount() > 1);
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = launch();
        typeAndLogin(login, "teacher1", "wrong");
        waitFor("error dialog", () -> dialogText() != null && dialogText().length() > 0);
        // A failed sign-in leaves the login activity open and stores no user.
        assertTrue(!login.isFinishing());
        assertTrue(prefs().getString("UserInfo", "").isEmpty());
    }

    @Test
    public void emptyAccountShowsHint() {
        LoginActivity login = launch();
        typeAndLogin(login, "", "123456");
        // Compared without waiting, so the empty-account hint must appear before any request is
        // made.
        assertEquals(login.getString(R.string.input_account_hint), dialogText());
    }

    @Test
    public void launcherShowsSplashFirst() {
        // A launcher-style ACTION_MAIN intent aimed at the login activity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(0x200000)
                .setClassName(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Intent splash = shadowOf(login).getNextStartedActivity();
        assertNotNull(splash);
        assertEquals(StartActivity.class.getName(), splash.getComponent().getClassName());
    }
}
