/*
 * Models a student in a sports list: identity, pinyin-based sort keys, a score and a packed
 * peValue string. The JSON constructor normalises its input (uppercased pinyin, server-prefixed
 * picture, trimmed score) and derives sortLetters and firstLetter, which compareTo uses for
 * ordering. peValue holds "height|weight|bmi": getHeightWeightBmi unpacks it, and setHeight and
 * setWeight rewrite it with a recomputed BMI.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SportStudentData implements Parcelable, Comparable<SportStudentData> {
	private static final String TAG = SportStudentData.class.getSimpleName();

	private String studentRefId = "";
	private String pinYin = "";
	private String studentName = "";
	private String studentNum = "";
	private String studentPic = "";
	private String gender = "";
	private String score = "";
	private String grade = "";
	private String studentClass = "";
	private String peRange = "";
	private String peValue = "";
	private String sortLetters = "";
	private String firstLetter = "";
	/**
	 * checked and linkedData live only in memory. Neither toJson nor writeToParcel includes them,
	 * so copies start as false and null.
	 */
	private boolean checked = false;
	private SportStudentData linkedData = null;

	public SportStudentData() {
	}

	public SportStudentData(Context context, JSONObject json) {
		studentRefId = JsonUtils.getString(json, "StudentRefId", "");
		pinYin = JsonUtils.getString(json, "StudentPinYin", "").toUpperCase(Locale.US);
		studentName = JsonUtils.getString(json, "StudentName", "");
		studentNum = JsonUtils.getString(json, "StudentNum", "");
		studentPic = JsonUtils.getString(json, "StudentPic", "");
		// Any picture value not starting with "http" gets the server base prepended. A value that
		// already carries "http", such as one exported by toJson, is kept, so reading exported
		// JSON again does not prefix it twice.
		if (!studentPic.startsWith("http")) {
			studentPic = AppHelper.getServer(context) + studentPic;
		}
		gender = JsonUtils.getString(json, "StudentGender", "");
		score = JsonUtils.getString(json, "Score", "");
		score = removeTrailingZeros(score);
		grade = JsonUtils.getString(json, "StudentGrade", "");
		studentClass = JsonUtils.getString(json, "StudentClass", "");
		peRange = JsonUtils.getString(json, "PERange", "");
		peValue = JsonUtils.getString(json, "PEValue", "");
		// sortLetters copies the uppercased pinyin, and firstLetter takes its first character.
		// With empty pinyin, firstLetter stays "", which sorts before every letter in compareTo.
		sortLetters = pinYin;
		if (!TextUtils.isEmpty(sortLetters)) {
			firstLetter = sortLetters.substring(0, 1);
		}
	}

	/**
	 * Divides weight by height squared with no unit conversion; for example, weight 65 and height
	 * 1.7 give 65 / 2.89 ≈ 22.49.
	 */
	private double calculateBmi(double height, double weight) {
		return weight / (height * height);
	}

	/**
	 * 去掉后面无用的零
     */
	private String removeTrailingZeros(String text) {
		String removeLastZero = text;
		DsLog.logInfo(TAG, "removeLastZero = " + removeLastZero);
		// Work happens only while a dot is present, which is what ends the recursion. "12.00"
		// drops one character per call: "12.0", then "12.", then "12". For "10.0", the last call
		// sees "10" with no dot and returns it, so the integer zero is not stripped.
		if (removeLastZero.contains(".")) {
			if (String.valueOf(removeLastZero.charAt(removeLastZero.length() - 1)).equals("0") ||
					String.valueOf(removeLastZero.charAt(removeLastZero.length() - 1)).equals(".")) {
				removeLastZero = removeLastZero.substring(0, removeLastZero.length() - 1);
			}
			if (String.valueOf(removeLastZero.charAt(removeLastZero.length() - 1)).equals("0") ||
					String.valueOf(removeLastZero.charAt(removeLastZero.length() - 1)).equals(".")) {
				removeLastZero = removeTrailingZeros(removeLastZero);
			}
		}
		return removeLastZero;
	}

	@Override
	public int compareTo(SportStudentData another) {
		// Orders by firstLetter alone, ignoring case, so students who share a first letter compare
		// equal regardless of the rest of their names.
		return String.CASE_INSENSITIVE_ORDER.compare(
				getFirstLetter(), another.getFirstLetter()
		);
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Rewrites peValue as "height|weight|bmi", keeping the current weight. If the weight or height
	 * is empty, or the height is zero, the BMI slot is left "" and Double.MIN_VALUE is returned;
	 * otherwise the BMI is rounded to one decimal.
	 */
	public double setHeight(String height) {
		String newValue;
		double bmi;
		ArrayList<String> list = getHeightWeightBmi();
		// Double.valueOf throws NumberFormatException for a non-numeric height; "0.0" passes the
		// string test and is caught by the numeric check.
		if (TextUtils.isEmpty(list.get(1)) || TextUtils.isEmpty(height) || height.equals("0")
				|| Double.valueOf(height) == 0) {
			newValue = String.format("%s|%s|%s", height, list.get(1), "");
			// Double.MIN_VALUE is the smallest positive double, not a negative value, so a check
			// for bmi > 0 does not detect this case.
			bmi = Double.MIN_VALUE;
		} else {
			bmi = calculateBmi(Double.valueOf(height), Double.valueOf(list.get(1)));
			// The "#.0" pattern with US symbols always uses a '.' separator and one decimal: 22.49
			// gives "22.5", and 0.5 gives ".5" with no leading zero.
			String bmiString = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US)).format(bmi);
			newValue = String.format("%s|%s|%s", height, list.get(1), bmiString);
			bmi = Double.valueOf(bmiString);
		}
		setPeValue(newValue);
		DsLog.logInfo(TAG, "setHeight, height = " + height + ", newValue = " + newValue);
		return bmi;
	}

	public ArrayList<String> getHeightWeightBmi() {
		ArrayList<String> hwb = new ArrayList<>();
		String[] arr = null;
		try {
			// split drops trailing empty parts, so "170|60|" yields two entries and the padding
			// below adds the third. A null peValue throws inside the try and ends up as three ""
			// entries.
			arr = peValue.split("\\|");
		} catch (Exception e) {
			DsLog.logError(TAG, "getHeightWeightBmi(), PEValue = " + peValue + ", " + e.toString());
		}
		if (arr != null) {
			for (int i = 0; i < arr.length; ++i) {
				// Height and weight are trimmed, so "1.70|65.0|22.5" gives ["1.7", "65", "22.5"].
				// The BMI slot is kept verbatim, and any parts past the third are also trimmed.
				if (i != 2) {
					hwb.add(removeTrailingZeros(arr[i]));
				} else {
					hwb.add(arr[i]);
				}
			}
		}
		while (hwb.size() < 3) {
			hwb.add("");
		}
		return hwb;
	}

	public void setLinkedData(SportStudentData linkedData) {
		this.linkedData = linkedData;
	}

	public SportStudentData getLinkedData() {
		return linkedData;
	}

	public void setPeRange(String peRange) {
		this.peRange = peRange;
	}

	public String getPeRange() {
		return peRange;
	}

	public void setPeValue(String peValue) {
		this.peValue = peValue;
	}

	public String getPeValue() {
		return peValue;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getScore() {
		return score;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setStudentClass(String studentClass) {
		this.studentClass = studentClass;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public String getStudentNum() {
		return studentNum;
	}

	public void setStudentNum(String studentNum) {
		this.studentNum = studentNum;
	}

	public String getStudentPic() {
		return studentPic;
	}

	public void setStudentPic(String studentPic) {
		this.studentPic = studentPic;
	}

	public String getStudentRefId() {
		return studentRefId;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setStudentRefId(String studentRefId) {
		this.studentRefId = studentRefId;
	}

	/**
	 * Mirrors setHeight with the roles swapped: the stored height is kept, and Double.MIN_VALUE
	 * with an empty BMI slot is returned when either value is missing. Unlike setHeight, only the
	 * stored height is compared with "0", and a weight of "0" still goes through calculateBmi.
	 */
	public double setWeight(String weight) {
		String newValue;
		double bmi;
		ArrayList<String> list = getHeightWeightBmi();
		if (TextUtils.isEmpty(list.get(0)) || TextUtils.isEmpty(weight) || list.get(0).equals("0")) {
			newValue = String.format("%s|%s|%s", list.get(0), weight, "");
			bmi = Double.MIN_VALUE;
		} else {
			bmi = calculateBmi(Double.valueOf(list.get(0)), Double.valueOf(weight));
			String bmiString = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.US)).format(bmi);
			newValue = String.format("%s|%s|%s", list.get(0), weight, bmiString);
			bmi = Double.valueOf(bmiString);
		}
		setPeValue(newValue);
		DsLog.logInfo(TAG, "setWeight, weight = " + weight + ", newValue = " + newValue);
		return bmi;
	}

	/**
	 * SortLetters and FirstLetter are exported, but the JSON constructor does not read them; it
	 * recomputes both from StudentPinYin. A JSONException from put is caught and printed, and the
	 * object built so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("StudentRefId", studentRefId);
			json.put("StudentPinYin", pinYin);
			json.put("StudentName", studentName);
			json.put("StudentNum", studentNum);
			json.put("StudentPic", studentPic);
			json.put("StudentGender", gender);
			json.put("Score", score);
			json.put("StudentGrade", grade);
			json.put("StudentClass", studentClass);
			json.put("PERange", peRange);
			json.put("PEValue", peValue);
			json.put("SortLetters", sortLetters);
			json.put("FirstLetter", firstLetter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(studentRefId);
		out.writeString(pinYin);
		out.writeString(studentName);
		out.writeString(studentNum);
		out.writeString(studentPic);
		out.writeString(gender);
		out.writeString(score);
		out.writeString(grade);
		out.writeString(studentClass);
		out.writeString(peRange);
		out.writeString(peValue);
		out.writeString(sortLetters);
		out.writeString(firstLetter);
	}

	public static final Parcelable.Creator<SportStudentData> CREATOR = new Parcelable.Creator<SportStudentData>() {

		@Override
		public SportStudentData createFromParcel(Parcel in) {
			SportStudentData itemData = new SportStudentData();
			itemData.setStudentRefId(in.readString());
			itemData.setPinYin(in.readString());
			itemData.setStudentName(in.readString());
			itemData.setStudentNum(in.readString());
			itemData.setStudentPic(in.readString());
			itemData.setGender(in.readString());
			itemData.setScore(in.readString());
			itemData.setGrade(in.readString());
			itemData.setStudentClass(in.readString());
			itemData.setPeRange(in.readString());
			itemData.setPeValue(in.readString());
			itemData.setSortLetters(in.readString());
			itemData.setFirstLetter(in.readString());
			return itemData;
		}

		@Override
		public SportStudentData[] newArray(int size) {
			return new SportStudentData[size];
		}
	};

}
