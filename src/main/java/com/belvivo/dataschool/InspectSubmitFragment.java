/*
 * Collects one front-camera photo and a text note, then uploads both against the notice given in
 * the arguments. The photo's state lives in picImageView's tag: an Image means a photo is chosen,
 * and null means none. Submitting runs a fixed order of steps. First validateInput checks the
 * inputs, then submit opens a progress dialog, then ImageLoadTask downsamples and base64-encodes
 * the photo off the main thread and starts the upload. Finally onResponse handles message code 49.
 * The progress dialog is shared across these steps and closed by whichever of them ends the flow.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.Calendar;

public class InspectSubmitFragment extends CommonFragment {

    private static final String TAG = InspectSubmitFragment.class.getSimpleName();

    /**
     * Its tag is what both validation and upload read to find the chosen photo.
     */
    private ImageView picImageView;
    private ImageView removeImageView;
    private EditText contentEditText;
    /**
     * Taken from the "notice_id" argument and sent with the upload.
     */
    private String noticeId;

    /**
     * Opened by submit and closed either by the task when encoding produced nothing or by
     * onResponse for code 49.
     */
    private ProgressDialog progressDialog;

    /**
     * Kept in a field so the success dialog's own button listener can dismiss it.
     */
    private Dialog currentDialog;

    /**
     * The photo is checked before the text, and the first failing check's message is shown by
     * throwing it as an exception. Text made only of spaces has non-zero length and passes.
     */
    private boolean validateInput() {
        boolean valid = true;
        try {
            Image image = (Image) picImageView.getTag();
            if (image == null) {
                throw new Exception(getString(R.string.take_pic_hint));
            }
            if (contentEditText.getText().length() == 0) {
                throw new Exception(getString(R.string.input_status_hint));
            }
        } catch (Exception ex) {
            showDialog(ex.getMessage());
            valid = false;
        }

        return valid;
    }

    private void layoutViews() {
        int designWidth;
        // Chooses 720 in portrait and 1280 in landscape as the width passed first to every layout
        // call below.
        if (rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            designWidth = 720;
        } else {
            designWidth = 1280;
        }

        layoutView(designWidth, rootView, R.id.take_pic_textView, 0, 0, 20, 20, 20, 20, 0, 0, 0, 0);
        CommonFragment.layoutText(designWidth, rootView, R.id.take_pic_textView, 34, null);

        layoutView(designWidth, rootView, R.id.take_pic_container, 660, 660, 20, 0, 20, 0, 0, 0, 0, 0);
        // Clicks on the photo and on the remove and submit controls all come back to this
        // fragment's onClick, which switches on the view id.
        findViewById(R.id.pic_imageView).setOnClickListener(this);
        ViewUtil.setViewLayout(designWidth, rootView, R.id.remove_imageView, 90, 90, 0, 0, 0, 0, 10, 0, 0, 10);
        findViewById(R.id.remove_imageView).setOnClickListener(this);

        layoutView(designWidth, rootView, R.id.submit_button, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(designWidth, rootView, R.id.submit_button, 32, null);
        findViewById(R.id.submit_button).setOnClickListener(this);

        layoutView(designWidth, rootView, R.id.inspect_editText, 0, 0, 20, 20, 20, 20, 10, 10, 10, 10);
        CommonFragment.layoutText(designWidth, rootView, R.id.inspect_editText, 30, null);
    }

    private void submit() {

        // Any earlier dialog is closed before a new one opens, so repeated submits do not stack
        // dialogs. A failure while dismissing is ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
        }
        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        Image image = (Image) picImageView.getTag();
        // Using the thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new ImageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
    }

    @Override
    public void onResponse(final Message msg, final HttpResponse response) {
        try {
            // 49 is the code passed to uploadInspectPicture in the task. Any error code other than
            // 10000 shows the server's message instead of the success dialog.
            if (msg.what == 49) {
                progressDialog.dismiss();
                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                } else {
                    // Confirming success first closes this dialog, then pops the back stack.
                    currentDialog = showRemindDialog(getString(R.string.submit_success), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            currentDialog.dismiss();
                            closeFragment();
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any exception here is only logged, and the dialogs are left as they are.
            DsLog.logError(TAG, ex.toString());
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getArguments().getString("title"), null);
        layoutViews();
    }

    public void closeFragment() {
        // With a null name and POP_BACK_STACK_INCLUSIVE, the whole back stack is popped at once,
        // not just this fragment.
        getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DsLog.logInfo(TAG, "onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            // 601 is the request code onClick uses to start FrontCameraActivity.
            if (requestCode == 601) {
                File photoFile = AppHelper.getTempPhotoFile();
                if (photoFile != null && photoFile.exists()) {
                    // The camera's temp file is moved into the app directory under a
                    // millisecond-timestamp name. The result of renameTo is not checked.
                    File destFile = new File(AppHelper.getAppDir(), Calendar.getInstance().getTimeInMillis() + ".jpg");
                    photoFile.renameTo(destFile);
                    // Only the path field is set; the upload later reads it back through that field.
                    picImageView.setTag(new Image(0, null, destFile.getAbsolutePath(), true));
                    picImageView.setImageURI(Uri.fromFile(new File(destFile.getAbsolutePath())));
                    // The description is cleared while a photo is shown; removing the photo sets
                    // it back to the "add" string.
                    picImageView.setContentDescription(null);
                    removeImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.pic_imageView:
                // A tap with no photo opens the camera for a result, and a tap with a photo shows
                // it enlarged.
                Image image = (Image) picImageView.getTag();
                if (image == null) {
                    Intent intent = new Intent(getActivity(), FrontCameraActivity.class);
                    intent.putExtra("Front", true);
                    startActivityForResult(intent, 601);
                } else {
                    showImageDialog(image.path);
                }
                break;

            case R.id.remove_imageView:
                // Clearing the tag makes validateInput reject submission again until a new photo
                // is taken.
                picImageView.setTag(null);
                picImageView.setImageResource(R.drawable.add_icon);
                picImageView.setContentDescription(getString(R.string.add));
                removeImageView.setVisibility(View.GONE);
                break;

            case R.id.submit_button: {
                if (validateInput())
                    submit();
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_inspect_submit, container, false);

        picImageView = findViewById(R.id.pic_imageView);
        removeImageView = findViewById(R.id.remove_imageView);

        contentEditText = findViewById(R.id.inspect_editText);

        noticeId = getArguments().getString("notice_id");

        setTitleBar(true, getArguments().getString("title"), null);
        layoutViews();

        return rootView;
    }

    /**
     * Turns the chosen photo into a base64 string on a background thread, then starts the upload
     * back on the main thread.
     */
    public class ImageLoadTask extends AsyncTask<Image, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Image... images) {
            String result = null;

            Bitmap bitmap1 = null;
            Bitmap bitmap2 = null;

            try {
                DsLog.logInfo(TAG, images[0].path);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills options with the image's width and height without
                // loading pixels; decodeFile returns null in this mode, so bitmap1 stays null.
                options.inJustDecodeBounds = true;
                bitmap1 = BitmapFactory.decodeFile(images[0].path, options);
                // The sample size is computed by BitmapSizing from the measured bounds with the
                // arguments -1 and 1048576.
                int sampleSize = BitmapSizing.roundToPowerOfTwo(options,
                        -1, 1048576);

                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inSampleSize = sampleSize;
                // Decodes at reduced size; for example an inSampleSize of 4 turns a 4000x3000
                // photo into about 1000x750.
                bitmap2 = BitmapFactory.decodeFile(images[0].path, options1);

                result = ViewUtil.encodeBitmapToBase64(bitmap2);
            } catch (Exception ex) {
                DsLog.logError(TAG, ex.toString());
                ex.printStackTrace();
            } finally {
                // Only the encoded string leaves this method, so both bitmaps are recycled here,
                // and a failure while recycling is ignored.
                if (bitmap1 != null) {
                    try {
                        bitmap1.recycle();
                    } catch (Exception ex) {

                    }
                }
                if (bitmap2 != null) {
                    try {
                        bitmap2.recycle();
                    } catch (Exception ex) {

                    }
                }
            }

            // Null if any step above threw.
            return result;
        }

        @Override
        protected void onPostExecute(final String picData) {
            super.onPostExecute(picData);

            // An empty result just closes the progress dialog, and no message is shown.
            if (TextUtils.isEmpty(picData)) {
                progressDialog.dismiss();
            } else {
                ApiRequester requester = new ApiRequester(InspectSubmitFragment.this.getActivity());
                // The text is read now, so edits made while encoding ran are included; ++state
                // advances the fragment's request counter for this call.
                requester.uploadInspectPicture(handler, 49, ++state, noticeId, contentEditText.getText().toString(), picData);
            }
        }
    }

}
