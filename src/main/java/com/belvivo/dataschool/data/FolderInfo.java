/*
 * Groups the album folders of one class: the JSON constructor reads "ClassName" and turns each
 * object of the "AlbumFolder" array into an AlbumFolder. The folder list is created with the
 * object and exposed by getAlbumFolders. The parcel path writes the class name followed by the
 * typed list.
 */
package com.belvivo.dataschool.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivo.dataschool.common.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderInfo implements Parcelable {
    private String className;
    private ArrayList<AlbumFolder> albumFolders = new ArrayList<>();

    public FolderInfo() {

    }

    public FolderInfo(JSONObject jsonObject) {
        try {
            // getString throws when "ClassName" is missing, and the catch then skips the whole
            // album array, leaving className null and the list empty. An unreadable element
            // part-way through stops the loop, keeping the folders added before it.
            className = jsonObject.getString("ClassName");
            JSONArray array = JsonUtils.getJSONArray(jsonObject, "AlbumFolder");
            // "AlbumFolder" may be absent; a null array leaves the folder list empty.
            for (int i = 0; array != null && i < array.length(); i++) {
                AlbumFolder albumFolder = new AlbumFolder(array.getJSONObject(i));
                albumFolders.add(albumFolder);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<AlbumFolder> getAlbumFolders() {
        return albumFolders;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        // Each folder is written through its own writeToParcel; reading back needs
        // AlbumFolder.CREATOR, as used in createFromParcel.
        dest.writeTypedList(albumFolders);
    }

    public static final Creator<FolderInfo> CREATOR = new Creator<FolderInfo>() {
        @Override
        public FolderInfo createFromParcel(Parcel source) {
            FolderInfo folderInfo = new FolderInfo();
            folderInfo.setClassName(source.readString());
            // Fills the instance's existing list after the class name has been read, matching the
            // write order.
            source.readTypedList(folderInfo.getAlbumFolders(), AlbumFolder.CREATOR);
            return folderInfo;
        }

        @Override
        public FolderInfo[] newArray(int size) {
            return new FolderInfo[size];
        }
    };
}
