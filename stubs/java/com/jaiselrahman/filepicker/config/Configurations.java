// Stand-in for the picker settings of jaiselrahman FilePicker (com.jaiselrahman:filepicker): no registry serves
// the library. Built with Configurations.Builder and passed to FilePickerActivity under "CONFIGS".
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

public class Configurations implements Parcelable {
    private final boolean checkPermission;
    private final boolean showImages;
    private final boolean showVideos;
    private final int maxSelection;
    private final boolean skipZeroSizeFiles;

    private Configurations(Builder builder) {
        checkPermission = builder.checkPermission;
        showImages = builder.showImages;
        showVideos = builder.showVideos;
        maxSelection = builder.maxSelection;
        skipZeroSizeFiles = builder.skipZeroSizeFiles;
    }

    protected Configurations(Parcel in) {
        checkPermission = in.readByte() != 0;
        showImages = in.readByte() != 0;
        showVideos = in.readByte() != 0;
        maxSelection = in.readInt();
        skipZeroSizeFiles = in.readByte() != 0;
    }

    /** Whether the picker asks for the storage permission itself. */
    public boolean isCheckPermission() {
        return checkPermission;
    }

    public boolean isShowImages() {
        return showImages;
    }

    public boolean isShowVideos() {
        return showVideos;
    }

    /** Most files that can be chosen; -1 for no limit. */
    public int getMaxSelection() {
        return maxSelection;
    }

    public boolean isSkipZeroSizeFiles() {
        return skipZeroSizeFiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (checkPermission ? 1 : 0));
        dest.writeByte((byte) (showImages ? 1 : 0));
        dest.writeByte((byte) (showVideos ? 1 : 0));
        dest.writeInt(maxSelection);
        dest.writeByte((byte) (skipZeroSizeFiles ? 1 : 0));
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel in) {
            return new Configurations(in);
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };

    /**
     * This stub has only five options. The library's builder has many more, such as audio and
     * document kinds, suffix filters, single choice and camera capture, and callers cannot set any
     * of them here.
     */
    public static class Builder {
        private boolean checkPermission = false;
        private boolean showImages = true;
        private boolean showVideos = true;
        private int maxSelection = -1;
        private boolean skipZeroSizeFiles = false;

        public Builder setCheckPermission(boolean checkPermission) {
            this.checkPermission = checkPermission;
            return this;
        }

        public Builder setShowImages(boolean showImages) {
            this.showImages = showImages;
            return this;
        }

        public Builder setShowVideos(boolean showVideos) {
            this.showVideos = showVideos;
            return this;
        }

        public Builder setMaxSelection(int maxSelection) {
            this.maxSelection = maxSelection;
            return this;
        }

        public Builder setSkipZeroSizeFiles(boolean skipZeroSizeFiles) {
            this.skipZeroSizeFiles = skipZeroSizeFiles;
            return this;
        }

        public Configurations build() {
            return new Configurations(this);
        }
    }
}
