/*
 * Keeps the home menu data and several lists as static, process-wide state shared by every caller.
 * getAppMenuData loads the menu lazily from the "AppMenuViewData" JSON string in the "Preference"
 * SharedPreferences, parses it once and keeps the result. addAppMenuItem edits that cached
 * object's recent-menu list in place, and saveAppMenuData writes the object back as JSON.
 * clearCache empties and drops every static field, so the next getAppMenuData call reads
 * preferences again.
 */
package com.belvivo.dataschool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.data.HomeMenuData;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.data.MenuItem2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMenuCache {

    private final static String TAG = "a";

    private static HomeMenuData appMenuData = null;

    /**
     * These lists are filled and read by other classes. Within this class only clearCache resets
     * them, and it clears each list before dropping the reference, so any other holder of the same
     * list also sees it empty.
     */
    public static ArrayList<AttendanceData> attendanceList = null;
    public static ArrayList<AttendanceData> attendanceRecords = null;
    public static HashMap<String, ArrayList<MenuItem2>> classRecordMap = null;
    public static ArrayList<String> nameList = null;
    public static ArrayList<CertificateCategoryData> certificateCategories = null;

    /**
     * 获得首页数据
     */
    public static HomeMenuData getAppMenuData(Context context) {

        // Once loaded, the cached object is returned without touching preferences. Edits made to
        // it are therefore seen by every later caller until clearCache runs.
        if (appMenuData != null) {
            return appMenuData;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("Preference",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final String jsondata = sharedPreferences.getString("AppMenuViewData", "");
            DsLog.logInfo(TAG, "preference = " + jsondata);

            // A missing key yields the default "", which skips parsing entirely; a JSON error is
            // only logged.
            if (!TextUtils.isEmpty(jsondata)) {
                try {
                    JSONObject jsonObject = new JSONObject(jsondata);
                    appMenuData = new HomeMenuData(context, jsonObject);
                } catch (JSONException e) {
                    DsLog.logError(TAG, "getAppMenuFullData, " + e.toString());
                }
            }
        } else {
            DsLog.logError(TAG, "getAppMenuFullData, sharedPreferences == null");
        }

        // Falls back to an empty HomeMenuData, so callers never receive null whatever went wrong
        // above.
        if (appMenuData == null) {
            appMenuData = new HomeMenuData();
        }

        return appMenuData;
    }

    public static void clearCache() {

        if (attendanceList != null) {
            attendanceList.clear();
            attendanceList = null;
        }
        if (attendanceRecords != null) {
            attendanceRecords.clear();
            attendanceRecords = null;
        }
        if (classRecordMap != null) {
            classRecordMap.clear();
            classRecordMap = null;
        }

        if (nameList != null) {
            nameList.clear();
            nameList = null;
        }
        if (certificateCategories != null) {
            certificateCategories.clear();
            certificateCategories = null;
        }
        appMenuData = null;
    }


    /**
     * Returns true only when the recent list changed; in that case the recent category is
     * refreshed and the whole menu data is persisted. Null or empty menu data, or a menu equal to
     * the current first entry, returns false and saves nothing.
     */
    public static boolean addAppMenuItem(Context context, MenuData menuData) {
        boolean isAdd = false;
        if (menuData == null || menuData.isEmpty()) {
            return isAdd;
        }

        ArrayList<MenuData> menuList = AppMenuCache.getAppMenuData(context).getRecentMenus();
        if (menuList.size() > 0) {
            MenuData topMenu = menuList.get(0);
            //与排位第一的不同的话，方法放到第一位
            if (!topMenu.isSameMenu(menuData)) {
                isAdd = true;
                // The new menu goes to index 0, and the loop then drops any older copy of it and
                // every entry past index 11, keeping at most 12. E.g. with 12 entries and a match
                // at index 5, insertion gives 13, the copy at 5 is removed, and the last entry
                // shifts to index 11 and stays. With no match, the entry pushed to index 12 is
                // removed.
                menuList.add(0, menuData);
                for (int i = 1; i < menuList.size(); i++) {
                    if (i > 11) {
                        menuList.remove(i);
                        // Stepping i back after a removal makes the next pass check the element
                        // that shifted into this slot.
                        i -= 1;
                    } else {
                        if (menuList.get(i).isSameMenu(menuData)) {
                            menuList.remove(i);
                            i -= 1;
                        }
                    }

                }
            }
        } else {
            menuList.add(menuData);
            isAdd = true;
        }

        if (isAdd) {
            AppMenuCache.getAppMenuData(context).ensureRecentCategory(context);
            saveAppMenuData(context);
        }

        return isAdd;
    }

    /**
     * 保存首页显示的数据
     */
    public static void saveAppMenuData(Context context) {

        // commit writes synchronously, so the JSON is stored by the time this method returns.
        final SharedPreferences.Editor editor = context.getSharedPreferences("Preference", Context
                .MODE_PRIVATE).edit();
        editor.putString("AppMenuViewData", getAppMenuData(context) == null ? "" :
                getAppMenuData(context).toJson().toString());
        editor.commit();

        DsLog.logInfo(TAG, "saveAppMenuFullData, " + getAppMenuData(context).toJson().toString());
    }
}
