/*
 * Reads one menu entry from a JSON object into a display name, a numeric type, a category, an
 * image address and a function string. The type code decides how the function string is treated:
 * only HTML entries have it passed through AppHelper.resolvePath, and all others keep it as given.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

public class MenuItem2 {
	public final static String tag = "z";
	/**
	 * 1 APP, 2 HTML, 3 HTMLA, 4 HTMLB, 5 Dictionary, 0 for anything else; see parseMenuType.
	 */
	private int type;
	private String name;
	private String category;
	private String image;
	private String function;

	public MenuItem2(Context context, JSONObject json) {
		JsonUtils.getString(json, "MenuRefId", "");
		name = JsonUtils.getString(json, "MenuName", "");
		type = parseMenuType(JsonUtils.getString(json, "MenuType", ""));
		// 加载菜单图片。
		image = JsonUtils.getString(json, "MenuImage", "");
		// A relative image path gets the server address from AppHelper.getServer as a prefix.
		// Anything starting with "http", including https, is kept as it is, and an empty value
		// stays empty.
		if (!TextUtils.isEmpty(image) && !image.startsWith("http")) {
			image = AppHelper.getServer(context) + image;
		}

		String rawFuction = JsonUtils.getString(json, "MenuFunction", "");
		function = rawFuction;
		if (type == 2) {
			function = AppHelper.resolvePath(rawFuction);
		}

		// 读取菜单版本，结果不保存。
		JsonUtils.getString(json, "CurrentVersion", "");

		// 获取菜单类别。
		category = JsonUtils.getString(json, "MenuCategory", "");
	}

	/**
	 * Matching is exact and case-sensitive, so "html" maps to 0.
	 */
	private int parseMenuType(String rawType) {
		if ("APP".equals(rawType)) {
			return 1;
		} else if ("HTML".equals(rawType)) {
			return 2;
		} else if ("HTMLA".equals(rawType)) {
			return 3;
		} else if ("HTMLB".equals(rawType)) {
			return 4;
		} else if ("Dictionary".equals(rawType)) {
			return 5;
		} else {
			return 0;
		}
	}

	public String getCategory() {
		return category;
	}

	public String getFunction() {
		return function;
	}

	public String getImage() {
		// Logs the address on every call.
		DsLog.logInfo(tag, image);
		return image;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
