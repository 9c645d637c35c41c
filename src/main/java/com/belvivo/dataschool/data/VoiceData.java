/*
 * Holds a voice clip's URL and duration parsed from JSON, with a relative URL prefixed by the
 * server address, and writes both back under the same keys. The duration is kept as a string and
 * defaults to "0".
 */
package com.belvivo.dataschool.data;

import android.content.Context;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceData {
	private static final String logTag = "b0";
	private String url;
	private String duration;
	
	public VoiceData(Context context, JSONObject jsonObject) {
		url = JsonUtils.getString(jsonObject, "voiceAmrUrl", "");
		// There is no empty check, so a missing voiceAmrUrl becomes the bare server address.
		if(!url.startsWith("http"))
			url = AppHelper.getServer(context) + url;
		DsLog.logInfo(logTag, "voiceAmrUrl = " + url);
		duration = JsonUtils.getString(jsonObject, "duration", "0");
	}
	
	public String getDuration() { return duration; }
	public String getUrl() { return url; }
	
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("voiceAmrUrl", url);
			jsonObject.put("duration", duration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
