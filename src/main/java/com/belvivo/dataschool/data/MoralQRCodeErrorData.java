/*
 * Holds three strings, a number, a type and a teacher name, read from a JSON object with lowercase
 * keys or carried through a Parcel.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class MoralQRCodeErrorData implements Parcelable {
	private String number;
	private String type;
	private String teacherName;

	public MoralQRCodeErrorData() {
		super();
	}
  
	/**
	 * The keys here are lowercase, unlike the capitalised keys of the other data classes; each
	 * read passes "" as the default.
	 */
	public MoralQRCodeErrorData(JSONObject json) {
		number = JsonUtils.getString(json, "number", "");
		type = JsonUtils.getString(json, "type", "");
		teacherName = JsonUtils.getString(json, "teacherName", "");  
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(number);
		out.writeString(type);
		out.writeString(teacherName);
	}

	public static final Parcelable.Creator<MoralQRCodeErrorData> CREATOR = new Parcelable.Creator<MoralQRCodeErrorData>() {

		@Override
		public MoralQRCodeErrorData createFromParcel(Parcel in) {
			MoralQRCodeErrorData itemData = new MoralQRCodeErrorData();
			itemData.setNumber(in.readString());
			itemData.setType(in.readString());
			itemData.setTeacherName(in.readString());
			return itemData;
		}

		@Override
		public MoralQRCodeErrorData[] newArray(int size) {
			return new MoralQRCodeErrorData[size];
		}
	};

}
