/*
 * Shows a certificate form as a column of option rows, and either lets the user fill it in and
 * submit it or displays an uploaded certificate read-only. When listData arrives in the arguments,
 * the fragment fetches that certificate's stored content; otherwise it fetches the blank form for
 * the category. Either response is parsed into paramList, and each entry gets a row built by its
 * type: date, dropdown, text or photo grid. Submission runs as a loop on handler message 140000,
 * where each pass encodes the pending photos of one photo option in an ImageDecodeTask that posts
 * the message again. Once every photo option is encoded, the options are sent as a JSON array,
 * while the photoGrid field carries the grid a picker was opened for until onActivityResult
 * appends the picked images to it.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.data.CertificateListData;
import com.belvivo.dataschool.data.CertificateParam;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class CertificateEditFragment extends CommonFragment {
    /**
     * Also used as the log tag by PhotoGridClickListener.
     */
    static final String TAG = CertificateEditFragment.class.getSimpleName();

    private LayoutInflater inflater = null;

    private LinearLayout optionContainer = null;

    private String title = null;

    /**
     * Options of the current form, kept on the fragment instance so a recreated view can rebuild
     * rows without refetching; each entry also holds its row view and, for photo options, the
     * encoded pictures gathered during submit.
     */
    private ArrayList<CertificateParam> paramList = new ArrayList<>();
    /**
     * Non-null means the fragment shows an uploaded certificate read-only; PhotoGridClickListener
     * reads it to choose between viewing photos and adding them.
     */
    CertificateListData listData = null;
    /**
     * Only read when listData is null, where it supplies the hint shown above the photo grid.
     */
    private CertificateCategoryData categoryData;

    /**
     * Holds whichever list dialog is open so its item listener can dismiss it; the listeners set
     * it to null after the first choice and ignore later taps.
     */
    Dialog currentDialog;
    /**
     * Last date chosen in the picker, with the month stored 1-based.
     */
    private int pickedYear, pickedMonth, pickedDay;
    /**
     * Help page address, null until the first help response; once set, the help button opens it
     * without another request.
     */
    private String url = null;
    /**
     * Shown from the tap on next until the submit response with code 57 arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_certificate_edit, container, false);
        // Kept for the row builders, which inflate each option row without a parent.
        this.inflater = LayoutInflater.from(getActivity());

        optionContainer = (LinearLayout) findViewById(R.id.option_container);
        // The argument key is the class's simple name, and the presence of this parcel selects
        // read-only mode.
        listData = getArguments().getParcelable(CertificateListData.class.getSimpleName());
        if (listData == null) {
            categoryData = getArguments().getParcelable(CertificateCategoryData.class.getSimpleName());
        }
        title = getArguments().getString("Title");
        setTitleBar(true, title, getString(R.string.help));

        findViewById(R.id.next_button).setOnClickListener(this);
        // Focus on the root view lets it receive key events, so the back key-down goes through
        // goBack and returning true consumes it.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        updateNextButton();

        // paramList survives on the fragment when only the view is recreated, so read-only mode
        // rebuilds rows from it instead of reloading; a new form is always fetched again.
        if (listData != null) {
            if (paramList.size() > 0)
                refreshOptions();
            else
                loadCertificateDetail();
        } else {
            loadCertificateForm();
        }
        return rootView;
    }

    @Override
    public void onInitViews() {
        // Re-applies the title bar and rebuilds the rows only when a read-only certificate is
        // already loaded.
        setTitleBar(true, title, getString(R.string.help));

        if (listData != null && paramList.size() > 0)
            refreshOptions();

        updateNextButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Image> imageList = null;
            // 601 takes a camera shot from the temp photo file, while 600 takes the images list
            // from the intent extra.
            if (requestCode == 601) {
                File tempPic = AppHelper.getTempPhotoFile();
                if (tempPic == null || !tempPic.exists())
                    return;
                // The shot is moved into the app directory under a millisecond timestamp name, so
                // the next capture to the temp file does not overwrite it.
                File file = new File(AppHelper.getAppDir()
                        + Calendar.getInstance().getTimeInMillis() + ".jpg");
                tempPic.renameTo(file);

                imageList = new ArrayList<>();
                imageList.add(new Image(0L, null, file.getAbsolutePath(), true));
            } else if (requestCode == 600 && data != null) {
                imageList = data.getParcelableArrayListExtra("images");
            }

            // photoGrid is the grid whose source dialog started the pick; new images are appended
            // after those already there, or become the list when the adapter has none, and then
            // the height is recomputed for the new row count.
            if (imageList != null && imageList.size() > 0) {
                ImageGridAdapter adapter = (ImageGridAdapter) photoGrid.getAdapter();
                ArrayList<Image> images = adapter.getImages();
                if (images == null) {
                    adapter.setImages(imageList);
                } else {
                    for (Image img : imageList) {
                        images.add(img);
                    }
                }
                adapter.notifyDataSetChanged();
                adjustPhotoGridHeight(photoGrid);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_btn:
                goBack();
                break;

            case R.id.title_right_btn:
                // The first tap requests the help document with code 62, whose response caches url
                // and opens it, so later taps open it directly.
                if (url == null) {
                    enableActivityFlag();
                    new ApiRequester(getActivity()).getCertificateHelperDoc(handler, 62, ++state, title);
                } else {
                    openWebPage(url, getString(R.string.help));
                }
                break;

            case R.id.next_button:
                // Submission starts only when every option passes validation.
                if (validateInputs())
                    uploadAndSubmit();
                break;
        }
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        int errorCode;
        String errorMessage;

        try {
            switch (msg.what) {
                // 56 answers loadCertificateForm and 37 answers loadCertificateDetail, and both
                // carry the option list in the same shape.
                case 56:
                case 37:
                    clearActivityState();

                    errorCode = response.getErrorCode();
                    // On code 10000 the array replaces paramList, and an entry that fails to parse
                    // is logged and dropped so the rest still show; a null body keeps the old list
                    // and still refreshes.
                    if (errorCode == 10000) {
                        JSONArray dataArray = response.getBodyArray();
                        if (dataArray != null) {
                            paramList.clear();
                            for (int i = 0; i < dataArray.length(); i++) {
                                try {
                                    CertificateParam param = new CertificateParam(getActivity(), dataArray.getJSONObject(i));
                                    paramList.add(param);
                                } catch (Exception ex) {
                                    DsLog.logError(TAG, ex.toString());
                                }
                            }
                        }
                        refreshOptions();
                    } else {
                        // Any other code shows the message, and closing it leaves the screen since
                        // there is no form to show.
                        currentDialog = showRemindDialog(response.getMessage(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentDialog.dismiss();
                                goBack();
                            }
                        });
                    }
                    break;

                case 140000:
                    // Encode the pending images of one picture option at a time; the task re-posts this message when done
                    boolean uploadAndSubmit = true;
                    // For example, a grid with three photos has count 4 because its last cell is
                    // the add cell; while pictureUrls holds 0 entries the task starts, and after
                    // it adds 3 the sizes match and the loop moves to the next photo option.
                    for (int i = 0; i < paramList.size(); i++) {
                        CertificateParam param = paramList.get(i);
                        if (param.getType().equals("I")) {
                            // Each option's own row view holds its grid, so every photo option is
                            // checked against its own adapter.
                            GridView gridView = param.getView().findViewById(R.id.photos);
                            ImageGridAdapter adapter = (ImageGridAdapter) gridView.getAdapter();
                            if ((adapter.getCount() - 1) != param.getPictureUrls().size()) {
                                uploadAndSubmit = false;
                                ArrayList<Image> images = adapter.getImages();
                                new ImageDecodeTask(images).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                                // Only one task starts per pass, and its onPostExecute posts
                                // 140000 again, so photo options are encoded one after another.
                                break;
                            }
                        }
                    }

                    // Reached only when no photo option is pending; each option serializes itself
                    // in paramList order, and the answer returns with code 57.
                    if (uploadAndSubmit) {
                        JSONArray optionArray = new JSONArray();
                        for (int i = 0; i < paramList.size(); i++)
                            optionArray.put(paramList.get(i).toJson());
                        new ApiRequester(getActivity()).submitCertificateResource(handler, 57, ++state, title, optionArray);
                    }
                    break;

                case 57:
                    // Closes the dialog opened in uploadAndSubmit whatever the result.
                    progressDialog.dismiss();

                    errorCode = response.getErrorCode();
                    if (errorCode == 10000) {
                        Toast.makeText(getActivity(), getString(R.string.submit_success), Toast.LENGTH_LONG).show();
                        // RESULT_OK tells the launching activity the certificate was saved before
                        // the screen closes.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().onBackPressed();
                    } else {
                        errorMessage = response.getMessage();
                        showDialog(errorMessage);
                    }
                    break;

                case 62:
                    clearActivityState();

                    errorCode = response.getErrorCode();
                    if (errorCode == 10000) {
                        // A missing url yields an empty string, so nothing opens, and a relative
                        // path is prefixed with the server address.
                        url = JsonUtils.getString(response.getBody(), "url", "");
                        if (!TextUtils.isEmpty(url)) {
                            if (!url.startsWith("http"))
                                url = AppHelper.getServer(getActivity()) + url;
                            openWebPage(url, title);
                        }
                    } else {
                        errorMessage = response.getMessage();
                        showDialog(errorMessage);
                    }
                    break;
            }

        } catch (Exception ex) {
            // Any exception while handling a response is logged and swallowed, leaving the screen
            // as it was.
            DsLog.logError(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    private void loadCertificateForm() {
        // enableActivityFlag is paired with clearActivityState in the 56 response.
        enableActivityFlag();
        new ApiRequester(getActivity()).getCertificateParams(handler, 56, ++state, title);
    }

    private void loadCertificateDetail() {
        enableActivityFlag();
        // The stored content is fetched by the certificate's resource reference id and answered
        // with code 37.
        new ApiRequester(getActivity()).getUploadedCertificateContent(handler, 37, ++state, listData.getCertificateResourceRefId());
    }

    private void goBack() {
        getActivity().onBackPressed();
    }

    /**
     * Builds a row for date (P) and dropdown (D) options, showing the option's content as the
     * label and its text value; only a new form makes the row clickable. An exception is logged,
     * and whatever was built so far, possibly null, is returned.
     */
    private View createChooserView(final CertificateParam param) {
        View view = null;
        try {
            // The sizes below are measured against baseWidth, which is 720 in portrait and 1280
            // otherwise.
            int baseWidth = 720;
            view = inflater.inflate(R.layout.item_chooser_option, null, false);
            if (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                baseWidth = 1280;

            layoutView(baseWidth, view, R.id.item_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
            layoutView(baseWidth, view, R.id.label_textView, 140, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            layoutText(baseWidth, view, R.id.label_textView, 30, param.getContent());
            view.findViewById(R.id.label_textView).setSelected(true);

            layoutText(baseWidth, view, R.id.value_textView, 30, param.getTextValue());
            layoutView(baseWidth, view, R.id.right_arrow_imageView, 12, 22, 30, 0, 0, 0, 0, 0, 0, 0);
            if (listData == null) {
                view.findViewById(R.id.item_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView labelView = v.findViewById(R.id.label_textView);
                        if (labelView != null) {
                            String label = labelView.getText().toString();
                            final TextView valueView = v.findViewById(R.id.value_textView);
                            if (param.getType().equals("P")) {
                                showDatePicker(valueView);
                            } else if (param.getType().equals("D")) {
                                // A dropdown with no values opens nothing.
                                if (param.getValues().size() > 0) {
                                    currentDialog = showListDialog(getString(R.string.select_type),
                                            param.getValues(),
                                            new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // A null currentDialog means the list was already
                                                    // dismissed, so a late second tap is ignored.
                                                    if (currentDialog == null)
                                                        return;

                                                    // Only the shown value text changes here.
                                                    valueView.setText((CharSequence) param.getValues().get(position));
                                                    currentDialog.dismiss();
                                                    currentDialog = null;
                                                }
                                            });
                                }
                            }
                        }
                    }
                });
            }

        } catch (Exception ex) {
            DsLog.logError(TAG, "createChooserView, " + ex.toString());
        }

        return view;
    }

    /**
     * The grid the last photo source choice was made from; PhotoSourceClickListener sets it before
     * opening the album or camera, and onActivityResult adds the results to it.
     */
    GridView photoGrid;

    private void adjustPhotoGridHeight(View layout) {
        int baseWidth = 720;
        if (layout.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            baseWidth = 1280;
        GridView gridView = (GridView) layout.findViewById(R.id.photos);
        ImageGridAdapter adapter = (ImageGridAdapter) gridView.getAdapter();
        int photoCount = adapter.getCount();
        // Rows are the cell count divided by four and rounded up, and the height adds one gap
        // between each pair of rows; five cells give 2 rows and 2 * 168 + 6 = 342, measured
        // against baseWidth.
        int row = (photoCount / 4) + ((photoCount % 4 == 0) ? 0 : 1);
        int photoSide = 168;
        int photoSpace = 6;
        int height = row * photoSide + (row - 1) * photoSpace;
        DsLog.logInfo(TAG, "row = " + row + ", height = " + height);
        layoutView(baseWidth, layout, R.id.photos, 0, height, 14, 14, 14, 0, 0, 0, 0, 0);
    }

    private View createGridView(final CertificateParam param) {
        View view = null;
        try {
            int baseWidth = 720;
            view = inflater.inflate(R.layout.item_grid_view_option, null, false);
            if (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                baseWidth = 1280;

            TextView hintView = view.findViewById(R.id.hint_textView);
            // The hint appears only on a new form whose category has a non-empty hint.
            if (listData == null && categoryData != null) {
                if (!TextUtils.isEmpty(categoryData.getHint())) {
                    layoutView(baseWidth, view, R.id.hint_textView, 0, 0, 0, 0, 0, 0, 28, 27, 22, 27);
                    layoutText(baseWidth, view, R.id.hint_textView, 30, categoryData.getHint());
                    hintView.setVisibility(View.VISIBLE);
                }
            }

            GridView gridView = view.findViewById(R.id.photos);
            gridView.setNumColumns(4);
            // The row spacing matches the 6-unit gap that adjustPhotoGridHeight adds between rows.
            gridView.setVerticalSpacing(scaleToScreen(getResources(), 6, baseWidth));

            ImageGridAdapter photoAdapter;
            int photoLength = 168;
            // Read-only mode fills the grid from the stored picture urls, while a new form starts
            // with no images.
            if (listData != null) {
                photoAdapter = new ImageGridAdapter(getActivity(), param.getPictureUrls(), photoLength, false);
            } else {
                photoAdapter = new ImageGridAdapter(getActivity(), null, photoLength, true);
            }
            gridView.setAdapter(photoAdapter);

            gridView.setOnItemClickListener(new PhotoGridClickListener(this, gridView));

            // The height is fixed from the cell count now and again after each pick in
            // onActivityResult.
            adjustPhotoGridHeight(view);
        } catch (Exception ex) {
            DsLog.logError(TAG, "createGridView, " + ex.toString());
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Builds a text row whose field shows the current text value, or else a hint built from the
     * option's content; read-only mode disables editing.
     */
    private View createInputView(CertificateParam param) {
        View view = null;
        try {
            int baseWidth = 720;
            view = inflater.inflate(R.layout.item_input_option, null, false);
            if (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                baseWidth = 1280;

            layoutView(baseWidth, view, R.id.item_container, 0, 84, 0, 0, 0, 0, 28, 0, 22, 0);
            layoutView(baseWidth, view, R.id.label_textView, 140, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            layoutText(baseWidth, view, R.id.label_textView, 30, param.getContent());

            TextView labelView = view.findViewById(R.id.label_textView);
            labelView.setSelected(true);

            layoutView(baseWidth, view, R.id.value_editText, 0, 0, 150, 0, 0, 0, 0, 0, 0, 0);
            layoutText(baseWidth, view, R.id.value_editText, 30, param.getTextValue());

            EditText valueText = view.findViewById(R.id.value_editText);
            valueText.setHint(String.format(getString(R.string.certificate_content_hint), param.getContent()));

            if (listData != null)
                valueText.setEnabled(false);
        } catch (Exception ex) {
            DsLog.logError(TAG, "createInputView, " + ex.toString());
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Rebuilds every row in two passes: the first creates a view for each supported type and
     * stores it on its option, and the second adds the non-null views in list order.
     */
    private void refreshOptions() {
        optionContainer.removeAllViews();

        if (paramList.size() > 0) {
            View optionView;
            for (int i = 0; i < paramList.size(); i++) {
                CertificateParam param = paramList.get(i);

                if (param.getType().equals("D") || param.getType().equals("P")) {
                    optionView = createChooserView(param);
                } else if (param.getType().equals("T")) {
                    optionView = createInputView(param);
                } else if (param.getType().equals("I")) {
                    optionView = createGridView(param);
                } else {
                    continue;
                }
                param.setView(optionView);
            }

            for (int i = 0; i < paramList.size(); i++) {
                optionView = paramList.get(i).getView();
                if (optionView != null)
                    optionContainer.addView(optionView);
            }
        }

        // In a new form the submit area shows only when at least one row was added, and INVISIBLE
        // keeps its space in the layout.
        if (listData == null)
            findViewById(R.id.bottom_container).setVisibility(optionContainer.getChildCount() > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The picker opens on today's date, and the chosen date is written to the row's value text as
     * year-month-day with a zero-padded month and day.
     */
    public void showDatePicker(final TextView valueText) {
        Calendar c = Calendar.getInstance();

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                pickedYear = year;
                // DatePicker months are zero-based, so index 2 becomes 3 and is formatted as 03.
                pickedMonth = month + 1;
                pickedDay = dayOfMonth;

                // The fixed locale keeps the digits and format the same whatever the device
                // locale.
                String date = String.format(Locale.CHINA, "%d-%02d-%02d", pickedYear, pickedMonth, pickedDay);
                valueText.setText(date);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }

    /**
     * Stops at the first failing option, whose exception carries the message; the catch shows it
     * and returns false. An empty list, date options and unknown types all pass.
     */
    private boolean validateInputs() {
        boolean success = false;
        try {
            if (paramList.size() > 0) {
                for (int i = 0; i < paramList.size(); i++) {
                    CertificateParam param = paramList.get(i);
                    switch (param.getType()) {
                        case "D":
                            if (TextUtils.isEmpty(param.getTextValue()))
                                throw new Exception(String.format(getString(R.string.unselected_hint), param.getContent()));
                            break;
                        case "T":
                            if (TextUtils.isEmpty(param.getTextValue()))
                                throw new Exception(String.format(getString(R.string.certificate_content_hint), param.getContent()));
                            break;
                        case "I":
                            GridView gridView = param.getView().findViewById(R.id.photos);
                            ImageGridAdapter adapter = (ImageGridAdapter) gridView.getAdapter();
                            int count = adapter.getCount();
                            // A count of 1 means only the add cell is present, so the option has
                            // no photo.
                            if (count == 1)
                                throw new Exception(getString(R.string.image_view));
                            break;
                        case "P":
                            break;
                    }
                }
            }

            success = true;
        } catch (Exception ex) {
            showDialog(ex.getMessage());
        }

        return success;
    }

    private void updateNextButton() {
        int baseWidth = 720;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            baseWidth = 1280;
        // The button text size 34 and height 100 are measured against baseWidth.
        layoutText(baseWidth, rootView, R.id.next_button, 34, null);

        layoutView(baseWidth, rootView, R.id.next_button, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Replaces any leftover progress dialog, ignoring a failure to dismiss it, then posts 140000
     * to start the encode-and-submit loop in onResponse.
     */
    private void uploadAndSubmit() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ;
            }
        }
        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");

        handler.sendEmptyMessage(140000);
    }

    /**
     * Decodes, downsamples, rotates and Base64-encodes the images of one photo option off the UI
     * thread, appending one string to that option's pictureUrls for each image.
     */
    public class ImageDecodeTask extends AsyncTask<CertificateParam, Void, CertificateParam> {
        ArrayList<Image> images = new ArrayList<>();

        public ImageDecodeTask(ArrayList<Image> images) {
            this.images = images;
        }

        @Override
        protected CertificateParam doInBackground(CertificateParam... params) {
            // A null or empty list adds nothing.
            if (images != null && images.size() > 0) {
                Bitmap bitmap = null;
                Bitmap bitmap2 = null;
                for (int i = 0; i < images.size(); i++) {
                    try {
                        DsLog.logInfo(TAG, images.get(i).path);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A bounds-only decode fills in the image size and returns no bitmap, so
                        // the sample size can be chosen before the full decode.
                        options.inJustDecodeBounds = true;
                        bitmap = BitmapFactory.decodeFile(images.get(i).path, options);

                        int scale = BitmapSizing.roundToPowerOfTwo(
                                options,
                                -1,
                                1048576);
                        BitmapFactory.Options optionsReal = new BitmapFactory.Options();
                        // A sample size of 4, for example, decodes a 4000 by 3000 photo at 1000 by
                        // 750.
                        optionsReal.inSampleSize = scale;

                        bitmap2 = BitmapFactory.decodeFile(images.get(i).path, optionsReal);

                        Uri uri = Uri.fromFile(new File(images.get(i).path));
                        ExifInterface exif = new ExifInterface(uri.getPath());
                        // The EXIF orientation read from the file turns a photo stored sideways
                        // upright before encoding, and values other than 90, 180 and 270 leave it
                        // unrotated.
                        String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                        int rotationParam = 0;
                        if (rotationAmount.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                            rotationParam = 90;
                        } else if (rotationAmount.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                            rotationParam = 180;
                        } else if (rotationAmount.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                            rotationParam = 270;
                        }

                        if (rotationParam > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationParam);

                            // The matrix produces a rotated copy, so a 1000 by 750 image turned 90
                            // degrees becomes 750 by 1000.
                            bitmap2 = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                        }
                        params[0].getPictureUrls().add(ViewUtil.encodeBitmapToBase64(bitmap2));
                    } catch (Exception ex) {
                        DsLog.logError(TAG, ex.toString());
                        ex.printStackTrace();
                        // An image that cannot be encoded still counts, as an empty entry that is
                        // left out of the submitted option, so the grid is not encoded again.
                        params[0].getPictureUrls().add("");
                    } finally {
                        // Both bitmaps are recycled after each image to free memory before the
                        // next decode, and failures to recycle are ignored.
                        if (bitmap != null) {
                            try {
                                bitmap.recycle();
                            } catch (Exception ex) {
                                ;
                            }
                        }
                        if (bitmap2 != null) {
                            try {
                                bitmap2.recycle();
                            } catch (Exception ex) {
                                ;
                            }
                        }
                    }
                }
            }
            // The option is returned only so it reaches onPostExecute.
            return params[0];
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(CertificateParam resultList) {
            super.onPostExecute(resultList);
            // Re-posting 140000 makes onResponse check the photo options again and either start
            // the next task or submit.
            handler.sendEmptyMessage(140000);
        }
    }
}
