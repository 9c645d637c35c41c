/*
 * Robolectric tests that feed made-up input into the screens the drawer opens: accelerometer
 * events for the shake draw, scan results handed straight to ZBarView, QR frames rendered to grey
 * bytes for the card binder, and BLE advertisements for iBeacon sign-in. They then check the
 * dialogs, the WebView URLs, the toasts and the server-side records those inputs lead to. The
 * helpers build these inputs: `ibeacon` builds advertisement bytes, `advertise` hands one
 * ScanResult to each registered LE scan callback, `scan` draws a QR code into a frame for the card
 * handler's decoder, and `command` triggers a web page's title-bar action. `openCardScanner` must
 * run before `scan`, because the handler that `scan` uses exists only after the preview surface is
 * created.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.qrcodescanner.CaptureFragmentHandler;
import com.belvivo.dataschool.qrcodescanner.CardActiveFragment;
import com.belvivo.dataschool.qrcodescanner.MoralQRCodeErrorFragment;
import com.belvivo.dataschool.util.AppHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.bingoogolapple.qrcode.zbar.ZBarView;
import stubs.server.Json;

/** Shake to draw an item, patrol QR scan, QR scan for a web page, moral card binding, iBeacon sign-in. */
public class ShakeScanTest extends AppTestBase {

    // ---------------------------------------------------------------- shake

