/*
 * Keeps the app's session state and file locations in one static place and offers small Android
 * helpers around them. User info, school profile, class index, member id and server address each
 * sit in a static field that acts as a cache over the private "Preference" SharedPreferences file.
 * Save methods set the field and commit at once. Getters read the file only while the field is
 * still empty, so after the first load every later call is served from memory. resolvePath reads
 * server, which only getServer fills, so getServer has to run first. The directory helpers create
 * their folder on demand with mkdirs.
 */
package com.belvivo.dataschool.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.belvivo.dataschool.data.Member;
import com.belvivo.dataschool.data.SportStudentData;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.data.UserInfo;
import com.belvivo.dataschool.upload.OssImageUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {
    private static final String TAG = "n";
    private static volatile UserData sUserSchoolProfile;
    private static volatile UserInfo sUserInfo;
    /**
     * -1 marks "not loaded yet"; getClassIndex then reads the stored value, which falls back to 0.
     */
    private static int sUserSchoolProfileClassIndex = -1;
    private static String memberRefId = null;
    /**
     * These paths are fixed when the class loads, under the public Downloads and Pictures folders;
     * declaring them creates no folder.
     */
    private static final String appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataSchool";
    private static final String docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DataSchoolDoc";
    private static final String picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/DataSchool";
    /**
     * Null until getServer fills it; resolvePath reads it directly without loading it.
     */
    private static String server = null;

    /**
     * LARGE and XLARGE screens count as tablets; the size bits are masked out of screenLayout
     * first because that field also packs other layout flags.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Children go before their parent because File.delete removes only empty directories; no
     * delete result is checked, so the method gives no sign of whether the tree is gone.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (String child : file.list())
                deleteRecursively(new File(file + "/" + child));
        }

        file.delete();
    }

    public static Uri resolveUri(String path) {
        return Uri.parse(resolvePath(path));
    }

    /**
     * Content URIs ask the ContentResolver for the type registered by their provider; any other
     * scheme is mapped from the file extension in the URI text.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // The extension is lowercased because MimeTypeMap looks up lowercase keys, e.g.
            // "photo.JPG" yields "JPG", then "jpg", then image/jpeg; an unknown extension gives
            // null.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }

    /**
     * Builds an OSS SDK client whose credential provider fetches its credentials from
     * ossAuthServer, and wraps it with the bucket and handler in an OssImageUploader.
     */
    public static OssImageUploader createOssUploader(Context context, String ossAuthServer, String ossEndPoint, String ossBucket, Handler handler) {
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(ossAuthServer);

        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are in milliseconds: 15 s to connect and 300 s for socket reads; at most 5
        // requests run at once and a failed request is retried up to 2 times.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(300 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);

        // The application context keeps this long-lived client from holding on to an Activity.
        OSSClient oss = new OSSClient(context.getApplicationContext(), ossEndPoint, credentialProvider, conf);
        return new OssImageUploader(oss, ossBucket, handler);
    }

    /**
     * Only paths starting with "/" are treated as server-relative: with server "S", "/img/a.jpg"
     * becomes "S/img/a.jpg", while "img/a.jpg" or a full URL is returned unchanged.
     */
    public static String resolvePath(String path) {
        return path.startsWith("/") ? server + path : path;
    }

    /**
     * Each item is serialized by its own toJson into one JSON array string under the caller's key,
     * replacing any earlier list; commit writes synchronously.
     */
    public static void saveSportStudentData(Context context, String key, ArrayList<SportStudentData> data) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < data.size(); i++) {
            JSONObject obj = data.get(i).toJson();
            array.put(obj);
        }

        SharedPreferences settings = context.getSharedPreferences("Preference", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, array.toString());
        editor.commit();
    }

    /**
     * Returns a new list on every call; a missing key, an empty string or unparsable JSON gives an
     * empty list, and a parse error partway keeps the items added before it.
     */
    public static ArrayList<SportStudentData> loadSportStudentData(Context context, String key) {
        ArrayList<SportStudentData> data = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preference", 0);
        if (sharedPreferences != null) {
            String dataString = sharedPreferences.getString(key, "");

            if (!TextUtils.isEmpty(dataString)) {
                try {
                    JSONArray array = new JSONArray(dataString);

                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++)
                            data.add(new SportStudentData(context, array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        } else
            DsLog.logError(TAG, "getLocalSportTestData, sharedPreferences == null");

        return data;
    }

    public static void ensurePictureDir() {
        File picDir = new File(AppHelper.picDir);
        if (!picDir.exists())
            picDir.mkdirs();
    }

    /**
     * Wipes every key in the file, including the server and user data, but the static caches keep
     * their values, so getters go on returning them until new values are saved or the process
     * restarts.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Preference", 0);
        SharedPreferences.Editor editor;

        editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public static void saveOrientation(Context context, int orientation) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Preference", 0).edit();

        editor.putInt("Orientation", orientation);
        editor.commit();
    }

    /**
     * The cache is set before the write, and a null profile is stored as "", which
     * getSchoolProfile treats like a missing entry.
     */
    public static void saveSchoolProfile(Context context, UserData schoolProfile) {
        AppHelper.sUserSchoolProfile = schoolProfile;
        SharedPreferences.Editor editor = context.getSharedPreferences("Preference", 0).edit();

        editor.putString("UserSchoolProfile", sUserSchoolProfile != null ? sUserSchoolProfile.toJson().toString() : "");
        editor.commit();
    }

    /**
     * Only persisted: unlike the profile and user info, no static copy is kept here.
     */
    public static void saveSchoolData(Context context, Member member) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Preference", 0).edit();
        // A null member is stored as "".
        editor.putString("SchoolData", member != null ? member.toJson().toString() : "");
        editor.commit();
    }

    /**
     * Same pattern as saveSchoolProfile: the cache is set first, then the JSON or "" is committed.
     */
    public static void saveUserInfo(Context context, UserInfo userInfo) {
        AppHelper.sUserInfo = userInfo;
        SharedPreferences.Editor editor = context.getSharedPreferences("Preference", 0).edit();

        editor.putString("UserInfo", sUserInfo != null ? sUserInfo.toJson().toString() : "");
        editor.commit();
    }

    /**
     * dst is created if missing and otherwise truncated when FileOutputStream opens it, so its old
     * content is replaced.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists())
            dst.createNewFile();

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(dst);
            inChannel = inStream.getChannel();
            outChannel = outStream.getChannel();
            long size = inChannel.size();
            long pos = 0;

            // transferFrom may move fewer bytes than asked, so the loop resumes at pos with the
            // remainder: for a 10 000-byte source whose first call moves 8 192, the next call asks
            // for 1 808 at offset 8 192. An empty source makes one call for 0 bytes and stops.
            do {
                pos += outChannel.transferFrom(inChannel, pos, size - pos);
            } while (pos < size);
        } catch (Exception e) {
            // copy failures are passed to the caller after the streams get closed
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // Null checks cover a failure partway through opening, such as an unreadable src,
            // where only some of the four objects exist.
            if (inChannel != null)
                inChannel.close();

            if (inStream != null)
                inStream.close();

            if (outChannel != null)
                outChannel.close();

            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * getApkFilePath creates the app directory as a side effect, even when there is no APK to
     * delete.
     */
    public static void deleteApk() {
        File file = new File(AppHelper.getApkFilePath());

        if (file.exists()) {
            file.delete();
        }
    }

    public static String getAppDir() {
        return appDir;
    }

    /**
     * The stored record is overwritten with the ref id cleared and alias false rather than
     * removed, so its other fields survive; the cache is then dropped so the next
     * getUserInfo(context) reloads that reduced record. Nothing happens when the user info has not
     * been loaded into memory.
     */
    public static void clearUserInfo(Context context) {
        if (sUserInfo != null) {
            sUserInfo.setUserRefId(null);
            sUserInfo.setAlias(false);
            SharedPreferences.Editor editor = context.getSharedPreferences("Preference", 0).edit();

            editor.putString("UserInfo", sUserInfo.toJson().toString());
            editor.commit();

            sUserInfo = null;
        }
    }

    public static void saveClassIndex(Context context, int classIndex) {
        AppHelper.sUserSchoolProfileClassIndex = classIndex;
        SharedPreferences settings = context.getSharedPreferences("Preference", 0);
        SharedPreferences.Editor editor;
        editor = settings.edit();
        editor.putInt("UserSchoolProfileClassIndex", sUserSchoolProfileClassIndex);
        editor.commit();
    }

    /**
     * The cache and the file change together; per SharedPreferences, putting a null string removes
     * the key, so a later load falls back to the built-in default id.
     */
    public static void saveMemberRefId(Context context, String memberRefId) {
        AppHelper.memberRefId = memberRefId;
        SharedPreferences.Editor editor = context.getSharedPreferences("Preference", 0).edit();
        editor.putString("MemberRefId", memberRefId);
        editor.commit();
    }

    /**
     * Tries the telephony device id, then on API 23 and later the id of slot 0; a
     * SecurityException comes from a missing phone-state permission, and every failure is logged
     * rather than thrown.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    deviceId = telephonyManager.getDeviceId(0);
                }
            }
        } catch (SecurityException e) {
            DsLog.logError(TAG, "getDeviceId, " + e.toString());
        } catch (Exception e) {
            DsLog.logError(TAG, "getDeviceId, " + e.toString());
        }

        // Both thrown failures and empty answers reach this fallback, so ANDROID_ID is used
        // whenever telephony yields nothing.
        if (TextUtils.isEmpty(deviceId))
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        return deviceId;
    }

    /**
     * Removes the app directory itself as well as its contents; the helpers that write there run
     * mkdirs again before use.
     */
    public static void clearAppDir() {
        deleteRecursively(new File(AppHelper.getAppDir()));
    }

    /**
     * Creates the directory but not the file, and returns the same fixed path on each call, so
     * every caller shares one crop file.
     */
    public static File getCropTempFile() {
        File file = new File(appDir);
        if (!file.exists())
            file.mkdirs();

        return new File(appDir + "/dataschool_crop_temp.jpg");
    }

    /**
     * Loaded once per process; when no id was saved the built-in default is used, so after the
     * first call the result is non-empty unless the preferences could not be opened.
     */
    public static String getMemberRefId(Context context) {
        if (TextUtils.isEmpty(memberRefId)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Preference", 0);
            if (sharedPreferences != null)
                memberRefId = sharedPreferences.getString("MemberRefId", "C610A9A7-7B66-40AB-B986-E9A14FD8D1AF");
        }
        return memberRefId;
    }

    /**
     * Read from the file on every call with portrait as the default; there is no cache for this
     * value.
     */
    public static int getOrientation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Preference", 0);
        if (sharedPreferences != null)
            return sharedPreferences.getInt("Orientation", Configuration.ORIENTATION_PORTRAIT);
        else
            return Configuration.ORIENTATION_PORTRAIT;
    }

    public static File getPictureDir() {
        File file = new File(picDir);
        if (!file.exists())
            file.mkdirs();

        return file;
    }

    public static int getClassIndex(Context context) {
        if (sUserSchoolProfileClassIndex == -1) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Preference", 0);
            if (sharedPreferences != null)
                sUserSchoolProfileClassIndex = sharedPreferences.getInt("UserSchoolProfileClassIndex", 0);
        }

        return sUserSchoolProfileClassIndex;
    }

    /**
     * The path is fixed; the directory is created here, but whether the APK exists is left to the
     * caller.
     */
    public static String getApkFilePath() {
        File file = new File(AppHelper.appDir);
        if (!file.exists())
            file.mkdirs();

        return AppHelper.appDir + "/DataSchool.apk";
    }

    /**
     * A null context returns only the in-memory profile and never touches the file. Otherwise an
     * empty cache triggers a load; invalid JSON leaves the field null, so each later call tries
     * the load again.
     */
    public static UserData getSchoolProfile(Context context) {
        if (context == null) {
            return sUserSchoolProfile;
        } else {
            if (sUserSchoolProfile == null) {
                DsLog.logInfo(TAG, "sUserSchoolProfile is null");

                JSONObject userSchoolProfileJson;

                SharedPreferences settings = context.getSharedPreferences("Preference", 0);

                if (settings != null) {
                    String userSchoolProfileString = settings.getString("UserSchoolProfile", "");

                    if (userSchoolProfileString.length() > 0) {
                        try {
                            userSchoolProfileJson = new JSONObject(userSchoolProfileString);
                            sUserSchoolProfile = new UserData(userSchoolProfileJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return sUserSchoolProfile;
        }
    }

    /**
     * Unlike the other directory getters, this one creates nothing.
     */
    public static String getDocDir() {
        return docDir;
    }

    /**
     * Same directory rule as getCropTempFile, but with a different fixed name so the two temp
     * files never share a path.
     */
    public static File getTempPhotoFile() {
        File file = new File(appDir);
        if (!file.exists())
            file.mkdirs();

        return new File(appDir, "dataschool_temp.jpg");
    }

    /**
     * The default address is used both when the key is missing and when the stored or cached value
     * is empty, so the result is never empty; this also fills the field resolvePath reads.
     */
    public static String getServer(Context context) {
        if (TextUtils.isEmpty(server)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("Preference", 0);
            if (sharedPreferences != null)
                server = sharedPreferences.getString("Server", "http://www.app-server.example/apps");
            else {
                DsLog.logError(TAG, "getServer, sharedPreferences == null");
            }
        }

        if (TextUtils.isEmpty(server))
            server = "http://www.app-server.example/apps";

        DsLog.logInfo(TAG, "getServer = "+ server);
        return server;
    }

    /**
     * Same lazy-load rules as getSchoolProfile, read from the "UserInfo" key; after clearUserInfo
     * this reloads the record with its ref id cleared.
     */
    public static UserInfo getUserInfo(Context context) {
        if (context == null) {
            return sUserInfo;
        } else {
            if (sUserInfo == null) {
                DsLog.logInfo(TAG, "sUserInfo is null");

                JSONObject userInfoObj;
                String userInfoString;
                SharedPreferences settings = context.getSharedPreferences("Preference", 0);

                if (settings != null) {
                    userInfoString = settings.getString("UserInfo", "");
                    DsLog.logInfo(TAG, "userInfoString = "+userInfoString);

                    if (userInfoString.length() > 0) {
                        try {
                            userInfoObj = new JSONObject(userInfoString);
                            sUserInfo = new UserInfo(userInfoObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return sUserInfo;
        }
    }
}
