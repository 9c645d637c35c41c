package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;

/**
 * 字典数据类
 */
public class DictionaryItem {
    private String itemName;

    /**
     * Only ItemName is kept; the other fields are read into locals and then dropped.
     */
    public DictionaryItem(JSONObject data) {
        String refId = JsonUtils.getString2(data,"RefId","");
        itemName = JsonUtils.getString2(data, "ItemName", "");
        String itemValue = JsonUtils.getString2(data, "ItemValue", "");
        String itemComment = JsonUtils.getString2(data, "ItemComment", "");
        String dictionaryItemRefId = JsonUtils.getString2(data, "DictionaryItemRefId", "");
        int sequenceNum = JsonUtils.getInt2(data, "SequenceNum", 0);
    }

    public String getItemName() {
        return itemName;
    }
}