    @Test
    public void twoShakesDrawAnItemThatOpensItsPage() {
        // The accelerometer has to be added to the shadow sensor manager before the shake screen
        // opens, otherwise the screen has no sensor to register a listener on.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(sm).addSensor(acc);
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openRow(main, menuUrl("M-Shake"));
        assertTrue(f instanceof ShakeFragment);
        View root = f.getView();
        RecyclerView grid = root.findViewById(R.id.shake_list_recyclerView);
        // The grid is ready once it holds as many items as the server's "shakeItems" list.
        waitFor("shake list", () -> grid.getAdapter().getItemCount() == server().list("shakeItems").size());
        assertEquals(View.VISIBLE, root.findViewById(R.id.shake_hint_container).getVisibility());
        assertFalse(shadowOf(sm).getListeners().isEmpty());

        // gravity alone and a single jolt draw nothing
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0f, 0f, 9.8f}).build());
        // This is the first jolt; on its own it is not enough to start a draw.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {20f, 0f, 9.8f}).build());
        // Two seconds pass with only one jolt, and the hint still showing proves no draw began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, root.findViewById(R.id.shake_hint_container).getVisibility());
        // the second jolt starts the draw
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0f, -18f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // The draw starts with a 300 ms vibration.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertEquals(View.VISIBLE, root.findViewById(R.id.pic_container).getVisibility());
        // The listener is removed once the draw starts, so further shaking during the draw does
        // nothing.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // Gives the delayed result dialog time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Dialog d = ShadowDialog.getLatestDialog();
        String title = ((TextView) d.findViewById(R.id.name_textView)).getText().toString();
        // Looking up the dialog's title among the server's items proves the drawn item is a real
        // one; its RefId is needed for the URL check.
        Map<String, Object> item = server().find("shakeItems", "Title", title);
        assertNotNull("drawn item " + title, item);
        d.findViewById(R.id.confirm_textView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment web = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(web instanceof WebViewFragment);
        assertEquals(title, web.getArguments().getString("title"));
        String url = web.getArguments().getString("url");
        // The end page URL must keep the ShakeEnd path, end with the member and the drawn item's
        // RefId, and must not carry "OpenShake", the marker by which the shake menu entry is
        // recognised.
        assertTrue(url, url.startsWith(server().getBaseUrl() + "/Shake/ShakeEnd.html?"));
        assertTrue(url, url.endsWith("&MemberRefId=" + AppHelper.getMemberRefId(main) + "&ShakeResultRefId=" + item.get("RefId")));
        assertFalse(url, url.contains("OpenShake"));
    }

    @Test
    public void startButtonDrawsWithoutSensor() {
        MainActivity main = signIn("teacher1", "123456");
        View root = openRow(main, menuUrl("M-Shake")).getView();
        RecyclerView grid = root.findViewById(R.id.shake_list_recyclerView);
        waitFor("shake list", () -> grid.getAdapter().getItemCount() > 0);
        // No accelerometer is registered in this test, so the start button is the only way a draw
        // can begin.
        click(root, R.id.shark_direct_start_textView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(server().find("shakeItems", "Title", ((TextView) d.findViewById(R.id.name_textView)).getText().toString()));
        // "again" draws once more
        d.findViewById(R.id.again_textView).performClick();
        // "Again" dismisses the current result before drawing a new one.
        assertFalse(d.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A new, showing dialog means a second draw finished.
        assertTrue(ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- patrol scan

    @Test
    public void patrolScanOpensInspectionPage() {
        // Camera permission is granted before the screen opens, so the scanner starts spotting at
        // once (checked below).
        grant(Manifest.permission.CAMERA);
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openRow(main, "Inspect");
        assertTrue(f instanceof PatrolZbarFragment);
        ZBarView zbar = f.getView().findViewById(R.id.zbarview);
        assertTrue(zbar.isSpotting());

        // an unknown code: the server's message, then scanning goes on
        assertTrue(zbar.deliverScanResult("NO-SUCH-POINT"));
        waitFor("error", () -> dialogText() != null && dialogText().contains("NO-SUCH-POINT"));
        // Spotting pauses while the server's error is shown and resumes only after the dialog is
        // confirmed.
        assertFalse(zbar.isSpotting());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(zbar.isSpotting());

        // The scanned text contains a tab, and the page gets "INSPECT-001" without it (checked
        // below).
        assertTrue(zbar.deliverScanResult("INSPECT-\t001"));
        waitFor("inspection page", () -> main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof WebViewFragment);
        Fragment web = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertEquals(server().getBaseUrl() + "/pages/inspect1.html", web.getArguments().getString("url"));
        assertEquals("INSPECT-001", web.getArguments().getString("notice_id"));
        assertEquals("巡检", web.getArguments().getString("title"));
        // the inspection page offers "confirm", which leads to the inspection report
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.confirm), ((TextView) web.getView().findViewById(R.id.title_right_btn)).getText().toString());
    }

    // ---------------------------------------------------------------- scan for a web page

    @Test
    public void pageScanReloadsPageWithScannedText() {
        grant(Manifest.permission.CAMERA);
        MainActivity main = signIn("teacher1", "123456");
        Fragment page = openRow(main, menuUrl("M-Media"));
        assertTrue(page instanceof WebViewFragment);
        // Lets the page load so its title-bar menu offers its commands.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clears earlier starts so that the next one for a result is the scanner.
        shadowOf(main).clearNextStartedActivities();

        click(page.getView(), R.id.title_right_image_btn);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The scan entry is found by its visible title, because the popup's entries depend on the
        // page.
        MenuItem scan = null;
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (main.getString(R.string.scan).equals(popup.getMenu().getItem(i).getTitle().toString())) scan = popup.getMenu().getItem(i);
        assertNotNull("scan entry", scan);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(scan);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ZbarQrCodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is built from the intent the main screen started, so its result goes back
        // with that request.
        ZbarQrCodeScannerActivity scanner = org.robolectric.Robolectric.buildActivity(ZbarQrCodeScannerActivity.class, started.intent).setup().get();
        ZBarView zbar = scanner.findViewById(R.id.zbarview);
        assertTrue(zbar.deliverScanResult("A12-789"));
        assertTrue(scanner.isFinishing());
        // The scanner returns RESULT_OK with the text under the "result" extra and closes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("A12-789", result.getStringExtra("result"));

        // Passing the result back makes the page reload with "&Code=<text>&MemberRefId=<member>"
        // appended.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        WebView web = webView(page);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server().getBaseUrl() + "/Media/Record.html?"));
        assertTrue(url, url.endsWith("&Code=A12-789&MemberRefId=" + AppHelper.getMemberRefId(main)));
    }

    // ---------------------------------------------------------------- moral QR cards

    @Test
    public void scannedCardsAreBoundInOneBatch() throws Exception {
        // This server record is read again after binding, so the test relies on the server
        // updating this same map.
        Map<String, Object> card = server().find("moralCodes", "CodeNum", "M0001");
        MainActivity main = signIn("teacher1", "123456");
        CardActiveFragment f = openCardScanner(main);
        View root = f.getView();
        scan(f, "M0001-A1B2");
        scan(f, "M0001-A1B2");   // the same card twice counts once
        scan(f, "M0002-C3D4");
        scan(f, "NOT-A-CARD-CODE"); // not "code-valid code": ignored
        // Four scans count as 2: the duplicate is dropped and the code that is not in "code-valid
        // code" form is ignored.
        assertEquals(main.getString(R.string.scanned_card, 2), text(root, R.id.scanned_number_textView));
        android.widget.ListView list = root.findViewById(R.id.scanned_number_listView);
        // Row 0 holds M0002, the later of the two scans, so the newest scan is listed first.
        assertEquals("M0002-C3D4", rowText(list, 0));

        // The title-bar button uploads every scanned card in a single request.
        click(root, R.id.title_right_btn);
        waitFor("bound", () -> main.getString(R.string.scanned_card_upload_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("王芳", card.get("BoundTo"));
        assertEquals("王芳", server().find("moralCodes", "CodeNum", "M0002").get("BoundTo"));
        // After a successful upload the list and the counter are both emptied.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.scanned_card, 0), text(root, R.id.scanned_number_textView));
    }

    @Test
    public void cardsNotBoundAreListedWithTheirReasons() throws Exception {
        MainActivity main = signIn("teacher1", "123456");
        CardActiveFragment f = openCardScanner(main);
        scan(f, "M0003-E5F6");   // bound to another teacher
        scan(f, "M0404-0000");   // no such card
        click(f.getView(), R.id.title_right_btn);
        // Both cards fail, so the dialog states 2 failures.
        waitFor("error dialog", () -> main.getString(R.string.card_bound_error_hint, 2).equals(exitDialogText()));
        // The counter is reset even though no card was bound.
        assertEquals(main.getString(R.string.scanned_card, 0), text(f.getView(), R.id.scanned_number_textView));

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment errors = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        assertTrue(errors instanceof MoralQRCodeErrorFragment);
        android.widget.ListView list = errors.getView().findViewById(R.id.error_listView);
        assertEquals(2, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) rows.add(rowText(list, i));
        // `rowText` joins the row's fields with "|", so a card with no owner shows an empty middle
        // field, as in "M0404||invalid code".
        assertTrue(rows.toString(), rows.contains("M0003|李强|already bound"));
        assertTrue(rows.toString(), rows.contains("M0404||invalid code"));
    }

    // ---------------------------------------------------------------- iBeacon advertisements

    @Test
    public void pageBeaconSignInSendsBeaconsStrongestFirst() {
        // The beacon scan is started only with location permission and an enabled adapter.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity main = signIn("teacher1", "123456");
        Fragment page = openRow(main, menuUrl("M-BeaconSign"));
        assertTrue(page instanceof WebViewFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The command starts an LE scan whose results are collected and then sent to the page.
        command(main, page, main.getString(R.string.ibeacon_sign_in));

        advertise(adapter, "AA:BB:CC:DD:EE:01", -70, ibeacon(UUID1, 12, 3));
        // A minor of 0xFFFF is read unsigned, so it shows as "65535"; every number is padded to
        // five digits.
        advertise(adapter, "AA:BB:CC:DD:EE:02", -50, ibeacon(UUID1, 7, 0xFFFF));
        // The expected order in the URL (7 before 12) holds only if this repeat's -40 does not
        // replace beacon 12's first reading of -70, which loses to -50.
        advertise(adapter, "AA:BB:CC:DD:EE:01", -40, ibeacon(UUID1, 12, 3));  // same beacon again: kept once
        advertise(adapter, "AA:BB:CC:DD:EE:03", -30, new byte[] {2, 1, 6, 3, 3, (byte) 0xAA, (byte) 0xFE}); // not an iBeacon
        // Lets the scan window end; the scan callback is then removed (checked below).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        WebView web = webView(page);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server().getBaseUrl() + "/pages/sign.html?"));
        assertTrue(url, url.endsWith("&MemberRefId=" + AppHelper.getMemberRefId(main) + "&Beacons=00007-65535|00012-00003"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void otherBeaconFormatReadsAsZeroBeacon() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        MainActivity main = signIn("teacher1", "123456");
        Fragment page = openRow(main, menuUrl("M-BeaconSign"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        command(main, page, main.getString(R.string.ibeacon_sign_in));
        advertise(adapter, "AA:BB:CC:DD:EE:21", -90, new byte[] {2, 1, 6, (byte) 0xAD, 0x77, 0, (byte) 0xC6, 0, 0, 0});
        advertise(adapter, "AA:BB:CC:DD:EE:22", -60, ibeacon(UUID1, 1, 2));
        advertise(adapter, "AA:BB:CC:DD:EE:21", -90, new byte[] {2, 1, 6, (byte) 0xAD, 0x77, 0, (byte) 0xC6, 0, 0, 0});
        // The other-format beacon shows once in the URL, as 00000-00000, although it was
        // advertised twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&Beacons=00000-00000|00001-00002"));
    }

    @Test
    public void pageBeaconSignInWithNoBeaconSaysSo() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = signIn("teacher1", "123456");
        Fragment page = openRow(main, menuUrl("M-BeaconSign"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        command(main, page, main.getString(R.string.ibeacon_sign_in));
        // Four seconds with no advertisement end the scan with a "no device" message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(main.getString(R.string.ibeacon_error_no_device), dialogText());
    }

    @Test
    public void traineeSignsInAtAKnownBeacon() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The count before sign-in is the index at which this test's check-in will be added.
        int before = server().list("checkIns").size();
        MainActivity main = signIn("student1", "123456");
        Fragment f = openRow(main, "TraineeAttendance");
        assertTrue(f instanceof InternSignInFragment);
        click(f.getView(), R.id.sign_in_textView);

        // a beacon of the other format the parser knows reads as 00000-00000, which the school does not know
        advertise(adapter, "AA:BB:CC:DD:EE:11", -80, new byte[] {2, 1, 6, 0x2D, 0x24, (byte) 0xBF, 0x16, 0, 0, 0});
        // The zero-valued beacon is sent to the server and rejected as unknown.
        waitFor("unknown beacon", () -> "unknown beacon".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        advertise(adapter, "AA:BB:CC:DD:EE:12", -60, ibeacon(UUID2, 12, 3));
        // The known UUID2 beacon with major 12 and minor 3 checks in, and the toast shows the
        // location the server returns.
        waitFor("check-in", () -> "实训楼一层[实训室A]".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        Map<String, Object> in = Json.map(server().list("checkIns").get(before));
        // Major and minor go to the server padded to five digits: 12 becomes "00012".
        assertEquals("00012", in.get("Major"));
        assertEquals("00003", in.get("Minor"));
        android.widget.ListView list = f.getView().findViewById(R.id.sign_in_status_listView);
        assertEquals(1, list.getAdapter().getCount());
        // After a check-in the button text returns to its start label.
        assertEquals(main.getString(R.string.sign_in_start), text(f.getView(), R.id.sign_in_textView));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the card binding screen; the preview surface comes up and the scan loop starts on it. */
    private static CardActiveFragment openCardScanner(MainActivity main) {
        grant(Manifest.permission.CAMERA);
        Fragment f = openRow(main, "MoralQRCodeBind");
        assertTrue(f instanceof CardActiveFragment);
        SurfaceView preview = f.getView().findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callback list is copied first, so the loop is not broken if a callback changes the
        // list while it runs.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        // The scan handler is created in `surfaceCreated`, so a non-null handler shows the loop
        // started.
        assertNotNull("scan loop", ((CardActiveFragment) f).getHandler());
        return (CardActiveFragment) f;
    }

    /** A camera frame (grey values, camera orientation) showing a QR code of the text goes through the decoder. */
    private static void scan(CardActiveFragment f, String text) throws Exception {
        int size = 240;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] grey = new byte[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) grey[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
        // `decodeFrame` returns a result only if the frame decoded, so null means the code could
        // not be read.
        assertNotNull("decoded " + text, ((CaptureFragmentHandler) f.getHandler()).decodeFrame(grey, size, size));
        // The decoded text is handled on the main looper, so idling updates the list and the
        // counter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(android.widget.ListView list, int position) {
        // The row view is built from the adapter with no convertView, so this works even when the
        // list was never laid out.
        View row = list.getAdapter().getView(position, null, list);
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        android.view.ViewGroup g = (android.view.ViewGroup) row;
        StringBuilder sb = new StringBuilder();
        // A row made of several TextViews gives "first|second|third"; the code assumes every child
        // is a TextView.
        for (int i = 0; i < g.getChildCount(); i++) sb.append(i == 0 ? "" : "|").append(((TextView) g.getChildAt(i)).getText());
        return sb.toString();
    }

    /**
     * UUID1 is used by the page sign-in tests and UUID2 by the trainee check-in.
     */
    private static final String UUID1 = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final String UUID2 = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";

    /** A web page's native command from its title bar: the text button, or the entry of the title's popup menu. */
    private static void command(MainActivity main, Fragment page, String name) {
        TextView button = page.getView().findViewById(R.id.title_right_btn);
        // The text button is used only if it is visible and shows this exact label; otherwise the
        // popup entry with that title is used.
        if (button.getVisibility() == View.VISIBLE && name.equals(button.getText().toString())) {
            button.performClick();
            return;
        }
        click(page.getView(), R.id.title_right_image_btn);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (name.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        // Reached when neither the button nor any popup entry has the name.
        throw new AssertionError("no command " + name);
    }

    /** An Apple iBeacon advertisement: flags, then the manufacturer data 4C 00 02 15, UUID, major, minor, tx power. */
    private static byte[] ibeacon(String uuid, int major, int minor) {
        // 9 header bytes, a 16-byte UUID, 2 bytes each of major and minor and 1 byte of tx power
        // make 30 bytes.
        byte[] b = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        String hex = uuid.replace("-", "");
        // Each pair of hex digits becomes one byte: "E2" becomes 0xE2 in b[9].
        for (int i = 0; i < 16; i++) b[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are written high byte first: major 12 becomes 0x00, 0x0C.
        b[25] = (byte) (major >> 8);
        b[26] = (byte) major;
        b[27] = (byte) (minor >> 8);
        b[28] = (byte) minor;
        b[29] = (byte) 0xC5;
        return b;
    }

    /** The radio reports one advertisement to every running LE scan. */
    private static void advertise(BluetoothAdapter adapter, String address, int rssi, byte[] bytes) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // `ScanRecord.parseFromBytes` is not public API, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ReflectionHelpers.ClassParameter.from(byte[].class, bytes));
        ScanResult result = new ScanResult(device, record, rssi, 0L);
        // The callbacks are copied because a scan may stop itself when it gets a result, which
        // changes the list.
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
}
