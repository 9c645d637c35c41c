/*
 * Holds a student record that is parsed from JSON, passed between Android components as a
 * Parcelable, and ordered by its first letter. The JSON constructor reduces firstLetter to one
 * upper-case character and prefixes a relative picture path with the server address. It also reads
 * Gender with StudentGender as a fallback, and when sortLetters is missing it takes the
 * upper-cased StudentPinYin, which can also supply firstLetter. writeToParcel writes nine strings
 * in a fixed order, and CREATOR reads them back through the setters in that same order.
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

//学生数据
public class StudentData implements Parcelable, Comparable<StudentData> {
	private String refId;
	private String name;
	private String num;
	private String firstLetter;
	private String picUrl;
	private String gender;
	private String sortLetters; // 用于排序的拼音字母
	private String simpleSpell;// 简拼
	private String wholeSpell;// 详拼

	public StudentData() {
	}

	public StudentData(Context context, JSONObject jsonObject) {
		refId = JsonUtils.getString(jsonObject, "RefId", "");
		name = JsonUtils.getString(jsonObject, "StudentName", "");
		num = JsonUtils.getString(jsonObject, "StudentNum", "");
		// Upper-cased first and then cut to one character, so "abc" becomes "A"; an empty value
		// stays empty.
		firstLetter = JsonUtils
				.getString(jsonObject, "FirstLetter", "")
				.toUpperCase(Locale.US);
		if (firstLetter.length() > 1)
			firstLetter = firstLetter.substring(0, 1);
		picUrl = JsonUtils.getString(jsonObject, "StudentPic", "");
		// There is no empty check here, so a missing StudentPic becomes the bare server address.
		if (!picUrl.startsWith("http"))
			picUrl = AppHelper.getServer(context) + picUrl;
		gender = JsonUtils.getString(jsonObject, "Gender", "");
		if (TextUtils.isEmpty(gender))
			gender = JsonUtils.getString(jsonObject, "StudentGender", "");

		sortLetters = JsonUtils.getString(jsonObject, "sortLetters", "");
		// The StudentPinYin fallback is used only when sortLetters is absent. For example, "zhang"
		// gives sortLetters "ZHANG" and, if FirstLetter was empty, firstLetter "Z".
		if (TextUtils.isEmpty(sortLetters)) {
			sortLetters = JsonUtils.getString(jsonObject, "StudentPinYin", "")
					.toUpperCase(Locale.US);
			if (TextUtils.isEmpty(firstLetter) && sortLetters.length() > 0)
				firstLetter = sortLetters.substring(0, 1);
		}
		simpleSpell = JsonUtils.getString(jsonObject, "simpleSpell", "");
		wholeSpell = JsonUtils.getString(jsonObject, "wholeSpell", "");
	}

	@Override
	public int compareTo(StudentData arg0) {
		return String.CASE_INSENSITIVE_ORDER.compare(this.getFirstLetter(),
				arg0.getFirstLetter());
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String s) {
		firstLetter = s;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String s) {
		refId = s;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSimpleSpell(String s) {
		simpleSpell = s;
	}

	public int describeContents() {
		return 0;
	}

	public String getName() {
		return name;
	}

	public void setSortLetters(String s) {
		sortLetters = s;
	}

	public String getNum() {
		return num;
	}

	public void setName(String s) {
		name = s;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setNum(String s) {
		num = s;
	}

	public void setPicUrl(String s) {
		picUrl = s;
	}

	public void setWholeSpell(String s) {
		wholeSpell = s;
	}

	/**
	 * The order of these writes is the contract with createFromParcel; adding or moving a field
	 * requires the same change there.
	 */
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(refId);
		dest.writeString(name);
		dest.writeString(num);
		dest.writeString(firstLetter);
		dest.writeString(picUrl);
		dest.writeString(gender);
		dest.writeString(sortLetters);
		dest.writeString(simpleSpell);
		dest.writeString(wholeSpell);
	}

	public static final Parcelable.Creator<StudentData> CREATOR = new Creator<StudentData>() {
		@Override
		public StudentData createFromParcel(Parcel source) {
			// The object is rebuilt through the no-argument constructor and setters, so none of
			// the JSON normalization runs again; values come back exactly as they were written.
			StudentData student = new StudentData();
			student.setRefId(source.readString());
			student.setName(source.readString());
			student.setNum(source.readString());
			student.setFirstLetter(source.readString());
			student.setPicUrl(source.readString());
			student.setGender(source.readString());
			student.setSortLetters(source.readString());
			student.setSimpleSpell(source.readString());
			student.setWholeSpell(source.readString());
			return student;
		}

		public StudentData[] newArray(int size) {
			return new StudentData[size];
		}
	};
}
