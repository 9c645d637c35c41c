/*
 * Lets the user write or edit a homework reply made of a title, free text, up to three voice clips
 * and photos, and sends it to the server. When the arguments carry a HomeworkReport as JSON, the
 * form is prefilled and submitting updates that reply; otherwise it creates a new one. The submit
 * button checks the title, shows a progress dialog and starts ReplySubmitTask, which encodes clips
 * and photos on a background thread and then sends the API request whose reply arrives in
 * onResponse. The voiceItems list is shared by the recorder callback, the voice adapter, the
 * delete dialog and the task, and its size decides whether the recorder bar is shown.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.data.HomeworkReport;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.data.VoiceData;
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

/**
 * Views are looked up again in every onCreateView, while the two adapters and voiceItems are
 * created once and kept when the view is rebuilt.
 */
public class HomeworkReplyFragment extends CommonFragment {
    private static final String TAG = HomeworkAddFragment.class.getSimpleName();
    private GridView voiceGridView = null;
    private VoiceListAdapter voiceAdapter = null;
    private VoiceInputView voiceInputView = null;
    /**
     * Holds whichever confirm or list dialog is open, so opening a new dialog can dismiss the
     * previous one and click handlers can close their own dialog.
     */
    private Dialog currentDialog;
    /**
     * Upload progress, shown from submit until onResponse handles the server reply.
     */
    private ProgressDialog progressDialog;
    /**
     * The recorder bar and its divider are hidden while three clips exist and shown again when one
     * is deleted.
     */
    private View bottomContainer = null;
    private View toolbarDivider = null;

    private EditText titleEditText = null;
    private EditText contentEditText = null;
    private GridView photoGridView;
    private ImageGridAdapter photoAdapter;

    /**
     * Clips in display order, both local recordings and remote URLs loaded from an existing reply;
     * onVoiceInput keeps it at no more than three, and the same list object is handed to the voice
     * adapter and to ReplySubmitTask.
     */
    private ArrayList<ChatMessage> voiceItems = new ArrayList<>();

    /**
     * Non-null only when the arguments carried a parsable report to edit; it makes submit call the
     * update request instead of the create request.
     */
    private HomeworkReport homeworkReply = null;

