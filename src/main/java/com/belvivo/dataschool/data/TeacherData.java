/*
 * Holds a teacher record that is parsed from JSON, passed as a Parcelable, and ordered by first
 * letter. The constructor reduces firstLetter to one upper-case character and prefixes only a
 * non-empty relative picture path with the server address. It copies sortLetters and the spellings
 * as they are, with no pinyin fallback, so firstLetter comes only from the FirstLetter key.
 * writeToParcel and CREATOR exchange eight strings in the same fixed order.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;

import java.util.Locale;

import org.json.JSONObject;

//老师数据
public class TeacherData implements Parcelable, Comparable<TeacherData> {
	private String refId;
	private String name;
	private String firstLetter;
	private String picUrl;
	private String sortLetters; //用于排序的拼音字母
	private String simpleSpell;//简拼
	private String wholeSpell;//详拼
	private String phoneNum;
	
	public TeacherData() {
	}

	public TeacherData(Context context, JSONObject jsonObject) {
		refId = JsonUtils.getString(jsonObject, "RefId", "");
		name = JsonUtils.getString(jsonObject, "TeacherName", "");
		// Upper-cased and then cut to one character: "li" becomes "L", and an empty value stays
		// empty.
		firstLetter = JsonUtils.getString(jsonObject, "FirstLetter", "").toUpperCase(Locale.US);
		if(firstLetter.length()>1)
			firstLetter = firstLetter.substring(0, 1);
		picUrl = JsonUtils.getString(jsonObject, "TeacherPic", "");
		// An empty TeacherPic stays empty instead of becoming the bare server address.
		if(!TextUtils.isEmpty(picUrl) && !picUrl.startsWith("http"))
			picUrl = AppHelper.getServer(context) + picUrl;
		sortLetters = JsonUtils.getString(jsonObject, "sortLetters", "");
		simpleSpell = JsonUtils.getString(jsonObject, "simpleSpell", "");
		wholeSpell = JsonUtils.getString(jsonObject, "wholeSpell", "");
		phoneNum = JsonUtils.getString(jsonObject, "PhoneNum", "");
	}
	
	public String getFirstLetter() {
		return firstLetter;
	}
	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	public String getSortLetters() {
		return sortLetters;
	}
	public void setRefId(String refId) {
		this.refId = refId;
	}
	public String getName() {
		return name;
	}
	public void setSimpleSpell(String simpleSpell) {
		this.simpleSpell = simpleSpell;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public void setWholeSpell(String wholeSpell) {
		this.wholeSpell = wholeSpell;
	}
	@Override
	public int compareTo(TeacherData other) {
		return String.CASE_INSENSITIVE_ORDER.compare(this.getFirstLetter(), other.getFirstLetter());
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(refId);
		dest.writeString(name);
		dest.writeString(firstLetter);
		dest.writeString(picUrl);
		dest.writeString(sortLetters);
		dest.writeString(simpleSpell);
		dest.writeString(wholeSpell);
		dest.writeString(phoneNum);
	}
	
	public static final Parcelable.Creator<TeacherData> CREATOR = new Creator<TeacherData>() {
		@Override
		public TeacherData createFromParcel(Parcel source) {
			// Restores the fields through setters on a blank instance, with no re-normalization.
			TeacherData teacher = new TeacherData();
			teacher.setRefId(source.readString());
			teacher.setName(source.readString());
			teacher.setFirstLetter(source.readString());
			teacher.setPicUrl(source.readString());
			teacher.setSortLetters(source.readString());
			teacher.setSimpleSpell(source.readString());
			teacher.setWholeSpell(source.readString());
			teacher.setPhoneNum(source.readString());
			return teacher;
		}
		public TeacherData[] newArray(int size) {
			return new TeacherData[size];
		}
	};

}
