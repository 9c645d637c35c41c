/*
 * Builds a list of Message2 from a JSON array, one per element that is a JSON object; other
 * elements are logged and skipped, so the list can be shorter than the array.
 */
package com.belvivo.dataschool.common;

import java.util.ArrayList;

import com.belvivo.dataschool.data.Message2;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 在列表中获取到的列表项信息
 */

public class ItemList {
    
    //消息集合
	private ArrayList<Message2> items = new ArrayList<Message2>();
	
	/**
	 * json 解析消息列表
	 * @param jargin json 消息
	 */
	public ItemList(JSONArray jargin){
		for (int i=0; i<jargin.length(); i++){
			try {
                items.add(new Message2(jargin.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
		}
	}
	
	public ArrayList<Message2> getItems(){
		return items;
	}
}
