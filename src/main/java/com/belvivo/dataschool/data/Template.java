/*
 * Holds a template record of five strings (grade, id, subject, title, lesson) that is read from
 * JSON and passed between Android components as a Parcelable. Missing JSON keys become empty
 * strings. writeToParcel and CREATOR use the same field order.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

//模板数据
public class Template implements Parcelable {
	private String grade;
	private String templateRefId;
	private String subject;
	private String title;
	private String lesson;
	
	public Template() {
	}
	
	/**
	 * Each field falls back to "" when its key is absent, so none of them is null after this
	 * constructor.
	 */
	public Template(JSONObject jsonObject) {
		grade = JsonUtils.getString(jsonObject, "Grade", "");
		templateRefId = JsonUtils.getString(jsonObject, "TemplateRefId", "");
		subject = JsonUtils.getString(jsonObject, "Subject", "");
		title = JsonUtils.getString(jsonObject, "Title", "");
		lesson = JsonUtils.getString(jsonObject, "Lesson", "");
	}
	
	public String getGrade() {	return grade; }
	public void setGrade(String grade) { this.grade = grade; }
	public String getSubject() { return subject; }
	public void setLesson(String lesson) { this.lesson = lesson; }
	public String getTemplateRefId() { return templateRefId;	}
	public void setSubject(String subject) { this.subject = subject; }
	public String getTitle() {	return title; }
	public void setTemplateRefId(String templateRefId) { this.templateRefId = templateRefId; }

	@Override
	public int describeContents() {
		return 0;
	}
	public void setTitle(String title) { this.title = title; }	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(grade);
		dest.writeString(templateRefId);
		dest.writeString(subject);
		dest.writeString(title);
		dest.writeString(lesson);
	}
	
	public static final Parcelable.Creator<Template> CREATOR = new Creator<Template>() {
		@Override
		public Template createFromParcel(Parcel source) {
			// A blank instance is filled through setters in the order the fields were written.
			Template template = new Template();
			template.setGrade(source.readString());
			template.setTemplateRefId(source.readString());
			template.setSubject(source.readString());
			template.setTitle(source.readString());
			template.setLesson(source.readString());
			return template;
		}
		public Template[] newArray(int size) {
			return new Template[size];
		}
	};

}
