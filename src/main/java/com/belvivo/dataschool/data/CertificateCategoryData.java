/*
 * Carries one certificate category with its icon and hint text, filled from a JSON object's
 * "Category", "Icon" and "Hint" keys or restored from a parcel. writeToParcel writes the three
 * strings as category, icon, hint, and the Creator reads them back in that order through the
 * setters.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class CertificateCategoryData implements Parcelable {

    private String category;
    private String icon;
    private String hint;

    public CertificateCategoryData() {

    }

    /**
     * Each key is passed to JsonUtils with an empty-string fallback value.
     */
    public CertificateCategoryData(JSONObject jsonObject) {
        category = JsonUtils.getString(jsonObject, "Category", "");
        icon = JsonUtils.getString(jsonObject, "Icon", "");
        hint = JsonUtils.getString(jsonObject, "Hint", "");
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(icon);
        dest.writeString(hint);
    }

    public static final Creator<CertificateCategoryData> CREATOR = new Creator<CertificateCategoryData>() {
        @Override
        public CertificateCategoryData createFromParcel(Parcel source) {
            // Rebuilt through the empty constructor; the read order must stay category, icon, hint
            // to match writeToParcel.
            CertificateCategoryData certificateCategoryData = new CertificateCategoryData();
            certificateCategoryData.setCategory(source.readString());
            certificateCategoryData.setIcon(source.readString());
            certificateCategoryData.setHint(source.readString());
            return certificateCategoryData;
        }

        @Override
        public CertificateCategoryData[] newArray(int size) {
            return new CertificateCategoryData[size];
        }
    };
}
