/*
 * Describes one uploaded certificate in a list, with its category, resource id, status and upload
 * date, parsed from JSON keys of the same names or restored from a parcel. Each field has a getter
 * and setter, and the Creator rebuilds an instance entirely through the setters. The parcel order
 * differs from the field declaration order but is the same on both sides.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class CertificateListData implements Parcelable {

    private String category;
    private String certificateResourceRefId;
    private String status;
    private String uploadDate;

    public CertificateListData() {

    }

    /**
     * Every value is passed to JsonUtils with an empty string as the fallback.
     */
    public CertificateListData(JSONObject jsonObject) {
        category = JsonUtils.getString(jsonObject, "Category", "");
        certificateResourceRefId = JsonUtils.getString(jsonObject, "CertificateResourceRefId", "");
        status = JsonUtils.getString(jsonObject, "Status", "");
        uploadDate = JsonUtils.getString(jsonObject, "UploadDate", "");
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCertificateResourceRefId() {
        return certificateResourceRefId;
    }

    public void setCertificateResourceRefId(String certificateResourceRefId) {
        this.certificateResourceRefId = certificateResourceRefId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(String uploadDate) {
        this.uploadDate = uploadDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(status);
        dest.writeString(certificateResourceRefId);
        dest.writeString(uploadDate);
    }

    public static final Creator<CertificateListData> CREATOR = new Creator<CertificateListData>() {
        @Override
        public CertificateListData createFromParcel(Parcel source) {
            // Reads category, status, resource id, upload date, mirroring writeToParcel.
            CertificateListData certificateListData = new CertificateListData();
            certificateListData.setCategory(source.readString());
            certificateListData.setStatus(source.readString());
            certificateListData.setCertificateResourceRefId(source.readString());
            certificateListData.setUploadDate(source.readString());
            return certificateListData;
        }

        @Override
        public CertificateListData[] newArray(int size) {
            return new CertificateListData[size];
        }
    };
}
