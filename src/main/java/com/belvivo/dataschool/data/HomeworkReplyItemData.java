/*
 * Carries one student's reply to a homework notice: the job and notice references, the student,
 * date, text content, icon and a score. Instances are built from a server JSON object, or rebuilt
 * from a Parcel by CREATOR, which reads back the eight values writeToParcel wrote, in the same
 * order. The flagged field is held in memory only and is carried by neither path.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class HomeworkReplyItemData implements Parcelable {
	private String jobRefId;//作业refId
	private String classNoticeRefId;
	private String studentUserRefId;
	private String studentName;
	private String icon;
	private String date;
	private int jobScore;
	private String content;

	/**
	 * Not written to the parcel, so a copy restored through CREATOR always starts with flagged
	 * false.
	 */
	private boolean flagged = false;

	public HomeworkReplyItemData() {
		super();
	}

	/**
	 * Three keys differ from their field names: SUserRefId feeds studentUserRefId, and strContent
	 * and strIcon feed content and icon.
	 */
	public HomeworkReplyItemData(JSONObject json) {
		jobRefId = JsonUtils.getString(json, "JobRefId", "");
		classNoticeRefId = JsonUtils.getString(json, "ClassNoticeRefId", "");
		studentUserRefId = JsonUtils.getString(json, "SUserRefId", "");
		studentName = JsonUtils.getString(json, "StudentName", "");
		date = JsonUtils.getString(json, "Date", "");
		content = JsonUtils.getString(json, "strContent", "");
		icon = JsonUtils.getString(json, "strIcon", "");
		// The score is given -1 as its default, unlike the "" used for the strings, so an absent
		// JobScore can be told apart from a real score of 0.
		jobScore = JsonUtils.getInt(json, "JobScore", -1);
	}
	
	public String getClassNoticeRefId() {
		return classNoticeRefId;
	}
	
	public void setJobScore(int jobScore) {
		this.jobScore = jobScore;
	}

	public void setClassNoticeRefId(String classNoticeRefId) {
		this.classNoticeRefId = classNoticeRefId;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getJobRefId() {
		return jobRefId;
	}

	public void setJobRefId(String jobRefId) {
		this.jobRefId = jobRefId;
	}
	
	public int getJobScore() {
		return jobScore;
	}

	public void setStudentUserRefId(String studentUserRefId) {
		this.studentUserRefId = studentUserRefId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getStudentUserRefId() {
		return studentUserRefId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getStudentName() {
		return studentName;
	}

	public boolean isFlagged() {
		return flagged;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(jobRefId);
		out.writeString(classNoticeRefId);
		out.writeString(studentUserRefId);
		out.writeString(studentName);
		out.writeString(icon);
		out.writeString(date);
		out.writeInt(jobScore);
		out.writeString(content);
	}

	public static final Parcelable.Creator<HomeworkReplyItemData> CREATOR = new Parcelable.Creator<HomeworkReplyItemData>() {

		@Override
		public HomeworkReplyItemData createFromParcel(Parcel in) {
			HomeworkReplyItemData post = new HomeworkReplyItemData();
			post.setJobRefId(in.readString());
			post.setClassNoticeRefId(in.readString());
			post.setStudentUserRefId(in.readString());
			post.setStudentName(in.readString());
			post.setIcon(in.readString());
			post.setDate(in.readString());
			post.setJobScore(in.readInt());
			post.setContent(in.readString());
			return post;
		}

		@Override
		public HomeworkReplyItemData[] newArray(int size) {
			return new HomeworkReplyItemData[size];
		}
	};
}
