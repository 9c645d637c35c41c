/*
 * Represents a named group of menu items. It is either parsed from the "MenuCategory" and
 * "MenuList" keys or built as the recent-menus category with a localized name. toJson writes only
 * the name and the items, so isRecent and expanded are lost: a recent category that goes through
 * JSON and back comes back with isRecent false.
 */
package com.belvivo.dataschool.data;

import android.content.Context;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuCategory {
	private static final String logTag = "a";
	private String categoryName;
	private boolean isRecent = false;
	/**
	 * Expanded state lives only in memory; toJson does not write it.
	 */
	private boolean expanded = false;
	
	private ArrayList<MenuData> items = new ArrayList<MenuData>();
	
	/**
	 * items is the caller's list itself, not a copy, so later additions to or removals from that
	 * list show up in this category.
	 */
	public MenuCategory(Context context, ArrayList<MenuData> menus) {
		categoryName = context.getString(R.string.recent_used);
		isRecent = true;
		items = menus;
	}
	
	public MenuCategory(Context context, JSONObject jsonObject) {
		categoryName = JsonUtils.getString(jsonObject, "MenuCategory", "");
		JSONArray itemArray = JsonUtils.getJSONArray(jsonObject, "MenuList");
		// A bad item entry is logged and skipped; a missing or empty "MenuList" leaves items
		// empty.
		if(itemArray!=null && itemArray.length()>0)
			for(int i=0;i<itemArray.length();i++) {
				try {
					JSONObject itemObject = itemArray.getJSONObject(i);
					MenuData menuData = new MenuData(context, itemObject);
					items.add(menuData);
				} catch (JSONException e) {
					DsLog.logError(logTag, e.toString());
					e.printStackTrace();
				} 
			}
	}

	public ArrayList<MenuData> getItems() { return items; }
	public void setExpanded(boolean isExpanded) { expanded = isExpanded; }
	public String getCategoryName() { return categoryName; }
	public boolean isExpanded() { return expanded; }
	public boolean isRecent() { return isRecent; }
	
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MenuCategory", categoryName);
			JSONArray itemArray = new JSONArray();
			for(int i=0;i<items.size();i++) {
				MenuData menuData = items.get(i);
				JSONObject itemObject = menuData.toJson();
				itemArray.put(itemObject);
			}
			jsonObject.put("MenuList", itemArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
