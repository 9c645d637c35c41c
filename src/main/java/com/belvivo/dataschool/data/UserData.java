/*
 * Parses a user profile from JSON: id, type, image, the list of classes, grade, name, number, QR
 * code and about URL. toJson writes everything back under the same keys. The current class is
 * chosen by an index stored through AppHelper, which is reset to 0 when it no longer fits the
 * list. The user's role is read from userType by exact comparison with two Chinese labels, and
 * only teachers may upload.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {
	private static final String logTag = "a0";
	private String userId;
	private String userType;
	private String userImage;
	private ArrayList<ClassInfo> classes = new ArrayList<ClassInfo>();
	private String grade;
	private String userName;
	private String userNum;
	private String qrCode;
	private String aboutUrl;
	
	public UserData(JSONObject jsonObject) {
		userId = JsonUtils.getString(jsonObject, "UserID", "");
		userType = JsonUtils.getString(jsonObject, "UserType", "");
		userImage = JsonUtils.getString(jsonObject, "UserImage", "");
		// Class entries that fail to parse are logged and skipped, so the list positions, and
		// therefore the stored class index, refer to the entries that did parse.
		JSONArray classArray = JsonUtils.getJSONArray(jsonObject, "UserClasses");
		if(classArray!=null && classArray.length()>0) {
			for(int i=0;i<classArray.length();i++) {
				try {
					JSONObject classObject = classArray.getJSONObject(i);
					ClassInfo classInfo = new ClassInfo(classObject);
					classes.add(classInfo);
				} catch (JSONException e) {
					DsLog.logError(logTag, e.toString());
				}
			}
		}
		grade = JsonUtils.getString(jsonObject, "UserGrade", "");
		userName = JsonUtils.getString(jsonObject, "UserName", "");
		userNum = JsonUtils.getString(jsonObject, "UserNum", "");
		qrCode = JsonUtils.getString(jsonObject, "UserQRCode", "");
		// The QR code and about URL are both passed through AppHelper.resolvePath at parse time,
		// so toJson writes the resolved values.
		qrCode = AppHelper.resolvePath(qrCode);
		aboutUrl = JsonUtils.getString(jsonObject, "UserAboutURL", "");
		aboutUrl = AppHelper.resolvePath(aboutUrl);
	}

	/**
	 * A stored index at or past the end of the list is reset to 0 and saved again when classes
	 * exist; with no classes the result is null. For example, with 3 classes and a stored index of
	 * 5, class 0 is returned and 0 is saved.
	 */
	public ClassInfo getCurrentClass(Context context) {		
		int classIndex = AppHelper.getClassIndex(context);
		if(classIndex >= classes.size()) {
			if(classes.size()>0) {
				classIndex = 0;
				AppHelper.saveClassIndex(context, classIndex);
			}
			else
				return null;
		}
		return classes.get(classIndex);
	}
	
	public ArrayList<ClassInfo> getClasses(){
		return classes;
	}
	
	/**
	 * Rewrites userImage in place the first time it finds a non-empty relative path, so a later
	 * toJson writes the prefixed value. The prefixing needs a Context, which is why it happens
	 * here and not in the constructor.
	 */
	public String getImageUrl(Context context) { 
		if(!TextUtils.isEmpty(userImage) && !userImage.startsWith("http"))
			userImage = AppHelper.getServer(context)+userImage;
		return userImage; 
	}
	public ArrayList<String> getClassNames() {
		ArrayList<String> result = new ArrayList<String>();
		for(int i=0;i<classes.size();i++)
			result.add(classes.get(i).getClassName());
		return result;
	}
	public String getAboutUrl() { return aboutUrl; }
	public String getName(){ return userName; }
	public String getQrCode() { return qrCode; }
	/**
	 * The labels mean "student" and "teacher"; any other userType makes both checks false.
	 */
	public boolean isStudent() { return "学生".equals(userType); }
	public boolean isTeacher() { return "教师".equals(userType); }
	public boolean canUpload() { return isTeacher(); }
	
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UserID", userId);
			jsonObject.put("UserType", userType);
			jsonObject.put("UserImage", userImage);
			JSONArray classArray = new JSONArray();
			for(ClassInfo classInfo : classes) {
				JSONObject classObject = classInfo.toJson();
				classArray.put(classObject);
			}
			jsonObject.put("UserClasses", classArray);
			jsonObject.put("UserGrade", grade);
			jsonObject.put("UserName", userName);
			jsonObject.put("UserNum", userNum);
			jsonObject.put("UserQRCode", qrCode);
			jsonObject.put("UserAboutURL", aboutUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
