/*
 * Records a short video with the device camera, plays it back in a looping preview, then uploads
 * it over FTP and submits its stored path to a server API. The videoFile field is the shared
 * state: null means the camera is live and a recording can start, and non-null means a recording
 * exists or is in progress, so capture, pause, resume and permission handling all branch on it. A
 * countdown driven by delayed handler messages ends recording once it drops below zero, about 81
 * seconds after the start, and showPreview then swaps the camera for playback. The upload runs on
 * a background thread that reports progress, failure and success back through the same handler
 * into onResponse.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.ActionUrl;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.FtpUploader;
import com.belvivo.dataschool.util.UploadResult;
import com.belvivo.dataschool.util.ViewUtil;
import com.wonderkiln.camerakit.CameraView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TakeVideoActivity extends CommonActivity {
    private static final String TAG = TakeVideoActivity.class.getSimpleName();

    private CameraView cameraView = null;
    /**
     * Volatile because the upload thread reads it while the UI thread sets and clears it; cancel
     * resets it to null to return to live capture.
     */
    private volatile File videoFile = null;
    private TextView countdownText = null;
    private ImageView switchCameraButton = null;
    private ImageView checkButton = null;
    private ImageView cancelButton = null;

    private View takeButtonContainer = null;

    private VideoView videoView = null;

    /**
     * Seconds left in the recording. The upload thread reads it to report the recorded length as
     * 80 minus this value.
     */
    private volatile int countdown = 0;

    private Dialog dialog = null;

    /**
     * Created in uploadVideo and dismissed and nulled by onResponse; the null checks there stop
     * updates after dismissal.
     */
    private volatile ProgressDialog progressDialog = null;

    /**
     * Built from the "url" intent extra in onCreate; supplies the upload folder module, the submit
     * URL and the extra request parameters.
     */
    private ActionUrl userInfo;

    /**
     * Starts the camera only when every permission was granted and no recording exists, so a
     * granted result never replaces a preview; any denial opens the settings page for the
     * requested permissions instead.
     */
    private void handleVideoPermissionResult(String[] permissions, int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleVideoPermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            if (videoFile == null) {
                cameraView.start();
            }
        } else {
            showPermissionSettingPage(permissions);
        }
    }

    private void captureVideo() {
        // A second tap while recording ends it early and moves to the preview.
        if (videoFile != null) {
            showPreview();
        } else {
            // Hidden so the camera facing cannot change while a recording is running; the cancel
            // button shows it again.
            switchCameraButton.setVisibility(View.GONE);
            cameraView.setVideoQuality(0);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The file name is the current time to the second, for example <timestamp>.mp4 inside
            // the public DCIM folder.
            String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + sdf.format(Calendar.getInstance().getTime()) + ".mp4";
            File fdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!fdir.exists()) {
                fdir.mkdirs();
            }
            // Set before capture starts so tickCountdown and onPause see that a recording is in
            // progress.
            videoFile = new File(fileName);
            cameraView.captureVideo(videoFile);
            countdown = 80;
            countdownText.setText(String.valueOf(countdown));
            // Schedules the first tick one second later; each tick schedules the next.
            handler.sendEmptyMessageDelayed(90002, 1000);
        }
    }

    /**
     * Stops silently when the recording was cancelled. Example: from 80, the tick at 80 seconds
     * shows 0 and schedules another; the next tick makes it -1 and ends the recording.
     */
    private void tickCountdown() {
        if (videoFile == null) return;
        countdown--;
        if (countdown >= 0) {
            handler.sendEmptyMessageDelayed(90002, 1000);
            countdownText.setText((countdown >= 0) ? String.valueOf(countdown) : "");
        } else {
            // Clamped to zero so the submitted duration becomes 80 - 0 = 80 seconds rather than
            // 81.
            countdown = 0;
            showPreview();
        }
    }

    /**
     * Applies fixed sizes and margins to the capture button, countdown text and the check, cancel
     * and switch buttons through the inherited layout helpers; called once from onCreate after the
     * views are found.
     */
    private void layoutViews() {
        View rootView = findViewById(android.R.id.content);
        layoutView(720, rootView, R.id.take_btn_container, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.take_btn, 100, 100, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(720, rootView, R.id.countdown_textView, 34, null);
        layoutView(720, rootView, R.id.check_btn, 110, 110, 40, 0, 0, 0, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.cancel_btn, 110, 110, 0, 0, 40, 0, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.camera_switch_btn, 110, 110, 0, 30, 30, 0, 0, 0, 0, 0);
    }

    private void uploadVideo() {
        // Playback is stopped first; a failure here is only logged so the upload still proceeds.
        try {
            videoView.stopPlayback();
        } catch (Exception e) {
            DsLog.logError(TAG, "mVideoView.stopPlayback(), " + e.toString());
        }
        // Horizontal from 0 to 100 and not cancelable; onResponse moves it with the arg1 of each
        // 90001 message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.upload_video_hint));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The uploader receives the handler, so its messages reach onResponse on the UI
                // thread.
                FtpUploader uploader = new FtpUploader(TakeVideoActivity.this, handler);
                try {
                    // Host and port come from the "Preference" shared preferences, with defaults
                    // when unset.
                    uploader.connectAndLogin(getSharedPreferences("Preference", 0).getString("FtpHost", "203.0.113.10"), getSharedPreferences("Preference", 0).getInt("FtpPort", 21), "ftp_user", "YOUR_FTP_PASSWORD");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String fileName = sdf.format(Calendar.getInstance().getTime()) + ".mp4";
                    // Builds module/member/user/file, using "Temp" when the URL has no module,
                    // e.g. Temp/<member>/<user>/<timestamp>.mp4; this path is what gets submitted
                    // to the server.
                    String storePath = String.format("%s/%s/%s/%s",
                            userInfo.hasModule() ? userInfo.getParams().get("Module") : "Temp",
                            AppHelper.getMemberRefId(TakeVideoActivity.this),
                            AppHelper.getUserInfo(TakeVideoActivity.this).getUserId(),
                            fileName);
                    UploadResult result;
                    result = uploader.upload(videoFile.getAbsolutePath(), storePath);
                    // Both a resumed and a fresh upload count as success and lead to the API
                    // submission.
                    if (result == UploadResult.Upload_From_Break_Success || result == UploadResult.Upload_New_File_Success) {
                        // The reply comes back to onResponse as code 64; the duration is 80 -
                        // countdown, so a recording stopped with 50 left reports "30".
                        new ApiRequester(TakeVideoActivity.this).submitVideo(handler, 64, ++retryCount,
                                userInfo.getTakeVideoUrl(), storePath, String.valueOf(80 - countdown), userInfo.getParams());
                    } else {
                        // Every other upload result posts 90003, which shows the retry dialog.
                        handler.sendEmptyMessage(90003);
                    }
                } catch (IOException e) {
                    System.out.println("连接FTP出错：" + e.getMessage());
                    handler.sendEmptyMessage(90003);
                } finally {
                    try {
                        uploader.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Removing pending 90002 messages stops the countdown so no tick runs after the preview
     * appears. Called on timeout, on a second capture tap and from onPause.
     */
    private void showPreview() {
        handler.removeMessages(90002);
        cameraView.stopVideo();
        countdownText.setText("");
        cameraView.stop();
        cameraView.setVisibility(View.GONE);
        takeButtonContainer.setVisibility(View.GONE);
        checkButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(videoFile.getAbsolutePath()));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Loops the preview until the user confirms or cancels.
                player.setLooping(true);
                player.start();
            }
        });
    }

    /**
     * Picks the unit from floor(log base 1024 of length). Example: 1572864 bytes gives index 2,
     * and 1572864 / 1048576 = 1.5, so "1.5 MB". Zero or negative lengths give "0" with no unit.
     */
    public String formatFileSize(long length) {
        String result = null;
        int sub_string = 0;

        if (length <= 0)
            result = "0";
        else {
            sub_string = (int) Math.floor((Math.log10(length) / Math.log10(1024)));
            result = new DecimalFormat("#,##0.#").format(length / Math.pow(1024, sub_string));
            result += " " + new String[]{"B", "KB", "MB", "GB", "TB"}[sub_string];
        }

        return result;
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 90002:
                    tickCountdown();
                    break;

                case 90003:
                    // On upload failure the progress dialog is closed and a dialog offers to retry
                    // the whole upload.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    dialog = showExitDialog(getString(R.string.upload_video_error_hint), getString(R.string.continue_hint), null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The null check makes a repeated tap on the dialog start only
                                    // one upload.
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;

                                        uploadVideo();
                                    }
                                }
                            }, null);
                    break;

                case 90001:
                    if (progressDialog != null) {
                        progressDialog.setProgress(msg.arg1);
                    }
                    break;

                case 64:
                    // The submit reply: error code 10000 means success, which returns RESULT_OK
                    // and closes the activity; any other code shows the server message and keeps
                    // the preview.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (response.getErrorCode() != 10000)
                        showRemindDialog(response.getMessage());
                    else {
                        Toast.makeText(TakeVideoActivity.this, getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_btn_container:
                try {
                    // Starts a recording, or ends the current one; errors are logged rather than
                    // thrown.
                    captureVideo();
                } catch (Exception e) {
                    DsLog.logError(TAG, "captureVideo, " + e.toString());
                    e.printStackTrace();
                }
                break;

            case R.id.check_btn:
                // Checks for an active or connecting network before uploading, showing a hint when
                // there is none.
                ConnectivityManager connectivityManager = (ConnectivityManager) this
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean available = false;
                if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                    available = true;
                if (!available) {
                    showRemindDialog(getString(R.string.disconnect_hint));
                } else {
                    // Off Wi-Fi the user first sees the file size and must confirm; on Wi-Fi the
                    // upload starts at once.
                    if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        dialog = showExitDialog(getString(R.string.data_connection_cost_hint) + formatFileSize(videoFile.length()), getString(R.string.continue_hint), null,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                            dialog = null;

                                            uploadVideo();
                                        }
                                    }
                                }, null);
                    } else {
                        uploadVideo();
                    }
                }
                break;

            case R.id.cancel_btn:
                // Discards the recording: the file is deleted, videoFile is cleared and the camera
                // and capture controls return.
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
                videoFile.delete();
                videoFile = null;
                cameraView.setVisibility(View.VISIBLE);
                cameraView.start();
                checkButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.VISIBLE);
                takeButtonContainer.setVisibility(View.VISIBLE);
                break;

            case R.id.camera_switch_btn:
                // 0: back camera, 1: front camera
                if (cameraView.getFacing() == 0) {
                    cameraView.setFacing(1);
                } else {
                    cameraView.setFacing(0);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Fullscreen, and the screen is kept on so a timeout cannot interrupt recording.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_take_video);

        userInfo = new ActionUrl(getIntent().getStringExtra("url"));
        videoView = findViewById(R.id.video);
        switchCameraButton = findViewById(R.id.camera_switch_btn);
        switchCameraButton.setOnClickListener(this);
        checkButton = findViewById(R.id.check_btn);
        checkButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        countdownText = findViewById(R.id.countdown_textView);
        cameraView = findViewById(R.id.camera);
        takeButtonContainer = findViewById(R.id.take_btn_container);
        takeButtonContainer.setOnClickListener(this);
        //申请权限
        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.RECORD_AUDIO);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only permissions still missing are requested, with code 611; below Android M nothing is
        // requested because permissions are granted at install.
        if (!hasAllPermissions(permissionList)) {
            List<String> permissions = new ArrayList<>();//未授权的权限
            for (String it : permissionList) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permit = checkSelfPermission(it);
                    if (permit != 0) {//未授权
                        permissions.add(it);
                    }
                }
            }
            if (!permissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 611);
            }
        }
        // Layout runs after the views are found, since it looks them up through the content root.
        layoutViews();
    }

    @Override
    protected void onPause() {

        try {
            // Leaving during a recording ends it into the preview; otherwise only the camera is
            // released.
            if (videoFile != null && cameraView.getVisibility() == View.VISIBLE) {
                showPreview();
            } else {
                cameraView.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        DsLog.logInfo(TAG, "onRequestPermissionsResult, requestCode = " + requestCode);
        // Only code 611 is handled here; other codes go to the base class.
        switch (requestCode) {
            case 611:
                handleVideoPermissionResult(permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The camera restarts only when no recording exists, so returning to a preview keeps it on
        // screen.
        if (videoFile == null) {
            cameraView.start();
        }
    }
}
