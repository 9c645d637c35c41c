/*
 * Holds one student's feedback record for homework, built either from a server JSON object or from
 * a Parcel so it can move between Android components. The JSON constructor maps six keys onto the
 * fields. writeToParcel and CREATOR then copy those same six fields, and both must keep the same
 * order.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class HomeworkFeedback implements Parcelable {

	private String studentRefId;
	private String studentId;
	private String studentIcon;
	private String feedbackTime;
	private String feedbackRefId;
	private int state;
	

	public HomeworkFeedback() {

	}

	/**
	 * Each field comes from the capitalised key of the same name, with "" or 0 passed to JsonUtils
	 * as the default for that key.
	 */
	public HomeworkFeedback(JSONObject json) {
		studentRefId = JsonUtils.getString(json, "StudentRefId", "");
		studentId = JsonUtils.getString(json, "StudentId", "");
		studentIcon = JsonUtils.getString(json, "StudentIcon", "");
		feedbackTime = JsonUtils.getString(json, "FeedbackTime", "");
		feedbackRefId = JsonUtils.getString(json, "FeedbackRefId", "");
		state = JsonUtils.getInt(json, "State", 0);
	}
	

	public String getFeedbackRefId() {
		return feedbackRefId;
	}

	public void setFeedbackRefId(String feedbackRefId) {
		this.feedbackRefId = feedbackRefId;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getFeedbackTime() {
		return feedbackTime;
	}

	public void setFeedbackTime(String feedbackTime) {
		this.feedbackTime = feedbackTime;
	}

	public int getState() {
		return state;
	}

	

	public void setStudentIcon(String studentIcon) {
		this.studentIcon = studentIcon;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setStudentRefId(String studentRefId) {
		this.studentRefId = studentRefId;
	}

	/**
	 * The field order here is the parcel format: createFromParcel reads five strings and then the
	 * int in exactly this sequence, so adding or moving a field means changing both methods.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(studentRefId);
		out.writeString(studentId);
		out.writeString(studentIcon);
		out.writeString(feedbackTime);
		out.writeString(feedbackRefId);
		out.writeInt(state);
	}

	public static final Parcelable.Creator<HomeworkFeedback> CREATOR = new Parcelable.Creator<HomeworkFeedback>() {

		@Override
		public HomeworkFeedback createFromParcel(Parcel in) {
			// Built through the empty constructor and setters because there is no constructor
			// taking a Parcel; each setter argument consumes the next value from the parcel.
			HomeworkFeedback post = new HomeworkFeedback();
			post.setStudentRefId(in.readString());
			post.setStudentId(in.readString());
			post.setStudentIcon(in.readString());
			post.setFeedbackTime(in.readString());
			post.setFeedbackRefId(in.readString());
			post.setState(in.readInt());
			return post;
		}

		@Override
		public HomeworkFeedback[] newArray(int size) {
			return new HomeworkFeedback[size];
		}
	};

}
