/*
 * Parses one menu entry, which may be nested, from JSON and writes it back with the same keys. The
 * type string is mapped to a numeric code, and code 5 marks a dictionary entry whose children hold
 * further entries. Children are parsed from "MenuList" for every type, not only for dictionaries.
 * A relative image path is prefixed with the server address when parsed. toJson therefore writes
 * the resolved image path together with the raw type string. isSameMenu relies on this output to
 * compare two entries in full.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuData {
	private static final String logTag = "b";
	private String name;
	private String pinyin;
	private String description;
	private String detailUrl;
	private String image;
	private String typeName;
	private int typeCode;
	private String function;
	private ArrayList<MenuData> children = new ArrayList<MenuData>();
	private boolean isDictionary = false;
	
	public MenuData(Context context, JSONObject jsonObject) {
		name = JsonUtils.getString(jsonObject, "MenuName", "");
		// The pinyin is upper-cased with Locale.US so the result does not depend on the device
		// locale.
		pinyin = JsonUtils.getString(jsonObject, "MenuNamePinyin", "").toUpperCase(Locale.US);
		description = JsonUtils.getString(jsonObject, "MenuDescription", "");
		detailUrl = JsonUtils.getString(jsonObject, "MenuDetailUrl", "");
		image = JsonUtils.getString(jsonObject, "MenuImage", "");
 		if(!TextUtils.isEmpty(image) && !image.startsWith("http"))
 			image = AppHelper.getServer(context) + image;
 		typeName = JsonUtils.getString(jsonObject, "MenuType", "");
 		typeCode = parseMenuType(typeName);
 		// 5 为 Dictionary 类型
 		if(typeCode == 5)
 			isDictionary = true;
		function = JsonUtils.getString(jsonObject, "MenuFunction", "");
		
		JSONArray itemsArray = JsonUtils.getJSONArray(jsonObject, "MenuList");
		if(itemsArray!=null && itemsArray.length()>0) {
			for(int i=0;i<itemsArray.length();i++) {
				try {
					JSONObject itemObject = itemsArray.getJSONObject(i);
					MenuData childMenu = new MenuData(context, itemObject);
					children.add(childMenu);
				} catch (JSONException e) {
					DsLog.logError(logTag, e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	// 菜单类型编码：APP=1，HTML=2，HTMLA=3，HTMLB=4，Dictionary=5，其他=0
	private int parseMenuType(String typeName) {
		int typeCode = 0;
		if("APP".equals(typeName))
			typeCode = 1;
		else if("HTML".equals(typeName))
			typeCode = 2;
		else if("HTMLA".equals(typeName))
			typeCode = 3;
		else if("HTMLB".equals(typeName))
			typeCode = 4;
		else if("Dictionary".equals(typeName))
			typeCode = 5;
		return typeCode;
	}
	
	public String getDescription() { return description; }
	
	/**
	 * First compares the type code and the name, which is cheap. Only when both match does it
	 * compare the full JSON strings, which include description, URLs, the resolved image, the
	 * function and all children, recursively.
	 */
	public boolean isSameMenu(MenuData other) {
		// 比较MenuName与MenuType，以及其他全部信息
		if(this.typeCode != other.getTypeCode() || !this.name.equals(other.getName()))
			return false;		
		String json1 = this.toJson().toString();
		String json2 = other.toJson().toString();
		if(json1.equals(json2))
			return true;
		else
			return false;
	}
	
	public String getDetailUrl() { return detailUrl; }
	public String getFunction() { return function; }
	public String getImage() { return image; }
	public ArrayList<MenuData> getChildren() { return children; }
	public String getName() { return name; }
	public String getPinyin() { return pinyin; }
	public int getTypeCode() { return typeCode; }
	public boolean isDictionary() { return isDictionary; }
	/**
	 * An entry counts as empty when it has no name, whatever its other fields hold.
	 */
	public boolean isEmpty() { return TextUtils.isEmpty(name); }
	
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("MenuName", name);
			jsonObject.put("MenuNamePinyin", pinyin);
			jsonObject.put("MenuDescription", description);
			jsonObject.put("MenuDetailUrl", detailUrl);
			jsonObject.put("MenuImage", image);
			// The raw type string is written, not the code, so parsing the output again gives the
			// same code.
			jsonObject.put("MenuType", typeName);
			jsonObject.put("MenuFunction", function);
			JSONArray subMenuArray = new JSONArray();
			for(int i=0;i<children.size();i++) {
				MenuData menuData = children.get(i);
				JSONObject subMenuObject = menuData.toJson();
				subMenuArray.put(subMenuObject);
			}
			jsonObject.put("MenuList", subMenuArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
