/*
 * Screen for composing a class notice: the user picks classes and a type, enters a title and body,
 * and attaches up to three voice clips and three photos. Clips arrive through onVoiceInput and
 * photos through onActivityResult; each change resizes its grid so the whole form scrolls as one.
 * Sending first runs validateInput, then an UploadTask that Base64-encodes every attachment on a
 * worker thread. Its onPostExecute submits the notice with what=9, and onResponse handles that
 * reply as well as the type-list reply (what=8). The adapters and lists are fields that survive
 * view recreation; the views are looked up again in each onCreateView.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.belvivo.dataschool.util.ViewUtil;
import com.belvivo.dataschool.voiceinput.VoiceInputView;
import com.belvivo.dataschool.voiceinput.VoiceRecord;
import com.darsh.multipleimageselect.models.Image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkAddFragment extends CommonFragment {
    private static final String TAG = HomeworkAddFragment.class.getSimpleName();

    /**
     * Clips attached so far, capped at three. The same list object is handed to UploadTask, so it
     * should not change while an upload is running.
     */
    private ArrayList<ChatMessage> voiceRecords = new ArrayList<ChatMessage>();
    private GridView voiceGridView = null;
    private VoiceListAdapter voiceAdapter = null;

    private GridView photoGridView;
    private ImageGridAdapter photoAdapter;

    private TextView classValueView = null;
    private TextView typeValueView = null;
    private EditText titleEditText = null;
    private EditText contentEditText = null;

    /**
     * Holds both the class names and their checked flags. It is built once and reused by the class
     * dialog, validation and the upload task.
     */
    private ClassAdapter classAdapter = null;

    /**
     * Notice types from the server, cached after the first fetch so that later taps on the type
     * button open the picker without a new request.
     */
    private ArrayList<String> typeList = new ArrayList<String>();
    /**
     * The dialog shown most recently. Item and button listeners dismiss it through this field, so
     * opening another dialog replaces the reference.
     */
    private Dialog currentDialog;
    private VoiceInputView voiceInputView = null;

    private View bottomContainer = null;
    private View toolbarDivider = null;
    /**
     * Upload progress dialog, shown when sending starts and dismissed when the what=9 reply
     * arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            // msg.what matches the code passed with each request in this class: 8 for the type
            // list and 9 for the notice submission.
            switch (msg.what) {
                case 8:
                    // Ends the busy state that enableActivityFlag began before the type request
                    // was sent.
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {//OK
                        typeList.clear();
                        JSONArray bodyArray = response.getBodyArray();
                        for (int i = 0; i < bodyArray.length(); i++) {
                            // Each element of the body array is an object whose "Type" string
                            // becomes one entry in the picker.
                            typeList.add(bodyArray.getJSONObject(i).getString("Type"));
                        }
                        // An empty list opens no dialog, and the next tap on the type button
                        // fetches the list again.
                        if (typeList.size() > 0) {
                            currentDialog = showListDialog(getString(R.string.select_type), typeList, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    typeValueView.setText(typeList.get(position));
                                    currentDialog.dismiss();
                                }
                            });
                        }
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
                case 9:
                    // The dialog is dismissed before checking the result, so it also closes when
                    // the server reports an error.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                        break;
                    }
                    // The list screen is found by its class-name tag and flagged so that it knows
                    // a change is under way; then this screen closes through the back action.
                    Fragment fragment = getFragmentManager().findFragmentByTag(HomeworkListFragment.class.getSimpleName());
                    if (fragment instanceof HomeworkListFragment) {
                        ((HomeworkListFragment) fragment).setRequestInFlight(true);
                    }
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onVoiceInput(VoiceRecord voiceRecord, String localFilePath) {
        DsLog.logInfo(TAG, "onRecordDown, localFilePath = " + localFilePath);
        // Clips past the third are dropped. The hiding check below runs separately, so the record
        // bar goes away as soon as the third clip is added.
        if (voiceRecords.size() < 3) {
            // The record keeps the local path of the recording; UploadTask later reads the file
            // from that path.
            ChatMessage record = new ChatMessage(5, true);
            record.setVoiceAmrUrl(localFilePath);
            record.setDuration(voiceRecord.duration);
            voiceRecords.add(record);
            voiceAdapter.notifyDataSetChanged();
            updateVoiceGridHeight();
        }
        // Hiding the record bar and its divider stops further recording until a clip is removed in
        // onClick.
        if (voiceRecords.size() >= 3) {
            bottomContainer.setVisibility(View.GONE);
            toolbarDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getString(R.string.homework_add_submit), getString(R.string.homework_send), null);
        int fixedWidth = 0;
        // Any orientation other than portrait uses a reference width of 1280, and portrait uses
        // 720. This value is passed to every scaling and layout helper in this class.
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            fixedWidth = 1280;
        } else {
            fixedWidth = 720;
        }
        // Re-applies spacing and adapters on the existing grids and then reruns setupViews, so the
        // sizes follow the current orientation.
        voiceGridView.setVerticalSpacing(scaleToScreen(getResources(), 10, fixedWidth));
        voiceGridView.setAdapter(voiceAdapter);
        photoGridView.setVerticalSpacing(scaleToScreen(getResources(), 6, fixedWidth));
        photoGridView.setAdapter(photoAdapter);
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, and request code 100000 is excluded. 601 is
        // resolved through the temp photo file and 600 through the "images" extra.
        if (resultCode == Activity.RESULT_OK && requestCode != 100000) {
            ArrayList<Image> images = null;
            if (requestCode == 601) {
                // The captured photo is renamed to a file named with the current time in
                // milliseconds. Each shot therefore keeps its own file, and the temp path is
                // reused for the next capture.
                File takenFile = AppHelper.getTempPhotoFile();
                if (takenFile != null && takenFile.exists()) {
                    File newFile = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    takenFile.renameTo(newFile);
                    images = new ArrayList<Image>();
                    // Wraps the local path in an Image so that camera shots and picked pictures
                    // reach the adapter in the same form.
                    Image image = new Image(0L, null, newFile.getAbsolutePath(), true);
                    images.add(image);
                } else {
                    // Without the temp file there is nothing to add, so the result is ignored.
                    return;
                }
            } else if (requestCode == 600) {
                if (data != null) {
                    images = data.getParcelableArrayListExtra("images");
                }
            }
            if (images != null && images.size() > 0) {
                // The first batch becomes the adapter's list. Later batches are appended to that
                // same list, so existing photos stay in order ahead of the new ones.
                ArrayList<Image> existImages = photoAdapter.getImages();
                if (existImages == null) {
                    photoAdapter.setImages(images);
                } else {
                    for (Image image : images) {
                        existImages.add(image);
                    }
                }
                photoAdapter.notifyDataSetChanged();
                updatePhotoGridHeight();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A new view tree is inflated on each call, so every view field below is looked up again.
        // The adapters are kept across calls because they are only created when null.
        rootView = inflater.inflate(R.layout.fragment_homework_add, container, false);
        try {
            // Panning keeps the record bar at the bottom from being pushed up by the keyboard;
            // onDestroyView restores resizing.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception e) {

        }
        if (classAdapter == null) {
            // A new adapter checks the class at AppHelper.getClassIndex by default, so
            // classValueView starts with that class name.
            classAdapter = new ClassAdapter(AppHelper.getSchoolProfile(getActivity()).getClassNames());
        }
        int fixedWidth = 0;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            fixedWidth = 1280;
        } else {
            fixedWidth = 720;
        }
        voiceGridView = (GridView) findViewById(R.id.voice_gridView);
        voiceGridView.setNumColumns(2);
        voiceGridView.setVerticalSpacing(scaleToScreen(getResources(), 10, fixedWidth));
        if (voiceAdapter == null) {
            voiceAdapter = new VoiceListAdapter(this, voiceRecords, true);
        }
        voiceGridView.setAdapter(voiceAdapter);
        photoGridView = (GridView) findViewById(R.id.photos);
        photoGridView.setNumColumns(4);
        photoGridView.setVerticalSpacing(scaleToScreen(getResources(), 6, fixedWidth));
        if (photoAdapter == null) {
            // Grid cells are sized 168, the same figure updatePhotoGridHeight uses for a row.
            photoAdapter = new ImageGridAdapter(getActivity(), null, 168, true);
        }
        photoGridView.setAdapter(photoAdapter);
        photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the last cell is the "add photo" entry
                if (position == (photoAdapter.getCount() - 1)) {
                    // The count includes the add cell, so 4 means three photos are already
                    // attached; the message is filled with 3 as the limit.
                    if (photoAdapter.getCount() >= 4) {
                        showDialog(String.format(HomeworkAddFragment.this.getString(R.string.pic_limit), 3));
                    } else {
                        ArrayList<String> items = new ArrayList<String>();
                        String[] photoFroms = HomeworkAddFragment.this.getResources().getStringArray(R.array.photo_from_array);
                        for (int i = 0; i < photoFroms.length; i++) {
                            items.add(photoFroms[i]);
                        }
                        currentDialog = showListDialog(HomeworkAddFragment.this.getString(R.string.photo_select), items, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // A null check on currentDialog stops a second tap from running
                                // the choice again after the dialog was cleared.
                                if (currentDialog == null) {
                                    return;
                                }
                                currentDialog.dismiss();
                                currentDialog = null;
                                if (position == 0) {
                                    // The album may return only as many pictures as there are free
                                    // slots. For example, with one photo attached the limit is 3 -
                                    // 1 = 2.
                                    int existsSize = photoAdapter.getImages() == null ? 0 : photoAdapter.getImages().size();
                                    int maxCount = 3 - existsSize;
                                    openAlbum(maxCount);
                                } else {
                                    openCamera();
                                }
                            }
                        });
                    }
                } else {
                    // Any cell other than the add cell is an attached photo and opens in a viewer.
                    Image image = (Image) photoAdapter.getItem(position);
                    DsLog.logInfo(TAG, "path = " + ((Image) photoAdapter.getItem(position)).path);
                    showImageDialog(image.path);
                }
            }
        });
        bottomContainer = findViewById(R.id.bottom_container);
        toolbarDivider = findViewById(R.id.toolbar_divider);
        voiceInputView = (VoiceInputView) findViewById(R.id.conversation_voiceInputView);
        // Click mode is turned on and this fragment is registered as the listener, so finished
        // recordings arrive in onVoiceInput.
        voiceInputView.setClickMode(true);
        voiceInputView.setOnRecordDownLister(this);
        classValueView = (TextView) findViewById(R.id.class_value_textView);
        // Shows the default or earlier class selection before the user opens the class dialog.
        classValueView.setText(classAdapter.getSelectedText());
        typeValueView = (TextView) findViewById(R.id.type_value_textView);
        titleEditText = (EditText) findViewById(R.id.title_value_editText);
        contentEditText = (EditText) findViewById(R.id.content_editText);
        // The title comes from the "Title" argument, with the submit label as the fallback;
        // arguments must be set on this fragment.
        setTitleBar(true, getArguments().getString("Title", getString(R.string.homework_add_submit)), getString(R.string.homework_send), null);
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Restores the resize mode that onCreateView replaced with pan.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {

        }

        try {
            // Stops any clip still playing once the screen's views are gone.
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {

        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.voice_icon_container:
                // Voice cells carry their ChatMessage in the view tag. Only tagged views start
                // playback, and the view itself is passed to the player.
                ChatMessage record = (ChatMessage) view.getTag();
                if (record != null) {
                    SoundPlayer.getInstance().play(view);
                }
                break;
            case R.id.remove_imageView:
                final ChatMessage record1 = (ChatMessage) view.getTag();
                if (record1 != null) {
                    // Removal asks for confirmation first. On confirm, the local file is deleted,
                    // the record is dropped, and the grid is resized.
                    currentDialog = showDialog(getString(R.string.confirm_delete_voice), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentDialog.dismiss();
                            File vFile = new File(record1.getVoiceAmrUrl());
                            if (vFile.exists()) {
                                vFile.delete();
                            }
                            voiceRecords.remove(record1);
                            voiceAdapter.notifyDataSetChanged();
                            updateVoiceGridHeight();
                            // Once fewer than three clips remain, the record bar and divider
                            // reappear, which undoes the hiding in onVoiceInput.
                            if (voiceRecords.size() < 3) {
                                bottomContainer.setVisibility(View.VISIBLE);
                                toolbarDivider.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    return;
                }
                break;
            case R.id.type_change_imageView:
                if (typeList.size() > 0) {
                    currentDialog = showListDialog(getString(R.string.select_type), typeList, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            typeValueView.setText(typeList.get(position));
                            currentDialog.dismiss();
                        }
                    });
                } else {
                    // With no cached types, the list is fetched with what=8 and a new state value;
                    // onResponse then fills typeList and opens the picker.
                    enableActivityFlag();
                    new ApiRequester(getActivity()).getStudentNoticeType(handler, 8, ++state);
                }
                break;
            case R.id.class_add_imageView:
                showClassDialog(null);
                break;
            case R.id.title_right_btn:
                if (validateInput()) {
                    hideSoftKeyboard();
                    // Any earlier progress dialog is dismissed before a new one is shown, so only
                    // one stays open.
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                    progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
                    // Keeps the screen awake during the upload, because encoding and sending may
                    // take a while.
                    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Field values are read here on the UI thread. Only the class choice is read
                    // later, by the task itself.
                    UploadTask task = new UploadTask(titleEditText.getText().toString(), typeValueView.getText().toString(), photoAdapter.getImages(),
                            contentEditText.getText().toString(), voiceRecords);
                    // The task runs on the shared thread pool, so it does not wait behind other
                    // AsyncTasks on the serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each check throws with its hint text, and the catch shows that text. Only the first missing
     * field is reported, in the order type, class, title.
     */
    private boolean validateInput() {
        try {
            if (TextUtils.isEmpty(typeValueView.getText().toString())) {
                throw new Exception(getString(R.string.homework_type_hint));
            }
            ArrayList<String> classNames = classAdapter.getSelectedClasses();
            if (classNames == null || (classNames.size() == 0)) {
                throw new Exception(getString(R.string.class_label_hint));
            }
            if (TextUtils.isEmpty(titleEditText.getText().toString())) {
                throw new Exception(getString(R.string.title_label_hint));
            }
        } catch (Exception e) {
            showDialog(e.getMessage());
            return false;
        }
        return true;
    }

    private void updatePhotoGridHeight() {
        int fixedWidth = 0;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            fixedWidth = 1280;
        } else {
            fixedWidth = 720;
        }
        int count = photoAdapter.getCount();
        // Rows are the ceiling of count/4 and include the add cell. For example, 5 cells give 2
        // rows, and 2*168 + 1*6 = 342.
        int row = count / 4 + (count % 4 == 0 ? 0 : 1);
        int height = row * 168 + (row - 1) * 6;
        DsLog.logInfo(TAG, "row = " + row + ", height = " + height);
        // The height and margins are passed to layoutView along with the reference width.
        layoutView(fixedWidth, rootView, R.id.photos,
                0, height, 14, 10, 14, 10,
                0, 0, 0, 0);
    }

    private void updateVoiceGridHeight() {
        int fixedWidth = 0;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            fixedWidth = 1280;
        } else {
            fixedWidth = 720;
        }
        int count = voiceAdapter.getCount();
        // Rows are the ceiling of count/2, matching the two columns. For example, 3 clips give 2
        // rows, and 2*80 + 1*10 = 170 before scaling.
        int row = count / 2 + (count % 2 == 0 ? 0 : 1);
        int height = row * 80 + (row - 1) * 10;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) voiceGridView.getLayoutParams();
        // An empty grid is set to zero height directly. The formula would give -10 for zero rows.
        if (count > 0) {
            params.height = scaleToScreen(getResources(), height, fixedWidth);
        } else {
            params.height = 0;
        }
        voiceGridView.setLayoutParams(params);
    }

    /**
     * Sizes the fixed parts of the form for the current orientation and registers this fragment as
     * the click listener for the class and type buttons. It ends by sizing the photo grid, because
     * that grid's height depends on its content.
     */
    private void setupViews() {
        int fixedWidth = 0;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            fixedWidth = 1280;
        } else {
            fixedWidth = 720;
        }
        layoutView(fixedWidth, rootView, R.id.bottom_container,
                0, 0, 0, 0,
                0, 0, 20, 0, 20, 20);
        layoutView(fixedWidth, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(fixedWidth, rootView, R.id.voice_label_textView, 0, 0, 0, 10, 0, 10, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.voice_label_textView, 28, null);
        layoutView(fixedWidth, rootView, R.id.class_container, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(fixedWidth, rootView, R.id.class_add_imageView, 88, 88, 0, 0, 0, 0, 14, 14, 14, 14);
        findViewById(R.id.class_add_imageView).setOnClickListener(this);
        layoutView(fixedWidth, rootView, R.id.class_imageView, 50, 50, 14, 0, 14, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.class_label_textView, 36, null);
        layoutView(fixedWidth, rootView, R.id.class_value_textView, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.class_value_textView, 32, null);
        layoutView(fixedWidth, rootView, R.id.type_container, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(fixedWidth, rootView, R.id.type_change_imageView, 88, 88, 0, 0, 0, 0, 14, 14, 14, 14);
        findViewById(R.id.type_change_imageView).setOnClickListener(this);
        layoutView(fixedWidth, rootView, R.id.type_imageView, 50, 50, 14, 0, 14, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.type_label_textView, 36, null);
        layoutView(fixedWidth, rootView, R.id.type_value_textView, 0, 0, 14, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.type_value_textView, 32, null);
        layoutView(fixedWidth, rootView, R.id.title_container, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(fixedWidth, rootView, R.id.title_label_textView, 0, 0, 34, 0, 34, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.title_label_textView, 36, null);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.title_value_editText, 32, null);
        layoutView(fixedWidth, rootView, R.id.content_editText, 0, 0, 28, 46, 28, 46, 0, 0, 0, 0);
        CommonFragment.layoutText(fixedWidth, rootView, R.id.content_editText, 32, null);
        updatePhotoGridHeight();
    }

    /**
     * Class list for the selection dialog. Checked states sit in an array parallel to classNames
     * and live as long as the adapter, so choices persist between openings of the dialog.
     */
    public class ClassAdapter extends BaseAdapter {
        ArrayList<String> classNames;
        boolean[] checkedStates;

        public ClassAdapter(ArrayList<String> classNames) {
            this.classNames = classNames;
            // With no classes, checkedStates stays null. Every reader first checks that classNames
            // is non-empty, so that array is never indexed in that case.
            if (classNames.size() > 0) {
                checkedStates = new boolean[classNames.size()];
                // The saved class index is checked only when it falls inside the array. An index
                // past the end leaves nothing checked.
                if (checkedStates.length > AppHelper.getClassIndex(getActivity())) {
                    checkedStates[AppHelper.getClassIndex(getActivity())] = true;
                }
            }
        }

        /**
         * Returns the checked names in list order. The result is empty, never null, when nothing
         * is checked or there are no classes.
         */
        public ArrayList<String> getSelectedClasses() {
            ArrayList<String> list = new ArrayList<String>();
            if (classNames != null && classNames.size() > 0) {
                for (int i = 0; i < classNames.size(); i++) {
                    if (checkedStates[i]) {
                        list.add(classNames.get(i));
                    }
                }
            }
            return list;
        }

        /**
         * Joins the checked names with ", ". For example, if the first and third of three classes
         * are checked, the text reads "name0, name2".
         */
        public String getSelectedText() {
            StringBuilder builder = new StringBuilder();
            if (classNames != null && classNames.size() > 0) {
                for (int i = 0; i < classNames.size(); i++) {
                    if (checkedStates[i]) {
                        if (builder.length() != 0) {
                            builder.append(", ");
                        }
                        builder.append(classNames.get(i));
                    }
                }
            }
            return builder.toString();
        }

        @Override
        public int getCount() {
            return classNames == null ? 0 : classNames.size();
        }

        @Override
        public String getItem(int position) {
            return classNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable IDs, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, so the checkbox
            // listener always belongs to this position.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_class_dialog, parent, false);
            CheckBox textView = (CheckBox) view.findViewById(R.id.name_checkBox);
            // Checking or unchecking a row writes straight into checkedStates. The dialog has no
            // cancel step, so changes take effect at once.
            textView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates[position] = isChecked;
                }
            });
            int fixedWidth = 0;
            if (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                fixedWidth = 1280;
            } else {
                fixedWidth = 720;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 30, fixedWidth));
            textView.setText(classNames.get(position));
            // The listener is attached before setChecked, so restoring the saved state only writes
            // the same value back.
            textView.setChecked(checkedStates[position]);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaleToScreen(getResources(), 86, fixedWidth)));
            int padding = scaleToScreen(getResources(), 20, fixedWidth);
            view.setPadding(padding, 0, padding, 0);

            return view;
        }
    }

    /**
     * Opens the class picker, which cannot be cancelled. Passing null installs the default confirm
     * handler, which copies the selected names into classValueView.
     */
    protected Dialog showClassDialog(View.OnClickListener linster) {
        final Dialog dialog = new Dialog(getActivity(), R.style.MyDialog);
        dialog.setContentView(R.layout.dialog_single_select);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        // The dialog always uses 720 as its reference width, whatever the orientation.
        int fixedWidth = 720;
        TextView titleView = (TextView) dialog.findViewById(R.id.title_textView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 36, fixedWidth));
        titleView.setText(getString(R.string.class_label_hint));
        layoutDialog(fixedWidth, dialog, R.id.title_textView,
                550, 88,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        ListView listView = (ListView) dialog.findViewById(R.id.select_listView);
        listView.setDividerHeight(ViewUtil.scaleToScreen(getResources(), 2, fixedWidth));
        if (classAdapter == null) {
            classAdapter = new ClassAdapter(AppHelper.getSchoolProfile(getActivity()).getClassNames());
        }
        listView.setAdapter(classAdapter);
        // show at most 7 rows, then the list scrolls
        if (classAdapter.getCount() > 7) {
            int itemHeight = ViewUtil.scaleToScreen(getResources(), 86, fixedWidth) * 7 + ViewUtil.scaleToScreen(getResources(), 2, fixedWidth) * 6;
            android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ViewUtil.scaleToScreen(getResources(), 550, fixedWidth);
            params.height = itemHeight;
            listView.setLayoutParams(params);
        } else {
            int itemHeight = ViewUtil.scaleToScreen(getResources(), 86, fixedWidth) * classAdapter.getCount() + ViewUtil.scaleToScreen(getResources(), 2, fixedWidth) * (classAdapter.getCount() - 1);
            android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = ViewUtil.scaleToScreen(getResources(), 550, fixedWidth);
            params.height = itemHeight;
            listView.setLayoutParams(params);
        }
        TextView cancelView = (TextView) dialog.findViewById(R.id.cancel_textView);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 36, fixedWidth));
        cancelView.setText(getString(R.string.confirm)); //OK
        cancelView.setOnClickListener(linster == null ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                classValueView.setText(classAdapter.getSelectedText());
            }
        } : linster);
        layoutDialog(fixedWidth, dialog, R.id.cancel_textView,
                550, 88,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        dialog.show();

        return dialog;
    }

    /**
     * Builds the three JSON arrays for submission off the UI thread, then sends them from
     * onPostExecute. Result index 0 holds class names, 1 holds Base64 images, and 2 holds voice
     * objects; the submit call reads them by those positions.
     */
    public class UploadTask extends AsyncTask<String, Void, ArrayList<JSONArray>> {
        private String title;
        private String type;
        private ArrayList<Image> images;
        private String content;
        private ArrayList<ChatMessage> voiceRecords = null;

        public UploadTask(String title, String type, ArrayList<Image> images, String content, ArrayList<ChatMessage> voiceRecords) {
            this.title = title;
            this.type = type;
            this.images = images;
            this.content = content;
            this.voiceRecords = voiceRecords;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<JSONArray> doInBackground(String... args0) {
            JSONArray classArray = new JSONArray();
            // Reads the class choice from the shared adapter at run time, not at the time the task
            // was created.
            ArrayList<String> classes = classAdapter.getSelectedClasses();
            for (String clazz : classes) {
                classArray.put(clazz);
            }
            // Each entry is an object with "voiceAmr", an AMR data URI, and "duration" taken from
            // the record.
            JSONArray voiceAmrInfoFile = new JSONArray();
            if (voiceRecords != null && voiceRecords.size() > 0) {
                for (int i = 0; i < voiceRecords.size(); i++) {
                    try {
                        ChatMessage record = voiceRecords.get(i);
                        String voiceAmrUrl = record.getVoiceAmrUrl();
                        // Remote clips are first copied to a local file so that they can be read
                        // and encoded like recorded ones. A clip whose download fails is left out.
                        if (voiceAmrUrl.contains("http://") || voiceAmrUrl.contains("https://")) {
                            voiceAmrUrl = downloadAudio(voiceAmrUrl);
                        }
                        if (voiceAmrUrl == null) {
                            continue;
                        }
                        JSONObject voice = new JSONObject();
                        voice.put("voiceAmr", encodeAudioToBase64(voiceAmrUrl));
                        voice.put("duration", record.getDuration());
                        voiceAmrInfoFile.put(voice);
                    } catch (JSONException e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            }
            JSONArray imageArray = new JSONArray();
            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    Bitmap bitmap = null;
                    try {
                        DsLog.logInfo(TAG, images.get(i).path);
                        String url = images.get(i).path;
                        // Paths holding an http or https scheme are fetched over the network;
                        // anything else is decoded as a local file.
                        if (url.contains("http://") || url.contains("https://")) {
                            bitmap = downloadBitmap(url);
                        } else {
                            bitmap = decodeBitmap(url);
                        }
                        // Images that fail to decode or download are left out, so the array may
                        // hold fewer entries than the photo list.
                        if (bitmap != null) {
                            imageArray.put(ViewUtil.encodeBitmapToBase64(bitmap));
                        }
                    } catch (Exception e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        try {
                            if (bitmap != null) {
                                // The bitmap is freed in finally once it has been encoded or has
                                // failed, so each loop step holds only one decoded image.
                                bitmap.recycle();
                            }
                        } catch (Exception e) {

                        }
                    }
                }
            }
            ArrayList<JSONArray> result = new ArrayList<JSONArray>();
            result.add(classArray);
            result.add(imageArray);
            result.add(voiceAmrInfoFile);
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONArray> result) {
            super.onPostExecute(result);
            // Sends with what=9 and a new state value; the reply reaches onResponse, which closes
            // the progress dialog.
            new ApiRequester(getActivity()).submitClassNotice(handler, 9, ++state, title, type, result.get(0), result.get(1), result.get(2), content);
        }

        private String encodeAudioToBase64(String voiceAmrUrl) {
            String base64 = null;
            File yourFile = new File(voiceAmrUrl);
            if (yourFile.exists()) {
                try {
                    FileInputStream inputStream = new FileInputStream(yourFile);
                    // The buffer is sized to the file length plus 100 bytes of slack. A single
                    // read fills it, and only the bytes actually read are encoded.
                    byte[] buffer = new byte[(int) yourFile.length() + 100];
                    base64 = Base64.encodeToString(buffer, 0, inputStream.read(buffer), 0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Flag 0 is Base64.DEFAULT. The header turns the result into a data URI for AMR audio.
            return "data:audio/amr;base64," + base64;
        }

        private Bitmap decodeBitmap(String photoPath) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the bounds, so the full picture is not loaded into
                // memory.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoPath, opts);
                // The sample size comes from BitmapSizing for a budget of 1024*1024 pixels, and
                // the second decode applies it.
                int maxNumPixels = 1024 * 1024;

                int sampleSize = BitmapSizing.roundToPowerOfTwo(opts, -1, maxNumPixels);
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(photoPath, opts);

                Uri privateImageUri = Uri.fromFile(new File(photoPath));
                ExifInterface exif = new ExifInterface(privateImageUri.getPath());
                // Only the 90, 180 and 270 EXIF orientations rotate the bitmap; any other value
                // leaves it as decoded.
                String sOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                int rotate = 0;
                if (sOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                    rotate = 90;
                } else if (sOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                    rotate = 180;
                } else if (sOrientation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                    rotate = 270;
                }
                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // The rotation matrix produces a new bitmap that replaces the decoded one.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
                e.printStackTrace();
            }
            return bitmap;
        }

        private Bitmap downloadBitmap(String url) {
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new URL(url).openStream();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // The bounds pass consumes the stream, so it is closed here and the URL opened
                // again for the real decode.
                BitmapFactory.decodeStream(in, null, opts);
                in.close();
                int maxNumPixels = 1024 * 1024;
                int sampleSize = BitmapSizing.roundToPowerOfTwo(opts, -1, maxNumPixels);
                in = new URL(url).openStream();
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            } catch (IOException e) {
                Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
            } catch (NullPointerException e) {
                Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
            } finally {
                // Closes whichever stream is open at the end, including the second one after a
                // successful decode.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
            return bitmap;
        }

        /**
         * Copies a remote clip into the app directory under a name built from "remote_voice_" and
         * the current time to the second. Returns the local path, or null on failure.
         */
        private String downloadAudio(String audioUrl) {
            InputStream input = null;
            OutputStream output = null;
            SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyMMdd_HHmmss");
            File storageDir = new File(AppHelper.getAppDir());
            // Creates the app directory if needed so that the output file can be opened.
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            String localAudioUrl = AppHelper.getAppDir() + File.separator + "remote_voice_" + fileNameFormat.format(Calendar.getInstance().getTime()) + ".amr";
            try {
                AppHelper.deleteApk();
                URL url = new URL(audioUrl);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                conexion.getContentLength();

                // The body is read through a 10240-byte buffered stream and written in 1024-byte
                // chunks until read returns -1.
                input = new BufferedInputStream(url.openStream(), 10240);
                output = new FileOutputStream(localAudioUrl);

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                // Output and input are closed only on the success path, since the catch just logs
                // and returns null.
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // On any failure null is returned, and the caller leaves the clip out.
                localAudioUrl = null;
            }
            return localAudioUrl;
        }
    }
}
