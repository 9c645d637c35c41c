/*
 * Shows the NFC attendance screen. When the activity forwards a scanned tag ID, it vibrates,
 * displays the ID and sends an attendance record request carrying the ID and the screen title. The
 * server's reply message is then shown as a toast.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

public class NfcAssessmentFragment extends CommonFragment {
    private static final String TAG = NfcAssessmentFragment.class.getSimpleName();

    private String title;
    private TextView idTextView;
    private Vibrator vibrator;

    private void layoutViews() {
        layoutView(720, rootView, R.id.nfc_check_imageView, 600, 578, 0, 40, 0, 60, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.nfc_hint_textView, 60, null);
        layoutView(720, rootView, R.id.nfc_id_textView, 0, 0, 0, 40, 0, 40, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.nfc_id_textView, 45, null);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        // Code 90004 arrives from NfcActivity.onNewIntent; 74 is the code given to the attendance
        // request below, so its reply comes back here.
        switch (msg.what) {
            case 74:
                int errorCode = response.getErrorCode();
                Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                break;

            case 90004:
                // VibrationEffect exists from API 26; older devices use the millisecond overload,
                // both vibrating for 500 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(500);
                }
                Bundle bundle = msg.getData();
                String NfcID = bundle.getString("NFC_ID");

                idTextView.setText(NfcID);

                //NFC考勤
                ApiRequester requester = new ApiRequester(getActivity());
                // Each request takes the next value of the shared state counter; the title read in
                // onCreateView is sent along with the ID.
                requester.setAssessmentRecord(handler, 74, ++state, NfcID, title);
                break;
        }
    }

    @Override
    public void onInitViews() {

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        DsLog.logInfo(TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.fragment_nfc_assessment, container, false);
        idTextView = (TextView) findViewById(R.id.nfc_id_textView);
        //获取震动管理器
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Requires arguments carrying "Title"; NfcActivity supplies its launch extras as these.
        title = getArguments().getString("Title");
        setTitleBar(true, title, null);

        layoutViews();

        return rootView;
    }

}
