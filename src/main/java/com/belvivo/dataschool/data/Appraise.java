/*
 * Holds a score, a list of strengths, a list of weaknesses and a comment read from a JSON object,
 * and writes them back under the same keys through toJson, which HomeworkReport uses for its own
 * output. A missing array leaves its list empty. An element that can't be read as a string is
 * logged and skipped, so a list can be shorter than its JSON array.
 */
package com.belvivo.dataschool.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

/**
 * 评价数据类
 */
public class Appraise {
    private final static String TAG = "f";
    private int score; // 分数
    private ArrayList<String> goodAppraises = new ArrayList<>(); // 优点
    private ArrayList<String> badAppraises = new ArrayList<>(); // 缺点
    private String comment; // 评语

    public Appraise(JSONObject content) {
        score = JsonUtils.getInt(content, "Score", 0);

        // The strengths and weaknesses arrays are read the same way, each into its own list in
        // array order.
        JSONArray goodArray = JsonUtils.getJSONArray(content, "GoodAppraise");
        if (goodArray != null && goodArray.length() > 0) {
            for (int i = 0; i < goodArray.length(); i++) {
                try {
                    goodAppraises.add(goodArray.getString(i));
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }

        JSONArray badArray = JsonUtils.getJSONArray(content, "BadAppraise");
        if (badArray != null && badArray.length() > 0) {
            for (int i = 0; i < badArray.length(); i++) {
                try {
                    badAppraises.add(badArray.getString(i));
                } catch (JSONException e) {
                    DsLog.logError(TAG, e.toString());
                }
            }
        }

        comment = JsonUtils.getString(content, "Comment", "");
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in later toJson output.
     */
    public ArrayList<String> getBadAppraises() {
        return badAppraises;
    }

    public String getComment() {
        return comment;
    }

    public ArrayList<String> getGoodAppraises() {
        return goodAppraises;
    }

    public int getScore() {
        return score;
    }

    /**
     * Writes each list as a JSON array in list order, so an empty list becomes []. If a
     * JSONException occurs, it is printed and the partly filled object is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Score", score);
            JSONArray goodArray = new JSONArray();
            for (int i = 0; i < goodAppraises.size(); i++) {
                goodArray.put(goodAppraises.get(i));
            }
            jsonObject.put("GoodAppraise", goodArray);

            JSONArray badArray = new JSONArray();
            for (int i = 0; i < badAppraises.size(); i++) {
                badArray.put(badAppraises.get(i));
            }
            jsonObject.put("BadAppraise", badArray);
            jsonObject.put("Comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
