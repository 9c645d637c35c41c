/*
 * Runs a Bluetooth LE beacon sign-in. A tap on the sign-in button checks location permissions,
 * clears earlier results and starts a scan, turning Bluetooth on first if needed. Each
 * advertisement is parsed into a BeaconInfo, and each new beacon is added to the list shown in the
 * ListView, sorted by signal strength. Each new beacon also triggers a check-in request carrying
 * this device's ID and the beacon's UUID, major and minor. onResponse matches each reply to its
 * beacon and either fills in its label and description or drops it, and a reply with Result 1 ends
 * the scan and re-enables the button. Leaving the view stops scanning and turns Bluetooth off
 * again if this fragment turned it on.
 */
package com.belvivo.dataschool;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;

import java.util.ArrayList;

public class InternSignInFragment extends com.belvivo.dataschool.common.CommonFragment {
    private static final String TAG = InternSignInFragment.class.getSimpleName();

    /**
     * Set in onCreateView and looked up again on click if still null; a null after that second
     * lookup means the hardware has no Bluetooth.
     */
    private android.bluetooth.BluetoothAdapter bluetoothAdapter = null;
    /**
     * Scan callbacks are built lazily by startLeScan, one per API path, and set back to null by
     * stopLeScan so the next scan makes fresh ones.
     */
    private android.bluetooth.BluetoothAdapter.LeScanCallback leScanCallback = null;
    private android.bluetooth.le.ScanCallback scanCallback = null;
    private TextView signInButton = null;
    private android.widget.ListView deviceListView = null;
    private InternSignInAdapter deviceListAdapter = null;
    private java.util.ArrayList<com.belvivo.dataschool.data.BeaconParser.BeaconInfo> devices = new ArrayList<com.belvivo.dataschool.data.BeaconParser.BeaconInfo>();
    // Beacons whose check-in failed in this sign-in. The scan keeps reporting them; they are not
    // tried again until the next sign-in.
    private java.util.ArrayList<String> failedAddresses = new ArrayList<String>();
    /**
     * True only when startLeScan switched Bluetooth on; onDestroyView turns Bluetooth off only in
     * that case and leaves a radio the user enabled alone.
     */
    private boolean bluetoothEnabledByApp = false;
    /**
     * Posted by startLeScan after enabling Bluetooth so the scan is tried again once the radio has
     * had time to come up; onDestroyView removes it so no scan starts after the view is gone.
     */
    private final Runnable retryScanRunnable = new Runnable() {
        @Override
        public void run() {
            startLeScan();
        }
    };

    // 扫描回调处理
    private void onDeviceFound(final android.bluetooth.BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Advertisements the parser does not accept come back as null and are ignored.
        com.belvivo.dataschool.data.BeaconParser.BeaconInfo beacon = com.belvivo.dataschool.data.BeaconParser.parse(device, rssi, scanRecord);
        if (beacon == null) {
            return;
        }
        addDevice(beacon);
        // 按照RSSI排序
        java.util.Collections.sort(devices, new java.util.Comparator<com.belvivo.dataschool.data.BeaconParser.BeaconInfo>() {
            // Strongest first: for b1 at -70 and b2 at -50, -50 - (-70) = 20 is positive, so b1
            // sorts after b2. The sort runs after every report, but entries already listed keep
            // the RSSI of their first report because addDevice does not replace them.
            @Override
            public int compare(com.belvivo.dataschool.data.BeaconParser.BeaconInfo b1, com.belvivo.dataschool.data.BeaconParser.BeaconInfo b2) {
                // 按照RSSI大小降序排列
                return b2.rssi - b1.rssi;
            }
        });
    }

