/*
 * Handles taps on a photo grid cell. For a read-only certificate it opens a gallery of all the
 * grid's paths at the tapped position. On a new form the last cell offers a choice of photo source
 * and any other cell shows its photo in a dialog, while the kept fragment and grid let
 * PhotoSourceClickListener reach them after the choice.
 */
package com.belvivo.dataschool;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.darsh.multipleimageselect.models.Image;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

class PhotoGridClickListener implements AdapterView.OnItemClickListener {
    final CertificateEditFragment fragment;
    final GridView gridView;

    PhotoGridClickListener(CertificateEditFragment fragment, GridView gridView) {
        this.fragment = fragment;
        this.gridView = gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageGridAdapter adapter = (ImageGridAdapter) gridView.getAdapter();
        if (fragment.listData != null) {
            fragment.openImageGallery(adapter.getPaths(), null, position);
        } else {
            // The last cell is the add cell, so a count of 7 means six photos plus that cell,
            // which reaches the limit of 6 given in the message.
            if (position == adapter.getCount() - 1) {
                if (adapter.getCount() >= 7) {
                    fragment.showDialog(String.format(fragment.getString(R.string.pic_limit), 6));
                } else {
                    ArrayList<String> list = new ArrayList<>();
                    // The source names come from a string array, and PhotoSourceClickListener
                    // treats position 0 as the album and any other as the camera.
                    String[] photoSource = fragment.getResources().getStringArray(R.array.photo_from_array);
                    for (int i = 0; i < photoSource.length; i++)
                        list.add(photoSource[i]);

                    // Kept in fragment.currentDialog so the source listener can dismiss it and ignore
                    // repeated taps.
                    fragment.currentDialog = fragment.showListDialog(fragment.getString(R.string.photo_select), list,
                            new PhotoSourceClickListener(this));
                }
            } else {
                DsLog.logInfo(CertificateEditFragment.TAG, "adapter.getItem(position) = " + adapter.getItem(position));
                Image image = (Image) adapter.getItem(position);
                fragment.showImageDialog(image.path);
            }
        }
    }
}
