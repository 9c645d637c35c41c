/*
 * Collects an emergency report made of a type picked from server-supplied categories, free text,
 * photos (the picker caps them at six) and the device position, and posts it to the server.
 * Creating the view sizes every widget against a 720 or 1280 reference width and asks for the page
 * config (request 84), which supplies a check URL and a notice shown above the coordinates.
 * onResume starts location updates, and each fix overwrites latitude, longitude and hasLocation. A
 * 1500 ms press on the next button shows a progress dialog and calls submitReport, which runs
 * UploadTask to shrink and base64 the photos off the UI thread before sending request 83. Every
 * server or delayed reply comes back through onResponse, keyed by msg.what.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class EmergencySubmitFragment extends CommonFragment implements
        AdapterView.OnItemClickListener, LocationListener {
    /**
     * Log tag for every DsLog call in this class.
     */
    private static final String TAG = EmergencySubmitFragment.class.getSimpleName();


    private GridView photoGrid;
    private ImageGridAdapter photoAdapter;
    private EditText contentEditText;

    /**
     * Shows the chosen type; validateInput only checks that this text is non-empty, and
     * submitReport sends this text as the type name.
     */
    private TextView typeValueView = null;

    /**
     * Absolute URL from the page config; while it is null, the title's right button fetches the
     * config first (request 81) and opens the page once it arrives.
     */
    private String checkUrl = null;
    private String noticeMessage = null;

    private Dialog choiceDialog;
    /**
     * Kept on the fragment rather than the view, so onCreateView can put the chosen type back into
     * a newly inflated typeValueView.
     */
    private String selectedType = null;

    /**
     * Cached categories from request 82; while it is empty, tapping the type row fetches them
     * instead of opening the picker.
     */
    private ArrayList<DictionaryItem> types = new ArrayList<>();
    private ProgressDialog progressDialog;

    private LocationManager locationManager = null;
    /**
     * Stays 0.0 until a fix or a last-known location arrives, and is reset to 0 by
     * stopLocationUpdates.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;

    /**
     * Tells submitReport whether to wait for a fix; set by any accepted fix or last-known
     * location, cleared by stopLocationUpdates.
     */
    private boolean hasLocation = false;

    private TextView gpsTextView = null;

    private TextView nextButton = null;

    /**
     * Zero means no long press is in progress; the timer task reads it so a finger released before
     * 1500 ms cannot start an upload.
     */
    private long pressStartTime = 0;
    private Timer pressTimer = null;

    private AlertDialog gpsDialog = null;
    /**
     * Time of the latest GPS fix, used to drop fixes from other providers for a while afterwards;
     * starting at 0 means non-GPS fixes are accepted until a GPS fix arrives.
     */
    private long lastGpsTime = 0;

    public EmergencySubmitFragment() {
    }

    private void showUploadDialog() {
        // The keyboard is hidden first so it does not cover the modal progress dialog.
        hideSoftKeyboard();

        // Only one progress dialog at a time: an earlier one is dismissed before a new one
        // replaces the field, and a failed dismiss is ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.uploading), getString(R.string.please_wait));
        Window window = progressDialog.getWindow();
        // Keeps the screen on while the report is prepared and sent; onResponse for 83 dismisses
        // the dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Passing false lets submitReport wait once for a location fix before uploading.
        submitReport(false);
    }

    private void updateLocationText() {
        // With noticeMessage "Hi", latitude 30.5 and longitude 104.06, the text becomes "Hi" and a
        // newline, then "(30.5, 104.06)"; an empty notice leaves only the coordinates.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(noticeMessage)) {
            builder.append(noticeMessage);
            builder.append("\n");
        }
        builder.append("(" + latitude + ", " + longitude + ")");
        gpsTextView.setText(builder.toString());
    }

    private void layoutPhotoGrid() {
        int width = 720;
        int orientation = rootView.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }

        // Rows are computed for four columns, matching setNumColumns(4) in onCreateView.
        int count = photoAdapter.getCount();
        int row = count / 4;
        if (count % 4 != 0) {
            row++;
        }
        // For five cells: 5 / 4 = 1 with remainder 1, so row = 2 and height = 2 * 168 + 1 * 6 =
        // 342 reference units, i.e. cell height plus the 6-unit vertical spacing set in
        // onCreateView.
        int height = row * 168 + (row - 1) * 6;
        DsLog.logInfo(TAG, "row = " + row + ", height = " + height);
        layoutView(width, rootView, R.id.photos, 0, height, 14, 0, 14, 0, 0, 0, 0, 0);
    }

    private void layoutViews() {
        int width = 720;
        int orientation = rootView.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }

        // Each id is sized against the reference width picked above, so portrait and landscape use
        // different scale bases.
        layoutView(width, rootView, R.id.type_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
        CommonFragment.layoutText(width, rootView, R.id.type_label_textView, 30, null);
        CommonFragment.layoutText(width, rootView, R.id.type_value_textView, 30, null);
        layoutView(width, rootView, R.id.type_right_arrow_imageView, 12, 22, 30, 0, 0, 0, 0, 0, 0, 0);
        layoutView(width, rootView, R.id.contentinput, 0, 0, 28, 46, 28, 46, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.contentinput, 30, null);
        CommonFragment.layoutText(width, rootView, R.id.gps_textView, 30, null);
        layoutView(width, rootView, R.id.gps_textView, 0, 0, 10, 10, 10, 10, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.next_button, 55, null);
        layoutView(width, rootView, R.id.next_button, 0, 130, 60, 0, 60, 10, 0, 0, 0, 0);
        // The grid goes last because its height depends on the adapter's current cell count.
        layoutPhotoGrid();
    }

    /**
     * Inner class so that onPostExecute can use the fragment's handler, state counter and activity
     * when it sends the request.
     */
    public class UploadTask extends AsyncTask<String, Void, JSONArray> {
        private String description;
        private ArrayList<Image> photos;
        private String typeName;
        /**
         * Position as "latitude-longitude", e.g. "30.5-104.06", built by submitReport.
         */
        private String location;

        public UploadTask(String location, String desc, String type, ArrayList<Image> images) {
            this.photos = images;
            this.description = desc;
            this.location = location;
            this.typeName = type;
        }

        /**
         * Returns a downsampled, upright bitmap, or whatever was decoded before an exception; a
         * null return makes doInBackground skip the photo.
         */
        private Bitmap decodeSampledBitmap(
                String path) {
            Bitmap bitmap = null;
            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                // The size found by the bounds pass goes through BitmapSizing to get the
                // power-of-two sample size used for the real decode.
                options.inSampleSize = BitmapSizing.roundToPowerOfTwo(options, -1, 1024 * 1024);

                // A fresh Options object is used so the real decode carries only the sample size
                // and not the bounds-only flag.
                final BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = options.inSampleSize;
                bitmap = BitmapFactory.decodeFile(path, o2);

                int rotate = 0;
                File imageFile = new File(path);
                Uri imageUri = Uri.fromFile(imageFile);
                ExifInterface exif = new ExifInterface(imageUri.getPath());
                // A missing orientation tag gives null here, so the equals call throws; the catch
                // then logs it and the already decoded bitmap is returned unrotated.
                String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                    rotate = 90;
                } else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                    rotate = 180;
                } else if (orientString.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                    rotate = 270;
                }
                // Orientation values other than the three rotations, such as normal or mirrored,
                // leave rotate at 0 and the bitmap as decoded.
                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // Rotates pixels so the upload shows the photo upright; a null decode makes
                    // this line throw, which ends in the catch with a null return.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } catch (Exception ex) {
                DsLog.logError(TAG, ex.toString());
                ex.printStackTrace();
            }
            return bitmap;
        }


        @Override
        protected JSONArray doInBackground(String... strings) {
            // Built in photo order; a photo that fails to decode or encode is left out, so the
            // array can hold fewer entries than there are photos.
            JSONArray jsonArray = new JSONArray();
            if (photos != null && photos.size() > 0) {
                for (int i = 0; i < photos.size(); i++) {
                    Bitmap bitmap = null;
                    try {
                        DsLog.logInfo(TAG, photos.get(i).path);
                        bitmap = decodeSampledBitmap(photos.get(i).path);
                        if (bitmap != null) {
                            // Encoding happens before the finally block recycles the bitmap, so
                            // the pixels are still valid at this point.
                            String base64 = ViewUtil.encodeBitmapToBase64(bitmap);
                            jsonArray.put(base64);
                        }
                    } catch (Exception e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    } finally {
                        // Each bitmap is freed right after its own photo so only one decoded image
                        // is held at a time.
                        if (bitmap != null) {
                            try {
                                bitmap.recycle();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

            return jsonArray;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);

            // Runs on the UI thread after all photos are encoded; the reply comes back to
            // onResponse as message 83, which dismisses the progress dialog.
            ApiRequester apiRequester = new ApiRequester(getActivity());
            apiRequester.submitEmergencyEvent(handler, 83, ++state, description, typeName, location, jsonArray);
        }
    }


    private void submitReport(boolean force) {
        // With no fix yet, message 90007 is posted after 5000 ms and onResponse answers it with
        // submitReport(true), so the wait happens only once; a forced call uploads even when the
        // coordinates are still 0.0.
        if (!hasLocation && !force) {
            handler.sendEmptyMessageDelayed(90007, 5000);
        } else {
            // The type is sent as the text shown in typeValueView, and the image list comes
            // straight from the adapter and may be null.
            UploadTask uploadTask = new UploadTask(latitude + "-" + longitude, contentEditText.getText().toString(),
                    typeValueView.getText().toString(), photoAdapter.getImages());
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled and the next press
     * creates a new one.
     */
    private void cancelPressTimer() {
        if (pressTimer != null) {
            try {
                pressTimer.cancel();
            } catch (Exception ex) {
            } finally {
                pressTimer = null;
            }
        }
    }

    @Override
    public void onInitViews() {
        // Reapplies title, grid spacing, adapter and layout for the current orientation, repeating
        // what onCreateView does on the existing views.
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.check));

        int width = 720;
        int orientation = rootView.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }

        photoGrid.setVerticalSpacing(scaleToScreen(getResources(), 6, width));
        photoGrid.setAdapter(photoAdapter);
        layoutViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated root is stored in the inherited rootView, which findViewById, the layout
        // helpers and the key listener below use.
        rootView = inflater.inflate(R.layout.fragment_emergency_submit, container, false);

        setTitleBar(true, getArguments().getString("Title"), getString(R.string.check));
        AppHelper.getSchoolProfile(getActivity());

        contentEditText = (EditText) findViewById(R.id.contentinput);
        photoGrid = (GridView) findViewById(R.id.photos);
        photoGrid.setNumColumns(4);

        int width = 720;
        int orientation = rootView.getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }

        photoGrid.setVerticalSpacing(scaleToScreen(getResources(), 6, width));
        // The adapter is created only once per fragment, so photos already added survive a
        // recreated view.
        if (photoAdapter == null) {
            photoAdapter = new ImageGridAdapter(getActivity(), null, 168, true);
        }
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(this);

        findViewById(R.id.type_container).setOnClickListener(this);
        typeValueView = (TextView) findViewById(R.id.type_value_textView);
        // Restores a type chosen before the view was recreated.
        if (!TextUtils.isEmpty(selectedType)) {
            typeValueView.setText(selectedType);
        }

        nextButton = (TextView) findViewById(R.id.next_button);
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    // The press counts only if a type is chosen; the task runs on the Timer
                    // thread, checks that the finger is still down (pressStartTime not reset),
                    // validates again and moves showUploadDialog onto the UI thread.
                    case MotionEvent.ACTION_DOWN:
                        if (validateInput()) {
                            pressStartTime = System.currentTimeMillis();
                            cancelPressTimer();
                            pressTimer = new Timer();
                            pressTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (pressStartTime != 0) {
                                        if (validateInput()) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showUploadDialog();
                                                }
                                            });
                                        }
                                    }
                                }
                            }, 1500);
                        }
                        break;
                    // A release before 1500 ms cancels the pending task and shows the long-press
                    // hint; e.g. letting go at 900 ms gives the toast and no upload, while letting
                    // go at 2000 ms just clears the state because the upload has already started.
                    case MotionEvent.ACTION_UP:
                        cancelPressTimer();
                        if (pressStartTime != 0) {
                            long pressLength = System.currentTimeMillis() - pressStartTime;
                            if (pressLength < 1500) {
                                Toast.makeText(getActivity(), getString(R.string.long_press_three_seconds_hint), Toast.LENGTH_SHORT).show();
                            }
                            pressStartTime = 0;
                        }
                        break;
                    // A cancelled gesture clears the press without any hint.
                    case MotionEvent.ACTION_CANCEL:
                        cancelPressTimer();
                        pressStartTime = 0;
                        break;
                }
                
                // Returning false leaves the event to the view's own touch handling.
                return false;
            }
        });

        gpsTextView = (TextView) findViewById(R.id.gps_textView);

        // The root must be focusable and focused so the key listener below gets the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is consumed, so one press runs goBack once.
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
        // Loaded after layout so the reply (message 84) can fill the location text with the
        // notice.
        loadConfig();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates and clears the stored position, and cancels any pending long press so its
        // task cannot open the upload dialog after the view is gone.
        stopLocationUpdates();
        cancelPressTimer();
    }

    private void loadConfig() {
        ApiRequester apiRequester = new ApiRequester(getActivity());
        // Request 84 only stores the check URL and notice; request 81 from the title button also
        // opens the URL.
        apiRequester.getEmergencyViewPage(handler, 84, ++state);
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    private boolean validateInput() {
        boolean validated = false;

        try {
            // The exception only carries the hint text into showDialog; an empty type is the only
            // case that fails.
            if (typeValueView.getText().length() == 0) {
                throw new Exception(getString(R.string.emergency_ype_hint));
            }
            validated = true;
        } catch (Exception ex) {
            showDialog(ex.getMessage());
        }

        return validated;
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                // A local delayed message from submitReport: the wait for a fix is over, so the
                // upload starts with whatever coordinates exist.
                case 90007:
                    submitReport(true);
                    break;

                // A local message that runs the location request again.
                case 90012:
                    requestLocation();
                    break;

                case 83:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Error code 10000 is the success code for every reply handled here; on
                    // success the form is cleared before leaving the screen.
                    if (response.getErrorCode() == 10000) {
                        resetForm();

                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
                case 84:
                // Both config replies are handled alike; 81 comes from the title button and also
                // opens the page.
                case 81:
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        String url = JsonUtils.getString(response.getBody(), "url", null);
                        if (!TextUtils.isEmpty(url)) {
                            // A relative path gets the configured server prepended, e.g.
                            // "/m/check" becomes the server string followed by "/m/check";
                            // anything starting with "http" is used as is.
                            if (!url.startsWith("http")) {
                                String server = AppHelper.getServer(getActivity());
                                url = server + url;
                            }

                            checkUrl = url;
                            if (msg.what == 81) {
                                openWebPage(url, getString(R.string.check));
                            }
                        }

                        // A reply without noticeMessage sets it to null, so the location text then
                        // shows only the coordinates.
                        noticeMessage = JsonUtils.getString(response.getBody(), "noticeMessage", null);
                        updateLocationText();
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
                case 82:
                    clearActivityState();
                    if (response.getErrorCode() == 10000) {
                        JSONArray jsonArray = response.getBodyArray();
                        if (jsonArray != null) {
                            // The cache is cleared only when the reply has an array, so a reply
                            // with no body keeps the earlier categories.
                            types.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                DictionaryItem item = new DictionaryItem(jsonArray.getJSONObject(i));
                                types.add(item);
                            }
                        }

                        if (types.size() > 0) {
                            ArrayList<String> titles = new ArrayList<>();
                            for (DictionaryItem item : types) {
                                titles.add(item.getItemName());
                            }

                            // Shown right away, since this reply comes from a tap on the type row
                            // that found no cached categories.
                            choiceDialog = showListDialog(getString(R.string.select_type), titles, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Ignores taps after the dialog was dismissed and the field
                                    // cleared, so a late tap cannot change the type.
                                    if (choiceDialog == null) {
                                        return;
                                    }

                                    typeValueView.setText(types.get(position).getItemName());
                                    selectedType = types.get(position).getItemName();

                                    choiceDialog.dismiss();
                                    choiceDialog = null;
                                }
                            });
                        }
                    } else {
                        showDialog(response.getMessage());
                    }
                    break;
            }
        } catch (Exception ex) {
            // JSON errors while parsing categories, and any other failure in a branch, are only
            // logged; the screen stays as it was.
            DsLog.logError(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Image> images = null;
            // Camera result: the shared temp photo is moved to a new file in the app directory
            // named after the current time in milliseconds, so the next capture does not overwrite
            // it.
            if (requestCode == 601) {
                File photoFile = AppHelper.getTempPhotoFile();
                if (photoFile == null || !photoFile.exists()) {
                    return;
                }
                File videoFile = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
                photoFile.renameTo(videoFile);
                images = new ArrayList<>();
                images.add(new Image(0, null, videoFile.getAbsolutePath(), true));

            } else if (requestCode == 600 && data != null) {
                // Album result: the selected images come back in the "images" extra.
                images = data.getParcelableArrayListExtra("images");
            }

            if (images != null && images.size() > 0) {
                ArrayList<Image> addedImages = photoAdapter.getImages();
                // An adapter with no list yet takes the new list; otherwise the new images are
                // appended to the list getImages returns.
                if (addedImages == null) {
                    photoAdapter.setImages(images);
                } else {
                    for (Image image : images) {
                        addedImages.add(image);
                    }
                }

                photoAdapter.notifyDataSetChanged();
                // New photos can add a row, so the grid height is computed again.
                layoutPhotoGrid();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.title_back_btn:
                goBack();
                break;
            case R.id.title_right_btn:
                // With the URL known it opens at once; otherwise enableActivityFlag is set and
                // request 81 is sent, and its reply clears the flag and opens the page.
                if (checkUrl != null) {
                    hideSoftKeyboard();
                    openWebPage(checkUrl, getString(R.string.check));
                } else {
                    enableActivityFlag();
                    ApiRequester apiRequester = new ApiRequester(getActivity());
                    apiRequester.getEmergencyViewPage(handler, 81, ++state);
                }
                break;
            case R.id.next_button:
                // A plain tap never uploads; once a type is chosen it only repeats the long-press
                // hint.
                if (validateInput()) {
                    Toast.makeText(getActivity(), getString(R.string.long_press_three_seconds_hint), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.type_container:
                // Cached categories open the picker at once; otherwise request 82 is sent and its
                // reply opens the picker.
                if (types.size() > 0) {
                    ArrayList<String> titles = new ArrayList<>();
                    for (DictionaryItem item : types) {
                        titles.add(item.getItemName());
                    }

                    choiceDialog = showListDialog(getString(R.string.select_type), titles, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (choiceDialog == null) {
                                return;
                            }

                            typeValueView.setText(types.get(position).getItemName());
                            selectedType = types.get(position).getItemName();

                            choiceDialog.dismiss();
                            choiceDialog = null;
                        }
                    });
                } else {
                    enableActivityFlag();
                    ApiRequester apiRequester = new ApiRequester(getActivity());
                    apiRequester.getEmergencyCategories(handler, 82, ++state);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The grid's last cell acts as the add cell; any other position previews that photo.
        if (position == photoAdapter.getCount() - 1) {
            // Counting the add cell, 7 cells means six photos are already present, so the limit
            // dialog is shown with 6.
            if (photoAdapter.getCount() >= 7) {
                showDialog(String.format(getString(R.string.pic_limit), 6));
            } else {
                ArrayList<String> titles = new ArrayList<>();
                String[] sources = getResources().getStringArray(R.array.photo_from_array);
                for (int i = 0; i < sources.length; i++) {
                    titles.add(sources[i]);
                }

                choiceDialog = showListDialog(getString(R.string.photo_select), titles, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (choiceDialog == null) {
                            return;
                        }

                        choiceDialog.dismiss();
                        choiceDialog = null;

                        // The first source opens the album limited to the remaining slots, e.g. 6
                        // - 2 = 4 when two photos are added; any other choice opens the camera,
                        // which adds one photo.
                        if (position == 0) {
                            int addedCount = photoAdapter.getImages() == null ? 0 : photoAdapter.getImages().size();
                            openAlbum(6 - addedCount);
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

    @SuppressLint("MissingPermission")
    private boolean requestLocation() {
        boolean result = false;
        DsLog.logInfo(TAG, "requestLocation");
        if (locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        }

        // A disabled GPS provider makes isGpsEnabled show the settings dialog, and the method then
        // returns false.
        boolean isLocationEnable = isGpsEnabled();
        if (isLocationEnable) {
            try {
                // Removing this listener first keeps repeated calls, e.g. from every onResume,
                // from stacking registrations.
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                DsLog.logError(TAG, e.toString());
            }

            ArrayList<String> neededPermissions = new ArrayList<>();
            neededPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermissions(neededPermissions)) {
                List<String> allProviders = locationManager.getProviders(true);
                for (String provider : allProviders) {
                    DsLog.logInfo(TAG, "provider = " + provider);
                    // Every enabled provider reports to onLocationChanged at most every 2000 ms
                    // with no minimum distance; onLocationChanged decides which fixes to use.
                    locationManager.requestLocationUpdates(provider, 2000, 0, this);
                    result = true;
                }
                Location location = null;

                // Until a live fix arrives, the last known position is taken from GPS first, then
                // network, then passive.
                if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (location == null && allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                if (location == null && allProviders.contains(LocationManager.PASSIVE_PROVIDER)) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // This counts as a fix for submitReport even though it may be old; the text is
                    // refreshed by the caller, e.g. onResume.
                    hasLocation = true;

                    DsLog.logInfo(TAG, "getLastKnownLocation (" + latitude + ", " + longitude + "), " + location.getProvider());
                }
            } else {
                // On API 23 and later a permission dialog is shown, and its listener shows a
                // failure toast and leaves the screen; on older versions nothing is shown and no
                // updates are registered.
                if (Build.VERSION.SDK_INT >= 23) {
                    showPermissionDialog(getString(R.string.permission_gps_tips), neededPermissions, 0, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(getActivity(), getString(R.string.permission_grand_fail), Toast.LENGTH_SHORT).show();
                            getActivity().onBackPressed();
                        }
                    }).show();
                }
            }

        }
        return result;
    }

    private void dismissGpsDialog() {
        DsLog.logInfo(TAG, "closeGpsEnableDialog()");
        // The field is nulled even if dismiss throws, so showGpsDialog never stacks dialogs.
        if (gpsDialog != null) {
            try {
                gpsDialog.dismiss();
            } catch (Exception ex) {
            } finally {
                gpsDialog = null;
            }
        }
    }

    private void showGpsDialog() {
        dismissGpsDialog();

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle(getString(R.string.gps_setting_error));
        ab.setMessage(getString(R.string.turn_on_location_hint));
        ab.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings; when the user comes back, onResume calls
                // requestLocation again.
                dismissGpsDialog();
                // launch settings page
                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        });

        gpsDialog = ab.show();
    }

    private boolean isGpsEnabled() {
        if (locationManager == null) {
            locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
        }

        // Only the GPS provider is checked, so a device with just network location on counts as
        // disabled and gets the dialog.
        boolean enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DsLog.logInfo(TAG, "isProviderEnabled, GPS, " + enable);
        if (!enable) {
            showGpsDialog();
        }

        return enable;
    }

    /**
     * Called after a successful submit, so a later visit starts with no photos, no type and no
     * text.
     */
    private void resetForm() {
        if (photoAdapter != null) {
            photoAdapter.clear();
        }

        typeValueView.setText(null);
        selectedType = null;
        contentEditText.setText(null);
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            DsLog.logInfo(TAG, "Got New Location of provider:" + location.getProvider());
            boolean isIgnore = false;
            long currentTime = System.currentTimeMillis();
            // Other providers are ignored for 20 seconds after a GPS fix
            if (location.getProvider().equals("gps")) {
                // Provider names are compared with "gps", the value of
                // LocationManager.GPS_PROVIDER; for example, a network fix 15 s after a GPS fix is
                // dropped, while one 25 s after is used.
                lastGpsTime = currentTime;
            } else {
                if (currentTime - lastGpsTime <= 20000) {
                    isIgnore = true;
                }
            }

            DsLog.logInfo(TAG, "onLocationChanged,  isIgnore = " + isIgnore);

            if (!isIgnore) {
                // Logged before assignment, so this line shows the previous coordinates.
                DsLog.logInfo(TAG, "onLocationChanged (" + latitude + ", " + longitude + ")");

                longitude = location.getLongitude();
                latitude = location.getLatitude();
                updateLocationText();
                // Setting this lets a waiting or later submitReport upload without the 5-second
                // delay.
                hasLocation = true;
            }
        } catch (Exception ex) {
            // On failure the upload progress dialog is closed and the user is told the location
            // failed.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            Toast.makeText(getActivity(), getString(R.string.location_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // The position is requested each time the screen returns, e.g. from the settings page, and
        // the text shows any last-known position it found.
        requestLocation();
        updateLocationText();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        DsLog.logInfo(TAG, "onSaveInstanceState");
        // Only logs; no form fields are saved in the bundle.
        super.onSaveInstanceState(outState);
    }

    private void stopLocationUpdates() {
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        } catch (Exception e1) {

        } finally {
            // The position is cleared even if removeUpdates throws, so the next view must get a
            // new fix before an upload stops waiting.
            hasLocation = false;
            longitude = 0;
            latitude = 0;
        }
    }
}
