/*
 * Holds a list entry with a title, an image string and a reference id, built from the JSON keys
 * Title, Image and RefId or rebuilt from a Parcel.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import org.json.JSONObject;

public class ShakeListItem implements Parcelable {
	private String title;
	private String image;
	private String refId;
	
	public ShakeListItem() {
		super();
	}

	public ShakeListItem(JSONObject json) {
		title = JsonUtils.getString(json, "Title", "");
		image = JsonUtils.getString(json, "Image", "");
		refId = JsonUtils.getString(json, "RefId", "");
	}
	
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(image);
		out.writeString(refId);
	}

	public static final Parcelable.Creator<ShakeListItem> CREATOR = new Parcelable.Creator<ShakeListItem>() {

		@Override
		public ShakeListItem createFromParcel(Parcel in) {
			// Uses the empty constructor and setters, so each readString call consumes the next
			// value in the parcel.
			ShakeListItem post = new ShakeListItem();
			post.setTitle(in.readString());
			post.setImage(in.readString());
			post.setRefId(in.readString());
			return post;
		}

		@Override
		public ShakeListItem[] newArray(int size) {
			return new ShakeListItem[size];
		}
	};

}
