// Stand-in for droidninja FilePicker's builder (com.droidninja:filepicker): no registry serves the library.
// pickFile(Fragment) opens FilePickerActivity for documents with request code 234; the chosen paths come back
// as a String ArrayList under "SELECTED_DOCS".
package droidninja.filepicker;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class FilePickerBuilder {
    public static final int REQUEST_CODE_DOC = 234;

    private int maxCount = 9;

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public void pickFile(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        fragment.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
