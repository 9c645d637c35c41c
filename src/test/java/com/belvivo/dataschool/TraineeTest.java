/*
 * Drives the trainee screens under Robolectric: check-in by Bluetooth beacon, and the course video
 * list. The check-in tests fake a single LE scan result through the callback the app registered
 * with the shadow scanner, and then watch the button, the status list, toasts and the server's
 * "checkIns" list. The beacon helper builds the advertisement bytes by hand so that the app's
 * parser sees a real record, and ScanSettingsCallbackType supplies the callback type passed with
 * each result.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Trainees: check-in by Bluetooth beacon, course videos. */
public class TraineeTest extends AppTestBase {
    /** The seeded beacon: FDA50693-A4E2-4FB1-AFCF-C6EB07647825, major 12, minor 3. */
    private static final String UUID = "FDA50693A4E24FB1AFCFC6EB07647825";

    @Test
    public void beaconCheckInTurnsBluetoothOnScansAndSignsIn() {
        MainActivity main = signIn("teacher1", "123456");
        // BLE scanning needs location permission, so both location permissions are granted before
        // the screen starts a scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting with the adapter off covers the path where the app has to switch it on itself.
        adapter.disable();
        Fragment f = openMenu(main, "TraineeAttendance");
        assertTrue(f instanceof InternSignInFragment);
        TextView button = f.getView().findViewById(R.id.sign_in_textView);

        // Bluetooth off: the app turns it on and starts the scan 2 s later
        button.performClick();
        assertEquals(main.getString(R.string.sign_in_progress), button.getText().toString());
        // The button stays disabled while a check-in is in progress.
        assertFalse(button.isEnabled());
        assertTrue(adapter.isEnabled());
        // Moving the main looper on by 2 s lets the delayed scan start, after which exactly one
        // scan callback must be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ScanCallback callback = scanCallback(adapter);

        int before = server().list("checkIns").size();
        // An advertisement matching the seeded beacon, at a signal strength of -60.
        callback.onScanResult(ScanSettingsCallbackType(), beacon(adapter, "00:11:22:33:44:55", UUID, 12, 3, -60));
        ListView rows = f.getView().findViewById(R.id.sign_in_status_listView);
        waitFor("checked in", () -> button.isEnabled());
        assertEquals(main.getString(R.string.sign_in_start), button.getText().toString());
        assertEquals("\u5b9e\u8bad\u697c\u4e00\u5c42[\u5b9e\u8bad\u5ba4A]", ShadowToast.getTextOfLatestToast());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("\u5b9e\u8bad\u697c\u4e00\u5c42", ((TextView) row.findViewById(R.id.sign_in_place_value_textView)).getText().toString());
        assertEquals("\u5b9e\u8bad\u5ba4A", ((TextView) row.findViewById(R.id.sign_in_place_status_value_textView)).getText().toString());
        // A successful check-in stops the scan, leaving no callback registered.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        List<Object> checkIns = server().list("checkIns");
        assertEquals(before + 1, checkIns.size());
        Map<?, ?> rec = (Map<?, ?>) checkIns.get(checkIns.size() - 1);
        // Major and minor are stored as five-digit zero-padded text: 12 becomes "00012" and 3
        // becomes "00003".
        assertEquals("00012", rec.get("Major"));
        assertEquals("00003", rec.get("Minor"));

        // leaving the screen turns Bluetooth off again, since the app turned it on
        openMenu(main, "TraineeCourse");
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void unknownBeaconIsDroppedWithServerMessageAndNotTriedAgain() {
        MainActivity main = signIn("teacher1", "123456");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter already on, the scan starts at the click with no delay, so the callback
        // is fetched without moving the clock.
        adapter.enable();
        Fragment f = openMenu(main, "TraineeAttendance");
        TextView button = f.getView().findViewById(R.id.sign_in_textView);
        button.performClick();
        ScanCallback callback = scanCallback(adapter);
        ListView rows = f.getView().findViewById(R.id.sign_in_status_listView);

        callback.onScanResult(ScanSettingsCallbackType(), beacon(adapter, "00:11:22:33:44:66", "0000000000000000000000000000ABCD", 1, 2, -70));
        // The row shows up at once, before the server has answered.
        assertEquals(1, rows.getAdapter().getCount());
        // The server's refusal removes the row again and shows its message as a toast.
        waitFor("refused", () -> rows.getAdapter().getCount() == 0 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unknown beacon", ShadowToast.getTextOfLatestToast());
        // After the refusal the button stays disabled and the scan keeps running.
        assertFalse(button.isEnabled());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // its next advertisement is not checked in again
        int toasts = ShadowToast.shownToastCount();
        // The same address sent again adds no row, and one second later no new toast has been
        // shown, so no second request was made.
        callback.onScanResult(ScanSettingsCallbackType(), beacon(adapter, "00:11:22:33:44:66", "0000000000000000000000000000ABCD", 1, 2, -70));
        assertEquals(0, rows.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void courseVideosListedAndPlayed() {
        MainActivity main = signIn("teacher1", "123456");
        Fragment f = openMenu(main, "TraineeCourse");
        assertTrue(f instanceof InternCourseVideoFragment);
        ListView list = f.getView().findViewById(R.id.content_listView);
        waitFor("videos", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // With videos loaded, the empty-list placeholder is hidden.
        assertEquals(View.GONE, f.getView().findViewById(R.id.no_data_container).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("\u5b89\u5168\u64cd\u4f5c\u89c4\u8303", ((TextView) row.findViewById(R.id.video_name_textView)).getText().toString());
        assertEquals("\u5b9e\u8bad\u4e2d\u5fc3", ((TextView) row.findViewById(R.id.source_value_textView)).getText().toString());
        assertEquals("2024-03-01", ((TextView) row.findViewById(R.id.publish_date_value_textView)).getText().toString());

        row.findViewById(R.id.content_container).performClick();
        Intent play = DocsTest.startedWith(main, Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(server().abs("/files/course1.mp4"), play.getDataString());
    }

    /**
     * Every faked result is delivered with the all-matches callback type.
     */
    private static int ScanSettingsCallbackType() {
        return android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }

    /**
     * Fails unless exactly one scan callback is registered, then returns it, so each test drives
     * the callback the app itself registered.
     */
    private static ScanCallback scanCallback(BluetoothAdapter adapter) {
        java.util.Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertEquals(1, callbacks.size());
        return callbacks.iterator().next();
    }

    /** An iBeacon advertisement: flags, then Apple manufacturer data 02 15 + UUID + major + minor + tx power. */
    private static ScanResult beacon(BluetoothAdapter adapter, String address, String uuidHex, int major, int minor, int rssi) {
        // 30 bytes in all: the fixed head fills indexes 0 to 8, the UUID 9 to 24, major 25 and 26,
        // minor 27 and 28, and the last byte is index 29.
        byte[] b = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, b, 0, head.length);
        // Each pair of hex digits is parsed as one value from 0 to 255 and then cast, so values
        // above 0x7f wrap to negative bytes, for example "ab" gives 171 and so the byte -85.
        for (int i = 0; i < 16; i++) b[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are written high byte first, so a major of 12 becomes 0x00 then 0x0C.
        b[25] = (byte) (major >> 8);
        b[26] = (byte) major;
        b[27] = (byte) (minor >> 8);
        b[28] = (byte) minor;
        b[29] = (byte) 0xc5;
        // The bytes are parsed by the platform's ScanRecord parser, just like a received record,
        // and tied to a device at the given address with the current time as timestamp.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(b), rssi, System.nanoTime());
    }
}
