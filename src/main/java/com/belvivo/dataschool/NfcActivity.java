/*
 * Hosts the NFC attendance screen by placing an NfcAssessmentFragment in the content area and
 * handling scanned tags for it. While the activity is resumed it registers foreground dispatch for
 * tag-discovered intents. Each scanned tag's ID is encoded as uppercase hex and forwarded to the
 * fragment as a Message with what 90004, with the hex under "NFC_ID". Dispatch is enabled in
 * onResume and disabled in onPause. The single-top pending intent delivers scans to onNewIntent of
 * this same instance.
 */
package com.belvivo.dataschool;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.DsLog;

import java.math.BigInteger;

public class NfcActivity extends CommonActivity {
    private static final String TAG = NfcActivity.class.getSimpleName();
    private NfcAdapter nfcAdapter = null;
    private CommonFragment contentFragment = null;

    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    protected final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Maps each byte to two uppercase hex digits, high nibble first; masking with 0xFF turns
     * negative bytes into 0..255, so {0x1F, (byte) 0xA0} gives "1FA0" and an empty array gives "".
     */
    public static String bytesToHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reverses the byte order of a hex string: each two-character pair is reversed, then the whole
     * result is reversed, which puts the digits inside each pair back in order. Example: "0A1B2C"
     * becomes "A0B1C2", then "2C1B0A". A trailing odd character is dropped, and "" yields "".
     */
    public static String reverseHexBytes(String data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= data.length() - 2; i += 2) {
            sb.append(new StringBuilder(data.substring(i, i + 2)).reverse());
        }
        return sb.reverse().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_only);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // On recreation the fragment manager restores the fragment itself, so a new one is added
        // only on first creation.
        if (savedInstanceState != null)
            return;

        // The launch extras become the fragment's arguments; the fragment reads "Title" from them.
        showAssessmentFragment(getIntent().getExtras());
    }

    public void showAssessmentFragment(Bundle bundle) {
        // An existing assessment fragment is kept rather than replaced again.
        if ((contentFragment == null) || !(contentFragment instanceof NfcAssessmentFragment)) {
            contentFragment = new NfcAssessmentFragment();
            if (bundle != null) {
                contentFragment.setArguments(bundle);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, contentFragment, NfcAssessmentFragment.class.getSimpleName());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        DsLog.logInfo(TAG, "onNewIntent, action = " + intent.getAction());

        // Only ACTION_TAG_DISCOVERED is handled, matching the single filter registered in
        // onResume.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String nfcid = bytesToHex(tag.getId());//标签的ID
            DsLog.logInfo(TAG, "NFC ID = " + nfcid);

            // 90004 is the code NfcAssessmentFragment.onResponse handles for a scanned tag.
            Message msg = new Message();
            //设置消息标志
            msg.what = 90004;
            Bundle data = new Bundle();

            data.putString("NFC_ID", nfcid);
            // The byte-reversed ID is read as an unsigned base-16 integer and logged in decimal;
            // the bundle keeps the forward-order hex.
            nfcid = reverseHexBytes(bytesToHex(tag.getId()));
            DsLog.logInfo(TAG,nfcid);
            BigInteger value =new BigInteger(nfcid,16);
            DsLog.logInfo(TAG,value.toString(10));

            msg.setData(data);
            //发送消息
            contentFragment.dispatchMessage(msg);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

        DsLog.logInfo(TAG, "onPause");

        // Android requires foreground dispatch to be turned off before the activity leaves the
        // foreground; onResume turns it on again.
        if (nfcAdapter != null) {
            //关闭前台发布系统
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        DsLog.logInfo(TAG, "onResume");
        // SINGLE_TOP with CLEAR_TOP makes scans delivered through this intent reach onNewIntent of
        // the running instance rather than start another activity.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, NfcActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
        //创建IntentFilter
        IntentFilter iFilter = new IntentFilter(
                NfcAdapter.ACTION_TAG_DISCOVERED);

        intentFilters = new IntentFilter[]{iFilter,};

        enableForeground();
    }

    private void enableForeground() {
        DsLog.logInfo(TAG, "enableNdefExchangeMode");
        if (nfcAdapter != null) {
            // With the tag-discovered filter and null tech lists, discovered tags are routed to
            // this activity while it is in front.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }
}
