/*
 * Scans a QR code with the ZBar camera view, returns the decoded text to the calling activity as
 * the result extra with RESULT_OK, then finishes. On Android 6.0 and later the camera permission
 * is requested at creation, and once it is granted the camera starts. onResume also starts the
 * camera, onPause stops it and onDestroy releases the view. The title-bar back button finishes
 * without setting a result.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

public class ZbarQrCodeScannerActivity extends CommonActivity
        implements cn.bingoogolapple.qrcode.core.QRCodeView.Delegate {
    private static final String TAG = ZbarQrCodeScannerActivity.class.getSimpleName();

    private ZBarView scannerView;

    @Override
    public void onResponse(Message msg, HttpResponse httpResponse) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zbar_qr_code_scanner);

        scannerView = this.findViewById(R.id.zbarview);
        // The activity itself receives scan results and camera errors through the QRCodeView
        // delegate callbacks.
        scannerView.setDelegate(this);

        showTitleBar(true, getString(R.string.scan), null);

        final ArrayList<String> appInstallPermissionList = new ArrayList<>();
        appInstallPermissionList.add(Manifest.permission.CAMERA);
        ArrayList<String> mPermissionList = new ArrayList<>();
        // Only permissions not already held are requested, and only on API 23 and up, where
        // runtime permissions exist; below that, nothing is requested here.
        if (!hasAllPermissions(appInstallPermissionList)) {
            for (String oneAppInstallPermission : appInstallPermissionList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(oneAppInstallPermission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(oneAppInstallPermission);
                }
            }
            if (!mPermissionList.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 606 is the request code matched in onRequestPermissionsResult.
                requestPermissions(mPermissionList.toArray(new String[mPermissionList.size()]), 606);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int permissionResultId, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (permissionResultId) {
            case 606:
                handleAppInstallPermissionResult(permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(permissionResultId, permissions, grantResults);
        }
    }

    /**
     * When every requested permission is granted, this starts the camera and spotting just as
     * onResume does; otherwise the user is sent toward the permission settings.
     */
    private void handleAppInstallPermissionResult(@NonNull final String[] permissions, @NonNull final int[] grantResults) {
        boolean permissionGranted=isAllGranted(permissions,grantResults);

        DsLog.logInfo(TAG, "handleCameraPermissionResult, isAllGranted = " + permissionGranted);
        if (permissionGranted) {
            scannerView.startCamera();
            scannerView.startSpotAndShowRect();
        } else {
            showPermissionSettingPage(permissions);
        }
    }

    /**
     * Any decoded text is accepted as it is. The result is returned once and the activity closes,
     * so scanning ends after the first code.
     */
    @Override
    public void onScanQRCodeSuccess(String result) {
        DsLog.logInfo(TAG, "result:" + result);
        Intent intent = new Intent();
        intent.putExtra("result",result);
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDelight) {
    }

    /**
     * Only logs and shows a toast; the activity stays open.
     */
    @Override
    public void onScanQRCodeOpenCameraError() {
        DsLog.logError(TAG, "打开相机出错");
        Toast.makeText(this, getString(R.string.open_camera_fail), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DsLog.logInfo(TAG, "onResume");
        // Runs on every resume, including the first, whether or not the permission has been
        // granted yet.
        scannerView.startCamera();
        scannerView.startSpotAndShowRect();
    }

    @Override
    protected void onPause() {
        try {
            // Exceptions from stopping are logged and swallowed, so super.onPause still runs after
            // a failure to stop.
            scannerView.stopCamera();
        } catch (Exception e) {
            DsLog.logError(TAG,e.toString());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            scannerView.onDestroy();
        } catch (Exception e) {
            DsLog.logError(TAG,e.toString());
        }
        super.onDestroy();
    }
}
