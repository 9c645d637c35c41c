/*
 * Holds a work name and an assigned teacher passed in by the caller, and serializes them as
 * "WorkName" and "AssignedTeacher". There is no constructor that parses JSON.
 */
package com.belvivo.dataschool.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkData {
	private String workName;
	private String assignedTeacher;
	
	public WorkData(String workName, String assignedTeacher) {
		this.workName = workName;
		this.assignedTeacher = assignedTeacher;
	}
	
	/**
	 * A JSONException is only printed, and the object is still returned with whatever keys were
	 * put before the failure.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("WorkName", workName);
			jsonObject.put("AssignedTeacher", assignedTeacher);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
