/*
 * Parses a home-menu JSON object into a list of menu views, a list of recently used menus, the
 * selected view index and a row count, and writes the same keys back in toJson.
 * ensureRecentCategory keeps a recent-menus category at the front of each view that has
 * categories, as long as recent menus exist, and removes it when there are none. updateViews
 * replaces the view list, finds the previous selection again by view name, and drops recent menus
 * that no longer appear anywhere. It then rebuilds the front categories and saves through
 * AppMenuCache. A recent category wraps the recentMenus list object itself, so removing an entry
 * from recentMenus also removes it from every such category.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMenuData {
	private static final String logTag = "c";
	/**
	 * -1 means no view is selected, and getCurrentCategories returns null in that case.
	 */
	private int selectedIndex = -1;
	/**
	 * Row count for the layout; the default of 3 is the value that getSpacing maps to the wide
	 * margin.
	 */
	private int selectedRow = 3;
	
	private ArrayList<MenuData2> views = new ArrayList<MenuData2>();
	private ArrayList<MenuData> recentMenus = new ArrayList<MenuData>();
	
	public HomeMenuData() {}
	public HomeMenuData(Context context, JSONObject jsonObject) {
		JSONArray viewsArray = JsonUtils.getJSONArray(jsonObject, "MenuViewList");
		// A view entry that fails to parse is logged and skipped, so the stored SelectedIndex can
		// point to a different view than it did when saved.
		if(viewsArray!=null && viewsArray.length()>0) {
			for(int i=0;i<viewsArray.length();i++) {
				try {
					JSONObject viewObject = viewsArray.getJSONObject(i);
					MenuData2 view = new MenuData2(context, viewObject);
					views.add(view);	
				} catch (JSONException e) {
					DsLog.logError(logTag, e.toString());
					e.printStackTrace();
				}
			}
		}
		JSONArray recentArray = JsonUtils.getJSONArray(jsonObject, "RecentMenuList");
		if(recentArray!=null && recentArray.length()>0) {
			for(int i=0;i<recentArray.length();i++) {
				try {
					JSONObject recentObject = recentArray.getJSONObject(i);
					MenuData menuData = new MenuData(context, recentObject);
					recentMenus.add(menuData);
				} catch (JSONException e) {
					DsLog.logError(logTag, e.toString());
					e.printStackTrace();
				}
			}
		}
		// When the key is missing or holds -1, the first view is selected if any were parsed; with
		// no views the value stays -1.
		selectedIndex = JsonUtils.getInt(jsonObject, "SelectedIndex", -1);
		if(selectedIndex == -1 && views.size()>0)
			selectedIndex = 0;
		selectedRow = JsonUtils.getInt(jsonObject, "SelectedRow", 3);
		
		// This runs after both lists are filled, because the recent category needs recentMenus and
		// each view's categories.
		ensureRecentCategory(context); // 保证各个view中，第一个总是最近使用。
	}
	
	/**
	 * Takes off the spacing twice and divides by the row count, with integer division. With 3 rows
	 * (spacing 25), position 110 gives (110 - 50) / 3 = 20. With 2 rows (spacing 2), position 10
	 * gives (10 - 4) / 2 = 3.
	 */
	public int indexForPosition(int position) {
		int padding = getSpacing();
		return (position - padding - padding) / getSelectedRow();
	}
	
	public ArrayList<MenuCategory> getCurrentCategories() {
		DsLog.logInfo(logTag, "getCurrentAppMenuCategoryDataList, selectedIndex = " + selectedIndex);
		if(selectedIndex == -1)
			return null;
		else
			return views.get(selectedIndex).getCategories();
	}
	
	/**
	 * Only the first category of each view is checked, and views with no categories are skipped.
	 * If recentMenus is empty, a leading recent category is removed. Otherwise one is inserted
	 * unless the view already starts with a recent category, so calling this again adds no
	 * duplicates.
	 */
	public void ensureRecentCategory(Context context) {
		for(int i=0;i<views.size();i++) {
			MenuData2 view = views.get(i);
			if(view.getCategories().size() == 0)
				continue;
			if(recentMenus.size() == 0) {
				MenuCategory category = view.getCategories().get(0);
				if(category.isRecent())
					view.getCategories().remove(0);
			} else {
				// 第一组总是recent category
				MenuCategory category = view.getCategories().get(0);
				if(!category.isRecent()) {
					category = new MenuCategory(context, recentMenus);
					view.getCategories().add(0, category);
				}
			}
		}
	}
	
	/**
	 * A null or empty list clears all state and returns early, so nothing is saved through
	 * AppMenuCache in that case.
	 */
	public void updateViews(Context context, ArrayList<MenuData2> newViews) {
		if(newViews==null || newViews.size()==0) {
			selectedIndex = -1;
			views.clear();
			recentMenus.clear();
			return;
		}
		
		// The name must be read before views is replaced, because selectedIndex still points into
		// the old list.
		String viewName = null;
		if(selectedIndex != -1)
			viewName = views.get(selectedIndex).getMenuView();
		views = newViews;
		// 之前的selectedIndex可能已经被删除了，视图也有可能改名了
		if(!TextUtils.isEmpty(viewName)) {
			selectedIndex = -1;
			for(int i=0;i<views.size();i++) {
				// If the old name is gone, selectedIndex stays -1 and falls back to the first
				// view below.
				if(views.get(i).getMenuView().equals(viewName)) {
					selectedIndex = i;
					break;
				}
			}
		}
		if(selectedIndex == -1 && views.size()>0)
			selectedIndex = 0;
		
		// Searches every category of every new view for each recent menu, using isInRecent. Menus
		// not found are removed, and i is stepped back so the element that shifts into the freed
		// slot is still checked. For example, removing b from [a, b, c] moves c to index 1, which
		// is checked next.
		if(recentMenus!=null && recentMenus.size()>0) {
			for(int i=0;i<recentMenus.size();i++) {
				MenuData recentMenu = recentMenus.get(i);
				boolean isExit = false;
				for(int j=0;j<newViews.size();j++) {
					MenuData2 view = newViews.get(j);
					for(int k=0;k<view.getCategories().size();k++) {
						MenuCategory category = view.getCategories().get(k);
						isExit = isInRecent(category.getItems(), recentMenu);
						if(isExit)
							break;
					}
					if(isExit)
						break;
				}
				if(!isExit) {
					recentMenus.remove(recentMenu);
					i--;
				}
			}
		} 
		
		// Must run after pruning: if pruning emptied recentMenus, this is what removes the leading
		// recent category from each view.
		ensureRecentCategory(context);  // 每次更新后，都保证最新的recent category总是在每个view的最前面。
		AppMenuCache.saveAppMenuData(context);
	}
	
	/**
	 * Walks the tree depth first. Dictionary entries are not compared themselves; only their
	 * children are searched, recursively. Leaf entries match through isSameMenu. An empty list
	 * returns false.
	 */
	public boolean isInRecent(ArrayList<MenuData> menus, MenuData recentMenu) {
		boolean isExist = false;
		for(int m=0;m<menus.size();m++) {
			MenuData menu = menus.get(m);
			if(menu.isDictionary()) {
				isExist = isInRecent(menu.getChildren(), recentMenu);
				if(isExist)
					break;
			} else {
				if(menu.isSameMenu(recentMenu)) {
					isExist = true;
					break;
				}
			}
		}
		DsLog.logInfo(logTag, "isExitAppMenuRecent, " + isExist);
		return isExist;
	}
	
	// 三行布局时使用较大的边距
	public int getSpacing() {
		// Any row count other than 3 gets the narrow margin of 2.
		if(getSelectedRow()==3)
			return 25;
		else
			return 2;
	}
	public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }
	public ArrayList<MenuData> getRecentMenus() { return recentMenus; }
	public void setSelectedRow(int selectedRow) { this.selectedRow = selectedRow; }
	public ArrayList<MenuData2> getViews() { return views; }
	public int getSelectedIndex() { return selectedIndex; }
	public int getSelectedRow() { return selectedRow; }
	
	/**
	 * Each key is put inside its own try, so a failure on one key still lets the others be
	 * written.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("SelectedIndex", selectedIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			jsonObject.put("SelectedRow", selectedRow);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			JSONArray viewArray = new JSONArray();
			for(int i=0;i<views.size();i++) {
				MenuData2 view = views.get(i);
				JSONObject viewObject = view.toJson();
				viewArray.put(viewObject);
			}
			jsonObject.put("MenuViewList", viewArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONArray recentArray = new JSONArray();
			for(int i=0;i<recentMenus.size();i++) {
				MenuData menu = recentMenus.get(i);
				JSONObject recentObject = menu.toJson();
				recentArray.put(recentObject);
			}
			jsonObject.put("RecentMenuList", recentArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
