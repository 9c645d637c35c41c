// Stand-in for the MediaFile model of jaiselrahman FilePicker (com.jaiselrahman:filepicker): no registry serves
// the library. One file picked from the media store; travels back to the caller as a Parcelable.
package com.jaiselrahman.filepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaFile implements Parcelable {
    private final long id;
    private final String name;
    private final String path;
    private final long size;
    private final int mediaType;

    public MediaFile(long id, String name, String path, long size, int mediaType) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.mediaType = mediaType;
    }

    protected MediaFile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        mediaType = in.readInt();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /** The media store type: 1 image, 3 video (MediaStore.Files.FileColumns.MEDIA_TYPE_*). */
    public int getMediaType() {
        return mediaType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeInt(mediaType);
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in);
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
