/*
 * Drives classroom assessment end to end: signs in as a teacher with NFC reported present and
 * enabled, opens the assessment menu, picks an item from the grid and feeds card scans into the
 * NfcActivity the grid started. Success is judged by counting the server's stored records for the
 * item before and after each scan, so records left by earlier tests of the shared run don't
 * matter. A second scan with an unknown UID checks that the server's message is shown as a toast
 * and the count stays put.
 */
package com.belvivo.dataschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.Json;

/** Classroom assessment: pick an item, scan students' NFC cards, the records are stored. */
public class AssessmentTest extends AppTestBase {

    /** A tag with the UID as a card reader hands it over (Tag.createMockTag is hidden API). */
    private static Tag tag(byte... id) throws Exception {
        // createMockTag is reached by reflection because it is hidden API; each technology entry
        // needs a matching extras Bundle, so both arrays have one element.
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
            .invoke(null, id, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
    }

    private static void scan(ActivityController<NfcActivity> nfc, Tag tag) {
        // newIntent hands the tag to the already running activity, and idling the main looper lets
        // it handle the tag before the caller looks at the screen.
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long records(String item) {
        // Counts every stored record whose Assessment field equals the item, across the store the
        // whole run shares.
        return server().list("assessmentRecords").stream().filter(o -> item.equals(Json.map(o).get("Assessment"))).count();
    }

    @Test
    public void scanningCardsRecordsTheChosenItem() throws Exception {
        // NfcAdapter.getDefaultAdapter returns null when the NFC feature is absent, so the feature
        // is declared before the adapter is looked up.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = signInAs("teacher1");
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        Fragment list = openMenu(main, "ClassroomAssessment");
        assertTrue(list instanceof AssessmentListFragment);
        GridView grid = list.getView().findViewById(R.id.assessmentList_gridView);
        // The grid fills from the server asynchronously; four is the count the seeded store gives.
        waitFor("assessment items", () -> grid.getAdapter().getCount() == 4);
        int pos = -1;
        // If the item is missing, pos stays -1, nothing is started and the test fails at the
        // started-activity check.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if ("认真听讲".equals(grid.getAdapter().getItem(i))) pos = i;
        grid.performItemClick(null, pos, pos);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NfcActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<NfcActivity> nfc = Robolectric.buildActivity(NfcActivity.class, next).setup();
        // Taken after setup and before any scan, so only records added by the scans below are
        // counted.
        long before = records("认真听讲");

        scan(nfc, tag((byte) 0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD5));
        TextView id = nfc.get().findViewById(R.id.nfc_id_textView);
        // The UID bytes 04 A1 B2 C3 D5 are shown as uppercase hex, two digits per byte, with no
        // separators.
        assertEquals("04A1B2C3D5", id.getText().toString());
        waitFor("recorded", () -> records("认真听讲") == before + 1);
        waitFor("toast", () -> "李小红: 认真听讲".equals(ShadowToast.getTextOfLatestToast()));
        // The newest record is the last in the list; its StudentRefId must be the student the card
        // is registered to.
        Map<String, Object> rec = Json.map(server().list("assessmentRecords").get(server().list("assessmentRecords").size() - 1));
        assertEquals("5A0C0000-0000-4000-8000-000000000002", rec.get("StudentRefId"));

        // a card that belongs to no student: the server's message, nothing stored
        scan(nfc, tag((byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04));
        // The message carries the UID in the same hex form, here 01020304.
        waitFor("error toast", () -> "unknown card 01020304".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, records("认真听讲"));
    }
}
