/*
 * Parses an action URL into a decoded base path, the directory that holds it, and a map of query
 * parameters, then answers questions about it and builds follow-up URLs from it. The constructor
 * runs parseUrl, and the flag checks and derived-URL getters read only params, basePath and
 * baseDir, so they all depend on that parse. The three build methods work the same way: they copy
 * the stored parameters minus the ones they are about to supply, then append fresh values such as
 * the member id from AppHelper and scan or shake results. Each build method and each page getter
 * returns null when its controlling key is absent.
 */
package com.belvivo.dataschool.data;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

/**
 * action url解析类。
 * 
 */
public class ActionUrl {

    /**
     * Log tag passed to DsLog.
     */
    private static final String tag = "x";
    /**
     * The URL exactly as given, before decoding; getRawUrl returns it.
     */
    private String url;
    /**
     * Decoded path up to and including the last "/", used as the prefix for relative page names
     * such as TakePic or ShakeEnd.
     */
    private String baseDir;
    /**
     * Decoded URL without its query part; the scan and beacon result URLs are built on it.
     */
    private String basePath;
    /**
     * Decoded query pairs. A HashMap keeps no order, so rebuilt query strings come out in its
     * iteration order, not in the order of the original URL.
     */
    private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Parse failures are logged and swallowed, so the object is still created, with basePath and
     * baseDir left null.
     */
    public ActionUrl(String url) {
        super();
        parseUrl(url);
    }

    /**
     * 获取基于action url基础路径。
     */
    public String getBaseDir() {
        return baseDir;
    }

    /**
     * 根据action url和iBeacon扫描数据构建跳转的url。
     * 
     * @param appContext 应用上下文。
     * @param beacons iBeacon扫描数据。
     */
    public String buildBeaconResultUrl(Context appContext, ArrayList<BeaconParser.BeaconInfo> beacons) {
        // Stays null when the URL has no TakeIbeacon key.
        String url = null;
        if (hasTakeIbeacon()) {
            StringBuffer buffer = new StringBuffer();
            for (Map.Entry<String, String> item : params.entrySet()) {
                // MemberRefId is dropped here and re-added below from AppHelper, so the current
                // member replaces any id in the action URL. Values go back out decoded, as
                // parseUrl stored them, without being encoded again.
                if (!item.getKey().equals("TakeIbeacon") && !item.getKey().equals("MemberRefId")) {
                    if (buffer.length() != 0) {
                        buffer.append("&");
                    }
                    buffer.append(item.getKey() + "=" + item.getValue());
                }
            }

            // 添加扫描结果。
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < beacons.size(); i++) {
                if (sb.length() != 0) {
                    sb.append("|");
                }

                BeaconParser.BeaconInfo beacon = beacons.get(i);
                // Each beacon is written as zero-padded major and minor, e.g. major 12 and minor
                // 345 give "00012-00345"; results are joined with "|".
                String beaconInfo = String.format("%05d-%05d", beacon.major, beacon.minor);
                sb.append(beaconInfo);
            }

            if (buffer.length() != 0) {
                buffer.append("&");
            }

            // The member id is added even when the beacon list is empty.
            String param = String.format("%s=%s", "MemberRefId", AppHelper.getMemberRefId(appContext));
            buffer.append(param);

            if (sb.length() > 0) {
                if (buffer.length() != 0) {
                    buffer.append("&");
                }
                // The value of TakeIbeacon names the parameter that carries the results: with
                // TakeIbeacon=beacons and two hits the query ends in
                // beacons=00001-00002|00003-00004.
                buffer.append(params.get("TakeIbeacon") + "=" + sb.toString());
            }

            // Built on basePath, the full page path, unlike the shake URLs, which use baseDir.
            url = basePath + "?" + buffer.toString();
        }

