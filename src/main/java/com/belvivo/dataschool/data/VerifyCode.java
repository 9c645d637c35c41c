/*
 * Pairs a code number with its validation code and writes the two to JSON under CodeNum and
 * VaildCode.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.util.DsLog;

public class VerifyCode {
	private static final String tag = "r";
	private String codeNum;
	private String validCode;
	
	public VerifyCode(String codeNum,
			String validCode) {
		super();
		this.codeNum = codeNum;
		this.validCode = validCode;
	}

	public String getCodeNum(){
		return codeNum;
	}
	public String getValidCode(){
		return validCode;
	}
	/**
	 * 以json格式返回对象内容
	 * **/
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("CodeNum", codeNum);
			// The key is spelled VaildCode, and anything that reads this JSON must use that exact
			// spelling. A null value leaves the key out.
			json.put("VaildCode", validCode);	
		} catch (JSONException e) {
			// On failure the error is logged and the object is returned with whatever keys were
			// already put.
			DsLog.logError(tag, e.toString());
		}
		
		return json;
	}
}
