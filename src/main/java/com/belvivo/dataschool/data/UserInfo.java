/*
 * Holds a user's identifiers, account, password and alias flag, read from JSON and written back by
 * toJson. MemberRefId is read but toJson does not write it, so a copy rebuilt from toJson output
 * holds only the fallback member id.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

public class UserInfo {
	private static final String tag = "y";
	private String userRefId;
    private String userId;
    private String password;
    private String account;
    private boolean alias;
    private String memberRefId;

    public UserInfo(JSONObject json) {
        this.userRefId = JsonUtils.getString(json, "UserRefId", "");
        this.userId = JsonUtils.getString(json, "UserId", "");
        this.account = JsonUtils.getString(json, "Account", "");
        this.password = JsonUtils.getString(json, "Password", "");
        // The alias key is lowercase, unlike the other keys, and toJson writes the same spelling.
        this.alias = JsonUtils.getBoolean(json, "alias", false);
        this.memberRefId = JsonUtils.getString(json, "MemberRefId", "");
    }

	/**
	 * The password is masked in the log, and memberRefId is not logged.
	 */
	public void logFields(){
		DsLog.logInfo(tag, "UserRefId = " + userRefId);
		DsLog.logInfo(tag, "UserId = " + userId);
		DsLog.logInfo(tag, "Password = ******");
		DsLog.logInfo(tag, "Account = " + account);
		DsLog.logInfo(tag, "alias = " + alias);
	}

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAlias(boolean alias) {
        this.alias = alias;
    }

    public String getMemberRefId() {
        return memberRefId;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return this.password;
    }

    public void setUserRefId(String value) {
		userRefId = value;
	}
	
	public String getAccount(){
		return account;
	}
	
	public String getUserId(){
		return userId;
	}
	
	public String getUserRefId(){
		// Logs the id on every call.
		DsLog.logInfo(tag, "getUserRefId, " + userRefId);
		return userRefId;
	}
	
	public boolean isAlias(){
		return alias;
	}


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a field set to null through a
            // setter, for example setPassword(null), is left out of the result.
            json.put("UserRefId", userRefId);
            json.put("UserId", userId);
            json.put("Password", password);
            json.put("Account", account);
            json.put("alias", alias);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
