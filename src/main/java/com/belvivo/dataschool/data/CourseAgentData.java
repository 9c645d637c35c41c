/*
 * Stores one scheduled course as a date in milliseconds, a course slot number and a course name,
 * and can be sorted, parcelled, labelled and turned into JSON. getCourseLabel maps the slot to a
 * localized string. toJson reuses that label to build a single "Course" text from the formatted
 * date, the label and the name. compareTo sorts by the sum of date and slot number.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.cdjitou.R;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseAgentData implements Parcelable, Comparable<CourseAgentData> {
    private long date;
    private int courseNumber;
    private String courseName;

    public CourseAgentData() {

    }

    public CourseAgentData(long date, int courseNumber, String courseName) {
        this.date = date;
        this.courseNumber = courseNumber;
        this.courseName = courseName;
    }

    public int getCourseNumber() {
        return courseNumber;
    }

    @Override
    public int compareTo(CourseAgentData another) {
        // Adding the slot number to the date orders courses on the same date by slot. With date
        // 1000, slot 3 gives 1003 and slot 9 gives 1009, so the first compares as -1; equal date
        // and slot give 0.
        Long x = getDate() + getCourseNumber();
        Long y = another.getDate() + another.getCourseNumber();
        if (x > y) {
            return 1;
        } else if (x < y) {
            return -1;
        } else {
            return 0;
        }
    }

    // 0 is the morning class, 9 the evening class, anything else a numbered course
    public String getCourseLabel(Context context) {
        String strCourseNumber = "";
        switch (courseNumber) {
            case 0:
                strCourseNumber = context.getString(R.string.morning_class);
                break;
            case 9:
                strCourseNumber = context.getString(R.string.evening_class);
                break;
            default:
                // Any other slot number is substituted into the which_course format string, so
                // slot 2 fills that template with 2.
                strCourseNumber = String.format(context.getString(R.string.which_course), courseNumber);
                break;
        }
        return strCourseNumber;
    }

    public void setCourseNumber(int courseNumber) {
        this.courseNumber = courseNumber;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public long getDate() {
        return date;
    }

    public JSONObject toJson(Context context) {
        // The pattern yields year-month-day in the formatter's default time zone, and a new
        // formatter is created on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String strCourseNumber = getCourseLabel(context);
        // Three parts joined by single spaces: the date text, the slot label from getCourseLabel,
        // then courseName.
        String result = String.format("%s %s %s", simpleDateFormat.format(date), strCourseNumber, courseName);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Course", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getCourseName() {
        return courseName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel order is date, slot, name; createFromParcel reads them with readLong, readInt and
        // readString in that order.
        dest.writeLong(date);
        dest.writeInt(courseNumber);
        dest.writeString(courseName);
    }

    public static final Creator<CourseAgentData> CREATOR = new Creator<CourseAgentData>() {
        @Override
        public CourseAgentData createFromParcel(Parcel source) {
            CourseAgentData courseAgentData = new CourseAgentData();
            courseAgentData.setDate(source.readLong());
            courseAgentData.setCourseNumber(source.readInt());
            courseAgentData.setCourseName(source.readString());
            return courseAgentData;
        }

        @Override
        public CourseAgentData[] newArray(int size) {
            return new CourseAgentData[size];
        }
    };
}
