/*
 * Reads a home-menu view name and a list of menu categories from JSON, building each category as a
 * MenuCategory with the given context, and writes them back through toJson. A category element
 * that can't be read as an object is logged and skipped. toJson leaves out every category whose
 * isRecent() is true, so those appear only in memory and not in the output.
 */
package com.belvivo.dataschool.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

/**
 * 首页菜单数据类
 */
public class MenuData2 {
    private final static String TAG = "d";
    private ArrayList<MenuCategory> categories = new ArrayList<>();
    private String menuView;

    public MenuData2(Context context, JSONObject content) {
        menuView = JsonUtils.getString(content, "MenuView", "");
        JSONArray categoryArray = JsonUtils.getJSONArray(content, "MenuCategoryList");
        if (categoryArray != null && categoryArray.length() > 0) {
            for (int i = 0; i < categoryArray.length(); i++) {
                try {
                    MenuCategory temp = new MenuCategory(context,
                            categoryArray.getJSONObject(i));
                    categories.add(temp);
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the internal list, so categories a caller adds or removes change what toJson writes.
     */
    public ArrayList<MenuCategory> getCategories() {
        return categories;
    }

    public String getMenuView() {
        return menuView;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MenuView", menuView);
            JSONArray categoryList = new JSONArray();
            for (int i = 0; i < categories.size(); i++) {
                MenuCategory category = categories.get(i);
                // With three categories where only the first is recent, the output list holds the
                // second and third, in their original order.
                if (!category.isRecent()) {
                    categoryList.put(category.toJson());
                }
            }
            jsonObject.put("MenuCategoryList", categoryList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
