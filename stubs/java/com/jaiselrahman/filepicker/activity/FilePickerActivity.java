// Stand-in for the picker screen of jaiselrahman FilePicker (com.jaiselrahman:filepicker): no registry serves the
// library. Lists the device's images and/or videos from the media store as "CONFIGS" asks, a tap selects or
// deselects a file (up to the maximum), the done button returns the chosen MediaFiles under "MEDIA_FILES".
package com.jaiselrahman.filepicker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.util.ArrayList;

public class FilePickerActivity extends Activity {
    public static final String CONFIGS = "CONFIGS";
    public static final String MEDIA_FILES = "MEDIA_FILES";
    private static final int REQUEST_PERMISSION = 1;

    private Configurations configs;
    private final ArrayList<MediaFile> mediaFiles = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configs = getIntent().getParcelableExtra(CONFIGS);
        if (configs == null) {
            configs = new Configurations.Builder().build();
        }

        // This stub builds a plain text list of file names with a done button. The library shows a
        // thumbnail grid and can capture from the camera, and this stub offers neither.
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
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int max = configs.getMaxSelection();
                // A tap past the limit is silently unchecked again. For example, with a maximum of
                // 2 and two rows already checked, a third check is undone.
                if (max > 0 && listView.isItemChecked(position) && listView.getCheckedItemCount() > max) {
                    listView.setItemChecked(position, false);
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        if (configs.isCheckPermission()
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        } else {
            loadFiles();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadFiles();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void loadFiles() {
        ArrayList<String> types = new ArrayList<>();
        // This stub offers only images and videos. The library's audio and document kinds cannot
        // be listed here.
        if (configs.isShowImages()) {
            types.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }
        if (configs.isShowVideos()) {
            types.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
        }
        mediaFiles.clear();
        adapter.clear();
        if (!types.isEmpty()) {
            StringBuilder selection = new StringBuilder(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" IN (");
            for (int i = 0; i < types.size(); i++) {
                selection.append(i == 0 ? "?" : ",?");
            }
            selection.append(")");
            if (configs.isSkipZeroSizeFiles()) {
                selection.append(" AND ").append(MediaStore.Files.FileColumns.SIZE).append(" > 0");
            }
            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE};
            Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                    selection.toString(), types.toArray(new String[0]),
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        MediaFile file = new MediaFile(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                cursor.getLong(3), cursor.getInt(4));
                        mediaFiles.add(file);
                        adapter.add(file.getName() != null ? file.getName() : file.getPath());
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void returnSelection() {
        ArrayList<MediaFile> selected = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < mediaFiles.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(mediaFiles.get(i));
            }
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(MEDIA_FILES, selected);
        setResult(RESULT_OK, data);
        finish();
    }
}
