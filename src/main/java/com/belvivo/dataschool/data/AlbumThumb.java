/*
 * Represents one image in an album, built from a JSON object whose keys carry detail names, with
 * thumbnail and full-image URLs turned into absolute addresses at construction. Each URL is
 * prefixed with the server returned by AppHelper.getServer when it is non-empty and does not
 * already begin with "http", so only the JSON constructor needs a Context. The Parcelable part
 * writes seven strings in a fixed order, and the Creator reads them back the same way. Because the
 * stored URLs are already absolute, no Context is needed after unparcelling.
 */
package com.belvivo.dataschool.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.AppHelper;

import org.json.JSONObject;

public class AlbumThumb implements Parcelable {
    private String albumRefId;
    private String albumName;
    private String thumbnailUrl;
    private String createTime;
    private String createUserRefId;
    private String thumbnailCategory;
    private String imageUrl;

    public AlbumThumb() {

    }

    /**
     * The "AlbumDetailRefId" and "AlbumDetailName" keys feed albumRefId and albumName.
     */
    public AlbumThumb(Context context, JSONObject jsonObject) {
        albumRefId = JsonUtils.getString(jsonObject, "AlbumDetailRefId", "");
        albumName = JsonUtils.getString(jsonObject, "AlbumDetailName", "");
        createTime = JsonUtils.getString(jsonObject, "CreateTime", "");
        createUserRefId = JsonUtils.getString(jsonObject, "CreateUserRefId", "");
        thumbnailUrl = JsonUtils.getString(jsonObject, "ThumbnailURL", "");
        // Relative paths are resolved against the configured server
        if (!TextUtils.isEmpty(thumbnailUrl) && !thumbnailUrl.startsWith("http")) {
            thumbnailUrl = AppHelper.getServer(context) + thumbnailUrl;
        }
        imageUrl = JsonUtils.getString(jsonObject, "ImageURL", "");
        // The image URL follows the thumbnail rule: "img/1.jpg" becomes the server string followed
        // by "img/1.jpg". A value starting with "http", which includes "https", or an empty value
        // is kept unchanged.
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
            imageUrl = AppHelper.getServer(context) + imageUrl;
        }
        thumbnailCategory = JsonUtils.getString(jsonObject, "ThumbnailCategory", "");
    }

    public String getAlbumRefId() {
        return albumRefId;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setAlbumRefId(String albumRefId) {
        this.albumRefId = albumRefId;
    }

    public String getThumbnailCategory() {
        return thumbnailCategory;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setCreateUserRefId(String createUserRefId) {
        this.createUserRefId = createUserRefId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setThumbnailCategory(String thumbnailCategory) {
        this.thumbnailCategory = thumbnailCategory;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(albumRefId);
        dest.writeString(albumName);
        dest.writeString(createTime);
        dest.writeString(createUserRefId);
        dest.writeString(thumbnailUrl);
        dest.writeString(imageUrl);
        dest.writeString(thumbnailCategory);
    }

    public static final Creator<AlbumThumb> CREATOR = new Creator<AlbumThumb>() {
        @Override
        public AlbumThumb createFromParcel(Parcel source) {
            // Uses the setters rather than the JSON constructor, so no server prefix is applied
            // again to the already resolved URLs.
            AlbumThumb albumThumb = new AlbumThumb();
            albumThumb.setAlbumRefId(source.readString());
            albumThumb.setAlbumName(source.readString());
            albumThumb.setCreateTime(source.readString());
            albumThumb.setCreateUserRefId(source.readString());
            albumThumb.setThumbnailUrl(source.readString());
            albumThumb.setImageUrl(source.readString());
            albumThumb.setThumbnailCategory(source.readString());
            return albumThumb;
        }

        @Override
        public AlbumThumb[] newArray(int size) {
            return new AlbumThumb[size];
        }
    };
}