    /**
     * Any exception from dismissing is swallowed, so this can be called before opening a new
     * dialog without checking its state first.
     */
    private void dismissDialog() {
        try {
            if (this.currentDialog != null && this.currentDialog.isShowing()) {
                this.currentDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks before leaving; confirming closes the dialog and triggers the activity's back press.
     * Both the title back button and the hardware back key come here.
     */
    private void showExitConfirmDialog() {
        dismissDialog();
        currentDialog = showDialog(getString(R.string.confirm_exit_edit_page),
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                    getActivity().onBackPressed();
                }
            });
    }

    /**
     * An empty title is turned into an exception whose message is the title hint, so the catch
     * shows that hint in a dialog and the method returns false; submit stops there.
     */
    private boolean validateTitle() {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(titleEditText.getText().toString())) {
                throw new Exception(getString(R.string.title_label_hint));
            }
            result = true;
        } catch (Exception e) {
            showDialog(e.getMessage());
        }
        return result;
    }

    /**
     * Sizes here are given against a design width of 720 pixels in portrait and 1280 otherwise and
     * handed to layoutView and layoutText for scaling. The title field starts with the
     * HomeworkTitle argument, or empty; fillFromHomeworkReply may overwrite it later.
     */
    private void setupViews() {
        int DESIGN_WIDTH =
            rootView.getResources().getConfiguration()
                .orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        layoutView(DESIGN_WIDTH, rootView, R.id.bottom_container, 0, 0, 0, 0, 0, 0, 20, 0, 20, 20);
        layoutView(DESIGN_WIDTH, rootView, R.id.conversation_voiceInputView, 0, 74, 0, 0, 0, 0, 0,
            0, 0, 0);

        layoutView(DESIGN_WIDTH, rootView, R.id.voice_label_textView, 0, 0, 0, 10, 0, 10, 0, 0, 0,
            0);
        layoutText(DESIGN_WIDTH, rootView, R.id.voice_label_textView, 28, null);

        layoutView(DESIGN_WIDTH, rootView, R.id.title_container, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(DESIGN_WIDTH, rootView, R.id.title_label_textView, 0, 0, 34, 0, 34, 0, 0, 0, 0,
            0);
        layoutText(DESIGN_WIDTH, rootView, R.id.title_label_textView, 36, null);

        String title = getArguments().getString("HomeworkTitle", "");
        layoutText(DESIGN_WIDTH, rootView, R.id.title_value_editText, 32, title);
        DsLog.logInfo(TAG, "title = " + title);

        layoutView(DESIGN_WIDTH, rootView, R.id.content_editText, 0, 0, 28, 46, 28, 46, 0, 0, 0, 0);
        layoutText(DESIGN_WIDTH, rootView, R.id.content_editText, 32, null);

        updatePhotoGridHeight();
    }

    /**
     * The grid is sized by hand because its height is set explicitly. Photos sit in four columns
     * of 168 design pixels with 6 between rows; for example five cells give two rows and a height
     * of 2*168 + 6 = 342.
     */
    private void updatePhotoGridHeight() {
        int DESIGN_WIDTH =
            rootView.getResources().getConfiguration()
                .orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        int n = photoAdapter.getCount();
        // Rounds up, so a partly filled last row still counts as a row.
        int row = n / 4 + (n % 4 == 0 ? 0 : 1);
        int height = row * 168 + (row - 1) * 6;
        DsLog.logInfo(TAG, "row = " + row + ", height = " + height);
        layoutView(DESIGN_WIDTH, rootView, R.id.photos, 0, height, 14, 10, 14, 10, 0, 0, 0, 0);
    }

    /**
     * Copies an existing reply into the form. Each stored voice becomes a ChatMessage holding its
     * remote URL and duration, appended to voiceItems; stored image paths become Image entries
     * that replace the adapter's list. Grid heights are recomputed after each change because both
     * grids are sized by hand.
     */
    private void fillFromHomeworkReply() {
        titleEditText.setText(homeworkReply.getTitle());
        if (homeworkReply.getVoices().size() > 0) {
            int i = 0;
            for (i = 0; i < homeworkReply.getVoices().size(); ++i) {
                VoiceData voice = homeworkReply.getVoices().get(i);
                ChatMessage message = new ChatMessage(5, false);
                message.setVoiceAmrUrl(voice.getUrl());
                message.setDuration(Double.valueOf(voice.getDuration()));
                voiceItems.add(message);
            }
            // Same rule as onVoiceInput: three clips hide the recorder so no more can be recorded.
            if (voiceItems.size() >= 3) {
                bottomContainer.setVisibility(View.GONE);
                toolbarDivider.setVisibility(View.GONE);
            }
            voiceAdapter.notifyDataSetChanged();
            updateVoiceGridHeight();
        }

        contentEditText.setText(homeworkReply.getContent());
        if (homeworkReply.getImages().size() > 0) {
            ArrayList<Image> images = new ArrayList<>();
            for (int i = 0; i < homeworkReply.getImages().size(); i++) {
                images.add(new Image(0, null, homeworkReply.getImages().get(i), false));
            }
            photoAdapter.setImages(images);
            photoAdapter.notifyDataSetChanged();
            updatePhotoGridHeight();
        }
    }

    /**
     * Voice clips sit in two columns, each row 80 design pixels with 10 between rows, then scaled
     * to the screen; three clips give two rows and 2*80 + 10 = 170.
     */
    private void updateVoiceGridHeight() {
        int DESIGN_WIDTH =
            rootView.getResources().getConfiguration()
                .orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        int n = voiceAdapter.getCount();
        int row = n / 2 + (n % 2 == 0 ? 0 : 1);
        int height = row * 80 + (row - 1) * 10;
        ViewGroup.MarginLayoutParams param =
            (ViewGroup.MarginLayoutParams) voiceGridView.getLayoutParams();
        // Zero clips get height 0 directly, since the formula would give -10.
        if (n > 0) {
            param.height = scaleToScreen(getResources(), height, DESIGN_WIDTH);
        } else {
            param.height = 0;
        }
        voiceGridView.setLayoutParams(param);
    }

    /**
     * Handles replies to both requests sent from ReplySubmitTask.onPostExecute: what 68 for a new
     * reply and 71 for an update. Any exception in handling is swallowed.
     */
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 68:
                case 71:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Only error code 10000 is treated as success; any other shows the server
                    // message and leaves the form open so the user can submit again.
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        // On success the detail fragment, looked up by its class-name tag, is
                        // given setRequestInFlight(true) before the toast is shown and this
                        // fragment goes back.
                        Fragment removeDetail_fragment = getFragmentManager().findFragmentByTag(
                            HomeworkDetailReplyFragment.class.getSimpleName());
                        if (removeDetail_fragment instanceof HomeworkDetailReplyFragment) {
                            ((HomeworkDetailReplyFragment) removeDetail_fragment)
                                .setRequestInFlight(true);
                        }
                        Toast.makeText(getActivity(), response.getMessage(),
                            Toast.LENGTH_LONG).show();
                        getActivity().onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called by the recorder with a finished clip. Clips beyond the third are ignored; the
     * visibility check runs even when no clip was added, so the bar is hidden whenever the list
     * holds three.
     */
    @Override
    public void onVoiceInput(VoiceRecord record, String localFilePath) {
        DsLog.logInfo(TAG, "onRecordDown, localFilePath = " + localFilePath);
        if (voiceItems.size() < 3) {
            ChatMessage chatMessage = new ChatMessage(5, true);
            chatMessage.setVoiceAmrUrl(localFilePath);
            chatMessage.setDuration((double) record.duration);
            voiceItems.add(chatMessage);
            voiceAdapter.notifyDataSetChanged();
            updateVoiceGridHeight();
        }
        if (voiceItems.size() >= 3) {
            bottomContainer.setVisibility(View.GONE);
            toolbarDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Reapplies grid spacing, adapters, title bar and view sizes for the current orientation's
     * design width, reusing the adapters built in onCreateView.
     */
    @Override
    public void onInitViews() {
        int DESIGN_WIDTH =
            rootView.getResources().getConfiguration()
                .orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        photoGridView.setVerticalSpacing(scaleToScreen(getResources(), 6, DESIGN_WIDTH));
        photoGridView.setAdapter(photoAdapter);
        voiceGridView.setVerticalSpacing(scaleToScreen(getResources(), 10, DESIGN_WIDTH));
        voiceGridView.setAdapter(voiceAdapter);

        setTitleBar(Boolean.valueOf(true), getString(R.string.homework_edit),
            getString(R.string.submit));
        setupViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera leaves the form unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        // 获取照片成功
        ArrayList<Image> images = null;
        switch (requestCode) {
            // Request 600 returns the picked images as a list in the images extra; a null intent
            // adds nothing.
            case 600:
                if (data != null) {
                    images = data.getParcelableArrayListExtra("images");
                }
                break;
            // Request 601 reads the shared temp photo file; it is renamed to a name built from the
            // current time in milliseconds under the app directory, so each capture keeps its own
            // file, and added as a single image.
            case 601:
                File photoFile = AppHelper.getTempPhotoFile();
                if (photoFile == null || !photoFile.exists()) break;
                File dstFile = new File(AppHelper.getAppDir()
                    + Calendar.getInstance().getTimeInMillis() + ".jpg");
                photoFile.renameTo(dstFile);
                images = new ArrayList<>();
                images.add(new Image(0, null, dstFile.getAbsolutePath(), true));
                break;
            default:
                break;
        }
        // New images are appended to the list the adapter returns, or become its list when there
        // is none, then the grid is resized.
        if (images != null && images.size() > 0) {
            ArrayList<Image> photos = photoAdapter.getImages();
            if (photos == null) {
                photoAdapter.setImages(images);
            } else {
                for (Image image : images) {
                    photos.add(image);
                }
            }
            photoAdapter.notifyDataSetChanged();
            updatePhotoGridHeight();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
                showExitConfirmDialog();
                break;
            case R.id.title_right_btn:
                // Nothing is sent unless the title is non-empty.
                if (validateTitle() == false) return;
                hideSoftKeyboard();

                // A leftover progress dialog is dismissed first so two are not stacked.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                progressDialog =
                    ProgressDialog.show(getActivity(), "上传中", "请稍候");
                // The screen stays on while uploading. The task gets the title with newlines
                // removed, the adapter's image list and the shared voiceItems list, and runs on
                // the thread pool executor.
                progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // 提交作业任务
                new ReplySubmitTask(titleEditText.getText().toString().replaceAll("\n", ""),
                    photoAdapter.getImages(), contentEditText.getText().toString(), voiceItems)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            // A tapped voice cell carries its ChatMessage as the view tag; cells without one do
            // nothing, and playback is handed the view itself.
            case R.id.voice_icon_container:
                ChatMessage chatMessage = (ChatMessage) v.getTag();
                if (chatMessage != null) {
                    SoundPlayer.getInstance().play(v);
                }
                break;
            // Deleting a clip asks first. On confirm, playback stops before the file is removed,
            // the local file is deleted if it exists (a remote URL has no file and is only dropped
            // from the list), and the recorder bar comes back once fewer than three clips remain.
            case R.id.remove_imageView:
                final ChatMessage removedMessage = (ChatMessage) v.getTag();
                if (removedMessage != null) {
                    currentDialog = showDialog(getString(R.string.confirm_delete_voice),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                currentDialog.dismiss();
                                SoundPlayer.getInstance().stop();

                                File voiceFile = new File(removedMessage.getVoiceAmrUrl());
                                if (voiceFile.exists()) {
                                    voiceFile.delete();
                                }
                                voiceItems.remove(removedMessage);
                                voiceAdapter.notifyDataSetChanged();
                                updateVoiceGridHeight();

                                if (voiceItems.size() < 3) {
                                    bottomContainer.setVisibility(View.VISIBLE);
                                    toolbarDivider.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the form. Adapters are created only when null, so a view rebuilt from the back stack
     * reuses them together with the same voiceItems.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_homework_reply, container, false);
        // Pan mode keeps the focused field visible without resizing the layout; onDestroyView puts
        // resize mode back.
        try {
            getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (Exception e) {
        }
        // The report to edit arrives as JSON under the HomeworkReport class name; JSON that fails
        // to parse is logged and the form opens as a new reply.
        String jsonString = getArguments().getString(HomeworkReport.class.getSimpleName());
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                homeworkReply = new HomeworkReport(getActivity(), jsonObject);
            } catch (JSONException e) {
                DsLog.logError(TAG, e.toString());
            }
        }
        int DESIGN_WIDTH = 720;
        if (rootView.getResources().getConfiguration()
            .orientation != Configuration.ORIENTATION_PORTRAIT) {
            DESIGN_WIDTH = 1280;
        }
        voiceGridView = (GridView) findViewById(R.id.voice_gridView);
        voiceGridView.setNumColumns(2);
        voiceGridView.setVerticalSpacing(scaleToScreen(getResources(), 10, DESIGN_WIDTH));
        if (voiceAdapter == null) {
            voiceAdapter = new VoiceListAdapter(this, voiceItems, true);
        }
        voiceGridView.setAdapter(voiceAdapter);

        photoGridView = (GridView) findViewById(R.id.photos);
        photoGridView.setNumColumns(4);
        photoGridView.setVerticalSpacing(scaleToScreen(getResources(), 6, DESIGN_WIDTH));
        if (photoAdapter == null) {
            photoAdapter = new ImageGridAdapter(getActivity(), null, 168, true);
        }
        photoGridView.setAdapter(photoAdapter);
        // The last cell is handled as the add action. A count of 4 there is taken as the
        // three-photo limit already reached; otherwise the user picks album or camera, and the
        // album is asked only for as many photos as remain under three, counted from getImages().
        // Any other cell opens that image in a preview dialog.
        photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == photoAdapter.getCount() - 1) {
                    if (photoAdapter.getCount() >= 4) {
                        // 最多只可选取3张照片
                        showDialog(String.format(getString(R.string.pic_limit), 3));
                    } else {
                        ArrayList<String> items = new ArrayList<>();
                        String[] itemArray = getResources().getStringArray(R.array.photo_from_array);
                        for (int i = 0; i < itemArray.length; i++) {
                            items.add(itemArray[i]);
                        }
                        currentDialog = showListDialog(getString(R.string.photo_select), items,
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                    int which, long id) {
                                    // The guard ignores a second tap once the list dialog has
                                    // already been handled and cleared.
                                    if (currentDialog == null) return;
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                    if (which == 0) {
                                        int existPhotoCount = photoAdapter.getImages() == null ? 0
                                            : photoAdapter.getImages().size();
                                        openAlbum(3 - existPhotoCount);
                                    } else {
                                        openCamera();
                                    }
                                }
                            });
                    }
                } else {
                    Image image = (Image) photoAdapter.getItem(position);
                    DsLog.logInfo(TAG, "path = " + ((Image) photoAdapter.getItem(position)).path);
                    showImageDialog(image.path);
                }
            }
        });

        bottomContainer = findViewById(R.id.bottom_container);
        toolbarDivider = findViewById(R.id.toolbar_divider);
        voiceInputView = (VoiceInputView) findViewById(R.id.conversation_voiceInputView);
        voiceInputView.setClickMode(true);
        voiceInputView.setOnRecordDownLister(this);

        titleEditText = (EditText) findViewById(R.id.title_value_editText);
        contentEditText = (EditText) findViewById(R.id.content_editText);

        setTitleBar(Boolean.valueOf(true), getString(R.string.homework_edit),
            getString(R.string.submit));
        setupViews();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The root view takes focus so it receives key events, letting the hardware back key go
        // through the same exit confirmation as the title back button.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    //监听到返回按钮点击事件
                    showExitConfirmDialog();
                    return true;
                }
                return false;
            }
        });

        // Prefill runs last, after every view and adapter it writes to exists.
        if (homeworkReply != null) {
            fillFromHomeworkReply();
        }
        return rootView;
    }

    /**
     * Each cleanup step has its own try so a failure in one does not skip the rest: the recorder
     * is cancelled, soft-input mode goes back to resize, and playback stops.
     */
    @Override
    public void onDestroyView() {
        try {
            voiceInputView.cancel();
        } catch (Exception e) {
        }
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Exception e) {
        }
        try {
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Local files behind the clips are deleted when the screen goes away, not with its view,
        // which a return from the back stack builds again around the same clips. Remote URLs do
        // not exist on disk and are skipped.
        if (voiceItems != null && voiceItems.size() > 0) {
            for (ChatMessage item : voiceItems) {
                try {
                    File voiceFile = new File(item.getVoiceAmrUrl());
                    if (voiceFile.exists()) {
                        voiceFile.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Encodes the reply's media off the main thread and then sends it. The result list holds the
     * image array at index 0 and the voice array at index 1, which onPostExecute reads by
     * position. Its voiceItems field has the same name as the fragment's field and refers to the
     * list passed in from submit.
     */
    public class ReplySubmitTask extends AsyncTask<String, Void, ArrayList<JSONArray>> {
        private String title;
        private String content;
        private ArrayList<Image> images;
        private ArrayList<ChatMessage> voiceItems = null;

        public ReplySubmitTask(String title, ArrayList<Image> images, String content,
            ArrayList<ChatMessage> voiceItems) {

            this.title = title;
            this.images = images;
            this.content = content;
            this.voiceItems = voiceItems;
        }

        /**
         * Reads the file with a single read into a buffer 100 bytes larger than the file,
         * Base64-encodes only the bytes that read returned, and puts the AMR data-URI header in
         * front.
         */
        private String encodeAudioToDataUri(String voiceAmrUrl) {
            File soundFile = new File(voiceAmrUrl);
            String datauri = null;
            if (soundFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(soundFile);
                    byte[] buffer = new byte[(int) soundFile.length() + 100];
                    int num = fis.read(buffer);
                    datauri = Base64.encodeToString(buffer, 0, num, Base64.DEFAULT);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            datauri = "data:audio/amr;base64," + datauri;
            return datauri;
        }

        /**
         * Two passes: the first reads only the bounds, from which BitmapSizing.roundToPowerOfTwo
         * with a limit of 1024*1024 yields the sample size for the real decode. The result is then
         * turned upright from the EXIF orientation tag by 90, 180 or 270 degrees, and left as is
         * for other values. Any exception is logged and whatever bitmap exists so far is returned,
         * which may be null.
         */
        private Bitmap decodeSampledBitmap(String strFilePath) {
            Bitmap b = null;
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                int IMAGE_MAX_SIZE = 1024 * 1024;
                BitmapFactory.decodeFile(strFilePath, o);

                int scale = BitmapSizing.roundToPowerOfTwo(o, -1, IMAGE_MAX_SIZE);

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                b = BitmapFactory.decodeFile(strFilePath, o2);

                Uri uriPhoto = Uri.fromFile(new File(strFilePath));
                ExifInterface exif = new ExifInterface(uriPhoto.getPath());
                String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                int rotationAngle = 0;
                if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                    rotationAngle = 90;
                } else if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                    rotationAngle = 180;
                } else if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                    rotationAngle = 270;
                }
                if (rotationAngle > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                }
            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
                e.printStackTrace();
            }
            return b;
        }

        /**
         * Same sampling as decodeSampledBitmap but for a URL, and without rotation. The URL is
         * opened twice because the bounds pass consumes the first stream; the finally closes the
         * second. I/O and null-pointer failures are logged and return null.
         */
        private Bitmap downloadBitmap(String url) {
            Bitmap bm = null;
            InputStream in = null;
            try {
                in = new java.net.URL(url).openStream();
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                int IMAGE_MAX_SIZE = 1024 * 1024;
                BitmapFactory.decodeStream(in, null, o);
                in.close();

                int scale = BitmapSizing.roundToPowerOfTwo(o, -1, IMAGE_MAX_SIZE);
                in = new java.net.URL(url).openStream();
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                bm = BitmapFactory.decodeStream(in, null, o2);
            } catch (IOException e) {
                Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
            } catch (NullPointerException e) {
                Log.e(TAG, "downloadBitmap, " + e.toString() + ", " + url);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
            return bm;
        }

        /**
         * Saves a remote clip under the app directory as remote_voice_ plus a time stamp to the
         * second and .amr, so encodeAudioToDataUri can read it from disk. Any failure returns
         * null, which doInBackground treats as a clip to skip.
         */
        @SuppressWarnings("resource")
        private String downloadAudio(String url) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMdd_HHmmss");
            File parent = new File(AppHelper.getAppDir());
            if (!parent.exists()) {
                parent.mkdirs();
            }
            String localFile =
                AppHelper.getAppDir() + File.separator + "remote_voice_"
                    + dateFormat.format(Calendar.getInstance().getTime()) + ".amr";
            try {
                AppHelper.deleteApk();
                URL mUrl = new URL(url);
                URLConnection conExternal = mUrl.openConnection();
                conExternal.connect();

                conExternal.getContentLength();
                InputStream isExternal =
                    new BufferedInputStream(mUrl.openStream(), 1024 * 10);

                OutputStream osExternal = new FileOutputStream(localFile);

                byte data[] = new byte[1024];
                int size = 0;

                // Copies in 1 KB chunks until the stream reports its end.
                while ((size = isExternal.read(data)) != -1) {
                    osExternal.write(data, 0, size);
                }
                osExternal.flush();
                osExternal.close();
                isExternal.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                localFile = null;
            }
            return localFile;
        }

        /**
         * Items are handled one by one, so a failure drops only that item from its array while the
         * rest are still sent.
         */
        @Override
        protected ArrayList<JSONArray> doInBackground(String... arg) {
            JSONArray voiceAmrArray = new JSONArray();
            if (voiceItems != null && voiceItems.size() > 0) {
                for (int i = 0; i < voiceItems.size(); i++) {
                    try {
                        ChatMessage chatMessage = voiceItems.get(i);
                        String audioFile = chatMessage.getVoiceAmrUrl();
                        // Remote clips are fetched to a local file first, because
                        // encodeAudioToDataUri reads from disk. A clip whose download fails is
                        // left out.
                        if (audioFile.contains("http://") || audioFile.contains("https://")) {
                            audioFile = downloadAudio(audioFile);
                        }
                        if (audioFile == null) {
                            continue;
                        }
                        JSONObject voiceAmrObject = new JSONObject();
                        voiceAmrObject.put("voiceAmr", encodeAudioToDataUri(audioFile));
                        voiceAmrObject.put("duration", chatMessage.getDuration());
                        voiceAmrArray.put(voiceAmrObject);
                    } catch (JSONException e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            }

            // Remote images are downloaded and sampled, local ones decoded, sampled and rotated;
            // each bitmap is Base64-encoded and then recycled in the finally, whether encoding
            // worked or not.
            JSONArray excerciseImageArray = new JSONArray();
            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    Bitmap bitmap = null;
                    try {
                        DsLog.logInfo(TAG, images.get(i).path);
                        String path = images.get(i).path;
                        if (path.contains("http://") || path.contains("https://")) {
                            bitmap = downloadBitmap(path);
                        } else {
                            bitmap = decodeSampledBitmap(path);
                        }

                        if (bitmap != null) {
                            excerciseImageArray.put(ViewUtil.encodeBitmapToBase64(bitmap));
                        }
                    } catch (Exception e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        if (bitmap != null) {
                            try {
                                bitmap.recycle();
                                bitmap = null;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            // Order matters: images first, voices second, since onPostExecute reads result.get(0)
            // and result.get(1).
            ArrayList<JSONArray> customerResponse = new ArrayList<>();
            customerResponse.add(excerciseImageArray);
            customerResponse.add(voiceAmrArray);
            return customerResponse;
        }

        /**
         * Runs on the main thread. Editing sends the update request with what 71 and the existing
         * job reference id; a new reply sends the create request with what 68. Both carry the
         * current class name from the school profile, the RefID argument and the two encoded
         * arrays, and answer through handler into onResponse.
         */
        @Override
        protected void onPostExecute(ArrayList<JSONArray> result) {
            super.onPostExecute(result);
            UserData userData = AppHelper.getSchoolProfile(getActivity());
            if (homeworkReply != null) {
                new ApiRequester(getActivity()).updateJobReply(handler,
                    71, ++state,
                    homeworkReply.getJobRefId(), title, userData.getCurrentClass(getActivity()).getClassName(), content, getArguments().getString("RefID"), result.get(0), result.get(1));
            } else {
                new ApiRequester(getActivity()).submitJobReply(handler,
                    68, ++state,
                    title, userData.getCurrentClass(getActivity()).getClassName(), content, getArguments().getString("RefID"), result.get(0), result.get(1));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
