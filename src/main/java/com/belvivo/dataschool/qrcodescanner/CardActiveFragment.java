/*
 * Collects card codes scanned with the portrait camera into a list, then uploads the whole batch
 * when the title bar's right button is pressed. Each decoded text of the form A-B becomes a
 * VerifyCode, added once to scannedItems and shown through ScannedCardAdapter with a red count.
 * The uploading flag blocks new scans and second submits between onClick and the reply to request
 * 63. onResponse clears the batch on success or when the server returns per-card errors, which it
 * can list in MoralQRCodeErrorFragment. Camera start-up follows the same onResume, surfaceCreated
 * and onPause sequence as CaptureFragment, plus a camera permission request when the view is
 * created.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.MoralQRCodeErrorData;
import com.belvivo.dataschool.data.VerifyCode;
import com.belvivo.dataschool.qrcodescanner.camera.PortraitCameraManager;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardActiveFragment extends CommonCaptureFragment implements SurfaceHolder.Callback {

    private static final String TAG = CardActiveFragment.class.getSimpleName();

    /**
     * True between surfaceCreated and surfaceDestroyed. Read by onResume and by the permission
     * result to decide whether to start the camera now or wait for the callback.
     */
    private boolean hasSurface;

    /**
     * Kept in a field so both dialog listeners can dismiss the dialog that holds them.
     */
    private Dialog errorDialog = null;

    private TextView scannedNumberText = null;
    private ListView scannedListView = null;
    private ScannedCardAdapter scannedAdapter = null;

    /**
     * Newest-first list of unique codes, handed to ScannedCardAdapter in onCreateView. Every
     * change is followed by updateScannedCount, which refreshes the adapter.
     */
    private ArrayList<VerifyCode> scannedItems = new ArrayList<>();

    /**
     * True from the submit in onClick until the finally block in onResponse for request 63. While
     * it is set, handleDecode drops results and onClick sends nothing.
     */
    private boolean uploading = false;

    @Override
    public void onInitViews() {

    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

        // Request code 63 matches the one passed to bindMoralQRCodes in onClick.
        if (msg.what == 63) {

            try {
                clearActivityState();
                // Failure path: each entry of the body's errorMessage array becomes one
                // MoralQRCodeErrorData.
                if (response.getErrorCode() != 10000) {

                    final ArrayList<MoralQRCodeErrorData> errors = new ArrayList<>();

                    JSONArray errorJsonArray = JsonUtils.getJSONArray(response.getBody(), "errorMessage");
                    if (errorJsonArray != null) {
                        for (int i = 0; i < errorJsonArray.length(); i++) {
                            // A malformed entry is logged and skipped, so the other entries are
                            // still reported.
                            try {
                                JSONObject jsonObject = errorJsonArray.getJSONObject(i);
                                errors.add(new MoralQRCodeErrorData(jsonObject));
                            } catch (JSONException e) {
                                DsLog.logError(TAG, e.toString());
                            }
                        }
                    }

                    // With per-card errors the whole batch is discarded and the dialog shows the
                    // error count; three parsed entries, for example, put 3 into the hint. The
                    // user then chooses between the error list and resuming the scan.
                    if (errors.size() != 0) {
                        scannedItems.clear();
                        updateScannedCount();
                        errorDialog = showDialog(
                                String.format(getString(R.string.card_bound_error_hint), errors.size()),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        errorDialog.dismiss();
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelableArrayList(MoralQRCodeErrorData.class.getSimpleName(),
                                                errors);
                                        showErrorFragment(bundle);
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        errorDialog.dismiss();
                                        captureHandler.sendEmptyMessage(R.id.restart_preview);
                                    }
                                }
                        );
                    } else {
                        // No parsable per-card errors: the server message is shown and scanning
                        // resumes at once, keeping the scanned batch for another submit.
                        showDialog(response.getMessage());
                        captureHandler.sendEmptyMessage(R.id.restart_preview);

                    }
                } else {
                    // Success empties the batch, so the next submit starts from zero.
                    Toast.makeText(getActivity(), getString(R.string.scanned_card_upload_success), Toast.LENGTH_SHORT).show();
                    scannedItems.clear();
                    updateScannedCount();

                    captureHandler.sendEmptyMessage(R.id.restart_preview);

                }

            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
            } finally {
                // Runs even if parsing or the UI code throws, so a reply always clears the block
                // on scans and submits.
                uploading = false;
            }
        }
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        String content = ResultParser.parseResult(rawResult).toString();
        DsLog.logInfo(TAG, "handleDecode = " + content);

        // While a batch is uploading, the decode is dropped and the preview is not restarted here;
        // restarting is left to onResponse.
        if (!uploading) {
            // Only text with exactly one hyphen is kept. "12-34" splits into two parts, while "12"
            // or "1-2-3" do not and are ignored. String.split also drops trailing empty parts, so
            // "12-" yields one part.
            String[] cardInfo = content.split("-");
            if (cardInfo.length == 2) {
                boolean exists = false;
                // Linear duplicate check on both parts, so rescanning the same card leaves the
                // list and the count unchanged.
                for (int i = 0; i < scannedItems.size(); i++) {
                    if (scannedItems.get(i).getCodeNum().equals(cardInfo[0]) &&
                            scannedItems.get(i).getValidCode().equals(cardInfo[1])) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    // Inserted at the front, so the list shows the newest scan first and the
                    // upload sends items in that order.
                    scannedItems.add(0, new VerifyCode(cardInfo[0], cardInfo[1]));
                    updateScannedCount();
                }
            }

            // Scanning resumes after every code, whether it was accepted, rejected or a duplicate.
            captureHandler.sendEmptyMessage(R.id.restart_preview);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.title_right_btn) {
            // An empty batch or an upload already in flight makes the button do nothing.
            if (scannedItems.size() > 0) {
                if (!uploading) {
                    uploading = true;

                    enableActivityFlag();

                    // Each VerifyCode is turned into JSON with toJson, in list order, newest
                    // first.
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < scannedItems.size(); i++) {
                        jsonArray.put(scannedItems.get(i).toJson());
                    }
                    // state is incremented for every request; 63 is the code onResponse checks
                    // for.
                    new ApiRequester(getActivity()).bindMoralQRCodes(handler, 63,
                            ++state, jsonArray);
                }
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_moral, container, false);
        rootView.setKeepScreenOn(true);
        hasSurface = false;

        scannedNumberText = (TextView) findViewById(R.id.scanned_number_textView);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceView.setZOrderOnTop(false);
        scannedListView = (ListView) findViewById(R.id.scanned_number_listView);
        // The adapter receives the same scannedItems list that handleDecode and onResponse change.
        scannedAdapter = new ScannedCardAdapter(getActivity(), scannedItems);
        scannedListView.setAdapter(scannedAdapter);

        setTitleBar(true, getArguments().getString("Title"), getString(R.string.submit));

        // setupViews calls updateScannedCount, so scannedNumberText and scannedAdapter must
        // already be assigned here.
        setupViews();

        ArrayList<String> permissions = new ArrayList<>();

        permissions.add(Manifest.permission.CAMERA);

        // Below API 23 (M), neededPermissions stays empty and nothing is requested. Otherwise the
        // result arrives in onRequestPermissionsResult under code 606.
        if (!checkPermissions(permissions)) {
            ArrayList<String> neededPermissions = new ArrayList<>();
            for (String permission: permissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        neededPermissions.add(permission);
                    }
                }
            }
            if (!neededPermissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]),
                        606);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        // A new manager on each resume because onPause closed the previous driver. The handler is
        // cleared next so initCamera pairs a new one with this manager.
        cameraManager = new PortraitCameraManager(this);

        viewfinderView = (ViewfinderViewPortrait) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);

        captureHandler = null;

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore surfaceCreated() won't be called, so init the
            // camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void onPause() {
        // The handler is quit before the driver closes, the reverse of initCamera's
        // open-then-create order.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }

        if (cameraManager != null) {
            cameraManager.closeDriver();
        }

        // If the surface never appeared, the callback added in onResume or after the permission
        // grant is removed, so a later surfaceCreated cannot open the camera while paused.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 606 is the camera request made in onCreateView; any other code goes to the
            // superclass.
            case 606:
                handleCameraPermissionResult(permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            DsLog.logError(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Prevents a second start if the callback fires again while a surface is already tracked.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        // An open driver means another path already started the camera, for example onResume
        // followed by a permission grant, so a second open is skipped.
        if (cameraManager.isOpen()) {
            DsLog.logTrace(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }

        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is built only after openDriver succeeds. On either caught exception
            // captureHandler stays null, and getHandler returns null.
            if (captureHandler == null) {
                captureHandler = new CaptureFragmentHandler(this, null, null, null, cameraManager);
            }
        } catch (IOException ioe) {
            DsLog.logTrace(TAG, ioe.toString());
        } catch (RuntimeException e) {
            DsLog.logWarning(TAG, "Unexpected error initializing camera", e);
        }
    }

    private void handleCameraPermissionResult(@NonNull final String[] permissions, @NonNull int[] grantResults) {
        final boolean cameraAccepted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleCameraPermissionResult, isAllGranted = " + cameraAccepted);
        // When granted, the camera starts the same way as in onResume, depending on whether the
        // surface already exists. Otherwise openAppSettingsIfDenied receives the requested
        // permissions.
        if (cameraAccepted) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            if (hasSurface) {
                // The activity was paused but not stopped, so the surface still
                // exists. Therefore surfaceCreated() won't be called, so init the
                // camera here.
                initCamera(surfaceHolder);
            } else {
                // Install the callback and wait for surfaceCreated() to init the
                // camera.
                surfaceHolder.addCallback(this);
            }

        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    private void setupViews() {

        // Sizes the status, count and hint views through the inherited layout helpers.
        layoutView(720, rootView, R.id.status_view, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.status_view, 32, null);

        layoutView(720, rootView, R.id.scanned_number_textView, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.scanned_number_textView, 32, null);
        // Sets the initial count text from the current size of scannedItems, 0 on a new fragment.
        updateScannedCount();

        layoutView(720, rootView, R.id.scanned_number_hint_textView, 0, 0, 0, 20, 0, 20, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.scanned_number_hint_textView, 36, null);

    }

    private void updateScannedCount() {
        String hintText = String.format(getString(R.string.scanned_card), scannedItems.size());
        SpannableString spannable = new SpannableString(hintText);

        // The count starts at the fifth character of the hint text.
        ForegroundColorSpan colorRedSpan = new ForegroundColorSpan(Color.RED);
        // The red span covers as many characters as the count has digits. With 12 items it runs
        // from index 4 to 6, with 7 items from 4 to 5.
        spannable.setSpan(colorRedSpan, 4, String.valueOf(scannedItems.size()).length() + 4,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        scannedNumberText.setText(spannable);
        // Refreshes the list after every change to scannedItems.
        scannedAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the scanner in content_main and adds the change to the back stack under this class
     * name, so Back returns here. A null bundle leaves the new fragment without arguments.
     */
    private void showErrorFragment(Bundle bundle) {
        Fragment fragment = new MoralQRCodeErrorFragment();

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment);
        fragmentTransaction.addToBackStack(CardActiveFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }
}
