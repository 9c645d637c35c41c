/*
 * Shows a clock based on server time and records a teacher sign-in or sign-out together with the
 * device's location. onResume requests the time with what code 38. onResponse shows it, then moves
 * the local calendar forward one second for each NOTIFY_UPDATE_TIME_MSG posted to the inherited
 * handler, until onPause removes those messages. Tapping sign in or sign out sets signType and
 * goes through the runtime permission check to requestLocation, which asks the GPS and network
 * providers for a single fix and shows a cancellable progress dialog. The first fix stops updates
 * and submits the coordinates, signType, the calendar's time and the Android ID with what code 39,
 * whose reply dismisses the dialog and shows the server's message.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TeacherSignInFragment extends CommonFragment implements LocationListener {
    /**
     * The what code for the self-reposting clock tick, kept apart from the request codes 38 and 39
     * that share the same onResponse switch.
     */
    private static final int NOTIFY_UPDATE_TIME_MSG = 90001;
    /**
     * Matched in onRequestPermissionsResult to route the location permission answer.
     */
    private static final int REQUEST_RUNTIME_PERMISSION = 609;
    private static final String TAG = TeacherSignInFragment.class.getSimpleName();
    ProgressDialog progressDialog;
    private View signInView = null, signOutView = null;
    /**
     * Holds the server time moved forward locally; the submitted sign time is taken from it, not
     * from the device clock.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView timeTextView = null;
    private TextView dateTextView = null;
    private TextView weekTextView = null;
    private ProgressBar progressBar = null;
    private View contentContainer = null;
    /**
     * "0" for sign in and "1" for sign out, set in onClick just before the location request
     * starts.
     */
    private String signType = "0";
    private LocationManager locationManager = null;
    /**
     * Cached after the first read in getAndroidId.
     */
    private String androidId = null;

    /**
     * If every requested permission is granted, location is requested; otherwise the inherited
     * openAppSettingsIfDenied handles the refusal.
     */
    private void handleLocationPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleLocationPermissionResult, isAllGranted = " + allGranted);

        if (allGranted) {
            requestLocation();
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * Reads the Android ID from the system settings once and returns the cached value after that.
     */
    private String getAndroidId() {
        if (androidId == null) {
            androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return androidId;
    }

    /**
     * If both location permissions are already held, the request goes straight ahead. Otherwise
     * only the missing ones are requested at runtime. Below API level M the loop adds nothing, so
     * no request is made.
     */
    private void requestLocationPermissions() {
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (checkPermissions(permissions)) {
            requestLocation();
        } else {
            ArrayList<String> unAuthorizedList = new ArrayList<String>();

            for (String p : permissions) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        unAuthorizedList.add(p);
                    }
                }
            }

            if (!unAuthorizedList.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] requestPermissions = new String[unAuthorizedList.size()];
                    unAuthorizedList.toArray(requestPermissions);
                    requestPermissions(requestPermissions, REQUEST_RUNTIME_PERMISSION);
                }
            }
        }
    }

    private void requestLocation() {
        DsLog.logInfo(TAG, "requestLocation");

        if (locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }

        // When GPS is off, the user is sent to the location settings and the sign flow stops; they
        // must tap again after turning it on.
        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.gps_setting_error));
            builder.setMessage(getString(R.string.turn_on_location_hint));
            builder.setPositiveButton(getString(R.string.confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int paramAnonymousInt) {
                            dialog.dismiss();
                            Intent intent = new Intent(
                                    "android.settings.LOCATION_SOURCE_SETTINGS");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
            builder.show();
        } else {
            try {
                // Removes any earlier registration so that repeated taps do not stack listeners;
                // failures are only logged.
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
            }

            try {

                // Both providers are asked for one fix. The first to arrive triggers
                // onLocationChanged, which removes this listener so the other fix is not
                // delivered. The network request has its own catch because LocationManager throws
                // IllegalArgumentException for a provider the device does not have.
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                try {
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                } catch (IllegalArgumentException e) {
                    DsLog.logError(TAG, e.toString());
                }

                // Closes a progress dialog left over from an earlier tap before showing a new one.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }

                //如果gps为打开
                String msg = getString(R.string.get_location_info);
                // The dialog can be cancelled; cancelling removes the location listener, so no
                // sign record is submitted.
                progressDialog = ProgressDialog.show(getActivity(),
                        msg, getString(R.string.please_wait), false, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                try {
                                    locationManager.removeUpdates(TeacherSignInFragment.this);
                                } catch (Exception e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        });
            } catch (SecurityException ex) {
                DsLog.logError(TAG, ex.toString());
            }
        }
    }

    /**
     * Same 720 or 1280 reference width rule as elsewhere, applied to the clock, date, weekday and
     * both sign buttons.
     */
    private void layoutViews() {
        int screenWidth = 720;
        Resources res = rootView.getResources();
        if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = 1280;
        }

        layoutText(screenWidth, rootView, R.id.time_textView, 140, null);
        layoutView(screenWidth, rootView, R.id.date_textView, 0, 0, 0, 0, 0, 0, 0, 40, 0, 40);
        layoutText(screenWidth, rootView, R.id.date_textView, 50, null);
        layoutText(screenWidth, rootView, R.id.week_textView, 50, null);
        layoutView(screenWidth, rootView, R.id.sign_in_textView, 0, 100, 20, 0, 10, 0, 0, 0, 0, 0);
        layoutText(screenWidth, rootView, R.id.sign_in_textView, 32, null);
        layoutView(screenWidth, rootView, R.id.sign_out_textView, 0, 100, 10, 0, 20, 0, 0, 0, 0, 0);
        layoutText(screenWidth, rootView, R.id.sign_out_textView, 32, null);
    }

    @Override
    public void onResponse(Message msg, HttpResponse httpResponse) {
        // 38 is the time reply started in onResume, and 39 is the sign submission started in
        // onLocationChanged.
        switch (msg.what) {
            case 38:
                // Any error code other than 10000 shows the server message and hides the spinner,
                // and the clock content stays hidden.
                if (httpResponse.getErrorCode() != 10000) {
                    showDialog(httpResponse.getMessage());
                    progressBar.setVisibility(View.GONE);
                } else {
                    try {

                        Bundle bundle = msg.getData();
                        // The server time arrives in milliseconds under the "Date" key of the
                        // message data.
                        long value = bundle.getLong("Date");
                        calendar.setTimeInMillis(value);

                        // 格式化
                        SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                        timeTextView.setText(timeSdf.format(calendar.getTime()));

                        // 格式化
                        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        dateTextView.setText(dateSdf.format(calendar.getTime()));

                        SimpleDateFormat weekSdf = new SimpleDateFormat("EEEE", Locale.CHINA);
                        weekTextView.setText(weekSdf.format(calendar.getTime()));

                        contentContainer.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        // Removes any pending tick before posting a new one, so only one
                        // one-second chain runs even when the time is fetched again.
                        handler.removeMessages(NOTIFY_UPDATE_TIME_MSG);
                        handler.sendEmptyMessageDelayed(NOTIFY_UPDATE_TIME_MSG, 1000);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                break;

            case 39:
                // The progress dialog from requestLocation is closed, and the server message is
                // shown whatever the outcome.
                progressDialog.dismiss();
                showDialog(httpResponse.getMessage());
                break;

            case NOTIFY_UPDATE_TIME_MSG:
                try {
                    // 时间前进一秒
                    calendar.add(Calendar.SECOND, 1);

                    // 格式化
                    SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                    timeTextView.setText(timeSdf.format(calendar.getTime()));

                    // 格式化
                    SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    dateTextView.setText(dateSdf.format(calendar.getTime()));

                    SimpleDateFormat weekSdf = new SimpleDateFormat("EEEE", Locale.CHINA);
                    weekTextView.setText(weekSdf.format(calendar.getTime()));

                    // Reposts itself, so the display advances once per second from the last server
                    // time until onPause removes the message.
                    handler.sendEmptyMessageDelayed(NOTIFY_UPDATE_TIME_MSG, 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            default:
                break;
        }
    }

    @Override
    public void onInitViews() {
        // The title comes from the "Title" argument.
        setTitleBar(true, getArguments().getString("Title"), null);
        layoutViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Clicks on any other view return after the inherited handling and start no location
        // request.
        switch (v.getId()) {
            case R.id.sign_in_textView:
                signType = "0";
                break;

            case R.id.sign_out_textView:
                signType = "1";
                break;

            default:
                return;
        }

        // The location permission check starts the flow that ends with a submission in
        // onLocationChanged.
        requestLocationPermissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_teacher_sign_in, container, false);
        progressBar = (ProgressBar) findViewById(R.id.teacher_sign_in_progressBar);
        contentContainer = findViewById(R.id.content_container);
        timeTextView = (TextView) findViewById(R.id.time_textView);
        dateTextView = (TextView) findViewById(R.id.date_textView);
        weekTextView = (TextView) findViewById(R.id.week_textView);
        signInView = findViewById(R.id.sign_in_textView);
        signInView.setOnClickListener(this);
        signOutView = findViewById(R.id.sign_out_textView);
        signOutView.setOnClickListener(this);

        setTitleBar(true, getArguments().getString("Title"), null);
        layoutViews();
        return rootView;
    }

    /**
     * Stops location updates and drops the manager, so requestLocation fetches it again the next
     * time.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onLocationChanged(Location location) {
        //移除位置变化监听
        try {
            // The first fix ends listening on both providers; a failure here is ignored so that
            // the submission still goes ahead.
            locationManager.removeUpdates(this);
        } catch (Exception ex) {
        }

        try {

            String msg = "Got New Location of provider:" + location.getProvider();
            DsLog.logInfo(TAG, msg);
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            String data = "onLocationChanged (" + longitude + ", " + latitude + ")";
            DsLog.logInfo(TAG, data);
            // Shows the raw longitude and latitude pair on screen.
            TextView textView = (TextView) findViewById(R.id.gps_textView);
            textView.setVisibility(View.VISIBLE);
            String data2 = "(" + longitude + ", " + latitude + ")";
            textView.setText(data2);

            // Increments the inherited state counter and passes it along with the request, as
            // onResume does.
            ++state;
            ApiRequester requester = new ApiRequester(getActivity());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // Formatted as yyyy-MM-dd HH:mm:ss from the server-based calendar.
            String signTime = sdf.format(calendar.getTime());
            requester.submitTeacherSignIn(handler, 39, state,
                    String.valueOf(longitude), String.valueOf(latitude), signType, signTime, getAndroidId());
        } catch (Exception ex) {
            // Any failure while reading the fix or building the request closes the progress dialog
            // and shows a location error message instead.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception exx) {
                }
            }

            showDialog("定位错误");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the clock while paused; onResume fetches the time again and a successful reply
        // starts a new chain.
        handler.removeMessages(NOTIFY_UPDATE_TIME_MSG);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_RUNTIME_PERMISSION is handled here; any other code goes to the superclass.
        switch (requestCode) {
            case REQUEST_RUNTIME_PERMISSION:
                handleLocationPermissionResult(permissions, grantResults);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only when the user visible hint is true. The content is hidden behind the progress
        // bar until the code 38 reply arrives.
        if (this.getUserVisibleHint()) {
            ++state;
            ApiRequester requester = new ApiRequester(getActivity());
            requester.openBaiduPage(handler, 38, state);
            contentContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
