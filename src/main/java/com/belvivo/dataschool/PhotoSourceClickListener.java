/*
 * Acts on the photo source chosen from the list that PhotoGridClickListener opened: it closes that
 * dialog and records the grid as the fragment's photoGrid so the picked images land there. It then
 * opens the album or the camera.
 */
package com.belvivo.dataschool;

import android.view.View;
import android.widget.AdapterView;

import com.belvivo.dataschool.common.ImageGridAdapter;

class PhotoSourceClickListener implements AdapterView.OnItemClickListener {
    final PhotoGridClickListener gridListener;

    PhotoSourceClickListener(PhotoGridClickListener listener) {
        this.gridListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null currentDialog means a choice was already handled.
        if (gridListener.fragment.currentDialog == null)
            return;

        gridListener.fragment.currentDialog.dismiss();
        gridListener.fragment.currentDialog = null;

        // Position 0 opens the album with the room left out of six photos, so two already selected
        // give openAlbum(4); any other position opens the camera.
        if (position == 0) {
            ImageGridAdapter adapter = (ImageGridAdapter) gridListener.gridView.getAdapter();
            int selCount = 0;
            if (adapter.getImages() != null)
                selCount = adapter.getImages().size();
            gridListener.fragment.photoGrid = gridListener.gridView;
            gridListener.fragment.openAlbum(6 - selCount);
        } else {
            gridListener.fragment.photoGrid = gridListener.gridView;
            gridListener.fragment.openCamera();
        }
    }
}