    private void addDevice(com.belvivo.dataschool.data.BeaconParser.BeaconInfo device) {
        if (device == null) {
            return;
        }
        // 日志记录
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "device.name = " + device.name);
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "device.proximityUuid = " + device.uuid);
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "device.major = " + device.major);
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "device.minor = " + device.minor);
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "device.bluetoothAddress = " + device.address);
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "Device ID = " + com.belvivo.dataschool.util.AppHelper.getDeviceId(getActivity()));

        // 避免重复添加
        boolean isDuplicate = failedAddresses.contains(device.address);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).address.equals(device.address)) {
                isDuplicate = true;
                break;
            }
        }
        if (!isDuplicate) {
            devices.add(device);
            deviceListAdapter.notifyDataSetChanged();
            android.os.Bundle data = new android.os.Bundle();
            data.putString("DeviceID", com.belvivo.dataschool.util.AppHelper.getDeviceId(getActivity()));
            // Major and minor are sent zero-padded to five digits, so 42 becomes "00042";
            // onResponse builds the same strings to find the beacon a reply belongs to.
            data.putString("Major", String.format("%05d", device.major));
            data.putString("Minor", String.format("%05d", device.minor));
            data.putString("UUID", device.uuid);
            // The 80 passed here is the message code that onResponse switches on; state is
            // incremented before each request.
            new com.belvivo.dataschool.util.ApiRequester(getActivity()).studentCheckIn(handler, 80, ++state, data);
        }
    }

    // 处理用户交互后蓝牙扫描权限请求处理结果
    private void onBeaconPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reached from onRequestPermissionsResult for code 607. On a full grant it repeats the
        // reset-and-scan steps of onClick's granted path, so the two must stay in step.
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "handleBeaconScanPermissionResult, " + "isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            // 权限申请通过，则开启蓝牙扫描
            signInButton.setEnabled(false);
            signInButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray8));
            signInButton.setText(R.string.sign_in_progress);
            devices.clear();
            failedAddresses.clear();
            deviceListAdapter.notifyDataSetChanged();
            startLeScan();
        } else {
            // 权限申请没有通过，本次签到失败，同时提醒是用户开启授权
            openAppSettingsIfDenied(permissions);
        }
    }

    private void setupLayout() {
        layoutView(720, rootView, R.id.sign_in_textView, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(720, rootView, R.id.sign_in_textView, 42, null);
        layoutView(720, rootView, R.id.sign_in_status_title_container, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(720, rootView, R.id.sign_in_place_textView, 36, null);
        CommonFragment.layoutText(720, rootView, R.id.sign_in_place_status_textView, 36, null);
    }

    private void startLeScan() {
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "startLeScan, Build.VERSION.SDK_INT = "
                + android.os.Build.VERSION.SDK_INT);
        // If the radio is off it is switched on and this method runs again after 2 seconds. That
        // rerun checks isEnabled again, so it keeps enabling and rescheduling every 2 seconds
        // until the radio reports on.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            bluetoothEnabledByApp = true;
            // 启动Le扫描，需要等待"打开蓝牙"，如果蓝牙没有开启，就要等待上一个操作处理2秒，再启动
            handler.postDelayed(retryScanRunnable, 2 * 1000);
        } else {
            // Build.VERSION_CODES.LOLLIPOP : 5.0
            if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
                // On LOLLIPOP and later the BluetoothLeScanner is used, and each result goes
                // straight into onDeviceFound.
                if (scanCallback == null) {
                    scanCallback = new android.bluetooth.le.ScanCallback() {
                        @android.annotation.TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                            com.belvivo.dataschool.util.DsLog.logInfo(TAG, "onScanResult, callbackType = " + callbackType);
                            android.bluetooth.BluetoothDevice device = result.getDevice();
                            int rssi = result.getRssi();
                            byte[] scanRecord = result.getScanRecord().getBytes();
                            onDeviceFound(device, rssi, scanRecord);
                        }
                    };
                }
                // Runs on each retry or sign-in; the same callback object is reused until
                // stopLeScan clears it.
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            } else if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // On API 18 to 20 the older adapter callback is used, and each result is posted to
                // handler so that onDeviceFound runs on the handler's thread rather than the
                // thread the callback arrives on.
                if (leScanCallback == null){
                    leScanCallback = new android.bluetooth.BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final android.bluetooth.BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                            com.belvivo.dataschool.util.DsLog.logInfo(TAG, "onLeScan");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onDeviceFound(device, rssi, scanRecord);
                                }
                            });
                        }
                    };
                }
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        }
    }

    private void stopLeScan() {
        com.belvivo.dataschool.util.DsLog.logInfo(TAG, "stopLeScan, Build.VERSION.SDK_INT = "
                + Build.VERSION.SDK_INT);
        // Any exception from stopping is swallowed. The finally block clears both callbacks even
        // when the adapter was null or stopping failed, so startLeScan always builds new ones
        // after this.
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scanCallback != null) {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                    scanCallback = null;
                }
            } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (leScanCallback != null) {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                    leScanCallback = null;
                }
            }
        } catch (Exception e) {
            ;
        } finally {
            // 无论是否出错都清除扫描回调
            scanCallback = null;
            leScanCallback = null;
        }
    }

    @Override
    public void onResponse(Message msg, com.belvivo.dataschool.common.HttpResponse response) {
        try {
            switch (msg.what) {
                // Reply to a check-in sent by addDevice. The beacon is found by comparing the
                // UUID, Major and Minor strings in the message data with each listed beacon,
                // formatted as addDevice sent them; if none matches, device stays null.
                case 80: {
                    android.os.Bundle data = msg.getData();
                    // 找到需要处理签到结果的Beacon设备
                    com.belvivo.dataschool.data.BeaconParser.BeaconInfo device = null;
                    for (int i = 0; i < devices.size(); i++) {
                        if (data.getString("UUID").equals(devices.get(i).uuid)
                                && data.getString("Major").equals(String.format("%05d", devices.get(i).major))
                                && data.getString("Minor").equals(String.format("%05d", devices.get(i).minor))){
                            device = devices.get(i);
                            break;
                        }
                    }
                    // Any error code other than 10000 is a failed check-in: the server's message
                    // is shown, the beacon leaves the list and its address joins failedAddresses.
                    if (response.getErrorCode() != 10000){
                        android.widget.Toast.makeText(getActivity(), response.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
                        // 签到失败，删除该Beacon设备
                        devices.remove(device);
                        if (device != null) {
                            failedAddresses.add(device.address);
                        }
                    } else {
                        String deviceComment = com.belvivo.dataschool.common.JsonUtils.getString(response.getBody(),
                                "DeviceComment", "").trim();
                        // DeviceComment is split at the first '['. "Room A[Lab]" gives description
                        // "Room A" and label "Lab". "Room A[Lab" has no closing bracket, so the
                        // whole text becomes the description and "Lab" the label. Text without '['
                        // becomes the label only and leaves the description unchanged.
                        int deviceCommentIndex = deviceComment.indexOf("[") != -1 ? deviceComment.indexOf("["): -1;
                        // 处理该设备备注
                        if (-1 != deviceCommentIndex) {
                            if (deviceComment.endsWith("]")) {
                                device.description = deviceComment.substring(0, deviceCommentIndex);
                                device.label = deviceComment.substring(deviceCommentIndex + 1, deviceComment.length() - 1);
                            } else {
                                device.description = deviceComment;
                                device.label = deviceComment.substring(deviceCommentIndex + 1, deviceComment.length());
                            }
                        } else {
                            device.label = deviceComment;
                        }
                        // 签到成功后，停止扫描蓝牙
                        if (1 == com.belvivo.dataschool.common.JsonUtils.getInt(response.getBody(), "Result", 0)) {
                            stopLeScan();
                            signInButton.setText(R.string.sign_in_start);
                            signInButton.setEnabled(true);
                            signInButton.setBackgroundResource(R.drawable.btn_bg_blue_selector);
                            android.widget.Toast.makeText(getActivity(), deviceComment, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                    deviceListAdapter.notifyDataSetChanged();
                }
                break;
                default: break;
            }
        } catch (Exception e) {
            com.belvivo.dataschool.util.DsLog.logError(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onInitViews() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.sign_in_textView: {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // 蓝牙BLE支持最低 Android 4.3 / API 18
                    showDialog(getString(R.string.sign_in_sys_version_low));
                } else {
                    // The button is disabled while a sign-in runs, so taps during a scan do
                    // nothing.
                    if (signInButton.isEnabled()) {
                        // Check bluetooth is available or not
                        if (bluetoothAdapter == null) {
                            // A second null here means no Bluetooth hardware, and the sign-in
                            // stops with a dialog.
                            bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
                            // Device does not support Bluetooth
                            // bluetoothAdapter will be null
                            if (bluetoothAdapter == null) {
                                com.belvivo.dataschool.util.DsLog.logError(TAG,
                                        "Bluetooth is not supported on this hardware platform");
                                showDialog(getString(R.string.bluetooth_unsupported));
                                return;
                            }
                        }
                        java.util.ArrayList<String> permissions = new java.util.ArrayList<String>();
                        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                        // With both location permissions held, the list and the failed set are
                        // reset and a fresh scan starts.
                        if (checkPermissions(permissions)) {
                            signInButton.setEnabled(false);
                            signInButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray8));
                            signInButton.setText(R.string.sign_in_progress);
                            devices.clear();
                            failedAddresses.clear();
                            deviceListAdapter.notifyDataSetChanged();
                            startLeScan();
                        } else {
                            // Otherwise only the permissions still missing are collected. That
                            // happens only from API 23, where runtime checks exist; below that the
                            // list stays empty and nothing is shown.
                            java.util.ArrayList<String> list = new java.util.ArrayList<String>();
                            for (String permission : permissions) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                                        getActivity().checkSelfPermission(permission)
                                                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                    list.add(permission);
                                }
                            }
                            if (!list.isEmpty()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                    String tips = getString(R.string.permission_beacon_tips);
                                    android.app.Dialog dialog;
                                    // 607 is also the code that onRequestPermissionsResult matches
                                    // to call onBeaconPermissionResult.
                                    dialog = showPermissionDialog(tips, list, 607);
                                    dialog.show();
                                }
                            }
                        }
                    }
                }
            }
            break;
            default: break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_intern_sign_in, container, false);
        signInButton = (TextView) findViewById(R.id.sign_in_textView);
        signInButton.setOnClickListener(this);
        deviceListView = (android.widget.ListView) findViewById(R.id.sign_in_status_listView);
        // The adapter is created once per fragment instance and reused when the view is rebuilt.
        // It is built over devices, which is why each change to that list is followed by
        // notifyDataSetChanged.
        if (null == deviceListAdapter) {
            deviceListAdapter = new InternSignInAdapter(getActivity(), devices);
        }
        deviceListView.setAdapter(deviceListAdapter);
        // Arguments must be set, since getArguments() is dereferenced here.
        setTitleBar(true, getArguments().getString("Title"), null);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        setupLayout();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(retryScanRunnable);
        // The scan stops after the retry is removed, so a queued retry cannot start a new scan
        // afterwards.
        stopLeScan();
        // 禁用本APP开启的蓝牙
        if (bluetoothAdapter != null && bluetoothEnabledByApp) {
            try {
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                }
            } catch (Exception e) {
                com.belvivo.dataschool.util.DsLog.logError(TAG, "mWebView.destroy(), " + e.toString());
                e.printStackTrace();
            } finally {
                bluetoothAdapter = null;
                bluetoothEnabledByApp = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 607 comes from the beacon permission dialog in onClick; any other code goes to the base
        // class.
        switch (requestCode) {
            case 607: {
                onBeaconPermissionResult(permissions, grantResults);
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }
}