        DsLog.logInfo(tag, "getBeaconScanResultUrl, " + url);
        return url;
    }

    /**
     * 根据action url和二维码扫描结果构建跳转的url。
     * 
     * @param scanCode 二维码扫描数据。
     * @param appContext 应用上下文。
     */
    public String buildScanResultUrl(String scanCode, Context appContext) {
        String url = null;
        if (hasScanFlag()) {
            StringBuffer buffer = new StringBuffer();
            for (Map.Entry<String, String> item : params.entrySet()) {
                // The key excluded is the value of ScanFlag, not ScanFlag itself. With
                // ScanFlag=code, any existing code parameter is dropped and replaced below, while
                // ScanFlag=code itself is copied through.
                if (!item.getKey().equals(params.get("ScanFlag")) && !item.getKey().equals("MemberRefId")) {
                    if (buffer.length() != 0) {
                        buffer.append("&");
                    }
                    buffer.append(item.getKey() + "=" + item.getValue());
                }
            }

            if (buffer.length() != 0) {
                buffer.append("&");
            }

            String encodedScanCode = scanCode;
            try {
                // URLEncoder turns "a b&c" into "a+b%26c", so the scanned text cannot split the
                // query. If encoding fails, the raw text is used.
                encodedScanCode = URLEncoder.encode(scanCode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DsLog.logError(tag, "buildScanResultUrl, " + e.toString());
            }
            // With ScanFlag=code the tail becomes code=<encoded scan>&MemberRefId=<id from
            // AppHelper>.
            String scanParam = String.format("%s=%s&%s=%s", params.get("ScanFlag"), encodedScanCode, "MemberRefId",
                    AppHelper.getMemberRefId(appContext));
            buffer.append(scanParam);

            url = basePath + "?" + buffer.toString();
        }

        return url;
    }

    /**
     * 解析action url的参数。
     */
    public void parseUrl(String url) {
        try {
            this.url = url;
            // The URL is decoded before it is split, so an encoded "&" or "=" inside a value (%26,
            // %3D) acts as a separator. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and a null url throws NullPointerException; both are
            // caught below and leave the fields as they were.
            String processedUrl = URLDecoder.decode(url, "UTF-8");
            int paramIndex = processedUrl.indexOf("?");
            if (paramIndex == -1) {
                basePath = processedUrl;
                DsLog.logInfo(tag, "baseFull = " + basePath);
                // With no "/" in the path, lastIndexOf gives -1, so baseDir becomes "".
                baseDir = basePath.substring(0, processedUrl.lastIndexOf("/") + 1);
                DsLog.logInfo(tag, "base = " + baseDir);
            } else {
                // 取基础路径。
                basePath = processedUrl.substring(0, paramIndex);
                DsLog.logInfo(tag, "baseFull = " + basePath);
                baseDir = basePath.substring(0, basePath.lastIndexOf("/") + 1);
                DsLog.logInfo(tag, "base = " + baseDir);

                // 取参数键值对。
                String paramStr = processedUrl.substring(processedUrl.indexOf("?") + 1, processedUrl.length());
                // params is not cleared, so a second call to parseUrl merges its pairs with
                // earlier ones. A repeated key keeps the later value.
                String[] pairs = paramStr.split("&");
                if (pairs != null && pairs.length > 0) {
                    for (int i = 0; i < pairs.length; i++) {
                        String pair = pairs[i];
                        // "a=b=c" keeps only "b" as the value. A bare "flag" with no "=" is stored
                        // with an empty value, so the has* checks still see it.
                        String[] keyAndVal = pair.split("=");
                        if (keyAndVal.length >= 2) {
                            params.put(keyAndVal[0], keyAndVal[1]);
                            DsLog.logInfo(tag, keyAndVal[0] + " = " + keyAndVal[1]);
                        } else {
                            params.put(keyAndVal[0], "");
                            DsLog.logInfo(tag, keyAndVal[0] + " = ");
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            DsLog.logError(tag, "parseUrl = " + url + ", " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            DsLog.logError(tag, "parseUrl = " + url + ", " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 根据action url和摇奖信息构建跳转的url。
     */
    public String buildShakeEndUrl(String shakeResultRefId, Context context) {
        // Stays null when the URL has no ShakeEnd key.
        String url = null;
        if (params.containsKey("ShakeEnd")) {
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> item : params.entrySet()) {
                // Unlike the other builders, this one keeps a MemberRefId from the URL.
                // ShakeResultRefId is replaced below, and OpenShake is left out of the result.
                if (!item.getKey().equals("ShakeResultRefId") && !item.getKey().equals("OpenShake")) {
                    if (sb.length() != 0) {
                        sb.append("&");
                    }
                    sb.append(item.getKey() + "=" + item.getValue());
                }
            }

            if (sb.length() != 0) {
                sb.append("&");
            }
            String pair;
            // The member id from AppHelper is added only when the action URL did not carry one.
            if (!getParams().containsKey("MemberRefId")) {
                String memberRefId = AppHelper.getMemberRefId(context);
                pair = String.format("%s=%s&%s=%s", "MemberRefId", memberRefId, "ShakeResultRefId", shakeResultRefId);
            } else {
                pair = "ShakeResultRefId=" + shakeResultRefId;
            }

            sb.append(pair);
            url = baseDir + params.get("ShakeEnd") + "?" + sb.toString();
        }

        return url;
    }

    /**
     * 获取url参数。
     */
    public HashMap<String, String> getParams() {
        // Returns the live map, so changes a caller makes here show up in every later build and
        // flag check.
        return params;
    }

    /**
     * 获取摇奖Title栏URL。
     */
    public String getShakeStartUrl() {
        String url = null;
        if (params.containsKey("ShakeStart")) {
            // The ShakeStart value is treated as a page name relative to baseDir.
            url = baseDir + params.get("ShakeStart");
        }

        return url;
    }

    /**
     * 获取拍照URL。
     */
    public String getTakePicUrl() {
        String url = null;
        if (hasTakePic()) {
            // The same pattern serves TakePic, TakeVideo and TakeVoice: baseDir plus the page name
            // stored under the key.
            url = baseDir + params.get("TakePic");
        }

        return url;
    }

    /**
     * 获取原始URL。
     */
    public String getRawUrl() {
        return url;
    }

    /**
     * 获取录像URL。
     */
    public String getTakeVideoUrl() {
        String url = null;
        if (hasTakeVideo()) {
            url = baseDir + params.get("TakeVideo");
        }

        return url;
    }

    /**
     * 获取录音url。
     */
    public String getTakeVoiceUrl() {
        String url = null;
        if (hasTakeVoice()) {
            url = baseDir + params.get("TakeVoice");
        }

        return url;
    }

    /**
     * 是否含有模块标志。
     */
    public boolean hasModule() {
        return params.containsKey("Module");
    }

    /**
     * 是否含有扫描标志。
     */
    public boolean hasScanFlag() {
        return params.containsKey("ScanFlag");
    }

    /**
     * 是否打开摇奖页面。
     */
    public boolean hasShakeEnd() {
        return params.containsKey("ShakeEnd");
    }

    /**
     * 是否允许分享。
     */
    public boolean hasShareFlag() {
        return params.containsKey("ShareFlag");
    }

    /**
     * 是否允许录iBeacon。
     */
    public boolean hasTakeIbeacon() {
        return params.containsKey("TakeIbeacon");
    }

    /**
     * 是否允许拍照。
     */
    public boolean hasTakePic() {
        return params.containsKey("TakePic");
    }

    /**
     * 是否允许录像。
     */
    public boolean hasTakeVideo() {
        return params.containsKey("TakeVideo");
    }

    /**
     * 是否允许录音。
     */
    public boolean hasTakeVoice() {
        return params.containsKey("TakeVoice");
    }

    /**
     * 是否直接启动摇奖Title栏页面。
     */
    public boolean isSharkEndDirect() {
        boolean isShakeEndDirect = false;
        if (params.containsKey("SharkEndDirect")) {
            // Matching ignores case, so "TRUE" also counts. parseUrl stores at least "" for every
            // key, so the value is never null here.
            isShakeEndDirect = params.get("SharkEndDirect").toLowerCase().equals("true");
        }

        return isShakeEndDirect;
    }

    /**
     * 调用摇奖页面时，是否立刻启动摇奖功能。
     */
    public boolean isOpenShake() {
        boolean isOpenShake = false;
        if (params.containsKey("OpenShake")) {
            // Matching ignores case. Any value other than some casing of "true", including an
            // empty one, gives false.
            isOpenShake = params.get("OpenShake").toLowerCase().equals("true");
        }

        return isOpenShake;
    }

    /**
     * 是否STPEBMI模式。
     */
    public boolean isAppModelStpebmi() {
        boolean isStpebmi = false;
        if (params.containsKey("APPModel")) {
            // Matching ignores case, so "stpebmi" matches here; isAppModelStpe needs the whole
            // value to be STPE, so it does not match.
            isStpebmi = params.get("APPModel").toUpperCase().equals("STPEBMI");
        }

        return isStpebmi;
    }

    /**
     * 是否STPE模式。
     */
    public boolean isAppModelStpe() {
        boolean isStpebmi = false;
        if (params.containsKey("APPModel")) {
            isStpebmi = params.get("APPModel").toUpperCase().equals("STPE");
        }

        return isStpebmi;
    }
}
