/*
 * Describes one course video: name, comment, publish date, image and video addresses, tag and
 * source. The JSON constructor turns relative image and video paths into full addresses using the
 * server base from AppHelper, which is why it needs a Context. The Parcel path copies the stored
 * values as they are, so restored instances keep whatever addresses were parcelled.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;

import org.json.JSONObject;

public class InternCourseVideo implements Parcelable {
	private String refId;
	private String videoName;
	private String videoComment;
	private String publishDate;
	private String imageUrl;
	private String videoUrl;
	private String tag;
	private String source;
	
	public InternCourseVideo() {
	}
	
	/**
	 * The Context is used only to look up the server base for relative paths.
	 */
	public InternCourseVideo(Context context,JSONObject json) {
		refId = JsonUtils.getString(json, "RefId", "");
		videoName = JsonUtils.getString(json, "VideoName", "");
		videoComment = JsonUtils.getString(json, "VideoComment", "");
		publishDate = JsonUtils.getString(json, "PDate", "");
		imageUrl = JsonUtils.getString(json, "ImgURL", "");
		// Empty values stay empty, and values starting with "http" stay as given. Anything else is
		// prefixed with the server string, so "/img/a.jpg" becomes the server value followed by
		// "/img/a.jpg". This is a plain prefix test, so "https" addresses also count as absolute.
		if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
			imageUrl = AppHelper.getServer(context) + imageUrl;
		}
		videoUrl = JsonUtils.getString(json, "VideoURL", "");
		// Applies the same rule as for the image address.
		if (!TextUtils.isEmpty(videoUrl) && !videoUrl.startsWith("http")) {
			videoUrl = AppHelper.getServer(context) + videoUrl;
		}
		tag = JsonUtils.getString(json, "Tag", "");
		source = JsonUtils.getString(json, "Source", "");
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getSource() {
		return source;
	}


	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setVideoComment(String videoComment) {
		this.videoComment = videoComment;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(refId);
		out.writeString(videoName);
		out.writeString(videoComment);
		out.writeString(publishDate);
		out.writeString(imageUrl);
		out.writeString(videoUrl);
		out.writeString(tag);
		out.writeString(source);
	}

	public static final Parcelable.Creator<InternCourseVideo> CREATOR = new Parcelable.Creator<InternCourseVideo>() {

		@Override
		public InternCourseVideo createFromParcel(Parcel in) {
			// Addresses are taken exactly as written in the parcel, with no server prefix added,
			// so no Context is needed here.
			InternCourseVideo ParcelCourseVideo = new InternCourseVideo();
			ParcelCourseVideo.setRefId(in.readString());
			ParcelCourseVideo.setVideoName(in.readString());
			ParcelCourseVideo.setVideoComment(in.readString());
			ParcelCourseVideo.setPublishDate(in.readString());
			ParcelCourseVideo.setImageUrl(in.readString());
			ParcelCourseVideo.setVideoUrl(in.readString());
			ParcelCourseVideo.setTag(in.readString());
			ParcelCourseVideo.setSource(in.readString());
			return ParcelCourseVideo;
		}

		@Override
		public InternCourseVideo[] newArray(int size) {
			return new InternCourseVideo[size];
		}
	};

}
