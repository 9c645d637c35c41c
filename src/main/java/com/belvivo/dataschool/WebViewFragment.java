/*
 * Hosts a JavaScript-enabled WebView and connects its page to native features: file inputs, album
 * and camera uploads, voice recording, QR scanning, Bluetooth beacon sign-in, batch cloud uploads,
 * sharing and downloads. updateNoticeMenu parses each URL into classUrlConfig. That one call
 * rebuilds the title-bar commands and decides whether a navigation opens a native fragment instead
 * of loading the page. Page alerts, title-bar buttons and popup items all lead to
 * handleNativeCommand. Most commands end in startActivityForResult or a permission request, whose
 * codes come back through onActivityResult and onRequestPermissionsResult. Background work reports
 * through the shared handler into onResponse, and fields carry callbacks, download details and
 * upload state across these round trips.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.ActionUrl;
import com.belvivo.dataschool.data.BeaconParser;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.OssConfig;
import com.belvivo.dataschool.qrcodescanner.CaptureFragment;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.FileSizeUtil;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecord;
import com.belvivo.dataschool.upload.OssImageUploader;
import com.darsh.multipleimageselect.models.Image;
import com.jaiselrahman.filepicker.activity.FilePickerActivity;
import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

public class WebViewFragment extends CommonFragment {
    private static final String TAG = WebViewFragment.class.getSimpleName();
    private FrameLayout webContainer = null;
    private WebView webView = null;
    private ProgressBar loadingBar;
    private Dialog currentDialog = null;
    private VoiceInputView voiceInputView = null;
    private ArrayList<String> menuItems = new ArrayList<>();
    private ProgressDialog loadingDialog;
    /**
     * Parsed form of the most recently seen URL. It is replaced on every updateNoticeMenu call, so
     * upload URLs, request params and the native-screen checks always describe the latest
     * navigation, not the start page.
     */
    private ActionUrl classUrlConfig;
    /**
     * Sent as the Referer header on loads that use extraHeaders. onCreateView declares a local
     * variable with the same name, so only this.baseUrl reaches the header.
     */
    private String baseUrl = "http://classcard.portal.example";
    /**
     * Stays null when the start URL opens a native screen. The scan and beacon result loads fall
     * back to a plain loadUrl while it is null.
     */
    private Map<String, String> extraHeaders;
    /**
     * Pending answers to the page's file input: filePathCallback for onShowFileChooser's Uri
     * array, uploadCallback for the single-Uri openFileChooser path. Each is answered once and
     * then nulled, so a later activity result is not delivered to a request that is already
     * finished.
     */
    private ValueCallback<Uri[]> filePathCallback = null;
    private ValueCallback<Uri> uploadCallback = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Scan callbacks for the pre-Lollipop and the Lollipop-or-later scan APIs. Whichever one is
     * non-null marks the scan that stopLeScan has to stop.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Beacons collected in one scan window. Entries are unique by address and sorted strongest
     * signal first, and the list is cleared each time a scan starts.
     */
    private ArrayList<BeaconParser.BeaconInfo> beaconDevices = new ArrayList<>();
    private ScanCallback scanCallback = null;
    /**
     * True only when startLeScan turned the radio on itself. onDestroyView switches Bluetooth off
     * only in that case, so an adapter the user had enabled stays on.
     */
    private boolean bluetoothEnabledByApp = false;
    /**
     * The download waiting for confirmation. It is kept in fields so the permission result for
     * request code 605 can resume the same download once storage access is granted.
     */
    private String downloadUrl = "";
    private String downloadFileName = "";
    private String downloadMimeType = "";
    /**
     * The intent behind the third upload option. It is stored because the permission handlers for
     * codes 612 and 613 launch it after the grant arrives, long after the dialog that created it.
     */
    private Intent chooserIntent = null;

    /**
     * State of a batch upload started by a NousOss alert. These fields are volatile because the
     * worker thread in uploadNextFile reads mediaFiles and uploadConfig and appends to
     * uploadedPaths while the main thread drives the chain.
     */
    private volatile OssConfig uploadConfig = null;
    private volatile ArrayList<MediaFile> mediaFiles = null;
    private volatile ArrayList<String> uploadedPaths = null;
    private ProgressDialog uploadProgressDialog = null;
    /**
     * The raw NousOss alert text, kept so handleOssPermissionResult can run openOssPicker again
     * with the same parameters once permission is granted.
     */
    private String pendingOssParams = null;

    /**
     * Routes every activity result in three stages, each of which returns. First, the batch-upload
     * picker result (614) is handled. Next, while a page file request is pending, any result is
     * turned into that callback's answer. Only when neither callback is set do the native flows
     * below see the result, and then only if it is RESULT_OK.
     */
    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DsLog.logInfo(TAG, "onActivityResult, requestCode= " + requestCode + ", resultCode = " + resultCode);

        if(requestCode == 614 && resultCode == Activity.RESULT_OK && data != null) {
            mediaFiles = data.getParcelableArrayListExtra("MEDIA_FILES");
            boolean isContinue = true;
            // Rejects the whole selection if any video is larger than 30 * 1024 * 1024 =
            // 31,457,280 bytes. A 40 MB video clears the list and shows the limit. A 40 MB image
            // passes, because only media type 3 is checked.
            for(int i=0; i < mediaFiles.size(); i++) {
                MediaFile mediaFile = mediaFiles.get(i);
                // type 3 is a video
                if(mediaFile.getMediaType() == 3) {
                    if(mediaFile.getSize() > 30 * 1024 * 1024) {
                        DsLog.logInfo(TAG, "mediaFile.getSize() = " + mediaFile.getSize());
                        mediaFiles.clear();
                        isContinue = false;
                        showDialog(String.format(getString(R.string.video_too_large), mediaFile.getName(), FileSizeUtil.formatFileSize(30 * 1024 * 1024L)));
                        break;
                    }
                }
            }
            if (isContinue){
                // Starts the upload chain at index 0. uploadNextFile then moves one step forward
                // for each success message until it passes the end.
                if(mediaFiles.size() > 0) {
                    uploadNextFile(0);
                }
            }
            return;
        }

        if(uploadCallback != null || filePathCallback != null) {
            // Holds at most one Uri. Request codes not handled below leave results[0] null, so the
            // page receives a null answer.
            Uri[] results = new Uri[1];
            // For code 600 the first element of the "images" extra becomes the file. Any further
            // selections are not passed to the page.
            if (requestCode == 600) {
                if(resultCode == Activity.RESULT_OK) {
                    ArrayList<Image> uploadImages = data.getParcelableArrayListExtra("images");
                    Image uploadImage = uploadImages.get(0);
                    results[0] = Uri.fromFile(new File(uploadImage.path));
                }
            } else if (requestCode == 601) {
                if(resultCode == Activity.RESULT_OK) {
                    // The camera result is read from the shared temp photo file. A missing file
                    // leaves the slot null, so the page gets null instead of a Uri that points to
                    // nothing.
                    File photoFile = AppHelper.getTempPhotoFile();
                    if(photoFile == null || !photoFile.exists()) {
                        photoFile = null;
                    }
                    if(photoFile != null) {
                        results[0] = Uri.fromFile(photoFile);
                    }
                }
            } else if (requestCode == 902) {
                if(resultCode == Activity.RESULT_OK && data != null) {
                    results[0] = data.getData();
                }
            } else if (requestCode == 903) {
                // parseResult can give null or several Uris. The null case is answered with null
                // below.
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }

            // The single-Uri callback receives only the first result. The array callback gets the
            // whole array when its first entry is non-null and null otherwise. Either callback is
            // then cleared so the next file request starts fresh.
            if(uploadCallback != null) {
                uploadCallback.onReceiveValue(results[0]);
                uploadCallback = null;
            } else if(filePathCallback != null) {
                if (results != null) {
                    Uri result = results[0];
                    if (result == null)
                        filePathCallback.onReceiveValue(null);
                    else
                        filePathCallback.onReceiveValue(results);
                } else
                    filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            return;
        }

        // The native flows below ignore cancelled or failed results.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            // The page config turns the scanner text into a URL. That URL is loaded with the same
            // headers as ordinary navigation, and the menu is rebuilt for it.
            if (requestCode == 900 && data != null) {
                String scanResult = data.getStringExtra("result");
                DsLog.logInfo(TAG, "QR Code Scan Result = " + scanResult);
                if(classUrlConfig != null) {
                    String url = classUrlConfig.buildScanResultUrl(scanResult, getActivity());
                    DsLog.logInfo(TAG, "URL = " + url);
                    if (extraHeaders != null) {
                        webView.loadUrl(url, extraHeaders);
                    } else {
                        webView.loadUrl(url);
                    }
                    updateNoticeMenu(url);
                }
            } else if (requestCode == 600 && data != null) {
                // A blocking progress dialog stays on screen while the images are compressed on
                // the thread pool. onResponse dismisses it when the submit reply with code 27
                // arrives.
                loadingDialog = ProgressDialog.show(getActivity(), "\u4e0a\u4f20\u4e2d", "\u8bf7\u7a0d\u5019");
                loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                ArrayList<Image> uploadImages = data.getParcelableArrayListExtra("images");
                new ImageCompressTask(uploadImages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (requestCode == 601) {
                // Returns quietly if the camera left no file behind.
                File photoFile = AppHelper.getTempPhotoFile();
                if(photoFile == null || !photoFile.exists()) {
                    return;
                }
                if(filePathCallback != null) {
                    Uri[] results = new Uri[1];
                    results[0] = Uri.fromFile(photoFile);
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                } else if(uploadCallback != null) {
                    uploadCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
                    uploadCallback = null;
                } else {
                    // With no page callback pending, the captured photo is wrapped as a
                    // one-element Image list. It then goes through the same compress-and-submit
                    // path as album images.
                    loadingDialog = ProgressDialog.show(getActivity(), "\u4e0a\u4f20\u4e2d", "\u8bf7\u7a0d\u5019");
                    loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ArrayList<Image> uploadImages = new ArrayList<Image>();
                    uploadImages.add(new Image(0, "", photoFile.getAbsolutePath(), true));
                    new ImageCompressTask(uploadImages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (requestCode == 901) {
                // After the video screen returns, the page is force-reloaded so it can show the
                // new state.
                webView.loadUrl("javascript:window.location.reload( true )");
            }
        } catch (Exception e) {
            e.printStackTrace();
            DsLog.logError(TAG, "onActivityResult, Exception = " + e.toString());
        }
    }

    /**
     * The text buttons pass their own label to handleNativeCommand, so a button's text must match
     * one of the command strings exactly. The image button opens a popup of the current menuItems,
     * and each item is dispatched the same way.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_btn:
            case R.id.title_right_second_btn:
                TextView textView = (TextView) v;
                String itemText = textView.getText().toString();
                DsLog.logInfo(TAG, "onClick, text = " + itemText);
                handleNativeCommand(itemText);
                break;
            case R.id.title_back_btn:
                // 处理返回按钮事件
                if (voiceInputView != null && voiceInputView.getVisibility() == View.VISIBLE) {
                    voiceInputView.setVisibility(View.GONE);
                }
                goBackOrExit();
                break;
            case R.id.title_right_image_btn:
                PopupMenu popUpMenu = new PopupMenu(getActivity(), v);
                for(int i=0; i<menuItems.size(); i++) {
                    popUpMenu.getMenu().add(menuItems.get(i));
                }
                popUpMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String itemText = item.getTitle().toString();
                        handleNativeCommand(itemText);
                        return true;
                    }
                });
                popUpMenu.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v instanceof WebView) {
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                DsLog.logInfo(TAG, result.getExtra());
                String mimeType = null;
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(result.getExtra());
                if (fileExtension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                }
                if (mimeType == null) {
                    mimeType = "image/*";
                }
                handleDownloadUrl(result.getExtra(), mimeType);
            }
        }
    }

    /**
     * Builds the page host. Without arguments only the inflated layout is returned: no WebView,
     * listener or receiver is set up. Otherwise it configures the WebView and its clients, and
     * decides from the start URL whether to open a native screen or load the page. It registers
     * the download receiver that onDestroyView unregisters and wires up voice input and the
     * context menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        Bundle bundle  = getArguments();
        if(bundle == null) {
            return rootView;
        }

        loadingBar = (ProgressBar) findViewById(R.id.webView_loading);
        webContainer = (FrameLayout) findViewById(R.id.webView_container);
        webView = (WebView)findViewById(R.id.webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later the WebView blocks mixed HTTP and HTTPS content by default. This
            // allows it.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Only connect, timeout and host-lookup failures replace the page with the
                        // bundled error image. The current raw URL is passed as the history URL.
                        // Other errors keep the WebView's default handling.
                        DsLog.logInfo(TAG, "onReceivedError, errorCode = " + errorCode);
                        if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
                            webView.loadDataWithBaseURL("file:///android_asset/", "<html><body><table width=100% height=100%><tr style=\"text-align: center; vertical-align: middle;\"><td><img src=\"network_error.png\" width=60% /></td></tr></table></body></html>", "text/html", "utf-8", classUrlConfig.getRawUrl());
                        }
                        else {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                        }
                    }

                    /**
                     * Android 6.0以上捕获错误
                     * @param view
                     * @param request
                     * @param error
                     */
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        DsLog.logInfo(TAG, "onReceivedError, errorCode = " + error.getErrorCode());
                        int errorCode = error.getErrorCode();
                        if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
                            webView.loadDataWithBaseURL("file:///android_asset/", "<html><body><table width=100% height=100%><tr style=\"text-align: center; vertical-align: middle;\"><td><img src=\"network_error.png\" width=60% /></td></tr></table></body></html>", "text/html", "utf-8", classUrlConfig.getRawUrl());
                        }
                        else {
                            super.onReceivedError(view, request, error);
                        }
                    }

                    @TargetApi(24)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        shouldOverrideUrlLoading(view, request.getUrl().toString());
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        DsLog.logInfo(TAG, "shouldOverrideUrlLoading, " + url);
                        // Phone, SMS, MMS and weixin: links are handed to another app. If no app
                        // can handle the link, the error is only logged and the page stays where
                        // it is.
                        if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:")
                                || url.startsWith("mms:") || url.startsWith("mmsto:") || url.startsWith("weixin:")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                DsLog.logError(TAG, "shouldOverrideUrlLoading, " + e.toString());
                            }
                            return true;
                        }

                        // This must come before the checks below. It replaces classUrlConfig with
                        // the config of the new URL, which is what isOpenShake and the sport
                        // checks read.
                        updateNoticeMenu(url);

                        // URLs flagged this way open a native fragment in place of this one
                        // instead of loading in the WebView.
                        if (classUrlConfig.isOpenShake()){
                            openShakeFragment();
                        }else if (classUrlConfig.isAppModelStpe()){
                            openSportTestFragment();
                        }else if (classUrlConfig.isAppModelStpebmi()){
                            openSportHeightWeightFragment();
                        }else{
                            // extraHeaders carries the Referer. It is null when the start URL
                            // opened a native screen.
                            if (extraHeaders != null){
                                webView.loadUrl(url, extraHeaders);
                            }else{
                                webView.loadUrl(url);
                            }
                        }
                        return true;
                    }
                });

        webView.setWebChromeClient(new WebChromeClient() {
            // Alerts double as a command channel from the page. Recognized commands run natively.
            // Any other message is shown in a dialog whose button closes it and goes back.
            // result.cancel() is always called, so the page's alert() call returns at once instead
            // of waiting.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if(!handleJsAlert(message)){
                    dismissDialog();
                    currentDialog = showRemindDialog(message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            goBackOrExit();
                        }
                    });
                }
                result.cancel();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                DsLog.logInfo(TAG, "onProgressChanged, newProgress = " + newProgress);
                loadingBar.setProgress(newProgress);
                if (newProgress == 100){
                    loadingBar.setVisibility(View.GONE);
                }else if (loadingBar.getVisibility() == View.GONE){
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }

            // Keeps the page's callback and the system chooser intent, then offers three options:
            // position 0 opens the album, 1 the camera, and anything else the system chooser,
            // which needs READ_EXTERNAL_STORAGE first. Returning true tells the WebView the
            // request is handled, so the callback must be answered later by onActivityResult or
            // the cancel button.
            @TargetApi(21)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                DsLog.logInfo(TAG, "onShowFileChooser");
                filePathCallback = valueCallback;
                chooserIntent = fileChooserParams.createIntent();
                ArrayList<String> items = new ArrayList<String>();
                String[] menuItems = getResources().getStringArray(R.array.webview_upload_array);
                for(int i=0; i<menuItems.length; i++) {
                    items.add(menuItems[i]);
                }
                dismissDialog();
                currentDialog = showListDialog(getString(R.string.select_upload_method), items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        dismissDialog();
                        if (arg2 == 0) {
                            openAlbum(1);
                        } else if (arg2 == 1) {
                            openCamera();
                        } else {
                            ArrayList<String> permissionList = new ArrayList<String>();
                            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            if(checkPermissions(permissionList)) {
                                startActivityForResult(chooserIntent, 903);
                            } else {
                                ArrayList<String> permissions = new ArrayList<String>();
                                for(String permission : permissionList) {
                                    if(Build.VERSION.SDK_INT>=23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                        permissions.add(permission);
                                    }
                                }
                                // The request uses code 613, whose handler starts chooserIntent
                                // with request code 903 after the grant.
                                if(!permissions.isEmpty() && Build.VERSION.SDK_INT>=23) {
                                    requestPermissions(permissions.toArray(new String[permissions.size()]), 613);
                                }
                            }
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling still answers the page, with null, and drops the callback.
                        dismissDialog();
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    }
                });
                return true;
            }

            // Has no @Override because WebChromeClient does not declare it publicly. Older WebView
            // versions call it with a single-Uri callback, which goes to showUploadMethodDialog.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture){
                DsLog.logInfo(TAG, "openFileChooser");
                showUploadMethodDialog(valueCallback, acceptType, capture);
            }

        });

        // This local variable hides the baseUrl field. The start URL comes from the "url" argument
        // and drives the first menu build and the choice of native screen.
        String baseUrl = bundle.getString("url");
        DsLog.logInfo(TAG, "bundle.getString(KEY_URL) = " + baseUrl);
        DsLog.logInfo(TAG, " URLEncoder.encode(url) = " + URLEncoder.encode(baseUrl));
        updateNoticeMenu(baseUrl);

        if (classUrlConfig.isOpenShake()){
            openShakeFragment();
        }else if (classUrlConfig.isAppModelStpe()){
            openSportTestFragment();
        }else if (classUrlConfig.isAppModelStpebmi()){
            openSportHeightWeightFragment();
        }else{
            // The Referer uses the field this.baseUrl, not the start URL.
            extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", this.baseUrl);
            // The first load is posted 10 ms later and reads the URL from the arguments again when
            // it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle  = getArguments();
                    String baseUrl = bundle.getString("url");
                    webView.loadUrl(baseUrl, extraHeaders);

                }
            }, 10);
        }

        // 让整个页面获取焦点
        webView.setFocusableInTouchMode(true);
        // Focus lets the key listener below receive the back key.
        webView.requestFocus();
        // 设置键盘监听
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 有事件 && 按下的是返回键
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key-down of back is handled here, so a back press walks the WebView
                    // history before leaving. Returning false lets every other key reach the page.
                    goBackOrExit();
                    return true;
                }
                return false;
            }
        });

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Paired with the unregisterReceiver call in onDestroyView.
        getActivity().registerReceiver(downloadReceiver, filter);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // When the server gives no type, the type is guessed from the URL's extension. The
                // guess can still be null.
                if (TextUtils.isEmpty(mimetype)) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                }
                DsLog.logInfo(TAG, "mimeType = " + mimetype);
                handleDownloadUrl(url, mimetype);
            }
        });

        voiceInputView = (VoiceInputView) findViewById(R.id.conversation_voiceInputView);
        voiceInputView.setBtnSpeakBackground(R.drawable.btn_voice_bg_blue_selector);
        voiceInputView.setBtnSpeakFontColor(Color.WHITE);
        voiceInputView.setOnRecordDownLister(this);

        layoutView(720, rootView, R.id.conversation_voiceInputView, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.webView_loading, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0);

        // Needed for onCreateContextMenu to fire on a long-press of the WebView.
        registerForContextMenu(webView);

        return rootView;
    }

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                    //使用ContentProvider通过downloadId查询下载的文件路径
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL){
                            String downloadTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                            Toast.makeText(getActivity(), String.format(getString(R.string.download_success), downloadTitle), Toast.LENGTH_SHORT).show();
                            String downloadPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            downloadPath = downloadPath.replace("file://", "");
                            String mimeType = AppHelper.getMimeType(getActivity(), Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));

                            DsLog.logInfo(TAG, downloadPath);
                            DsLog.logInfo(TAG, downloadTitle);
                            DsLog.logInfo(TAG, mimeType);

                            MediaScannerConnection.scanFile(getActivity(), new String[] {downloadPath}, TextUtils.isEmpty(mimeType) ? null : new String[] {mimeType},
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            DsLog.logInfo(TAG, "ExternalStorage, Scanned " + path);
                                            DsLog.logInfo(TAG, "ExternalStorage, uri=" + uri);
                                        }
                                    });
                        }
                    }
                    // Closed whether or not a row matched the id.
                    cursor.close();
                }
            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
                e.printStackTrace();
            }
        }
    };

    /**
     * Tears down in this order: unregister the receiver, then detach, destroy and null the
     * WebView. The delayed Bluetooth retry checks webView for null and so stops once it is gone.
     * Then any beacon scan stops, and Bluetooth is switched off only if this fragment switched it
     * on. The Bluetooth fields are reset in finally even when disabling throws.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver(downloadReceiver);

        try {
            if(webView != null) {
                webContainer.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch(Exception ex) {
            DsLog.logError(TAG, "mWebView.destroy(), " + ex.toString());
            ex.printStackTrace();
        }

        stopLeScan();
        if (bluetoothAdapter != null && bluetoothEnabledByApp) {
            try {
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                }
            } catch(Exception e) {
                DsLog.logError(TAG, "onDestroyView, " + e.toString());
                e.printStackTrace();
            } finally {
                bluetoothAdapter = null;
                bluetoothEnabledByApp = false;
            }
        }
    }

    /**
     * Pauses the WebView before the fragment itself pauses. onResume works in the opposite order.
     */
    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
        return;
    }

    /**
     * Maps each request code to the flow that asked for it: 612 and 613 the file chooser, 614 the
     * batch-upload picker, 605 a confirmed download, 607 beacon sign-in, and 610 voice input.
     * Unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case 612:
                handleChooserPermissionResult(permissions, grantResults);
                break;
            case 613:
                handleReadFilePermissionResult(permissions, grantResults);
                break;
            case 614:
                handleOssPermissionResult(permissions, grantResults);
                break;
            case 605:
                handleFileDownloadPermissionResult(permissions, grantResults);
                break;
            case 607:
                handleBeaconPermissionResult(permissions, grantResults);
                break;
            case 610:
                handleAudioPermissionResult(permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        return;
    }

    /**
     * New dialogs are stored in currentDialog after this runs, so only the latest one is tracked.
     * Errors while dismissing are ignored, and the field is always cleared.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
            } finally {
                currentDialog = null;
            }
        }
    }



    /**
     * Goes back one step in WebView history. If the entry it lands on has an original URL starting
     * with data:text, it calls itself again to skip that entry too. Otherwise it rebuilds the menu
     * for the restored URL and hides voice input. When no history is left, the activity handles
     * back.
     */
    private void goBackOrExit() {
        DsLog.logInfo(TAG, "mWebView.canGoBack()  = "  + webView.canGoBack());
        DsLog.logInfo(TAG, "mWebView.canGoBack(), mWebView.getOriginalUrl() = "  + webView.getOriginalUrl());
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
            DsLog.logInfo(TAG, "After mWebView.canGoBack(), mWebView.getOriginalUrl() = "  + webView.getOriginalUrl());
            if(webView.getOriginalUrl().startsWith("data:text")) {
                goBackOrExit();
            } else {
                updateNoticeMenu(webView.getOriginalUrl());
                voiceInputView.setVisibility(View.GONE);
            }
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Rebuilds the title-bar commands from the WebView's current URL.
     */
    @Override
    public void onInitViews() {
        this.updateNoticeMenu(webView.getUrl());
    }

    /**
     * Parses url into classUrlConfig and rebuilds the command list. Refresh always comes first,
     * then a homework or confirm entry from the "notice_type" argument, then capability entries
     * only when the "type" argument is 3, and share last. Example: refresh plus confirm shows
     * confirm as the one button. Refresh, scan and photo use the five-argument title bar, whose
     * image button pops up this whole list.
     */
    private void updateNoticeMenu(String url) {
        menuItems.clear();
        menuItems.add(getString(R.string.refresh));

        Bundle bundle  = getArguments();
        classUrlConfig = new ActionUrl(url);
        String noticeType = bundle.getString("notice_type","");

        // A teacher profile gets the checking entry and anyone else the submit entry. The match is
        // a substring test against the localized homework label.
        if (noticeType.contains(getString(R.string.homework))){
            if (AppHelper.getSchoolProfile(getActivity()).isTeacher()){
                menuItems.add(getString(R.string.homework_check));
            }else{
                menuItems.add(getString(R.string.homework_submit));
            }
        }else if(noticeType.contains(CaptureFragment.class.getSimpleName())){
            menuItems.add(getString(R.string.confirm));
        }

        if (3 == bundle.getInt("type", 0)) {
              if(classUrlConfig.hasScanFlag()) {
                menuItems.add(getString(R.string.scan));
            }
            if(classUrlConfig.hasTakePic()) {
                menuItems.add(getString(R.string.photo));
            }
            if(classUrlConfig.hasTakeVoice()) {
                menuItems.add(getString(R.string.voice));
            }
            if(classUrlConfig.hasTakeVideo()) {
                menuItems.add(getString(R.string.take_video));
            }
            // Shake is offered only when the URL has the end flag and is not itself a URL that
            // opens the shake screen.
            if(classUrlConfig.hasShakeEnd() && !classUrlConfig.isOpenShake()) {
                menuItems.add(getString(R.string.shake));
            }
            if(classUrlConfig.hasTakeIbeacon()) {
                menuItems.add(getString(R.string.ibeacon_sign_in));
            }
        }
        if(classUrlConfig.hasShareFlag()) {
            menuItems.add(getString(R.string.share));
        }

        if(menuItems.size() == 0) {
            setTitleBar(true, bundle.getString("title"), null);
        } else if(menuItems.size() == 1) {
            setTitleBar(true, bundle.getString("title"), menuItems.get(0));
        } else if(menuItems.size() == 2 && menuItems.get(1).equals(getString(R.string.confirm))) {
            setTitleBar(true, bundle.getString("title"), menuItems.get(1));
        } else {
            setTitleBar(true, bundle.getString("title"), null, null, true);
        }
        if(voiceInputView != null) {
            voiceInputView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives replies from background work. Codes 27, 61 and 64 end a submit: the loading dialog
     * closes, the server message is shown and the page reloads. 90008 marks the end of a beacon
     * scan window. 90009 to 90011 drive the batch upload: next file, failure and progress.
     * Exceptions are only printed.
     */
    @Override
    public void onResponse(final Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 27:
                case 64:
                case 61:
                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                    voiceInputView.setVisibility(View.GONE);
                    webView.loadUrl("javascript:window.location.reload( true )");
                    break;
                case 90008:
                    // With no beacons found the user sees an error and nothing loads. Otherwise
                    // the config encodes the devices, strongest first, into a URL that is loaded
                    // like a normal navigation.
                    clearActivityState();
                    stopLeScan();

                    if (beaconDevices == null || beaconDevices.size() == 0){
                        showDialog(getString(R.string.ibeacon_error_no_device));
                        break;
                    }
                    if(classUrlConfig != null) {
                        String url = classUrlConfig.buildBeaconResultUrl(getActivity(), beaconDevices);
                        DsLog.logInfo(TAG, "URL = " + url);
                        if (extraHeaders != null) {
                            webView.loadUrl(url, extraHeaders);
                        } else {
                            webView.loadUrl(url);
                        }
                        updateNoticeMenu(url);
                    }
                    break;
                case 90009:
                    // The current file succeeded, so the shared index moves on and the next file
                    // uploads. Past the last file, uploadNextFile reports all paths to the page.
                    uploadIndex ++;
                    uploadNextFile(uploadIndex);
                    break;
                case 90010:
                    dismissUploadDialog();
                    String failMessage = msg.getData().getString("onFailure");
                    Toast.makeText(getActivity(), String.format(getString(R.string.upload_fail), failMessage), Toast.LENGTH_SHORT).show();
                    break;
                case 90011:
                    // arg1 is used as a percentage because the dialog's max is 100.
                    uploadProgressDialog.setProgress(msg.arg1);
                    break;
                default:
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a recording finishes. It wraps the path and duration in a ChatMessage, replaces
     * any loading dialog, and encodes the file off the main thread. AudioEncodeTask then submits
     * it with code 61, which onResponse uses to close the dialog and reload.
     */
    @Override
    public void onVoiceInput(VoiceRecord record, String localFilePath) {
        DsLog.logInfo(TAG, "onRecordDown, localFilePath = " + localFilePath);

        // 5 is the voice message type
        ChatMessage data = new ChatMessage(5, true);
        data.setVoiceAmrUrl(localFilePath);
        data.setDuration((double) record.duration);
        hideSoftKeyboard();
        if(loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch(Exception ex) {
            }
        }
        loadingDialog = ProgressDialog.show(getActivity(), "\u4e0a\u4f20\u4e2d", "\u8bf7\u7a0d\u5019");
        loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new AudioEncodeTask(data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The NousOss and NousShare prefixes take the whole message as their parameters. Exact-match
     * commands reuse the localized menu labels, so they behave like the matching title-bar entry.
     * Returns false only for unrecognized text, which onJsAlert then shows. NousCloseRegView
     * finishes the activity only when it is a WebViewActivity.
     */
    private boolean handleJsAlert(String message) {
        DsLog.logInfo(TAG, "handleJsAlert, " + message);
        if(message.startsWith("NousOss")) {
            openOssPicker(message);
        } else if(message.startsWith("NousShare")) {
            handleShareCommand(message);
        } else {
            switch (message) {
                case "NousScanFlag":
                    handleNativeCommand(getString(R.string.scan));
                    return true;
                case "NousTakePic":
                    handleNativeCommand(getString(R.string.photo));
                    return true;
                case "NousTakeVoice":
                    handleNativeCommand(getString(R.string.voice));
                    return true;
                case "NousTakeVideo":
                    handleNativeCommand(getString(R.string.take_video));
                    return true;
                case "NousCloseRegView":
                    if(getActivity() instanceof WebViewActivity){
                        getActivity().finish();
                    }
                    return true;
                case "NousTakeIbeacon":
                    handleNativeCommand(getString(R.string.ibeacon_sign_in));
                    return true;
                case "NousShake":
                    handleNativeCommand(getString(R.string.shake));
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Replaces this fragment in content_main, passes the same argument bundle on, and adds a
     * back-stack entry so back returns here.
     */
    public void openInspectSubmit(){
        Fragment fragment = new InspectSubmitFragment();
        Bundle bundle = getArguments();
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_main, fragment, InspectSubmitFragment.class.getSimpleName()).addToBackStack(WebViewFragment.class.getSimpleName()).commit();
    }

    private void openHomeworkCheck(){
        Intent intent = new Intent(getActivity(), HomeworkCheckingListActivity.class);
        intent.putExtra("notice_id",getArguments().getString("notice_id"));
        startActivity(intent);
    }

    /**
     * The submit and history screens share an activity and differ by intent action. Only the
     * submit screen also gets MODE 0.
     */
    private void openHomeworkSubmit(){
        Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
        intent.setAction(HomeworkSubmitDetailFragment.class.getSimpleName());
        intent.putExtra("notice_id",getArguments().getString("notice_id"));
        intent.putExtra("MODE", 0);
        startActivity(intent);
    }

    private void openHomeworkHistory(){
        Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
        intent.setAction(HomeworkSubmitHistoryFragment.class.getSimpleName());
        intent.putExtra("notice_id",getArguments().getString("notice_id"));
        startActivity(intent);
    }

    /**
     * Replaces this fragment with the shake screen and hands it the current raw URL, the shake
     * title and the type argument. The back-stack entry is named by the raw URL.
     */
    public void openShakeFragment() {
        Fragment fragment = new ShakeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", classUrlConfig.getRawUrl());
        bundle.putString("title", getString(R.string.shake));
        bundle.putInt("type", getArguments().getInt("type"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_main, fragment, ShakeFragment.class.getSimpleName()).addToBackStack(classUrlConfig.getRawUrl()).commit();
    }

    /**
     * Same pattern as openShakeFragment. The title is the URL's ItemName parameter, and it is null
     * when that parameter is absent.
     */
    public void openSportHeightWeightFragment() {
        Fragment fragment = new SportHeightWeightFragment();
        Bundle bundle  = new Bundle();
        bundle.putString("url", classUrlConfig.getRawUrl());
        bundle.putString("title", classUrlConfig.getParams().get("ItemName"));
        bundle.putInt("type", getArguments().getInt("type"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_main, fragment, SportHeightWeightFragment.class.getSimpleName()).addToBackStack(classUrlConfig.getRawUrl()).commit();
    }

    public void openSportTestFragment() {
        Fragment fragment = new SportTestFragment();
        Bundle bundle  = new Bundle();
        bundle.putString("url", classUrlConfig.getRawUrl());
        bundle.putString("title", classUrlConfig.getParams().get("ItemName"));
        bundle.putInt("type", getArguments().getInt("type"));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().replace(R.id.content_main, fragment, SportTestFragment.class.getSimpleName()).addToBackStack(classUrlConfig.getRawUrl()).commit();
    }

    /**
     * Single-Uri counterpart to onShowFileChooser. It builds an ACTION_GET_CONTENT intent filtered
     * by acceptType, or by any type when acceptType is empty, titled with the capture string. Then
     * it offers album, camera or that chooser. The chooser starts with request code 902. A missing
     * storage permission is requested with code 613, whose handler starts the chooser with request
     * code 903.
     */
    private void showUploadMethodDialog(ValueCallback<Uri> valueCallback, final String acceptType, final String fileChooserType){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        uploadCallback = valueCallback;
        ArrayList<String> items = new ArrayList<String>();
        String[] menuItems = getResources().getStringArray(R.array.webview_upload_array);
        for(int i=0; i<menuItems.length; i++) {
            items.add(menuItems[i]);
        }

        dismissDialog();
        chooserIntent = Intent.createChooser(intent, fileChooserType);
        currentDialog = showListDialog(getString(R.string.select_upload_method), items, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                dismissDialog();
                if(arg2 == 0) {
                    openAlbum(1);
                } else if(arg2 == 1) {
                    openCamera();
                } else {
                    ArrayList<String> permissionList = new ArrayList<String>();
                    permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    if(checkPermissions(permissionList)) {
                        try {
                            startActivityForResult(chooserIntent, 902);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else {
                        ArrayList<String> permissions = new ArrayList<String>();
                        for(String permission : permissionList) {
                            if(Build.VERSION.SDK_INT>=23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                permissions.add(permission);
                            }
                        }
                        if(!permissions.isEmpty() && Build.VERSION.SDK_INT>=23) {
                            requestPermissions(permissions.toArray(new String[permissions.size()]), 613);
                        }
                    }
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                // Cancelling answers the page with null and clears the callback.
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }
        });
    }

    /**
     * Encodes the recording as an audio/amr data URL in the background. onPostExecute, on the main
     * thread, submits it to the take-voice URL with code 61, the duration and the current URL
     * params.
     */
    public class AudioEncodeTask extends AsyncTask<String, Void, String> {
        ChatMessage recordData = null;
        public  AudioEncodeTask(ChatMessage recordData) {
            this.recordData = recordData;
        }

        /**
         * Reads the file with a single read into a buffer 100 bytes larger than the file and
         * encodes only the len bytes that were read. When the file is missing or reading fails,
         * result stays null and the concatenation gives the prefix followed by the word null.
         */
        private String readAmrAsBase64(String amrPath) {
            String result = null;
            final File file = new File(amrPath);
            if(!file.exists()) {
                return  "data:audio/amr;base64," + result;
            }
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                byte bytes[] = new byte[(int)file.length() + 100];
                int len = in.read(bytes);
                result = Base64.encodeToString(bytes, 0, len, Base64.DEFAULT); // byte转换为Base64编码
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                }
            }
            return "data:audio/amr;base64," + result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return readAmrAsBase64(recordData.getVoiceAmrUrl());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ApiRequester IApiRequester = new ApiRequester(getActivity());
            IApiRequester.submitVoice(handler, 61, ++state, classUrlConfig.getTakeVoiceUrl(), result, Double.valueOf(recordData.getDuration()), classUrlConfig.getParams());
        }
    }

    /**
     * Downsamples each image and Base64-encodes it, adding one string per image that decoded.
     * Images that fail are logged and skipped, so the array can be shorter than the input.
     * onPostExecute submits the array to the take-pic URL with code 27.
     */
    public class ImageCompressTask extends AsyncTask<String, Void, JSONArray> {

        private ArrayList<Image> images;

        public ImageCompressTask(ArrayList<Image> images){
            this.images = images;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray imageDataUrls = new JSONArray();
            for(int i=0; i<images.size(); i++) {
                Bitmap resizedBitmap = null;
                Bitmap originBitmap = null;
                try {
                    DsLog.logInfo(TAG, images.get(i).path);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so originBitmap is normally null here.
                    options.inJustDecodeBounds = true;
                    originBitmap = BitmapFactory.decodeFile(images.get(i).path, options);

                    // The sample size comes from those bounds with the 1024 * 1024 = 1,048,576
                    // argument. The second decode uses only that sample size.
                    int sampleSize = BitmapSizing.roundToPowerOfTwo(options, -1, 1024 * 1024);
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inSampleSize = sampleSize;
                    resizedBitmap = BitmapFactory.decodeFile(images.get(i).path, decodeOptions);

                    String imageData = ViewUtil.encodeBitmapToBase64(resizedBitmap);
                    imageDataUrls.put(imageData);
                } catch (Exception ex) {
                    DsLog.logError(TAG, ex.toString());
                    ex.printStackTrace();
                } finally {
                    // Both bitmaps are recycled whether encoding worked or failed, freeing memory
                    // before the next image.
                    try {
                        if(originBitmap != null) {
                            originBitmap.recycle();
                        }
                    } catch (Exception ex) {}
                    try {
                        if(resizedBitmap != null) {
                            resizedBitmap.recycle();
                        }
                    } catch (Exception ex) {}
                }
            }
            return imageDataUrls;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);
            ApiRequester IApiRequester = new ApiRequester(getActivity());
            IApiRequester.submitImgsWithForm(handler,
                    27, ++state, classUrlConfig.getTakePicUrl(), result,
                    classUrlConfig.getParams());
        }
    }

    /**
     * HTTP(S) URLs go to DownloadManager with a visible notification. Image types are saved in a
     * subfolder of Pictures after the directory is ensured, and everything else goes to Downloads.
     * data:image URLs are decoded and written directly. Other schemes do nothing.
     */
    private void startDownload(String url, String fileName, String fileType) {
        DsLog.logInfo(TAG, "startDownload, fileType = " + fileType);

        if (url.startsWith("http")) {
            if(TextUtils.isEmpty(fileName)) {
                // Without a name, the last path segment is used: a URL ending in /docs/report.pdf
                // gives "report.pdf".
                fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            }
            // 创建请求
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            if(!TextUtils.isEmpty(fileType)) {
                request.setMimeType(fileType);
            }
            if(!TextUtils.isEmpty(fileType) && fileType.toLowerCase().contains("image")) {
                AppHelper.ensurePictureDir();
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, File.separator + "DataSchool" + File.separator + fileName);
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            }
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            //将下载请求放入队列
            downloadManager.enqueue(request);
            Toast.makeText(getActivity(), String.format(getString(R.string.start_download_file), fileName), Toast.LENGTH_SHORT).show();
        } else if (url.startsWith("data:image")) {
            saveBase64Image(url, fileName, fileType);
        }
    }

    /**
     * Decodes everything after the first comma of the data URL, so for
     * "data:image/png;base64,<payload>" only the payload is decoded. The bytes are written into
     * the picture directory, the media scanner indexes the file, and a notification opens it
     * through the app's FileProvider. Notification id 0 means each save replaces the previous
     * notice. The path is returned even when writing failed.
     */
    public String saveBase64Image(String dataUrl, String fileName, String mimeType) {
        File imageDir = AppHelper.getPictureDir();
        DsLog.logInfo(TAG, imageDir.getAbsolutePath());
        DsLog.logInfo(TAG, fileName);
        File imageFile = new File(imageDir, fileName);
        try {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            byte[] imageBytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(",") + 1), Base64.DEFAULT);
            OutputStream out = new FileOutputStream(imageFile);
            out.write(imageBytes);
            out.close();
            MediaScannerConnection.scanFile(getActivity(), new String[] {imageFile.toString()}, new String[] {mimeType},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            DsLog.logInfo(TAG, "ExternalStorage, Scanned " + path);
                            DsLog.logInfo(TAG, "ExternalStorage, uri=" + uri);
                        }
                    });
            // notification that opens the saved image
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(),
                    getActivity().getPackageName() + ".fileprovider", imageFile), mimeType);
            // Flags 0 give a plain PendingIntent for the view intent. Its FileProvider Uri is
            // readable because of the grant flag.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), "com.belvivo.dataschool.cdjitou")
                    .setSmallIcon(R.drawable.jpush_notification_icon)
                    .setContentTitle(getString(R.string.download))
                    .setContentText(String.format(getString(R.string.download_success), fileName))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(String.format(getString(R.string.download_success), fileName)))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            NotificationManagerCompat.from(getActivity()).notify(0, builder.build());
            Toast.makeText(getActivity(), String.format(getString(R.string.download_success), fileName), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            DsLog.logError(TAG, "Error writing " + imageFile, e);
            Toast.makeText(getActivity(), String.format(getString(R.string.download_fail_unknown_reason), e), Toast.LENGTH_LONG).show();
        }
        return imageFile.toString();
    }

    private void handleDownloadUrl(String url, String fileType) {
        if(url.length() == 0) {return;}
        downloadUrl = url;
        downloadMimeType = fileType;
        if(url.startsWith("http")) {
            downloadFileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        } else if (url.startsWith("data:")) {
            fileType = url.substring(url.indexOf("/") + 1, url.indexOf(";"));
            downloadFileName = System.currentTimeMillis() + "." + fileType;
            fileType = MimeTypeMap.getFileExtensionFromUrl(downloadFileName);
            if (fileType != null) {
                downloadMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase());
            }
            if (downloadMimeType == null) {
                downloadMimeType = "image/*";
            }
        } else {
            return;
        }

        dismissDialog();
        currentDialog = showDialog(String.format(getString(R.string.confirm_download_file), downloadFileName), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // With storage permission the download starts at once. Otherwise an explanation
                // dialog requests the permission with code 605, and
                // handleFileDownloadPermissionResult resumes with the stored fields.
                if(checkPermissions(permissions)) {
                    startDownload(downloadUrl, downloadFileName, downloadMimeType);
                } else {
                    ArrayList<String> deniedPermissions = new ArrayList<String>();
                    for(String permission : permissions) {
                        if(Build.VERSION.SDK_INT>=23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if(permissions.size() > 0) {
                        showPermissionDialog(getString(R.string.permission_download_tips), deniedPermissions, 605).show();
                    }
                }
            }
        });
    };

    /**
     * A grant launches the stored chooser with request code 903. A denial goes to
     * openAppSettingsIfDenied.
     */
    private  void handleReadFilePermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleReadFilePermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            startActivityForResult(chooserIntent, 903);
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * Empty messages are dropped. Anything else goes to shareText, which needs at least two
     * ;-separated fields.
     */
    private  void handleShareCommand(String itemText) {
        if(TextUtils.isEmpty(itemText)) {
            return;
        }
        shareText(itemText);
    }

    /**
     * Dispatches by comparing the text with localized label strings, so title-bar buttons, popup
     * items and page alert commands share one switch. Commands that need permissions check first
     * and otherwise show an explanation dialog with the request code their result handler expects:
     * 610 for voice and 607 for beacons. Unrecognized text does nothing.
     */
    private  void handleNativeCommand(String itemText) {
        if (getString(R.string.scan).equals(itemText)) {
            startActivityForResult(new Intent(getActivity(), ZbarQrCodeScannerActivity.class), 900);
        } else if (getString(R.string.photo).equals(itemText)) {
            ArrayList<String> items = new ArrayList<String>();
            String[] menuItems = getResources().getStringArray(R.array.photo_from_array);
            for(int i=0; i<menuItems.length; i++) {
                items.add(menuItems[i]);
            }
            dismissDialog();
            currentDialog = showListDialog(getString(R.string.photo_select), items, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    dismissDialog();
                    if(arg2 == 0) {
                        openAlbum(6);
                    } else {
                        openCamera();
                    }
                }
            });
        } else if (getString(R.string.homework_check).equals(itemText)) {
            openHomeworkCheck();
        } else if (getString(R.string.submit).equals(itemText)) {
            openHomeworkSubmit();
        } else if (getString(R.string.check).equals(itemText)) {
            openHomeworkHistory();
        } else if (getString(R.string.confirm).equals(itemText)) {
            openInspectSubmit();
        } else if (getString(R.string.voice).equals(itemText)) {
            // Voice works as a toggle: a second tap hides the panel.
            if (voiceInputView.getVisibility() == View.VISIBLE) {
                voiceInputView.setVisibility(View.GONE);
            } else {
                hideSoftKeyboard();
                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.RECORD_AUDIO);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                if(checkPermissions(permissions)) {
                    voiceInputView.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<String> deniedPermissions = new ArrayList<String>();
                    for(String permission : permissions) {
                        if(Build.VERSION.SDK_INT>=23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }

                    if(!deniedPermissions.isEmpty() && Build.VERSION.SDK_INT>=23) {
                        showPermissionDialog(getString(R.string.permission_audio_tips), deniedPermissions, 610).show();
                    }
                }
            }
        } else if (getString(R.string.take_video).equals(itemText)) {
            startTakeVideo();
        } else if (getString(R.string.refresh).equals(itemText)) {
            webView.loadUrl("javascript:window.location.reload( true )");
        } else if (getString(R.string.shake).equals(itemText)) {
            openShakeFragment();
        } else if (getString(R.string.ibeacon_sign_in).equals(itemText)) {
            ArrayList<String> permissions = new ArrayList<String>();
            // Beacon scanning is gated on coarse location permission.
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(checkPermissions(permissions)) {
                startLeScan();
            } else {
                ArrayList<String> deniedPermissions = new ArrayList<String>();
                for(String permission : permissions) {
                    if(Build.VERSION.SDK_INT>=23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permission);
                    }
                }
                if(!deniedPermissions.isEmpty() && Build.VERSION.SDK_INT>=23) {
                    showPermissionDialog(getString(R.string.permission_beacon_tips), deniedPermissions, 607).show();
                }
            }
        } else if (getString(R.string.share).equals(itemText)) {
            // Shares the current raw URL through shareText. A URL without ";" has fewer than two
            // fields, so nothing is shared.
            shareText(classUrlConfig.getRawUrl());
        }
    }

    /**
     * Splits the parameters on ";", prefix included, and builds an OssConfig only when there are
     * at least 8 fields. Fewer fields do nothing. Type 1 shows images only, 2 videos only and 3
     * both. Other types launch the picker without a CONFIGS extra. The selection limit comes from
     * the config, and zero-size files are skipped. The result arrives with request code 614.
     */
    private void openOssPicker(String paramsString) {
        if(TextUtils.isEmpty(paramsString)) {return;}
        pendingOssParams = paramsString;
        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        if(checkPermissions(permissions)) {
            String[] params = paramsString.split(";");
            if(params.length >= 8) {
                uploadConfig = new OssConfig(params);
                uploadConfig.logConfig();
                Intent intent = new Intent(getActivity(), FilePickerActivity.class);

                Configurations.Builder configBuilder = null;
                switch(uploadConfig.getType()) {
                    case 2:
                        configBuilder = new Configurations.Builder();
                        configBuilder.setCheckPermission(true);
                        configBuilder.setShowImages(false);
                        configBuilder.setShowVideos(true);
                        break;
                    case 3:
                        configBuilder = new Configurations.Builder();
                        configBuilder.setCheckPermission(true);
                        configBuilder.setShowImages(true);
                        configBuilder.setShowVideos(true);
                        break;
                    case 1:
                        configBuilder = new Configurations.Builder();
                        configBuilder.setCheckPermission(true);
                        configBuilder.setShowImages(true);
                        configBuilder.setShowVideos(false);
                        break;
                    default:
                        break;
                }

                if (configBuilder != null) {
                    configBuilder.setMaxSelection(uploadConfig.getNumber());
                    configBuilder.setSkipZeroSizeFiles(true);
                    intent.putExtra("CONFIGS", configBuilder.build());
                }
                startActivityForResult(intent, 614);
            }
        } else {
            ArrayList<String> deniedPermissions = new ArrayList<String>();
            for(String permission : permissions) {
                if(Build.VERSION.SDK_INT>=23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            if(!deniedPermissions.isEmpty() && Build.VERSION.SDK_INT>=23) {
                // Requested with code 614. handleOssPermissionResult then runs this again with
                // pendingOssParams.
                requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), 614);
            }
        }
    }

    /**
     * A grant launches the stored chooser with request code 902. A denial goes to
     * openAppSettingsIfDenied.
     */
    private  void handleChooserPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleReadFilePermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            try {
                startActivityForResult(chooserIntent, 902);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * A grant repeats the picker launch with the saved alert parameters.
     */
    private void handleOssPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleOssPermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            openOssPicker(pendingOssParams);
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * A grant resumes the confirmed download from the stored URL, name and MIME type.
     */
    private void handleFileDownloadPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleFileDownloadPermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            startDownload(downloadUrl, downloadFileName, downloadMimeType);
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * A denial also answers any pending page file callback with null, so the page is not left
     * waiting.
     */
    private void handleAudioPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleAudioPermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            voiceInputView.setVisibility(View.VISIBLE);
        } else {
            openAppSettingsIfDenied(permissions);
            if(uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            } else if(filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /**
     * The result comes back with request code 901, and onActivityResult then reloads the page.
     */
    private void startTakeVideo() {
        Intent intent = new Intent(getActivity(), TakeVideoActivity.class);
        intent.putExtra("url", classUrlConfig.getRawUrl());
        startActivityForResult(intent, 901);
    }

    /////////////////////////////////////////////////////////////////////////////////////Beacon扫描

    private void handleBeaconPermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant starts the scan that the permission dialog interrupted.
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleBeaconScanPermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            startLeScan();
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * Stops the scan of whichever API is in use. finally nulls both callbacks even when stopping
     * throws, so the next startLeScan creates fresh ones.
     */
    private void stopLeScan() {
        DsLog.logInfo(TAG, "stopLeScan, Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scanCallback != null) {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                    scanCallback = null;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (leScanCallback != null) {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                    leScanCallback = null;
                }
            }
        }catch (Exception ex) {

        } finally {
            scanCallback = null;
            leScanCallback = null;
        }
    }

    /**
     * Needs API 18 or later and a Bluetooth adapter. A disabled radio is switched on and checked
     * again after 2 s. Otherwise the device list is cleared, the scan starts, and message 90008 is
     * posted to end the window. Example: TakeIbeaconTime "5000" ends it after 5 s, and no
     * parameter after 3 s. A non-numeric value throws in Long.valueOf and reaches the catch below.
     */
    private void startLeScan() {
        DsLog.logInfo(TAG, "startLeScan, Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            showDialog(getString(R.string.sign_in_sys_version_low));
            return;
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            DsLog.logError(TAG, "Bluetooth is not supported on this hardware platform");
            showDialog(getString(R.string.bluetooth_unsupported));
            return;
        }

        enableActivityFlag();

        try {
            // Ensures bluetoothAdapter is enabled.
            boolean isEnabled = bluetoothAdapter.isEnabled();
            if (!isEnabled) {
                bluetoothAdapter.enable();
                bluetoothEnabledByApp = true;
                // The check 2 s later retries this method when the radio is on or still turning
                // on, and may post another check. Otherwise it clears the activity state. It does
                // nothing once the view or adapter is gone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null || bluetoothAdapter == null) {
                            return;
                        }
                        if (bluetoothAdapter.isEnabled()
                                || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                            startLeScan();
                        } else {
                            clearActivityState();
                        }
                    }
                }, 2 * 1000);
            } else {
                beaconDevices.clear();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (scanCallback == null) {
                        scanCallback = new ScanCallback() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onScanResult(int callbackType, ScanResult result){
                                DsLog.logInfo(TAG, "onScanResult, callbackType = " + callbackType);
                                onBeaconScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                            }
                        };
                    }
                    bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
                } else if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (leScanCallback == null) {
                        leScanCallback = new BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                                DsLog.logInfo(TAG, "onLeScan");
                                onBeaconScanned(device, rssi, scanRecord);
                            }
                        };
                    }
                    bluetoothAdapter.startLeScan(leScanCallback);
                }

                String scanTime = classUrlConfig.getParams().get("TakeIbeaconTime");
                handler.sendEmptyMessageDelayed(90008, scanTime == null ? 3000L : Long.valueOf(scanTime));
            }
        } catch (Exception ex) {
            DsLog.logError(TAG, "startLeScan(), " + ex.toString());
            ex.printStackTrace();
            this.clearActivityState();
        }
    }

    /**
     * Results the parser rejects are ignored. The list is sorted again after each accepted result.
     * The comparator puts higher RSSI first: for -50 and -70 it returns -20, so -50 comes before
     * -70.
     */
    private void onBeaconScanned(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        BeaconParser.BeaconInfo deviceInfo = BeaconParser.parse(device, rssi, scanRecord);
        if(deviceInfo != null){
            addBeaconDevice(deviceInfo);

            Collections.sort(beaconDevices, new Comparator<BeaconParser.BeaconInfo>(){
                @Override
                public int compare(BeaconParser.BeaconInfo o1, BeaconParser.BeaconInfo o2) {
                    return o2.rssi - o1.rssi;
                }
            });
        }
    }

    /**
     * Devices are matched by address. The first entry kept for an address is not updated by later
     * sightings, so its RSSI stays at the first reading.
     */
    private void addBeaconDevice(BeaconParser.BeaconInfo device) {
        if (device == null){
            return;
        }

        DsLog.logInfo(TAG, "device.name = " + device.name);
        DsLog.logInfo(TAG, "device.proximityUuid = " + device.uuid);
        DsLog.logInfo(TAG, "device.major = " + device.major);
        DsLog.logInfo(TAG, "device.minor = " + device.minor);
        DsLog.logInfo(TAG, "device.bluetoothAddress = " + device.address);
        DsLog.logInfo(TAG, "Device ID = " + AppHelper.getDeviceId(getActivity()));
        boolean deviceFound = false;

        // Search for existing device.
        for (int i = 0; i < beaconDevices.size(); i++) {
            if (beaconDevices.get(i).address.equals(device.address)) {
                deviceFound = true;
                break;
            }
        }
        // Add device if not found so far.
        if (!deviceFound) {
            beaconDevices.add(device);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////Beacon扫描

    private void shareText(String dataString) {
        // Field 0 is ignored. "NousShare;link;title;desc" becomes "title\ndesc\nlink", three
        // fields give "title\nlink", and two give just "link". Fewer than two fields share
        // nothing.
        String[] params = dataString.split(";");
        if(params.length < 2) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, params[1]);
        String content = params[1];
        if(params.length >= 4) {
            content = params[2] + "\n" + params[3] + "\n" + params[1];
        } else if(params.length >= 3) {
            content = params[2] + "\n" + params[1];
        }
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Dismiss errors are ignored, and the field is always cleared so the next upload batch builds
     * a fresh dialog.
     */
    private void dismissUploadDialog() {
        if(uploadProgressDialog != null) {
            try {
                uploadProgressDialog.dismiss();
            } catch(Exception ex) {
            } finally {
                uploadProgressDialog = null;
            }
        }
    }


    /**
     * Index of the file being uploaded. The main thread writes it and the upload thread reads it,
     * hence volatile.
     */
    private volatile int uploadIndex = 0;
    /**
     * Replaced for each file. The cancel button cancels the uploader that was created most
     * recently.
     */
    private OssImageUploader ossUploader = null;
    /**
     * Uploads mediaFiles one at a time. Each call shows or updates the progress dialog and starts
     * a thread for the file at index. Success messages from the handler call it again with the
     * next index. Past the end, it joins the uploaded paths with ";" and calls the page's callback
     * function. Example: callback "done" with paths a and b runs javascript:done("a;b").
     */
    private void uploadNextFile(int index) {
        if(mediaFiles == null) {
            return;
        }
        if(index >= mediaFiles.size()) {
            dismissUploadDialog();
            StringBuilder pathsBuilder = new StringBuilder();
            for(int i=0; i<uploadedPaths.size(); i++) {
                if (pathsBuilder.length() != 0) {
                    pathsBuilder.append(";");
                }
                pathsBuilder.append(uploadedPaths.get(i));
            }
            final String jsCode = "javascript:" + uploadConfig.getCallbackJs() + "(\"" + pathsBuilder.toString() + "\")";
            DsLog.logInfo(TAG, "jsCmd = " + jsCode);
            webView.loadUrl(jsCode);
            return;
        }
        // The message shows the total and the 1-based position, for example 3 files at index 0
        // gives 3 and 1.
        String message = String.format(getString(R.string.upload_status), mediaFiles.size(), index + 1);
        if (uploadProgressDialog == null) {
            uploadProgressDialog = new ProgressDialog(getActivity());
            uploadProgressDialog.setMessage(message);
            uploadProgressDialog.setIndeterminate(false);
            uploadProgressDialog.setMax(100);
            uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            uploadProgressDialog.setCancelable(false);
            uploadProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            uploadProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    dismissUploadDialog();
                    ossUploader.cancelUpload();
                }
            });
            uploadProgressDialog.show();
        } else {
            uploadProgressDialog.setMessage(message);
        }
        uploadIndex = index;
        // Index 0 starts a new batch, so paths from any earlier batch are dropped.
        if(uploadIndex == 0) {
            uploadedPaths = new ArrayList<String>();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The extension is taken from the last dot, so "/x/clip.mp4" gives ".mp4". The
                // object key is a random UUID plus that extension, placed by the config under its
                // image or video location.
                MediaFile mediaFile = mediaFiles.get(uploadIndex);
                String endfixString = mediaFile.getPath().substring(mediaFile.getPath().lastIndexOf("."));
                String objectKey = null;
                // type 1 is an image, type 3 a video
                if (mediaFile.getMediaType() == 1) {
                    objectKey = uploadConfig.getImageUrl(UUID.randomUUID().toString() + endfixString);
                } else if (mediaFile.getMediaType() == 3) {
                    objectKey = uploadConfig.getVideoUrl(UUID.randomUUID().toString() + endfixString);
                }
                // For other media types no upload starts and no handler message follows for this
                // file.
                if(objectKey == null) {
                    return;
                }
                // The public path is recorded before its upload finishes, and it becomes part of
                // the final callback string.
                uploadedPaths.add(uploadConfig.getBuckDomain() + "/" + objectKey);
                // The STS endpoint comes from the "OssSts" preference, with a built-in default.
                // The uploader reports progress and results through the shared handler into
                // onResponse.
                ossUploader = AppHelper.createOssUploader(getActivity(), getActivity().getSharedPreferences("Preference", 0).getString("OssSts", "https://www.portal.example/schoolapps/OssSTSHandler/OssSTSHandler.ashx"), uploadConfig.getEndPoint(), uploadConfig.getBuckName(), handler);
                if (mediaFile.getMediaType() == 1) {
                    ossUploader.compressAndUpload(objectKey, mediaFile.getPath(), 2073600);
                } else {
                    ossUploader.asyncPutImage(objectKey, mediaFile.getPath(), null);
                }
            }
        }).start();
    }
}
