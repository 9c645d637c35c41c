/*
 * Represents a student in a homework list, with reference ids, an icon, a count, a state, an
 * unread count and locally set text fields. The JSON constructor fills the server fields and sets
 * label, title and note to "". writeToParcel and CREATOR copy nine fields in a fixed order. The
 * pinyin and shortPinyin setters store values that neither path carries.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class HomeworkStudent implements Parcelable {

	private String studentRefId;
	private String studentId;
	private String studentIcon;
	private String label;
	private String title;
	private String note;
	private int count;
	private int state;
	private int unreadCount;
	/**
	 * Set only through setters; neither is read from JSON nor parcelled, so both are null after
	 * JSON or Parcel construction.
	 */
	private String pinyin;
	private String shortPinyin;

	public HomeworkStudent() {

	}

	/**
	 * StudentState feeds state and Unread feeds unreadCount, and each int is given 0 as its
	 * default. label, title and note are set to "" rather than left null, since none of them is
	 * read from the JSON.
	 */
	public HomeworkStudent(JSONObject json) {
		studentRefId = JsonUtils.getString(json, "StudentRefId", "");
		studentId = JsonUtils.getString(json, "StudentId", "");
		studentIcon = JsonUtils.getString(json, "StudentIcon", "");
		count = JsonUtils.getInt(json, "Count", 0);
		state = JsonUtils.getInt(json, "StudentState", 0);
		unreadCount = JsonUtils.getInt(json, "Unread", 0);
		label = "";
		title = "";
		note = "";
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getLabel() {
		return label;
	}

	public void setState(int state) {
		this.state = state;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
	public void setShortPinyin(String shortPinyin) {
		this.shortPinyin = shortPinyin;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getStudentIcon() {
		return studentIcon;
	}

	public void setStudentIcon(String studentIcon) {
		this.studentIcon = studentIcon;
	}

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getStudentRefId() {
		return studentRefId;
	}

	public void setStudentRefId(String studentRefId) {
		this.studentRefId = studentRefId;
	}

	public int getState() {
		return state;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(studentRefId);
		out.writeString(studentId);
		out.writeString(studentIcon);
		out.writeString(label);
		out.writeString(title);
		out.writeString(note);
		out.writeInt(count);
		out.writeInt(state);
		out.writeInt(unreadCount);
	}

	public static final Parcelable.Creator<HomeworkStudent> CREATOR = new Parcelable.Creator<HomeworkStudent>() {

		@Override
		public HomeworkStudent createFromParcel(Parcel in) {
			// label, title and note come back with whatever the sender held, which may differ from
			// the "" that the JSON constructor sets.
			HomeworkStudent post = new HomeworkStudent();
			post.setStudentRefId(in.readString());
			post.setStudentId(in.readString());
			post.setStudentIcon(in.readString());
			post.setLabel(in.readString());
			post.setTitle(in.readString());
			post.setNote(in.readString());
			post.setCount(in.readInt());
			post.setState(in.readInt());
			post.setUnreadCount(in.readInt());
			return post;
		}

		@Override
		public HomeworkStudent[] newArray(int size) {
			return new HomeworkStudent[size];
		}
	};

}
