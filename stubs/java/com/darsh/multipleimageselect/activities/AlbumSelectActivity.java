// Stand-in for the picker screen of darsh MultipleImageSelect (com.darsh.multipleimageselect): no registry serves
// the library. Lists the device's images from the media store (newest first, one list instead of albums); a tap
// selects or deselects an image, at most the caller's "limit"; the done button returns the chosen Images as a
// Parcelable ArrayList under "images".
package com.darsh.multipleimageselect.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;

/**
 * onCreate builds a done button above a multiple-choice list in code, then fills the list and the
 * parallel images field from one media store query. selectedCount is kept in step with each
 * Image's isSelected flag, and the done button returns the flagged images with RESULT_OK.
 */
public class AlbumSelectActivity extends Activity {
    public static final String INTENT_EXTRA_LIMIT = "limit";
    public static final String INTENT_EXTRA_IMAGES = "images";
    private static final int DEFAULT_LIMIT = 10;

    private final ArrayList<Image> images = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private int limit;
    private int selectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        limit = getIntent().getIntExtra(INTENT_EXTRA_LIMIT, DEFAULT_LIMIT);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button doneButton = new Button(this);
        doneButton.setText(android.R.string.ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        root.addView(doneButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        final ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Image image = images.get(position);
                // Past the limit, a tap is only undone and nothing is shown, whereas the library
                // tells the user the maximum with a toast.
                if (!image.isSelected && selectedCount >= limit) {
                    listView.setItemChecked(position, false);
                    return;
                }
                image.isSelected = !image.isSelected;
                selectedCount += image.isSelected ? 1 : -1;
                listView.setItemChecked(position, image.isSelected);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        loadImages();
    }

    private void loadImages() {
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Image image = new Image(cursor.getLong(0), cursor.getString(1), cursor.getString(2), false);
                images.add(image);
                adapter.add(image.name != null ? image.name : image.path);
            }
        } finally {
            cursor.close();
        }
    }

    private void returnSelection() {
        ArrayList<Image> selected = new ArrayList<>();
        for (Image image : images) {
            if (image.isSelected) {
                selected.add(image);
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(INTENT_EXTRA_IMAGES, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
