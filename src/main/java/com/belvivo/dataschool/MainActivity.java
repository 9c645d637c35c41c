/*
 * Runs the signed-in main screen: a side drawer lists server-supplied menu items, and a content
 * area swaps in the fragment or web page each item selects. onCreate checks for a stored user,
 * then refreshPages asks ApiRequester for the school profile and/or the menu; replies come back
 * through onResponse keyed by msg.what, and the menu reply fills the static adapter, opens the
 * first item and replays a deferred ACTION_VIEW intent. Menu items of type 1 go to openMenuByKey,
 * which maps a key string to a native fragment, and types 2 to 4 go to openWebPage. A version
 * reply can start the upgrade path: dialog, permission check, DownloadApkTask, then installApk,
 * with a settings round trip for install permission on Android O and later. onActivityResult
 * chains photo pick or camera, crop and avatar upload; logout and the exit dialog clear cached
 * state before restarting or finishing.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebStorage;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.ActionUrl;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.data.MenuItem2;
import com.belvivo.dataschool.data.ReadCounts;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.data.VersionInfo;
import com.belvivo.dataschool.qrcodescanner.CardActiveFragment;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer ListView's item-click listener and as one click handler for the drawer's
 * controls, which onClick tells apart by view id.
 */
public class MainActivity extends CommonActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private ListView drawerListView = null;
    /**
     * Static, so it outlives this activity instance: onCreate reuses an existing adapter and
     * rebinds it with setActivity instead of reloading the menu. Several callbacks reattach it to
     * drawerListView after layout changes.
     */
    private static UserMenuAdapter menuAdapter = null;
    private ProgressDialog progressDialog;
    /**
     * Stays null until a read-log reply (what 16) has body data; getReadLogData exposes it, and
     * the adapter is notified whenever it changes.
     */
    private ReadCounts readLogData = null;  //取阅读记录的结果
    /**
     * Set by replaceFragment and openMenuEntry. onResponse uses null here to decide whether the
     * first menu item should be opened automatically.
     */
    private Fragment currentFragment = null;
    /**
     * Holds whichever dialog the upgrade, install-permission or photo-source flows last showed, so
     * dismissDialog can close it and reset the field to null.
     */
    private Dialog dialog = null;
    /**
     * Starts this package's launch intent with FLAG_ACTIVITY_CLEAR_TOP and finishes the current
     * instance; used when no user is stored and at the end of logout.
     */
    private void restartApp() {
        DsLog.logInfo(TAG, "restart()");
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DsLog.logInfo(TAG, "onConfigurationChanged, newConfig.orientation = " + newConfig.orientation);
        // Posting defers the work until the configuration change has been handled; reattaching the
        // adapter makes the list rebuild its rows, and a CommonFragment in the content area
        // re-runs onInitViews for the new layout.
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawerListView.setAdapter(menuAdapter);
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
                if (fragment != null && fragment instanceof CommonFragment) {
                    ((CommonFragment)fragment).onInitViews();
                }
            }
        });
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void toggleOrientation() {
        int mode = getResources().getConfiguration().orientation;
        DsLog.logInfo(TAG, "rotate, current orientation = " + mode);
        if (mode == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            AppHelper.saveOrientation(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppHelper.saveOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化图片加载配置
        ImagePipelineConfig.Builder imageConfigBuilder = ImagePipelineConfig.newBuilder(this);
        imageConfigBuilder.setDownsampleEnabled(true);
        Fresco.initialize(this, imageConfigBuilder.build());

        super.onCreate(savedInstanceState);
        DsLog.logInfo(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        createNotificationChannel();

        UserInfo userInfo = AppHelper.getUserInfo(this);
        // Without a stored user reference id nothing here can be requested, so the app is
        // relaunched and the rest of onCreate is skipped.
        if (userInfo == null || TextUtils.isEmpty(userInfo.getUserRefId())) {
            restartApp();
            return;
        }

        userInfo.logFields();

        // The stored value is an ActivityInfo constant compared with
        // Configuration.ORIENTATION_PORTRAIT. SCREEN_ORIENTATION_PORTRAIT and ORIENTATION_PORTRAIT
        // are both 1, so a saved portrait does nothing, while a saved landscape (0) differs and
        // toggleOrientation requests landscape from a portrait start.
        int mode = AppHelper.getOrientation(this);
        if (mode != Configuration.ORIENTATION_PORTRAIT) {
            toggleOrientation();
        }

        Intent intent = getIntent();
        // An ACTION_VIEW launch is forwarded to CloudDocActivity only after the menu shows that
        // CloudDoc is offered.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            DsLog.logInfo(TAG, "intent.getType() = " + intent.getType());
            UserInfo info = AppHelper.getUserInfo(this);
            if (info == null || TextUtils.isEmpty(info.getUserRefId())) {
                Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_LONG).show();
                logout();
                return;
            }
            // On a first launch menuAdapter is still null here, because it is created below. The
            // intent is then deferred through pendingCloudDocIntent and replayed by the menu
            // reply, case 2 of onResponse.
            MenuItem2[] menuItems = menuAdapter == null ? null : menuAdapter.getMenuItems();
            if (menuItems == null || menuItems.length == 0) {
                pendingCloudDocIntent = true;
            } else {
                handleViewIntent(intent);
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerListView = (ListView) findViewById(R.id.left_drawer);

        if (menuAdapter == null) {
            DsLog.logInfo(TAG, "mMenuAdapter == null");
            menuAdapter = new UserMenuAdapter(this, null);
        } else {
            menuAdapter.setActivity(this);
        }
        drawerListView.setAdapter(menuAdapter);
        drawerListView.setOnItemClickListener(this);
        // The drawer height is zero until layout has measured it. This listener waits for the
        // first non-zero height, removes itself so it acts only once, and hands the height to
        // updateColumnCount; returning true lets the frame draw.
        drawerListView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = drawerListView.getMeasuredHeight();
                if (height != 0) {
                    drawerListView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (menuAdapter != null) {
                        menuAdapter.updateColumnCount(height);
                    }
                }
                return true;
            }
        });

        // With false, a cached school profile lets refreshPages skip straight to the menu request;
        // the version check is issued in both cases.
        refreshPages(false);
        adjustLayoutSize();
        setJPushAlias();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Fresco.shutDown();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            String description = getString(R.string.notification_channel_des);
            // The channel id is a fixed string, so each onCreate re-registers the same channel
            // instead of adding a new one. Below Android O channels do not exist and the method
            // does nothing.
            NotificationChannel channel = new NotificationChannel("com.belvivo.dataschool.cdjitou", name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    // 设置极光推送别名，以用户ID作为别名
    private void setJPushAlias() {
        // Returns early when there is no user or isAlias is already set. Hyphens are removed from
        // the user reference id, so "ab-12-cd" becomes "ab12cd". The alias travels as msg.obj of
        // message 90000, and case 90000 in onResponse reads it back.
        UserInfo info = AppHelper.getUserInfo(this);
        if (info == null || info.isAlias()) {
            return;
        }
        String alias = AppHelper.getUserInfo(this).getUserRefId().replaceAll("-", "").trim();
        DsLog.logInfo(TAG, "setAlias, alias = " + alias);
        handler.sendMessage(handler.obtainMessage(90000, alias));
    }

    // 调整抽屉布局的大小
    private void adjustLayoutSize() {
        // Design widths are 1280 in landscape and 720 in portrait; layoutView sizes
        // drawer_container from 598 units measured against that width. showExitDialog uses the
        // same two widths.
        View container = findViewById(android.R.id.content);
        int desginWidth = 1280;
        int orientation = container.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            desginWidth = 720;
        }
        layoutView(desginWidth, container,
                R.id.drawer_container, 598, 0, 0, 0, 0, 0, 0,
                0, 0, 0);
    }
    /**
     * Returns null in three cases, each of which callers read as nothing to show. If the current
     * fragment is already of this class, only the drawer closes. If requireClassId is true, a
     * toast appears instead. If reflection fails, only a log entry is written. Classes passed here
     * need an accessible no-argument constructor for newInstance.
     */
    private Fragment getOrCreateFragment(Fragment currentFragment, Class className, boolean requireClassId) {
        Fragment fragment = null;
        if (currentFragment != null && className.isInstance(currentFragment)) {
            closeDrawer();
        } else {
            if (requireClassId) {
                Toast.makeText(this, "无班级信息", Toast.LENGTH_SHORT).show();
                return fragment;
            }
            try {
                fragment = (Fragment) className.newInstance();
            } catch (InstantiationException e) {
                DsLog.logError(TAG, "createFragment " + className.getSimpleName() + " fail," + e.toString());
            } catch (IllegalAccessException e) {
                DsLog.logError(TAG, "createFragment " + className.getSimpleName() + " fail," + e.toString());
            }
        }
        return fragment;
    }

    /**
     * Set when an ACTION_VIEW intent arrives before the menu is loaded; onResponse case 2 clears
     * it and replays getIntent() once menu items exist.
     */
    private boolean pendingCloudDocIntent = false;
    private void handleViewIntent(Intent intent) {
        // The intent is forwarded only if some menu item's function equals "CloudDoc"; otherwise
        // only a log line records it. Request code 5000 makes onActivityResult finish this
        // activity when CloudDocActivity returns RESULT_OK.
        MenuItem2[] menuItems = menuAdapter.getMenuItems();
        boolean isSupportCloudDoc = false;
        if (menuItems != null && menuItems.length > 0) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i].getFunction().equals("CloudDoc")) {
                    isSupportCloudDoc = true;
                    break;
                }
            }
        }
        DsLog.logInfo(TAG, "onNewIntent, intent.getType() = " + intent.getType() +
                ", isSupportCloudDoc = " + isSupportCloudDoc);
        if (isSupportCloudDoc) {
            Intent i = new Intent(this, CloudDocActivity.class);
            i.setDataAndType(intent.getData(), intent.getType());
            startActivityForResult(i, 5000);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is one less than the list position, so the row at position 1 opens
        // getItem(0). openMenuItem ignores a null item.
        openMenuItem(menuAdapter.getItem(position - 1));
    }

    private void openMenuItem(MenuItem2 menuItem) {
        if (menuItem == null) {
            return;
        }
        // Type 1 names a native page key, and types 2, 3 and 4 carry a URL in getFunction that
        // openWebPage receives together with the type; any other type is ignored. Both calls pass
        // replaceContent false, which clears the back stack.
        if (menuItem.getType() == 1) {
            openMenuByKey(menuItem.getFunction(), menuItem.getName(), false);
        } else if (menuItem.getType() == 2
                || menuItem.getType() == 3
                || menuItem.getType() == 4) {
            openWebPage(menuItem.getFunction(), menuItem.getName(), menuItem.getType(), false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DsLog.logInfo(TAG, "onNewIntent");
        // A repeat ACTION_VIEW goes straight to handleViewIntent without the pending check used in
        // onCreate. Any other new intent only calls setRequestInFlight(true) on a NewsFragment in
        // the content area.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleViewIntent(intent);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
            if (fragment != null && fragment instanceof NewsFragment) {
                ((NewsFragment) fragment).setRequestInFlight(true);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean canInstallApks(Context context) {
        if (context == null) return false;
        return context.getPackageManager().canRequestPackageInstalls();
    }

    private void installApk() {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider",
                    new File(AppHelper.getApkFilePath()));
        } else {
            uri = Uri.fromFile(new File(AppHelper.getApkFilePath()));
        }
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(installIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void openInstallSettings(Context context) {
        if (context == null) return;
        // The result arrives as request 5001, and onActivityResult then calls installApk again
        // whatever resultCode the settings screen returns.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 5001);
    }

    private ProgressDialog downloadDialog = null;

    /**
     * The dialog is built and shown before the task starts because onProgressUpdate writes into
     * downloadDialog. Its range 0 to 100 matches the percentage the task publishes. It cannot be
     * cancelled and keeps the screen on until onPostExecute dismisses it.
     */
    private void startApkDownload(String url) {
        downloadDialog = new ProgressDialog(MainActivity.this);
        downloadDialog.setMessage(getString(R.string.dlg_upgrade_downloading));
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(100);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setCancelable(false);
        downloadDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        downloadDialog.show();

        DownloadApkTask apkTask = new DownloadApkTask();
        apkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Flags set and read only through the public accessors below.
     */
    private boolean pgyerMode = false;
    private boolean upgradeMode = false;
    /**
     * Runs the request on a new thread because OkHttp's execute blocks. Redirects are switched off
     * so that a 302 reply's Location header can be read here; that address then starts the
     * download on the UI thread. A 200 reply and every other status end without action, and an
     * IOException is only printed.
     */
    private void checkPgyerUpgrade(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
                clientBuilder.followSslRedirects(false);
                clientBuilder.followRedirects(false);
                okhttp3.OkHttpClient okHttpClient = clientBuilder.build();

                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                builder.url(url);
                okhttp3.Call call = okHttpClient.newCall(builder.build());
                try {
                    Response response = call.execute();

                    //MIME，Multipurpose Internet Mail Extensions多用途互联网邮件扩展
                    String contentType = response.header("content-type", "").toLowerCase(); //application/json

                    DsLog.logInfo(TAG, "doPgyerUpgrade,  Status Code = " + response.code() + ", contentType = " + contentType);
                    switch (response.code()) {
                        case HttpURLConnection.HTTP_OK:
                            if ("application/json".equals(contentType)) {
                                // JSON 响应不做处理
                            }
                            break;
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            final String location = response.header("location", "");
                            DsLog.logInfo(TAG, "doPgyerUpgrade,  location = " + location);
                            if (!TextUtils.isEmpty(location)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startApkDownload(location);
                                    }
                                });
                            }
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Written by showUpgradeDialog and read by doUpgrade, which may run later, once storage
     * permissions have been granted.
     */
    private String upgradeUrl = "";

    private void showUpgradeDialog(String url) {
        DsLog.logInfo(TAG, "preDoApplicationUpgrade, " + url);
        upgradeUrl = url;
        // The listener given here dismisses the dialog and starts the upgrade at once when both
        // storage permissions are held. Otherwise it shows a permission request with code 604 for
        // the missing ones.
        dialog = showExitDialog(getString(R.string.dlg_upgrade_hint),
                null, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        ArrayList<String> permissionsList = new ArrayList<String>();
                        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasAllPermissions(permissionsList)) {
                            DsLog.logInfo(TAG, "hasPermissions");
                            doUpgrade();
                        } else {
                            DsLog.logInfo(TAG, "has no Permissions");
                            ArrayList<String> permissionsRequested = new ArrayList<String>();
                            for (String permission : permissionsList) {
                                // checkSelfPermission exists only from API 23, so on older
                                // versions no permission is collected into permissionsRequested.
                                if (Build.VERSION.SDK_INT >= 23 &&
                                        MainActivity.this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                    permissionsRequested.add(permission);
                                }
                            }
                            if (permissionsList.size() > 0) {
                                showPermissionRequestDialog(getString(R.string.permission_app_upgrade_tips),
                                        permissionsRequested,
                                        604).show();
                            }
                        }
                    }
                }, null);
    }

    public void doUpgrade() {
        DsLog.logInfo(TAG, "doUpgrade, " + upgradeUrl);
        // A URL that contains both "pgyer" and "appKey" is probed first for a redirect to the real
        // file; any other URL is downloaded directly. The field starts as "", so calling this
        // before showUpgradeDialog downloads from an empty URL.
        if (upgradeUrl.contains("pgyer") && upgradeUrl.contains("appKey")) {
            checkPgyerUpgrade(upgradeUrl);
        } else {
            startApkDownload(upgradeUrl);
        }
    }

    public void setPgyerMode(boolean mode) {
        this.pgyerMode = mode;
    }

    public void setUpgradeMode(boolean mode) {
        this.upgradeMode = mode;
    }

    public boolean isPgyerMode() {
        return pgyerMode;
    }

    public boolean isUpgradeMode() {
        return upgradeMode;
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                // A dialog appears only when VersionInfo.compareTo returns a positive value
                // against the installed versionName and the remote URL is non-empty; any other
                // error code is ignored without notice.
                case 20:
                    if (response.getErrorCode() == 10000) {
                        VersionInfo remoteVersionInfo = new VersionInfo(response.getBody());
                        try {
                            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String localVersion = pi.versionName;
                            DsLog.logInfo(TAG, "LocalVersion = " + localVersion +
                                    ", RemoteVersion = " + remoteVersionInfo.getVersionName());
                            if (remoteVersionInfo.compareTo(localVersion) > 0 &&
                                    remoteVersionInfo.getUrl().length() > 0) {

                                DsLog.logInfo(TAG, "need upgrade");
                                showUpgradeDialog(remoteVersionInfo.getUrl());
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // On success the profile is saved before the menu is requested (what 2), so the
                // menu reply can depend on it. On failure the loading dialog closes here, because
                // no menu request will close it.
                case 1:
                    if (response.getErrorCode() == 10000) {
                        UserData userData = new UserData(response.getBody());
                        AppHelper.saveSchoolProfile(this, userData);
                        new ApiRequester(this).getUserMenu(handler, 2, ++retryCount);
                        refreshMenuAdapter();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showRemindDialog(response.getMessage());
                    }
                    break;
                // On error code 10000 the parsed items replace the adapter's list. The first item
                // opens only when nothing has been shown yet; parser.menuItems can be null, so it
                // is checked before indexing. Whatever the result, the finally block closes the
                // loading dialog that refreshPages opened.
                case 2:
                    try {
                        if (response.getErrorCode() == 10000) {
                            MenuListParser parser = new MenuListParser(this, response.getBody());
                            menuAdapter.setMenuItems(parser.menuItems);
                            if (currentFragment == null && parser.menuItems != null && parser.menuItems.length > 0) {
                                openMenuItem(parser.menuItems[0]);
                            }
                            openDrawer();
                            loadReadLog();
                            if (pendingCloudDocIntent) {
                                pendingCloudDocIntent = false;
                                handleViewIntent(getIntent());
                            }
                        } else {
                            showRemindDialog(response.getMessage());
                            // A failed reply empties the drawer instead of keeping a stale menu.
                            menuAdapter.setMenuItems(null);
                        }
                    } catch (Exception e) {
                        DsLog.logError(TAG, "REQUEST_MENU, " + e.toString());
                    } finally {
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                // Read counts replace readLogData, and the adapter is notified so rows using
                // getReadLogData redraw.
                case 16:
                    if (response.getErrorCode() == 10000) {
                        readLogData = new ReadCounts(response.getBody());
                        try {
                            if (menuAdapter != null) {
                                menuAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            DsLog.logError(TAG, "Constants.REQUEST_GET_READ_LOG, " + e.toString());
                        }
                    }
                    break;
                // Builds a set-alias action from the alias in msg.obj; retryCount is bumped first
                // and passed to handleAction as its sequence value.
                case 90000:
                    PushManager.PushAliasParams params = new PushManager.PushAliasParams();
                    params.action = PushManager.ACTION_SET;
                    retryCount++;
                    params.alias = (String) msg.obj;
                    params.isAliasAction = true;
                    PushManager.getInstance().handleAction(getApplicationContext(), retryCount, params);
                    break;
                // Answers the avatar upload sent as request 15. The message is shown as a toast
                // whatever the error code, then the profile is fetched again; that reply in turn
                // re-requests the menu and refreshes the drawer.
                case 15:
                    Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
                    // Refresh profile
                    new ApiRequester(this).getUserSchoolProfile(handler, 1, ++retryCount);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DsLog.logError(TAG, "handleMessage, " + e.toString());
        }
    }

    /**
     * Clears Fresco's memory cache so pictures load fresh. true (the refresh button) or a missing
     * cached profile takes the profile-then-menu chain through what 1; otherwise only the menu is
     * fetched. Each path opens the loading dialog that the menu reply closes, and every refresh
     * also asks for the latest version (what 20).
     */
    private void refreshPages(boolean plainCheckupgrade) {
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
        } catch (Exception e) {
            DsLog.logError(TAG, "refresh, " + e.toString());
        }
        if (plainCheckupgrade || AppHelper.getSchoolProfile(this) == null) {
            progressDialog = ProgressDialog.show(this, "页面加载中", "请稍候");
            new ApiRequester(this).getUserSchoolProfile(handler, 1, ++retryCount);
        } else {
            progressDialog = ProgressDialog.show(this, "页面加载中", "请稍候");
            new ApiRequester(this).getUserMenu(handler, 2, ++retryCount);
        }
        new ApiRequester(this).getLatestAppVersion(handler, 20, ++retryCount);
    }

    private void loadReadLog() {
        // Needs both a cached profile and a current class; with either missing no request is sent
        // and readLogData keeps its previous value.
        UserData userData = AppHelper.getSchoolProfile(this);
        if (userData != null) {
            ClassInfo classInfo = userData.getCurrentClass(this);
            if (classInfo != null) {
                new ApiRequester(this).getReadLog(handler, 16, ++retryCount, classInfo.getClassName());
            }
        }
    }

    /**
     * Downloads the upgrade APK off the UI thread. It returns null on success or an error message,
     * and onPostExecute branches on that value.
     */
    class DownloadApkTask extends AsyncTask<String, String, String> {
        String apkPath;

        DownloadApkTask() {
            // The target path is read on the UI thread when the task is created, before any
            // download starts.
            apkPath = AppHelper.getApkFilePath();
        }

        @Override
        protected String doInBackground(String... url) {
            int count = 0;
            String errMsg = null;
            FileOutputStream fos = null;
            InputStream inputStream = null;

            try {
                // Any earlier APK is deleted first, so a failed download does not leave an older
                // file to install.
                AppHelper.deleteApk();
                URL realUrl = new URL(url[0]);
                URLConnection conection = realUrl.openConnection();
                // This connection only provides the content length; openStream below opens a
                // separate connection for the data.
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                inputStream = new BufferedInputStream(realUrl.openStream(), 10240);
                fos = new FileOutputStream(apkPath);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    fos.write(data, 0, count);
                }

                fos.flush();
            } catch (Exception e) {
                // The message falls back to toString when getMessage is null, so a failure never
                // returns null and is never taken for success.
                errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
                Log.e("Error: ", errMsg);
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return errMsg;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Receives the percentage string published by doInBackground and moves the horizontal
            // progress bar.
            downloadDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String errMsg) {
            try {
                // Dismissal is wrapped because the dialog's window may already be gone; the field
                // is reset so a later download builds a fresh dialog.
                downloadDialog.dismiss();
                downloadDialog = null;
            } catch (Exception e) {
            }
            if (errMsg != null) {
                try {
                    Toast.makeText(MainActivity.this, getString(R.string.upgrade_download_fail) + errMsg, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            } else {
                // On Android O and later, installing requires the unknown-sources permission.
                // Without it, a reminder dialog leads to openInstallSettings, and request 5001
                // then calls installApk from onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!canInstallApks(MainActivity.this)) {
                        dismissDialog();
                        dialog = showRemindDialogWithListener(getString(R.string.install_permission_hint), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog != null) {
                                    dismissDialog();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        openInstallSettings(MainActivity.this);
                                    }
                                }
                            }
                        });
                        return;
                    }
                }
                installApk();
            }
        }
    }

    /**
     * Reads the "Menus" array into MenuItem2 objects in server order. If "Menus" is missing
     * menuItems stays null; if element i fails to parse, entries i and later stay null.
     */
    class MenuListParser {
        MenuItem2[] menuItems;

        public MenuListParser(Context context, JSONObject json) {
            try {
                JSONArray array = json.getJSONArray("Menus");
                menuItems = new MenuItem2[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    menuItems[i] = new MenuItem2(context, array.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DsLog.logInfo(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Request 5001 continues even when the settings screen returns a result other than
        // RESULT_OK, so installApk is tried again either way.
        if (resultCode == RESULT_OK || requestCode == 5001) {
            File file = AppHelper.getCropTempFile();
            // 601 starts the crop from the file at getTempPhotoFile. 600 copies the first path in
            // the "images" extra into that file first; if the copy fails inUri stays null and no
            // crop starts.
            if (requestCode == 601 || requestCode == 600) {  // get camera data
                if (file == null) {
                    return;
                }
                // Delete existed file
                if (file.exists()) {
                    // The crop output file is deleted first so that the existence check for
                    // request 603 shows whether this crop wrote a new file.
                    file.delete();
                }
                Uri outUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                Uri inUri = null;
                if (requestCode == 601) {
                    inUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", AppHelper.getTempPhotoFile());
                } else {
                    ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                    File sourceFile = new File(images.get(0).path);
                    File destFile = AppHelper.getTempPhotoFile();
                    try {
                        AppHelper.copyFile(sourceFile, destFile);
                        inUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", destFile);
                    } catch (IOException e) {
                        DsLog.logError(TAG, "copyFile fail");
                    }
                }

                if (inUri != null) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    // Requests a 1:1 JPEG crop written to outUri instead of returned in the
                    // intent; the result comes back as request 603.
                    intent.setDataAndType(inUri, "image/*")
                            .putExtra("crop", "true")
                            .putExtra("aspectX", 1)
                            .putExtra("aspectY", 1)
                            .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                            .putExtra("return-data", false)
                            .putExtra(MediaStore.EXTRA_OUTPUT, outUri);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // The intent flags cover only its data URI, so write access to outUri is
                        // granted separately to each package that can handle the crop action.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                    } catch (Exception e) {
                        DsLog.logError(TAG, e.toString());
                    }
                    startActivityForResult(intent, 603);
                }
            } else if (requestCode == 603) {
                // Only an existing crop output is uploaded; it goes up as base64 with request 15,
                // answered by case 15 in onResponse.
                if (file == null || !file.exists()) {   // There is frequency when file is null
                    return;
                }
                Uri uri = Uri.fromFile(file);
                new ApiRequester(this).updateUserHead(handler,
                        15, ++retryCount,
                        ViewUtil.loadBitmapAsBase64(this, uri));
            } else if (requestCode == 5000) {
                // CloudDocActivity has completed the shared-document action, so this activity
                // closes as well.
                finish();
            } else if (requestCode == 5001) {
                DsLog.logInfo(TAG, "REQUEST_CODE_APP_INSTALL");
                installApk();
            }
        }
        // After any result, a landscape layout gets the adapter reattached 200 ms later, when the
        // returning screen has been laid out again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int mode = getResources().getConfiguration().orientation;
                if (mode != Configuration.ORIENTATION_PORTRAIT) {
                    drawerListView.setAdapter(menuAdapter);
                }
            }
        }, 200);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // return to parent Fragments
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                openDrawer();
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Null until the first successful read-log reply.
     */
    public ReadCounts getReadLogData() {
        return readLogData;
    }

    /**
     * Sends a delete-alias action with the next retryCount. Any exception is only logged, so
     * logout continues.
     */
    private void deleteJPushAlias() {
        try {
            PushManager.PushAliasParams params = new PushManager.PushAliasParams();
            params.action = PushManager.ACTION_DELETE;
            retryCount++;
            params.isAliasAction = true;
            PushManager.getInstance().handleAction(getApplicationContext(), retryCount, params);
            DsLog.logInfo(TAG, "deleteJPushAlias(), " + params.toString());
        } catch(Exception e) {
            DsLog.logError(TAG, "deleteJPushAlias(), " + e.toString());
        }
    }

    /**
     * Clears the menu, web storage, push alias, school profile, menu cache, image cache,
     * preferences and user info, in that order. User info is cleared before restartApp, so the
     * next onCreate finds no user reference id.
     */
    public void logout() {
        DsLog.logInfo(TAG, "logout()");
        try {
            menuAdapter.setMenuItems(null);
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
        AppHelper.getUserInfo(this).getUserId();
        deleteJPushAlias();
        AppHelper.saveSchoolProfile(this, (UserData) null);
        AppMenuCache.clearCache();
        try {
            Fresco.getImagePipeline().clearMemoryCaches();
        } catch (Exception e) {
            DsLog.logError(TAG, "logout, " + e.toString());
            e.printStackTrace();
        }
        AppHelper.clearPreferences(this);
        AppHelper.clearUserInfo(this);
        restartApp();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.drawer_setting_container:
                openMenuByKey("Settings", null, false);
                break;
            case R.id.refresh_imageView:
                refreshPages(true);
                break;
            case R.id.rotate_imageView:
                toggleOrientation();
                break;
            case R.id.profile_pic:
                UserData userData = AppHelper.getSchoolProfile(this);
                if (userData != null && !TextUtils.isEmpty(userData.getImageUrl(this))) {
                    showRemotePictureDialog(userData.getImageUrl(this));
                }
                break;
            case R.id.classname_textView:
                UserData data = AppHelper.getSchoolProfile(this);
                if (data != null && data.isTeacher()) {
                    showFragment(new SelectClassFragment(), null, false, SelectClassFragment.class.getSimpleName());
                }
                break;
            case R.id.camera_imageView:
                ArrayList<String> values = new ArrayList<>();
                String[] array = getResources().getStringArray(R.array.photo_from_array);
                for (int i = 0; i < array.length; i++) {
                    values.add(array[i]);
                }
                // The photo-source options come from a string array; row 0 calls pickPhotos(1) and
                // any other row opens the back camera. onActivityResult continues both flows.
                dialog = showSingleSelectDialog(getString(R.string.photo_select), values,
                         new AdapterView.OnItemClickListener() {
                             @Override
                             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                 dismissDialog();
                                 if (position == 0)
                                     pickPhotos(1);
                                 else
                                     openBackCamera();
                             }
                         });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Read counts are reloaded on every resume once the menu has rows; on the first creation
        // the menu reply loads them instead.
        if (menuAdapter != null && menuAdapter.getCount() > 0) {
            loadReadLog();
        }
        super.onResume();
    }

    public void openMenuEntry(MenuData menuEntry) {
        // If the category fragment is already showing, getOrCreateFragment returns null and only
        // the drawer closes.
        Fragment fragment = getOrCreateFragment(getSupportFragmentManager().findFragmentById(R.id.content_main),
                FullAppMenuCategoryFragment.class, false);
        String tag = FullAppMenuCategoryFragment.class.getSimpleName();
        if (fragment != null) {
            currentFragment = fragment;
            // With a null name no arguments are attached, but the fragment is still shown.
            if (menuEntry.getName() != null) {
                Bundle args = fragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                    args.putString("Title", menuEntry.getName());
                    args.putString(MenuData.class.getSimpleName(), menuEntry.toJson().toString());
                    fragment.setArguments(args);
                } else {
                    args.putString("Title", menuEntry.getName());
                    args.putString(MenuData.class.getSimpleName(), menuEntry.toJson().toString());
                }
            }
            // The transaction goes onto the back stack under the entry's name, so back returns to
            // the previous page.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment, tag)
                    .addToBackStack(menuEntry.getName())
                    .commit();
            // currentFragment was assigned just above, so this check passes and the drawer always
            // closes here.
            if (currentFragment != null) {
                closeDrawer();
            }
            currentFragment = fragment;
        }
    }

    /**
     * Chooses the fragment from ActionUrl's checks in order, the first match winning, and defaults
     * to WebViewFragment. url, title and type go into the arguments. Unlike replaceFragment, this
     * method leaves the currentFragment field unchanged.
     */
    public void openWebPage(String url, String title, int type, boolean replaceContent) {
        Fragment fragment;
        Class fragmentClass;
        ActionUrl action = new ActionUrl(url);
        if (action.isOpenShake()) {
            fragment = new ShakeFragment();
            fragmentClass = ShakeFragment.class;
        } else if (action.isAppModelStpe()) {
            fragment = new SportTestFragment();
            fragmentClass = SportTestFragment.class;
        } else if (action.isAppModelStpebmi()) {
            fragment = new SportHeightWeightFragment();
            fragmentClass = SportHeightWeightFragment.class;
        } else {
            fragment = new WebViewFragment();
            fragmentClass = WebViewFragment.class;
        }
        String tag = fragmentClass.getSimpleName();
        Bundle arg = new Bundle();
        arg.putString("url", url);
        arg.putString("title", title);
        arg.putInt("type", type);
        fragment.setArguments(arg);
        // true pushes the page onto the back stack under its URL; false first pops every entry, so
        // the page becomes the root.
        if (replaceContent) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment, tag)
                    .addToBackStack(url).commit();
        } else {
            try {
                getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, fragment, tag)
                    .commit();
        }
        closeDrawer();
    }

    /**
     * Puts "Title" into the fragment's arguments when one is given, then either pushes a
     * transaction named firstParentTag or clears the whole back stack and replaces. An exception
     * from the pop is ignored and the replace still runs.
     */
    void replaceFragment(Fragment fragment, String title, String firstParentTag, boolean replaceContent, String tag) {
        currentFragment = fragment;
        if (title != null) {
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
                args.putString("Title", title);
                fragment.setArguments(args);
            } else {
                args.putString("Title", title);
            }
        }
        FragmentTransaction transaction;
        if (replaceContent) {
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_main, fragment, tag)
                    .addToBackStack(firstParentTag);
        } else {
            try {
                getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
            }
            transaction = getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_main, fragment, tag);
        }
        transaction.commit();
        if (currentFragment != null) {
            closeDrawer();
        }
        currentFragment = fragment;
    }

    /**
     * Same as replaceFragment but with no back-stack name.
     */
    void showFragment(Fragment fragment, String title, boolean replaceContent, String tag) {
        replaceFragment(fragment, title, null, replaceContent, tag);
    }

    /**
     * Works in two steps: the key string picks a selection constant, then the constant picks a
     * fragment class and tag. An empty key does nothing, and a key not listed leaves selection at
     * -1 and ends in the unknown-menu dialog.
     */
    public void openMenuByKey(String key, String title, boolean replaceContent) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        boolean classIdMissed = false;
        // Set only when a profile exists but has no current class; with no profile at all it stays
        // false. Only pages passed this flag (notices, album, homework, classroom assessment) are
        // refused for a missing class.
        if (AppHelper.getSchoolProfile(this) != null && AppHelper.getSchoolProfile(this).getCurrentClass(this) == null) {
            classIdMissed = true;
        }
        int selection = -1;
        final int SETTINGS = 0;
        final int NEWS = 1;
        final int SCHOOL_NOTICE = 2;
        final int ADD_SCHOOL_NOTICE = 3;
        final int RESOURCE_ALBUM = 4;
        final int CHANGE_PASSWORD = 5;
        final int EVENT_SUBMIT = 6;
        final int TEACHER_LEAVE = 7;
        final int RESOURCE_DRAFT = 8;
        final int CERTIFICATE_SUBMIT = 9;
        final int CERTIFICATE_SCORE = 10;
        final int TEACHER_SIGNIN = 11;
        final int TEACHER_CONTACTS = 12;
        final int MORE_APP_MENU = 13;
        final int INSPECT = 14;
        final int CLOUD_DOC = 15;
        final int STUDENT_AVATAR = 16;
        final int MORAL_QRCODE_BIND = 17;
        final int HOMEWORK = 18;
        final int CLASSROOM_ASSESSMENT = 19;
        final int TRAINEE_ATTENDANCE = 20;
        final int TRAINEE_COURSE = 21;
        final int EMERGENCY_SUBMIT = 22;
        final int FULL_APP_MENU = 23;

        // Keys must match exactly as the server sends them, including spellings such as
        // "DocResorceDraft", which maps to RESOURCE_DRAFT.
        switch (key) {
            case "Settings":
                selection = SETTINGS;
                break;
            case "DocResorceDraft":
                selection = RESOURCE_DRAFT;
                break;
            case "ClassNotice":
                selection = SCHOOL_NOTICE;
                break;
            case "TeacherSignIn":
                selection = TEACHER_SIGNIN;
                break;
            case "TeacherAttendance":
                selection = TEACHER_LEAVE;
                break;
            case "AddNotice":
                selection = ADD_SCHOOL_NOTICE;
                break;
            case "Album":
                selection = RESOURCE_ALBUM;
                break;
            case "TeacherContacts":
                selection = TEACHER_CONTACTS;
                break;
            case "MoreAppMenu":
                selection = MORE_APP_MENU;
                break;
            case "SchoolNew":
                selection = NEWS;
                break;
            case "CerSubmit":
                selection = CERTIFICATE_SUBMIT;
                break;
            case "CerSubmitS":
                selection = CERTIFICATE_SCORE;
                break;
            case "EventSubmit":
                selection = EVENT_SUBMIT;
                break;
            case "ChangePassword":
                selection = CHANGE_PASSWORD;
                break;
            case "Inspect":
                selection = INSPECT;
                break;
            case "CloudDoc":
                selection = CLOUD_DOC;
                break;
            case "StudentAvatar":
                selection = STUDENT_AVATAR;
                break;
            case "MoralQRCodeBind":
                selection = MORAL_QRCODE_BIND;
                break;
            case "HomeWork":
                selection = HOMEWORK;
                break;
            case "ClassroomAssessment":
                selection = CLASSROOM_ASSESSMENT;
                break;
            case "TraineeAttendance":
                selection = TRAINEE_ATTENDANCE;
                break;
            case "TraineeCourse":
                selection = TRAINEE_COURSE;
                break;
            case "EmergencySubmit":
                selection = EMERGENCY_SUBMIT;
                break;
            case "FullAppMenu":  // 使用AppMenu方式
                selection = FULL_APP_MENU;
                break;
        }
        // This local hides the field of the same name and holds what the content area shows right
        // now, so the is-it-already-showing check follows the fragment manager.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        Fragment fragment = null;
        String tag = null;
        boolean alert = false;
        switch (selection) {
            case SETTINGS:
                fragment = getOrCreateFragment(currentFragment, SettingsFragment.class, false);
                tag = SettingsFragment.class.getSimpleName();
                break;
            case NEWS:
                fragment = getOrCreateFragment(currentFragment, NewsFragment.class, false);
                tag = NewsFragment.class.getSimpleName();
                break;
            // Add-notice and change-password always build a new instance, so reselecting them
            // replaces the page even when it is already showing.
            case ADD_SCHOOL_NOTICE:
                fragment = new AddNoticeTemplateFragment();
                tag = AddNoticeTemplateFragment.class.getSimpleName();
                break;
            case SCHOOL_NOTICE:
                fragment = getOrCreateFragment(currentFragment, NoticeFragment.class, classIdMissed);
                tag = NoticeFragment.class.getSimpleName();
                break;
            case RESOURCE_ALBUM:
                fragment = getOrCreateFragment(currentFragment, AlbumFragment.class, classIdMissed);
                tag = AlbumFragment.class.getSimpleName();
                break;
            case CHANGE_PASSWORD:
                fragment = new ChangePasswordFragment();
                tag = ChangePasswordFragment.class.getSimpleName();
                break;
            case EVENT_SUBMIT:
                fragment = getOrCreateFragment(currentFragment, EventSubmitFragment.class, false);
                tag = EventSubmitFragment.class.getSimpleName();
                break;
            case TEACHER_LEAVE:
                fragment = getOrCreateFragment(currentFragment, LeaveFragment.class, false);
                tag = LeaveFragment.class.getSimpleName();
                break;
            case RESOURCE_DRAFT:
                fragment = getOrCreateFragment(currentFragment, DocResourceDraftListFragment.class, false);
                tag = DocResourceDraftListFragment.class.getSimpleName();
                break;
            // Both certificate keys open the same fragment, and they differ only through the key
            // passed on as the back-stack name.
            case CERTIFICATE_SUBMIT:
            case CERTIFICATE_SCORE:
                fragment = getOrCreateFragment(currentFragment, CertificateCategoryFragment.class, false);
                tag = CertificateCategoryFragment.class.getSimpleName();
                break;
            case TEACHER_SIGNIN:
                fragment = getOrCreateFragment(currentFragment, TeacherSignInFragment.class, false);
                tag = TeacherSignInFragment.class.getSimpleName();
                break;
            case TEACHER_CONTACTS:
                fragment = getOrCreateFragment(currentFragment, TeacherContactsFragment.class, false);
                tag = TeacherContactsFragment.class.getSimpleName();
                break;
            case MORE_APP_MENU:
                fragment = getOrCreateFragment(currentFragment, MoreFragment.class, false);
                tag = MoreFragment.class.getSimpleName();
                break;
            case INSPECT:
                fragment = getOrCreateFragment(currentFragment, PatrolZbarFragment.class, false);
                tag = PatrolZbarFragment.class.getSimpleName();
                break;
            case CLOUD_DOC:
                fragment = getOrCreateFragment(currentFragment, CloudDocFragment.class, false);
                tag = CloudDocFragment.class.getSimpleName();
                break;
            case STUDENT_AVATAR:
                fragment = getOrCreateFragment(currentFragment, StudentAvatarFragment.class, false);
                tag = StudentAvatarFragment.class.getSimpleName();
                break;
            case MORAL_QRCODE_BIND:
                fragment = getOrCreateFragment(currentFragment, CardActiveFragment.class, false);
                tag = CardActiveFragment.class.getSimpleName();
                break;
            case HOMEWORK:
                fragment = getOrCreateFragment(currentFragment, HomeworkListFragment.class, classIdMissed);
                tag = HomeworkListFragment.class.getSimpleName();
                break;
            case CLASSROOM_ASSESSMENT:
                fragment = getOrCreateFragment(currentFragment, AssessmentListFragment.class, classIdMissed);
                tag = AssessmentListFragment.class.getSimpleName();
                break;
            case TRAINEE_ATTENDANCE:
                fragment = getOrCreateFragment(currentFragment, InternSignInFragment.class, false);
                tag = InternSignInFragment.class.getSimpleName();
                break;
            case TRAINEE_COURSE:
                fragment = getOrCreateFragment(currentFragment, InternCourseVideoFragment.class, false);
                tag = InternCourseVideoFragment.class.getSimpleName();
                break;
            case EMERGENCY_SUBMIT:
                fragment = getOrCreateFragment(currentFragment, EmergencySubmitFragment.class, false);
                tag = EmergencySubmitFragment.class.getSimpleName();
                break;
            case FULL_APP_MENU:
                fragment = getOrCreateFragment(currentFragment, FullAppMenuFragment.class, false);
                tag = FullAppMenuFragment.class.getSimpleName();
                break;
            default:
                alert = true;
                break;
        }
        // A known key whose fragment came back null (already showing, missing class, failed
        // creation) ends without a dialog; only an unmapped key sets alert.
        if (fragment != null) {
            replaceFragment(fragment, title, key, replaceContent, tag);
        } else if (alert) {
            showRemindDialog(getString(R.string.unknown_app_menu));
        }
    }

    /**
     * 刷新菜单显示时主界面上的信息
     */
    void refreshMenuAdapter() {
        // Redraws the drawer so rows show the newly saved profile.
        DsLog.logInfo(TAG, "updateInfo");
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The reference is cleared in finally, so a failed dismiss cannot leave a stale dialog for
     * later checks such as the one in the install-permission click.
     */
    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
            } finally {
                dialog = null;
            }
        }
    }

    protected void showExitDialog() {
        // This local dialog is separate from the dialog field, so dismissDialog never closes it.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_exit);
        dialog.setCancelable(false);

        Window modalWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = modalWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        modalWindow.setAttributes(lp);

        int desginWidth = 1280;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            desginWidth = 720;
        }

        LinearLayout container = (LinearLayout) dialog.findViewById(R.id.dialog_exit_container);
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        // All sizes are scaled from design units against the 720 or 1280 design width: 440 for the
        // width, 148 for the title height, 68 for the button row and 28 for text.
        containerParams.width = ViewUtil.scaleToScreen(getResources(), 440, desginWidth);
        container.setLayoutParams(containerParams);

        TextView titleView = (TextView) dialog.findViewById(R.id.dialog_exit_title);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        titleParams.height = ViewUtil.scaleToScreen(getResources(), 148, desginWidth);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(getResources(), 28, desginWidth));
        titleView.setText(getString(R.string.dialog_exit));

        RelativeLayout buttonLayout = (RelativeLayout) dialog.findViewById(R.id.dialog_button_container);
        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
        buttonLayoutParams.height = ViewUtil.scaleToScreen(getResources(), 68, desginWidth);
        buttonLayout.setLayoutParams(buttonLayoutParams);

        TextView button = (TextView) dialog.findViewById(R.id.dialog_cancel_button);
        // Text size unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel unit used for the
        // title above.
        button.setTextSize(0, ViewUtil.scaleToScreen(getResources(), 28, desginWidth));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });

        button = (TextView) dialog.findViewById(R.id.dialog_confirm_button);
        button.setTextSize(0, ViewUtil.scaleToScreen(getResources(), 28, desginWidth));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 清空所有数据
                AppHelper.saveSchoolProfile(MainActivity.this, (UserData) null);
                AppMenuCache.clearCache();
                // Confirming deletes the cached profile, menu cache, files directory and app
                // directory and then finishes the activity; user info is not cleared, unlike
                // logout.
                AppHelper.deleteRecursively(getFilesDir());
                // 清除app缓存
                AppHelper.clearAppDir();
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Closes the left drawer; drawerLayout is assigned in onCreate, which must have got past the
     * user check first.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }
}
