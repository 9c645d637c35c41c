/*
 * Models one attendance item for a member, with a name, value, comment, dictionary item id,
 * sequence number and selected value, and moves it between screens as a Parcelable. Instances come
 * from a JSON object, from a bare item name, from copying another instance, or from a parcel. The
 * copy constructor lets a caller edit a duplicate through its setters without changing the source
 * object's fields. writeToParcel and the Creator share one fixed field order.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class AttendanceData implements Parcelable {

    private String memberRefId;
    private String itemName;
    private String itemValue;
    private String itemComment;
    private String dictionaryItemRefId;
    private int sequenceNum;
    private String refId;
    private String selectedValue;

    public AttendanceData() {

    }

    /**
     * Copies every field through the source's getters. The String fields share the same immutable
     * String objects, so later setter calls on either instance do not affect the other. temp must
     * not be null.
     */
    public AttendanceData(AttendanceData temp) {
        memberRefId = temp.getMemberRefId();
        itemName = temp.getItemName();
        itemValue = temp.getItemValue();
        itemComment = temp.getItemComment();
        dictionaryItemRefId = temp.getDictionaryItemRefId();
        sequenceNum = temp.getSequenceNum();
        refId = temp.getRefId();
        selectedValue = temp.getSelectedValue();
    }

    /**
     * Only itemName is set; the other string fields stay null and sequenceNum is 0. The JSON
     * constructor, by contrast, passes an empty-string fallback for each key.
     */
    public AttendanceData(String itemName) {
        this.itemName = itemName;
    }

    /**
     * sequenceNum takes 0 as its fallback and every string field an empty string.
     */
    public AttendanceData(JSONObject jsonObject) {
        memberRefId = JsonUtils.getString(jsonObject, "MemberRefId", "");
        itemName = JsonUtils.getString(jsonObject, "ItemName", "");
        itemValue = JsonUtils.getString(jsonObject, "ItemValue", "");
        itemComment = JsonUtils.getString(jsonObject, "ItemComment", "");
        dictionaryItemRefId = JsonUtils.getString(jsonObject, "DictionaryItemRefId", "");
        sequenceNum = JsonUtils.getInt(jsonObject, "SequenceNum", 0);
        refId = JsonUtils.getString(jsonObject, "RefId", "");
        selectedValue = JsonUtils.getString(jsonObject, "SelectedValue", "");
    }

    public String getDictionaryItemRefId() {
        return dictionaryItemRefId;
    }

    public void setSequenceNum(int sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public void setDictionaryItemRefId(String dictionaryItemRefId) {
        this.dictionaryItemRefId = dictionaryItemRefId;
    }

    public String getItemComment() {
        return itemComment;
    }

    public void setItemComment(String itemComment) {
        this.itemComment = itemComment;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMemberRefId() {
        return memberRefId;
    }

    public void setMemberRefId(String memberRefId) {
        this.memberRefId = memberRefId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public int getSequenceNum() {
        return sequenceNum;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberRefId);
        dest.writeString(itemName);
        dest.writeString(itemValue);
        dest.writeString(itemComment);
        dest.writeString(dictionaryItemRefId);
        dest.writeInt(sequenceNum);
        dest.writeString(refId);
        dest.writeString(selectedValue);
    }

    public static final Creator<AttendanceData> CREATOR = new Creator<AttendanceData>() {
        @Override
        public AttendanceData createFromParcel(Parcel source) {
            // Reads back with readString and readInt in exactly the order writeToParcel used; the
            // int sits between the dictionary id and the ref id.
            AttendanceData attendanceData = new AttendanceData();
            attendanceData.setMemberRefId(source.readString());
            attendanceData.setItemName(source.readString());
            attendanceData.setItemValue(source.readString());
            attendanceData.setItemComment(source.readString());
            attendanceData.setDictionaryItemRefId(source.readString());
            attendanceData.setSequenceNum(source.readInt());
            attendanceData.setRefId(source.readString());
            attendanceData.setSelectedValue(source.readString());
            return attendanceData;
        }

        @Override
        public AttendanceData[] newArray(int size) {
            return new AttendanceData[size];
        }
    };
}
