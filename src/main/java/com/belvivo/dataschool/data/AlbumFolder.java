/*
 * Holds one album folder record read from a JSON object and carries it between Android components
 * as a Parcelable. The JSON constructor fills the fields from fixed keys, and the setters let the
 * Creator rebuild an instance field by field. For a round trip to restore the fields,
 * writeToParcel and createFromParcel must visit them in the same order. The selected flag is not
 * read from JSON: it starts false and changes only through setSelected, but it does travel through
 * a parcel.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.util.DsLog;

import org.json.JSONObject;

public class AlbumFolder implements Parcelable {
    private static final String TAG = AlbumFolder.class.getSimpleName();
    private String albumRefId;
    private String albumName;
    private String lastUpdateTime;
    private String createTime;
    private String thumbnail;
    private String createUserRefId;
    private int number;
    /**
     * Selection state kept alongside the server data; every JSON-built folder starts unselected.
     */
    private boolean selected = false;

    public AlbumFolder() {

    }

    /**
     * Each string field is read with an empty-string fallback value, and number with a fallback of
     * 0.
     */
    public AlbumFolder(JSONObject jsonObject) {
        albumRefId = JsonUtils.getString(jsonObject, "AlbumRefId", "");
        albumName = JsonUtils.getString(jsonObject, "AlbumName", "");
        lastUpdateTime = JsonUtils.getString(jsonObject, "LastUpdateTime", "");
        createTime = JsonUtils.getString(jsonObject, "CreateTime", "");
        thumbnail = JsonUtils.getString(jsonObject, "Thumbnail", "");
        createUserRefId = JsonUtils.getString(jsonObject, "CreateUserRefId", "");
        number = JsonUtils.getInt(jsonObject, "Number", 0);
        selected = false;
        // Logs the name and count run together with no separator, so a folder named Photos with
        // number 12 is logged as Photos12.
        DsLog.logInfo(TAG, albumName + number);
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAlbumRefId() {
        return albumRefId;
    }

    public void setAlbumRefId(String albumRefId) {
        this.albumRefId = albumRefId;
    }

    public int getNumber() {
        return number;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setCreateUserRefId(String createUserRefId) {
        this.createUserRefId = createUserRefId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(albumRefId);
        dest.writeString(albumName);
        dest.writeString(lastUpdateTime);
        dest.writeString(createTime);
        dest.writeString(thumbnail);
        dest.writeString(createUserRefId);
        dest.writeInt(number);
        // A boolean is stored as byte 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<AlbumFolder> CREATOR = new Creator<AlbumFolder>() {
        @Override
        public AlbumFolder createFromParcel(Parcel source) {
            // Starts from the empty constructor and restores each field with its setter, in the
            // order writeToParcel wrote them.
            AlbumFolder albumFolder = new AlbumFolder();
            albumFolder.setAlbumRefId(source.readString());
            albumFolder.setAlbumName(source.readString());
            albumFolder.setLastUpdateTime(source.readString());
            albumFolder.setCreateTime(source.readString());
            albumFolder.setThumbnail(source.readString());
            albumFolder.setCreateUserRefId(source.readString());
            albumFolder.setNumber(source.readInt());
            albumFolder.setSelected(source.readByte() != 0);
            return albumFolder;
        }

        @Override
        public AlbumFolder[] newArray(int size) {
            return new AlbumFolder[size];
        }
    };
}
