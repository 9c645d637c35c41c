/*
 * Holds a certificate entry's name, type, value and a list of item strings, and moves between
 * components only as a Parcelable. It has no JSON constructor and no getters for name, type or
 * value. The items list is created with the object and returned directly by getItems, so callers
 * fill or read it in place.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CertificateData implements Parcelable {
    private String name;
    private String type;
    private String value;
    private ArrayList<String> items = new ArrayList<>();

    public ArrayList<String> getItems() {
        return items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(value);
        // The item list goes last, after the three strings, matching the read order in
        // createFromParcel.
        dest.writeStringList(items);
    }

    public static final Creator<CertificateData> CREATOR = new Creator<CertificateData>() {
        @Override
        public CertificateData createFromParcel(Parcel source) {
            CertificateData certificateData = new CertificateData();
            certificateData.setName(source.readString());
            certificateData.setType(source.readString());
            certificateData.setValue(source.readString());
            // Reads the list into the ArrayList the new instance already owns, so items is never
            // replaced by another list object.
            source.readStringList(certificateData.getItems());
            return certificateData;
        }

        @Override
        public CertificateData[] newArray(int size) {
            return new CertificateData[size];
        }
    };
}
