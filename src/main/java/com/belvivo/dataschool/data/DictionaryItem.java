/*
 * Reads a dictionary entry from a JSON object. Of its keys, only ItemName is kept in a field, with
 * an empty string when the key is missing, and getItemName returns it.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * 字典数据类
 */
public class DictionaryItem {
    private String itemName;

    public DictionaryItem(JSONObject data) {
        String refId = JsonUtils.getString(data,"RefId","");
        itemName = JsonUtils.getString(data, "ItemName", "");
        String itemValue = JsonUtils.getString(data, "ItemValue", "");
        String itemComment = JsonUtils.getString(data, "ItemComment", "");
        String dictionaryItemRefId = JsonUtils.getString(data, "DictionaryItemRefId", "");
        int sequenceNum = JsonUtils.getInt(data, "SequenceNum", 0);
    }

    public String getItemName() {
        return itemName;
    }
}
