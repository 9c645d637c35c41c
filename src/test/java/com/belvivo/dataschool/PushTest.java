/*
 * Robolectric tests for the push and file-sharing entry points: the push alias registered when the
 * main screen starts, the NOTIFICATION_OPENED broadcast and the activity it starts, and a PDF
 * ACTION_VIEW intent sent to the running main screen. The tests share state through the stored
 * "UserInfo" preferences JSON, which `userInfo()` reads, and through the shadow application's
 * queue of started activities. `openNotification` clears that queue before it broadcasts, so
 * `getNextStartedActivity` afterwards only returns what that notification started. The
 * JPushInterface used here keeps a forced service error code until it is reset, so `@After` must
 * reset it.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.AppHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;

/** Push notifications (alias on the main screen's start, opening a notification) and files shared into the app. */
public class PushTest extends AppTestBase {

    @After
    public void pushServiceWorksAgain() {
        // Runs after every test, so an error code forced by one test cannot make alias
        // registration fail in the next one.
        JPushInterface.setServiceErrorCode(0);
    }

    @Test
    public void mainScreenRegistersUserAsPushAlias() throws Exception {
        signIn("teacher1", "123456");
        // Alias registration finishes asynchronously and sets the "alias" flag in the stored user
        // info, so the alias can only be read once that flag appears.
        waitFor("alias result", () -> userInfo().optBoolean("alias"));
        String refId = userInfo().getString("UserRefId");
        // The expected alias is the user's UserRefId with its hyphens removed; for example
        // "ab-12-cd" becomes "ab12cd".
        assertEquals(refId.replace("-", ""), JPushInterface.getAlias(app()));
    }

    @Test
    public void failedAliasRegistrationIsNotRemembered() throws Exception {
        // This is set before sign-in, so the alias call made when the main screen starts gets this
        // error code back.
        JPushInterface.setServiceErrorCode(6002);
        signIn("teacher2", "123456");
        // Runs the main looper's pending work so the failed registration's callback has been
        // delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // A failed registration must leave neither an alias nor a true "alias" flag, which means
        // the next start will try again.
        assertNull(JPushInterface.getAlias(app()));
        assertFalse(userInfo().optBoolean("alias"));
    }

    @Test
    public void openedNotificationShowsItsPageWithUserAndCloses() throws Exception {
        signIn("teacher1", "123456");
        String page = server().getBaseUrl() + "/pages/notice.html?NoticeRefId=N1";
        // The extras JSON carries only a "URL"; the title is sent as the notification's content
        // title.
        openNotification(new JSONObject().put("URL", page).toString(), "新通知");

        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The receiver starts the screen from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The page already has a query, so the user is appended with "&":
        // ".../notice.html?NoticeRefId=N1&UserRefId=<ref>".
        String expected = page + "&UserRefId=" + userInfo().getString("UserRefId");
        assertEquals(expected, new JSONObject(next.getStringExtra(JPushInterface.EXTRA_EXTRA)).getString("URL"));

        // The web screen is built from the same intent, so it reads the rewritten URL and the
        // title from those extras.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // Lets the screen's posted page load run before the WebView is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        WebView webView = web.findViewById(R.id.webView);
        assertEquals(expected, shadowOf(webView).getLastLoadedUrl());
        assertEquals("新通知", ((TextView) web.findViewById(R.id.title_label)).getText().toString());

        // the page's close command (alert "NousCloseRegView") closes the screen
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, expected, "NousCloseRegView", new FakeJsResult());
        // A finishing activity shows that the "NousCloseRegView" alert closed the screen.
        assertTrue(web.isFinishing());
    }

    @Test
    public void notificationWithoutPageOpensMainScreenOnlyWhenSignedIn() throws Exception {
        signIn("teacher1", "123456");
        // Extras with no "URL" key take the other branch and start the main screen.
        String extras = new JSONObject().put("NoticeRefId", "N1").toString();
        openNotification(extras, "通知");
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen gets the extras string unchanged, so it can read NoticeRefId itself.
        assertEquals(extras, next.getStringExtra(JPushInterface.EXTRA_EXTRA));

        // Extras that do not parse as JSON start nothing.
        openNotification("not json", "通知");
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With no stored user, even valid extras start nothing, because the main screen needs a
        // signed-in user.
        AppHelper.clearUserInfo(app());
        openNotification(extras, "通知");
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void fileOpenedWhileMainScreenRunsGoesToCloudDocUpload() {
        MainActivity main = signIn("teacher1", "123456");
        Uri file = Uri.parse("content://com.example.files/doc/report.pdf");
        // The same kind of intent a file manager sends when the user opens a PDF with this app.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/pdf");
        // the app offers itself for the file; its running main screen (singleTop) gets it as a new intent
        assertEquals(MainActivity.class.getName(),
                app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // Clears the sign-in starts so that only what `onNewIntent` starts is seen below.
        shadowOf(main).clearNextStartedActivities();
        main.onNewIntent(view);

        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(CloudDocActivity.class.getName(), started.intent.getComponent().getClassName());
        // This is the request code the main screen is expected to use for the cloud-document
        // upload, and the one its result handler matches.
        assertEquals(5000, started.requestCode);
        assertEquals(file, started.intent.getData());
        assertEquals("application/pdf", started.intent.getType());

        // once the file is stored the cloud-document screen reports OK and the main screen closes
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileOpenedWithoutCloudDocMenuIsIgnored() {
        // This account is expected to lack the cloud-document menu entry, so the shared file has
        // nowhere to go.
        MainActivity main = signIn("teacher2", "123456");
        shadowOf(main).clearNextStartedActivities();
        main.onNewIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://com.example.files/doc/report.pdf"), "application/pdf"));
        // Runs any posted work first, so a start that was posted later cannot slip past the check
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(main.isFinishing());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A missing "UserInfo" pref reads as "{}", so `optBoolean("alias")` gives false instead of
     * failing; a parse error is rethrown unchecked so `waitFor` lambdas can call this.
     */
    private static JSONObject userInfo() {
        try {
            return new JSONObject(prefs().getString("UserInfo", "{}"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JPush broadcasts NOTIFICATION_OPENED to the app's receiver when the user taps a notification. */
    private static void openNotification(String extras, String title) {
        // Without this, activities started before the broadcast would still sit in the queue and
        // be mistaken for the notification's start.
        shadowOf(app()).clearNextStartedActivities();
        // Both the package and the category are the app's package name; every category of an
        // intent must appear in the receiver's filter for the receiver to get it.
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app().getPackageName())
                .addCategory(app().getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extras)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_CONTENT_TITLE, title);
        app().sendBroadcast(opened);
        // The broadcast is handled on the main looper, so idling makes sure the receiver has run
        // before the caller checks what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
