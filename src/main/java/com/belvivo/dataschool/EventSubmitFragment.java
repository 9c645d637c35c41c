/*
 * Provides the form for submitting an event: a type picked from a server-supplied list, an
 * address, free text and up to six photos from the album or camera. Pressing next validates the
 * three text fields, shows a progress dialog and starts PhotoEncodeTask, which decodes, rotates
 * and base64-encodes each photo off the UI thread and then sends everything with request code 19.
 * Every server reply comes back through onResponse, which switches on msg.what: 17 for the review
 * page address, 18 for the event categories and 19 for the submission result. The fields
 * eventTypes, uploadUrl and optionDialog carry state between these replies and later taps, and
 * each request passes a freshly incremented state value.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.DictionaryItem;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * Also acts as the item-click listener for the photo grid, registered in onCreateView.
 */
public class EventSubmitFragment extends CommonFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = EventSubmitFragment.class.getSimpleName();
    private TextView typeTextView = null;
    private EditText addressEditText;
    private EditText contentEditText;
    private GridView photoGrid;
    private ImageGridAdapter photoAdapter;
    private Dialog optionDialog;
    private ProgressDialog progressDialog;
    /**
     * Review page address from the first successful code-17 reply; once set, the title's right
     * button opens it directly instead of asking the server again.
     */
    private String uploadUrl = null;
    /**
     * Name of the chosen type, kept outside the view so onCreateView can put it back into
     * typeTextView when the view is rebuilt.
     */
    private String selectedType = null;
    /**
     * Category cache filled by the code-18 reply; while it is non-empty, tapping the type row
     * opens the chooser without a network call.
     */
    private ArrayList<DictionaryItem> eventTypes = new ArrayList<DictionaryItem>();

    /**
     * Called only after a successful submission; the address field is not cleared, so it carries
     * over to the next event.
     */
    private void resetForm() {

        if (photoAdapter != null) {
            photoAdapter.clear();
        }

        typeTextView.setText(null);
        selectedType = null;
        contentEditText.setText(null);
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Checks type, then address, then content, and shows the hint string of the first empty one;
     * throwing routes every case into the single showDialog call in the catch block. Photos are
     * not checked, so a submission with zero photos passes.
     */
    private boolean validateInput() {

        boolean ret = false;

        try {

            if (typeTextView.getText().length() == 0) {
                throw new Exception(getString(R.string.event_type_hint));
            } else if (addressEditText.getText().length() == 0) {
                throw new Exception(getString(R.string.event_address_hint));
            } else if (contentEditText.getText().length() == 0) {
                throw new Exception(getString(R.string.content_label_hint));
            }

            ret = true;

        } catch (Exception e) {
            showDialog(e.getMessage());
        }

        return ret;
    }

    private void layoutViews() {

        // Reference width handed to every layout call below: 720 in portrait, 1280 for any other
        // orientation value.
        int width = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;

        layoutView(width, rootView, R.id.type_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
        layoutText(width, rootView, R.id.type_label_textView, 30, null);
        layoutText(width, rootView, R.id.type_value_textView, 30, null);
        layoutView(width, rootView, R.id.type_right_arrow_imageView, 12, 22, 30, 0, 0, 0, 0, 0, 0, 0);

        layoutView(width, rootView, R.id.address_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
        layoutText(width, rootView, R.id.address_label_textView, 30, null);
        layoutText(width, rootView, R.id.address_value_editText, 30, null);

        layoutView(width, rootView, R.id.contentinput, 0, 0, 28, 46, 28, 46, 0, 0, 0, 0);
        layoutText(width, rootView, R.id.contentinput, 30, null);

        layoutText(width, rootView, R.id.next_button, 34, null);
        layoutView(width, rootView, R.id.next_button, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);

        // The grid height depends on how many photos are present, so it is recomputed here and
        // again whenever photos are added.
        updatePhotoGridHeight();
    }

    private void submit() {

        // Hides the keyboard, then replaces any earlier progress dialog; an exception from
        // dismissing the old one is swallowed so the new dialog still appears.
        hideSoftKeyboard();

        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }

        // This dialog stays up until the code-19 reply reaches onResponse, which dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");

        // Keeps the screen on while the dialog is shown, because encoding several photos can take
        // a while.
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Field values are read here on the UI thread, so the background task never touches a
        // view.
        PhotoEncodeTask task = new PhotoEncodeTask(addressEditText.getText().toString(), contentEditText.getText().toString(), typeTextView.getText().toString(), photoAdapter.getImages());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs in two phases: doInBackground turns the photo list into a JSON array of base64 strings,
     * and onPostExecute sends the request back on the UI thread.
     */
    public class PhotoEncodeTask extends AsyncTask<String, Void, JSONArray> {

        private ArrayList<Image> images;
        private String content;
        private String type;
        private String address;

        public PhotoEncodeTask(String address, String content, String type, ArrayList<Image> images) {
            this.images = images;
            this.content = content;
            this.address = address;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Decodes in two passes: the first reads only the dimensions, which BitmapSizing turns
         * into a power-of-two sample size using the limit 1024 * 1024; the second decodes pixels
         * at that size.
         */
        private Bitmap decodeRotatedBitmap(String path) {

            Bitmap bmp = null;

            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true; // obtain the size of the image, without loading it in memory
                BitmapFactory.decodeFile(path, opts);

                int sampleSize = BitmapSizing.roundToPowerOfTwo(opts, -1, 1024 * 1024);

                // A fresh Options object leaves inJustDecodeBounds false, so this pass really
                // allocates the bitmap.
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sampleSize;

                bmp = BitmapFactory.decodeFile(path, opts);

                // Only the three pure-rotation EXIF values are handled; any other value, including
                // the mirrored ones, leaves the bitmap as decoded. For example, a tag equal to
                // String.valueOf(ORIENTATION_ROTATE_90) gives rotate = 90.
                int rotate = 0;
                Uri imageUri = Uri.fromFile(new File(path));
                ExifInterface exif = new ExifInterface(imageUri.getPath());
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)))
                    rotate = 90;
                else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)))
                    rotate = 180;
                else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)))
                    rotate = 270;

                if (rotate > 0) {

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // Rotating by 90 or 270 swaps the dimensions, so a 1000x750 decode becomes
                    // 750x1000; filtering is on for smoother output.
                    Bitmap rotatedMap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    bmp = rotatedMap;
                    rotatedMap = null;
                }
            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
                e.printStackTrace();
            }

            return bmp;
        }

        @Override
        protected JSONArray doInBackground(String... params) {

            JSONArray j = new JSONArray();

            if (images != null && images.size() > 0) {

                for (int i = 0; i < images.size(); i++) {

                    Bitmap bmp = null;

                    try {
                        DsLog.logInfo(TAG, images.get(i).path);
                        bmp = decodeRotatedBitmap(images.get(i).path);

                        if (bmp != null) {
                            String base64 = ViewUtil.encodeBitmapToBase64(bmp);
                            j.put(base64);
                        }

                    } catch (Exception e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    } finally {

                        // Each bitmap is recycled once its base64 string is stored, so only one
                        // decoded photo is in memory per iteration.
                        if (bmp != null) {
                            try {
                                bmp.recycle();
                            } catch (Exception e) {
                            }
                            bmp = null;
                        }
                    }
                }
            }

            return j;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            ApiRequester request = new ApiRequester(getActivity());
            request.submitEvent(handler, 19, ++state, content, type, address, jsonArray);
        }
    }

    /**
     * The adapter count includes the trailing add-photo cell. Each row is 168 units tall with 6
     * between rows; for example, a count of 5 gives 5/4 = 1 plus 1 for the remainder, so 2 rows
     * and 168*2 + 6 = 342.
     */
    private void updatePhotoGridHeight() {

        int width = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        int numberOfColumns = 4;
        int photoCount = photoAdapter.getCount();
        int rowCount = (photoCount / numberOfColumns) + ((photoCount % numberOfColumns == 0) ? 0 : 1);
        int height = (168 * rowCount) + (6 * (rowCount - 1));
        DsLog.logInfo(TAG, "row = " + rowCount + ", height = " + height);
        layoutView(width, rootView, R.id.photos, 0, height, 14, 0, 14, 0, 0, 0, 0, 0);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

        String message = null;

        try {
            switch (msg.what) {
                case 17:

                    // Clears the flag that enableActivityFlag set before the code-17 request.
                    clearActivityState();

                    if (response.getErrorCode() != 10000) {
                        message = response.getMessage();
                    } else {

                        String url = JsonUtils.getString(response.getBody(), "url", null);

                        if (!TextUtils.isEmpty(url)) {
                            // A relative address is prefixed with the configured server; an
                            // address already beginning with http (including https) is kept as it
                            // is.
                            if (!url.startsWith("http")) {
                                url = AppHelper.getServer(getActivity()) + url;
                            }

                            uploadUrl = url;
                            openWebPage(uploadUrl, getString(R.string.check));
                        }
                        return;
                    }
                    break;
                case 18:
                    clearActivityState();

                    if (response.getErrorCode() != 10000) {
                        message = response.getMessage();
                    } else {
                        // Rebuilds the cache and opens the chooser right away, so the tap that
                        // triggered the fetch still ends with the list shown.
                        JSONArray array = response.getBodyArray();

                        if (array != null) {
                            eventTypes.clear();

                            for (int i = 0; i < array.length(); i++) {
                                DictionaryItem item = new DictionaryItem(array.getJSONObject(i));
                                eventTypes.add(item);
                            }
                        }

                        if (eventTypes.size() > 0) {
                            ArrayList<String> strings = new ArrayList<String>();

                            for (DictionaryItem item : eventTypes) {
                                strings.add(item.getItemName());
                            }

                            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The null check ignores a second click that arrives after the
                                    // dialog has already been dismissed.
                                    if (optionDialog == null) {
                                        return;
                                    }

                                    typeTextView.setText(eventTypes.get(position).getItemName());
                                    selectedType = eventTypes.get(position).getItemName();
                                    optionDialog.dismiss();
                                    optionDialog = null;
                                }
                            };

                            optionDialog = showListDialog(getString(R.string.select_type), strings, listener);
                        }
                        return;
                    }
                    break;
                case 19:

                    // submit does not call enableActivityFlag, so here only the progress dialog
                    // needs closing.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (response.getErrorCode() != 10000) {
                        message = response.getMessage();
                    } else {
                        // On success the form is reset before the server's message is shown.
                        resetForm();
                        message = response.getMessage();
                    }
                    break;
                // Any other code is ignored and no dialog appears.
                default:
                    return;
            }

            showDialog(message);
        } catch (Exception e) {
            // Errors such as a malformed JSON body are only logged; the user sees no dialog.
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.check));

        int width = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;

        photoGrid.setVerticalSpacing(scaleToScreen(getResources(), 6, width));
        photoGrid.setAdapter(photoAdapter);
        layoutViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {

            ArrayList<Image> images = null;

            // 601: photo taken with the camera, 600: photos picked from the album
            if (requestCode == 601) {
                // A camera result is read from the shared temp file and renamed to a timestamped
                // .jpg in the app folder, so the next capture does not overwrite it.
                File tempFile = AppHelper.getTempPhotoFile();

                if (tempFile == null || !tempFile.exists()) {
                    return;
                }

                File targetFile = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
                tempFile.renameTo(targetFile);
                images = new ArrayList<Image>();
                Image image = new Image(0, null, targetFile.getAbsolutePath(), true);
                images.add(image);
            } else if (requestCode == 600 && data != null) {
                // Album picks arrive as a parcelable list under the "images" extra.
                images = data.getParcelableArrayListExtra("images");
            }

            if (images != null && images.size() > 0) {

                // New photos are appended to the adapter's existing list; if it has none yet, the
                // incoming list becomes its list. The grid is then refreshed and resized.
                ArrayList<Image> allImages = photoAdapter.getImages();

                if (allImages == null) {
                    photoAdapter.setImages(images);
                } else {
                    for (Image image : images) {
                        allImages.add(image);
                    }
                }

                photoAdapter.notifyDataSetChanged();
                updatePhotoGridHeight();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Back leaves the screen; next validates and submits; the title's right button opens the
        // review page, fetching its address first with code 17; the type row opens the chooser,
        // fetching categories first with code 18.
        switch (v.getId()) {
            case R.id.title_back_btn:
                goBack();
                break;
            case R.id.next_button:
                if (validateInput()) {
                    submit();
                }
                break;
            case R.id.title_right_btn:

                if (uploadUrl != null) {
                    hideSoftKeyboard();
                    openWebPage(uploadUrl, getString(R.string.check));
                } else {
                    enableActivityFlag();
                    ApiRequester requester = new ApiRequester(getActivity());
                    requester.getEventViewPage(handler, 17, ++state);
                }

                break;
            case R.id.type_container:

                if (eventTypes.size() > 0) {
                    ArrayList<String> strings = new ArrayList<String>();

                    for (DictionaryItem item : eventTypes) {
                        strings.add(item.getItemName());
                    }

                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (optionDialog == null) {
                                return;
                            }

                            typeTextView.setText(eventTypes.get(position).getItemName());
                            selectedType = eventTypes.get(position).getItemName();
                            optionDialog.dismiss();
                            optionDialog = null;
                        }
                    };

                    optionDialog = showListDialog(getString(R.string.select_type), strings, listener);
                } else {
                    enableActivityFlag();
                    ApiRequester requester = new ApiRequester(getActivity());
                    requester.getEventCategories(handler, 18, ++state);
                }

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // photoAdapter is created only when null, so photos chosen earlier survive a rebuilt view,
        // and selectedType is written back into the type field below.
        rootView = inflater.inflate(R.layout.fragment_event_submit, container, false);
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.check));

        AppHelper.getSchoolProfile(getActivity());

        addressEditText = (EditText) findViewById(R.id.address_value_editText);
        contentEditText = (EditText) findViewById(R.id.contentinput);
        photoGrid = (GridView) findViewById(R.id.photos);
        photoGrid.setNumColumns(4);

        int width = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        photoGrid.setVerticalSpacing(scaleToScreen(getResources(), 6, width));

        if (photoAdapter == null) {
            // The cell size 168 matches the row height used by updatePhotoGridHeight.
            photoAdapter = new ImageGridAdapter(getActivity(), null, 168, true);
        }

        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(this);
        findViewById(R.id.type_container).setOnClickListener(this);
        typeTextView = (TextView) findViewById(R.id.type_value_textView);

        if (!TextUtils.isEmpty(selectedType)) {
            typeTextView.setText(selectedType);
        }

        findViewById(R.id.next_button).setOnClickListener(this);

        // The root view takes focus so its key listener receives the back key, which is handled
        // the same way as the title back button.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            goBack();
                            return true;
                    }
                }

                return false;
            }
        });

        layoutViews();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // the last grid item is the "add photo" cell
        if (position == photoAdapter.getCount() - 1) {

            // A count of 7 means 6 photos plus the add cell, so the limit message is shown instead
            // of the source chooser.
            if (photoAdapter.getCount() >= 7) {
                showDialog(String.format(getString(R.string.pic_limit), 6));
            } else {

                ArrayList<String> strings = new ArrayList<String>();
                String[] items = getResources().getStringArray(R.array.photo_from_array);

                for (int i = 0; i < items.length; i++) {
                    strings.add(items[i]);
                }

                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (optionDialog == null) {
                            return;
                        }

                        optionDialog.dismiss();
                        optionDialog = null;

                        // The first entry opens the album for the remaining slots, for example 6 -
                        // 2 = 4 when two photos are present; any other entry opens the camera.
                        if (position == 0) {
                            int maxCount = 6;
                            int count = photoAdapter.getImages() == null ? 0 : photoAdapter.getImages().size();
                            openAlbum(maxCount - count);
                        } else {
                            openCamera();
                        }
                    }
                };

                optionDialog = showListDialog(getString(R.string.photo_select), strings, listener);
            }
        } else {
            Image image = (Image) photoAdapter.getItem(position);
            DsLog.logInfo(TAG, "path = " + ((Image) photoAdapter.getItem(position)).path);
            showImageDialog(image.path);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        DsLog.logInfo(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
}
