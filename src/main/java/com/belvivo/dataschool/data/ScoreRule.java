/*
 * Describes one scoring rule read from JSON: a score label, two numeric comparison parameters, and
 * the gender, range and grade it applies to. The constructor strips trailing zeros from the score
 * text and reduces the textual CompareModel to an integer compareMode, which callers read through
 * getCompareMode.
 */
package com.belvivo.dataschool.data;

import org.json.JSONObject;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

/**
 * 分数规则。
 * 
 */
public class ScoreRule {

    private static final String tag = "w";
    private String refId;
    /** 成绩。 */
    private String score;
    private String compareModel;
    private double compareParamA;
    private double compareParamB;
    private String gender;
    private String range;
    private String grade;
    /**
     * 1 only when CompareModel is exactly "小于等于"; any other text, including an empty one, leaves
     * it at 0.
     */
    private int compareMode = 0;
    
    public ScoreRule(JSONObject data) {
        refId = JsonUtils.getString(data, "RefId", "");
        score = JsonUtils.getString(data, "Score", "");
        // Must run after score is assigned, because trimTrailingZeros reads it.
        trimTrailingZeros();
        compareModel = JsonUtils.getString(data, "CompareModel", "");
        if (compareModel.equals("小于等于")) {
        	compareMode = 1;
        }
        compareParamA = JsonUtils.getDouble(data, "CompareParamA", 0);
        compareParamB = JsonUtils.getDouble(data, "CompareParamB", 0);
        gender = JsonUtils.getString(data, "Gender", "");
        range = JsonUtils.getString(data, "Range", "");
        grade = JsonUtils.getString(data, "Grade", "");
    }

    /**
     * 去掉末尾的零。
     */
    private void trimTrailingZeros() {
        // Only decimal strings are trimmed, one character per recursive call: "12.50" becomes
        // "12.5", "12.0" becomes "12." and then "12", and "100" is left alone because it has no
        // ".".
        if (score.contains(".")) {
			String lastChar = String.valueOf(score.charAt(score.length() - 1));
			if (lastChar.equals("0") || (lastChar = String.valueOf(score.charAt(score.length() - 1))).equals(".")) {
				score = score.substring(0, score.length() - 1);
				trimTrailingZeros();
			}
		}
	}

	/**
	 * Writes every parsed field except compareMode to the log, one line each.
	 */
	public void log() {
        DsLog.logInfo(tag, "RefId = " + refId);
        DsLog.logInfo(tag, "Score = " + score);
        DsLog.logInfo(tag, "CompareModel = " + compareModel);
        DsLog.logInfo(tag, "CompareParamA = " + compareParamA);
        DsLog.logInfo(tag, "CompareParamB = " + compareParamB);
        DsLog.logInfo(tag, "Gender = " + gender);
        DsLog.logInfo(tag, "Range = " + range);
        DsLog.logInfo(tag, "Grade = " + grade);
        DsLog.logInfo(tag, "--------------------");
    }

	public int getCompareMode() {
		// Logs the mode on every call.
		DsLog.logInfo(tag, "getCompareMode = " + compareMode);
		return compareMode;
	}

	public double getCompareParamA() {
		return compareParamA;
	}

	public double getCompareParamB() {
		return compareParamB;
	}

	public String getGender() {
		return gender;
	}

	public String getGrade() {
		return grade;
	}

	public String getRange() {
		return range;
    }
    
    public String getScore() {
        return score;
    }
}
