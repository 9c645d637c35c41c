/*
 * Shows one folder of server-side documents as a swipe-to-refresh list. From it the user can open
 * a document, create a sub-folder, delete an entry by swiping, or upload picked files and images.
 * Opening a document downloads it into a per-document local directory and hands it to an external
 * viewer. Every server call goes through ApiRequester with a 'what' code (50 list, 51 create
 * folder, 52 upload, 53 delete), and onResponse handles each reply by updating the adapter and the
 * empty-state view. Tapping a folder row pushes a new instance of this fragment with that folder
 * entity as an argument, so folderEntity sets both the title and the parent id sent with list,
 * create and upload requests.
 */
package com.belvivo.dataschool;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.data.DocumentUpload;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.FileDownloader;
import com.darsh.multipleimageselect.models.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDocFragment extends CommonFragment {
    static final String TAG = CloudDocFragment.class.getSimpleName();
    private RecyclerView recyclerView = null;
    private CloudDocDeleteAdapter adapter = null;
    /**
     * Set when a delete is confirmed and read in the 53 response to find the row to remove,
     * because the row's position may have changed by then.
     */
    private DocumentDocsEntity deletingDoc = null;
    private SwipeController swipeController = null;
    private LinearLayout noDataLayout = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * True while a list request (what 50) is outstanding, so refreshList sends only one at a time;
     * it is reset only in the 50 branch of onResponse.
     */
    private boolean loading = false;
    /**
     * The single dialog this fragment tracks. Confirmation callbacks check it for null and clear
     * it, so a second tap on the same dialog sends nothing.
     */
    private Dialog currentDialog = null;
    /**
     * Null at the top level, where an empty string is sent as the parent id; otherwise it is the
     * folder this instance lists and uploads into.
     */
    private DocumentDocsEntity folderEntity = null;
    /**
     * Shared by the download and upload flows. Each flow dismisses it and sets it to null when it
     * ends; uploads are dismissed in the 52 branch of onResponse.
     */
    ProgressDialog progressDialog = null;

    /**
     * Picks a MIME type and a "no viewer" message from the suffix of the lowercased document name.
     * For example, "Plan.PDF" becomes "plan.pdf" and maps to application/pdf. It then offers every
     * installed viewer except this app through a chooser.
     */
    private void openFile(DocumentDocsEntity docsEntity, String filePath) {
        String mimeType = null;
        String errorMsg = null;
        String docFileName = docsEntity.getDocumentName().toLowerCase();
        if (docFileName.endsWith("doc") || docFileName.endsWith("docx") || docFileName.endsWith("dot") || docFileName.endsWith("dotx")) {
            mimeType = "application/msword";
            errorMsg = String.format(getString(R.string.error_no_support_app_example_wps), "DOC");
        } else if (docFileName.endsWith("ppt") || docFileName.endsWith("pptx")) {
            mimeType = "application/vnd.ms-powerpoint";
            errorMsg = String.format(getString(R.string.error_no_support_app_example_wps), "PPT");
        } else if (docFileName.endsWith("xls") || docFileName.endsWith("xlsx")) {
            mimeType = "application/vnd.ms-excel";
            errorMsg = String.format(getString(R.string.error_no_support_app_example_wps), "XLS");
        } else if (docFileName.endsWith("pdf")) {
            mimeType = "application/pdf";
            errorMsg = String.format(getString(R.string.error_no_support_app_example_wps), "PDF");
        } else if (docFileName.endsWith("jpg")) {
            mimeType = "image/jpg";
            errorMsg = String.format(getString(R.string.error_no_support_app), "JPG");
        } else if (docFileName.endsWith("png")) {
            mimeType = "image/png";
            errorMsg = String.format(getString(R.string.error_no_support_app), "PNG");
        } else if (docFileName.endsWith("bmp")) {
            mimeType = "image/bmp";
            errorMsg = String.format(getString(R.string.error_no_support_app), "BMP");
        } else if (docFileName.endsWith("gif")) {
            mimeType = "image/gif";
            errorMsg = String.format(getString(R.string.error_no_support_app), "GIF");
        } else if (docFileName.endsWith("txt")) {
            mimeType = "text/plain";
            errorMsg = String.format(getString(R.string.error_no_support_app_example_wps), "TXT");
        } else if (docFileName.endsWith("htm") || docFileName.endsWith("html")) {
            mimeType = "text/html";
            errorMsg = String.format(getString(R.string.error_no_support_app), "TXT");
        }

        // A name with none of the listed suffixes leaves mimeType null, and the user only sees the
        // unknown-format dialog.
        DsLog.logInfo(TAG, "openFile, mimeType = " + mimeType);
        if (mimeType == null) {
            showDialog(getString(R.string.unknown_file_format));
            return;
        }

        boolean isStartOK = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = new File(filePath);
            Uri uriFile = null;
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uriFile = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getPackageName() + ".fileprovider", file);
            } else {
                uriFile = Uri.fromFile(file);
            }
            intent.setDataAndType(uriFile, mimeType);
            PackageManager packageManager = getActivity().getPackageManager();
            // Resolves viewers for the real URI and type. Each is wrapped in its own explicit
            // intent so the chooser can show it with its own label and icon.
            List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
            if (!infoList.isEmpty()) {
                // Offer every matching viewer except this app itself in the chooser
                List<Intent> openIntents = new ArrayList<Intent>();
                for (ResolveInfo info : infoList) {
                    if (getActivity().getPackageName().equals(info.activityInfo.packageName)) {
                        continue;
                    } else {
                        DsLog.logInfo(TAG, info.activityInfo.packageName);
                    }

                    Intent openIntent = new Intent(Intent.ACTION_VIEW);
                    openIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    openIntent.setDataAndType(uriFile, mimeType);
                    openIntent.setPackage(info.activityInfo.packageName);
                    openIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    // Each explicit intent needs its own read grant, because the flag set on the
                    // query intent is not carried over.
                    if (Build.VERSION.SDK_INT >= 24) {
                        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    openIntents.add(new LabeledIntent(openIntent, info.activityInfo.packageName, info.loadLabel(packageManager), info.icon));
                }
                // The first viewer becomes the chooser's main target, and the remaining ones go
                // into EXTRA_INITIAL_INTENTS so that all of them are listed.
                Intent chooser = Intent.createChooser(openIntents.remove(0), getString(R.string.select_open_app));
                if (chooser != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, openIntents.toArray(new Parcelable[]{}));
                    try {
                        startActivity(chooser);
                        isStartOK = true;
                    } catch (ActivityNotFoundException ex) {

                    }
                }
            }

            // Reached with isStartOK false when no activity matched or startActivity threw
            // ActivityNotFoundException; the type-specific message is shown.
            if (!isStartOK) {
                showDialog(errorMsg);
            }
        } catch (Exception e) {
            // Any other exception, such as the FileProvider rejecting the path, is only logged.
            DsLog.logError(TAG, "openWordFile fail, " + filePath + ", " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The added trailing separator stops sibling names from matching. For example, base
     * "/d/12/" does not prefix "/d/123/a.pdf". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * refId and the document name come from list entries. Both checks must pass: the per-document
     * directory stays under AppHelper.getDocDir(), and the file stays inside that directory. A
     * name such as "../x" resolves out of docDir and is rejected.
     */
    private boolean isDocPathValid(File docDir, File file) {
        File baseDir = new File(AppHelper.getDocDir() + "/");
        return isInsideDir(baseDir, docDir) && isInsideDir(docDir, file);
    }

    /**
     * Caches each document at getDocDir()/refId/name. An existing copy is opened at once unless
     * isRedownload is set. Otherwise the file is fetched on a new thread while a progress dialog
     * is shown, and it is opened after success.
     */
    private void downloadFile(final DocumentDocsEntity documentDocsEntity, boolean isRedownload) {
        final String fullDirName = AppHelper.getDocDir() + "/" + documentDocsEntity.getRefId();
        File docDir = new File(fullDirName);
        File toFile = new File(fullDirName, documentDocsEntity.getDocumentName());
        // The path is checked before mkdirs, so an invalid entry creates no directory and shows
        // the not-found message.
        if (!isDocPathValid(docDir, toFile)) {
            DsLog.logError(TAG, "downloadFile, invalid document path, " + toFile.getPath());
            showDialog(getString(R.string.download_fail_file_not_found));
            return;
        }
        if (!docDir.exists()) {
            docDir.mkdirs();
        }
        if (isRedownload || !toFile.exists()) {
            // A non-cancelable horizontal bar from 0 to 100 keeps the screen on until one of the
            // listener callbacks dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.file_downloading));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.show();

            // FileDownloader.download is called on its own thread. Each callback switches to the
            // UI thread before it touches the dialog or opens the file.
            new Thread(new Runnable() {
                public void run() {
                    FileDownloader.getInstance().download(documentDocsEntity.getDocumentPath(), fullDirName,
                            documentDocsEntity.getDocumentName(), new FileDownloader.DownloadListener2() {
                                @Override
                                public void onSuccess() {
                                    DsLog.logInfo(TAG, "onDownloadSuccess");
                                    Activity activity = getActivity();
                                    // A null activity means the fragment is detached, so the
                                    // callback's UI work is skipped.
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            progressDialog = null;

                                            // The existence check is repeated before opening,
                                            // since success does not by itself prove the file is
                                            // at this path.
                                            File file = new File(fullDirName, documentDocsEntity.getDocumentName());
                                            if (file.exists()) {
                                                openFile(documentDocsEntity, file.getAbsolutePath());
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onProgress(final int progress) {
                                    DsLog.logInfo(TAG, "onDownloading, " + progress);
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The progress value is passed through as is, so it is
                                            // expected to be on the dialog's 0 to 100 scale.
                                            progressDialog.setProgress(progress);
                                        }
                                    });
                                }

                                @Override
                                public void onError(final Exception e) {
                                    DsLog.logError(TAG, "onDownloadFailed, " + e.toString());
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                            showDialog(getString(R.string.download_fail_file_not_found));
                                        }
                                    });
                                }
                            });
                }
            }).start();
        } else {
            openFile(documentDocsEntity, toFile.getAbsolutePath());
        }
    }

    /**
     * Replaces any progress dialog still showing, swallowing a failed dismiss, then starts the
     * file upload task. THREAD_POOL_EXECUTOR runs it alongside other AsyncTasks instead of queuing
     * it on the serial default. The dialog is dismissed when the 52 response arrives.
     */
    private void uploadFiles(ArrayList<String> files) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new FileUploadTask(files).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles request code 608, raised by the permission dialog in onClick. If every permission
     * was granted, the file picker opens with a limit of 6 files. Otherwise the CommonFragment
     * settings path is taken.
     */
    private void handlePermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isAllGranted = isAllGranted(permissions, grantResults);
        DsLog.logInfo(TAG, "handleFilePermissionResult, isAllGranted = " + isAllGranted);
        if (isAllGranted) {
            droidninja.filepicker.FilePickerBuilder fp = droidninja.filepicker.FilePickerBuilder.getInstance();
            fp.setMaxCount(6);
            fp.pickFile(this);
        } else {
            openAppSettingsIfDenied(permissions);
        }
    }

    /**
     * Same sequence as uploadFiles, but the task decodes, rotates and encodes the selected images
     * before sending.
     */
    private void uploadImages(ArrayList<Image> images) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
            }
        }
        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new ImageUploadTask(images).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The entity is captured at swipe time. After confirmation it is stored in deletingDoc and a
     * delete with what 53 is sent for its refId and type.
     */
    private void confirmDelete(final int position) {
        final DocumentDocsEntity documentDocsEntity = adapter.getItems().get(position);
        currentDialog = showDialog(String.format(getString(R.string.delete_confirm), documentDocsEntity.getDocumentName()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null check makes a repeated click a no-op, because the first click
                        // clears currentDialog.
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                            currentDialog = null;
                            enableActivityFlag();
                            deletingDoc = documentDocsEntity;
                            new ApiRequester(getActivity())
                                    .deleteTeacherDocument(handler, 53, ++state, position, documentDocsEntity.getRefId(), documentDocsEntity.getType());
                        }
                    }
                }
                , null);
    }

    /**
     * The finally block clears the reference even when isShowing or dismiss throws, for example
     * after the window is gone.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            } catch (Exception ex) {

            } finally {
                currentDialog = null;
            }
        }
    }

    /**
     * Requests the current folder's entries as what 50. If a request is already pending, the call
     * is ignored.
     */
    private void refreshList() {
        if (loading) {
            return;
        }
        loading = true;
        // setRefreshing is posted rather than called directly so that it runs after the layout is
        // attached, which matters when this is called from onCreateView.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        new ApiRequester(getActivity())
                .getTeacherDocumentDocs(handler, 50, ++state, (folderEntity != null ? folderEntity.getRefId() : ""));
    }

    private void setupNoDataView() {
        // A reference unit of 1280 in landscape and 720 in portrait is passed, together with fixed
        // size values, to the CommonFragment layout helpers for the empty-state text and image.
        int unit = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        layoutView(
                unit,
                rootView, R.id.no_data_textView,
                0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(unit, rootView, R.id.no_data_textView, 45, null);

        layoutView(
                unit,
                rootView, R.id.no_data_imageView,
                258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    /**
     * Dispatches on the request code. Any error code other than 10000 shows the server message.
     * Exceptions from any branch, such as a missing progress dialog, are only logged.
     */
    @Override
    public void onResponse(Message paramMessage, HttpResponse response) {
        try {
            switch (paramMessage.what) {
                case 50:
                    clearActivityState();
                    loading = false;
                    // On failure the previous items stay in the adapter, and the refresh spinner
                    // and empty view are still updated below.
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        ArrayList<DocumentDocsEntity> results = new ArrayList<DocumentDocsEntity>();
                        JSONArray jsonArray = JsonUtils.getJSONArray(response.getBody(), "DocumentDocsEntity");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // An entry that fails to parse is logged and skipped, so one bad
                                // object does not drop the rest of the list.
                                try {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    DocumentDocsEntity documentDocsEntity = new DocumentDocsEntity(jsonObject);
                                    results.add(documentDocsEntity);
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        }
                        adapter.setItems(results);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    noDataLayout.setVisibility((adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
                    break;
                // A new folder is not inserted locally; success reloads the whole list, and
                // activity state is cleared when that 50 reply arrives.
                case 51:
                    if (response.getErrorCode() != 10000) {
                        clearActivityState();
                        showDialog(response.getMessage());
                    } else {
                        refreshList();
                    }
                    break;
                case 52:
                    // The upload progress dialog is dismissed whatever the outcome; success shows
                    // a toast and reloads the list.
                    progressDialog.dismiss();
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.upload_success), Toast.LENGTH_LONG).show();
                        refreshList();
                    }
                    break;
                case 53:
                    clearActivityState();
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                        // The deleted document's row is removed without reloading the list; if a
                        // reload already dropped it, nothing is removed.
                        int position = adapter.getItems().indexOf(deletingDoc);
                        if (position >= 0) {
                            adapter.getItems().remove(position);
                            adapter.notifyItemRemoved(position);
                        }
                        // The empty view is re-evaluated in case the deleted row was the last one.
                        noDataLayout.setVisibility((adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
                    }
                    break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }
    }

    /**
     * Re-applies the title and rebinds the adapter. The title is the folder's name inside a
     * folder, otherwise the "Title" argument.
     */
    @Override
    public void onInitViews() {
        String title = (folderEntity != null
                ? folderEntity.getDocumentName()
                : getArguments().getString("Title"));
        setTitleBar(true, title, getString(R.string.new_draft));

        recyclerView.setAdapter(adapter);
        setupNoDataView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 233 and 234 both end in uploadFiles with path lists read from different
        // extras. An empty selection sends nothing. Each branch returns, so only one code is
        // handled.
        if (requestCode == 233) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> photos = new ArrayList<>();
                photos.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                if (photos.size() > 0) {
                    uploadFiles(photos);
                }
            }
            return;
        }
        if (requestCode == 234) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> photos = new ArrayList<>();
                photos.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                if (photos.size() > 0) {
                    uploadFiles(photos);
                }
            }
            return;
        }
        // Request code 600 delivers Image parcelables, which go through uploadImages.
        if (requestCode == 600) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                uploadImages(data.getParcelableArrayListExtra("images"));
            }
            return;
        }
    }

    /**
     * The title bar's right button opens a list built from R.array.cloud_new_array. Index 0 asks
     * for a folder name, index 1 opens the file picker once storage read permission is held, and
     * any other index opens the album with a limit of 6.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                ArrayList<String> arrayList = new ArrayList<>();
                String[] values = getResources().getStringArray(R.array.cloud_new_array);
                for (int i = 0; i < values.length; i++) {
                    arrayList.add(values[i]);
                }
                currentDialog = showListDialog(getString(R.string.new_draft), arrayList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        if (currentDialog == null) {
                            return;
                        }
                        currentDialog.dismiss();
                        currentDialog = null;
                        if (position == 0) {
                            String[] values = getResources().getStringArray(R.array.cloud_new_array);
                            showDialog(values[0], null, getString(R.string.input_folder_name_hint), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // The code uses the which argument as the id of the dialog's
                                    // input view.
                                    EditText contentView = (EditText) ((Dialog) dialog).findViewById(which);
                                    final String name = contentView.getText().toString();
                                    // With an empty name the dialog is not dismissed and nothing
                                    // is sent, so the user can keep typing. A non-empty name
                                    // creates the folder under the current parent as what 51.
                                    if (!TextUtils.isEmpty(name)) {
                                        InputMethodManager imm = (InputMethodManager)
                                                getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                                        dialog.dismiss();

                                        enableActivityFlag();
                                        new ApiRequester(getActivity())
                                                .createTeacherDocument(handler, 51, ++state, name, (folderEntity != null ? folderEntity.getRefId() : ""));
                                    }
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    EditText contentView = (EditText) ((Dialog) dialog).findViewById(which);
                                    InputMethodManager imm = (InputMethodManager)
                                            getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
                                    dialog.dismiss();
                                }
                            });
                        } else if (position == 1) {
                            ArrayList<String> permissionArray = new ArrayList<>();
                            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            // Without READ_EXTERNAL_STORAGE, only permissions missing on API 23
                            // and above are requested, through a dialog with request code 608.
                            // Below API 23 the list stays empty and nothing is shown.
                            if (checkPermissions(permissionArray)) {
                                droidninja.filepicker.FilePickerBuilder fp = droidninja.filepicker.FilePickerBuilder.getInstance();
                                fp.setMaxCount(6);
                                fp.pickFile(CloudDocFragment.this);
                            } else {
                                ArrayList<String> rationaleArray = new ArrayList<String>();
                                for (String permission : permissionArray) {
                                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
                                        rationaleArray.add(permission);
                                    }
                                }
                                if (!rationaleArray.isEmpty()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        showPermissionDialog(getString(R.string.permission_beacon_tips), rationaleArray, 608).show();
                                    }
                                }
                            }
                        } else {
                            openAlbum(6);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Builds the list, swipe-to-delete and pull-to-refresh. The adapter is created only once per
     * fragment instance, so when the view is rebuilt, for example after returning from the back
     * stack, its items are kept and no reload is started.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_cloud_doc, container, false);
        folderEntity = getArguments().getParcelable(DocumentDocsEntity.class.getSimpleName());
        recyclerView = (RecyclerView) findViewById(R.id.doc_list_recyclerView);
        if (adapter == null) {
            adapter = new CloudDocDeleteAdapter();
            adapter.setItemClickListener(new CloudDocDeleteAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    DocumentDocsEntity entity = adapter.getItems().get(position);
                    // An entity whose type equals this literal is opened as a nested
                    // CloudDocFragment. The new fragment gets the entity and the same "Title"
                    // argument, and is added to the back stack so that Back returns to this
                    // folder. Any other entity is downloaded or opened.
                    if (entity.getType().equals("文件夹")) {
                        Bundle args = new Bundle();
                        args.putParcelable(DocumentDocsEntity.class.getSimpleName(), entity);
                        args.putString("Title", getArguments().getString("Title"));
                        Fragment fragment = new CloudDocFragment();
                        fragment.setArguments(args);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.content_main, fragment)
                                .addToBackStack(null)
                                .commit();
                    } else {
                        downloadFile(entity, false);
                    }
                }
            });
            // A long press offers a re-download only when the document is already cached. A
            // missing local file or an invalid path does nothing.
            adapter.setItemLongClickListener(new CloudDocDeleteAdapter.ItemLongClickListener() {
                @Override
                public void onItemLongClick(View view, int position) {
                    final DocumentDocsEntity entity = adapter.getItems().get(position);
                    String fullDirName = AppHelper.getDocDir() + "/" + entity.getRefId();
                    File docDir = new File(fullDirName);
                    File file = new File(fullDirName, entity.getDocumentName());
                    if (!isDocPathValid(docDir, file)) {
                        return;
                    }
                    if (!docDir.exists()) {
                        docDir.mkdirs();
                    }

                    if (file.exists()) {
                        dismissDialog();
                        currentDialog = showRemindDialog(String.format(getString(R.string.confirm_re_download), entity.getDocumentName()), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismissDialog();
                                downloadFile(entity, true);
                            }
                        });
                    }
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Swiping a row reveals a delete action that leads to confirmDelete. The item decoration
        // forwards onDraw so that the controller can paint that action under the swiped row.
        swipeController = new SwipeController(getContext(), new SwipeListener() {
            @Override
            public void onDelete(int position) {
                DsLog.logInfo(TAG, "onRightClicked = " + position);
                confirmDelete(position);
            }
        }, getString(R.string.delete), 4);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);

        noDataLayout = (LinearLayout) findViewById(R.id.no_data_container);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");

                refreshList();
            }
        });
        // An empty adapter shows the empty view and starts the first load; a kept adapter with
        // items is shown as is.
        if (adapter.getItemCount() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            refreshList();
        } else {
            noDataLayout.setVisibility(View.GONE);
        }

        String title = (folderEntity != null
                ? folderEntity.getDocumentName()
                : getArguments().getString("Title"));
        setTitleBar(true, title, getString(R.string.new_draft));
        setupNoDataView();

        return rootView;
    }

    /**
     * Only request code 608 is handled here; all others go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 608:
                handlePermissionResult(permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Turns each selected image into a JSON upload entry. Each image is decoded with downsampling,
     * turned upright from its EXIF orientation, encoded as JPEG and then as Base64. An image that
     * fails is logged and left out.
     */
    public class ImageUploadTask extends AsyncTask<String, Void, JSONArray> {
        ArrayList<Image> images = new ArrayList<Image>();

        public ImageUploadTask(ArrayList<Image> images) {
            this.images = images;
        }

        /**
         * Returns the text after the last '/', such as "a.jpg" for "/sdcard/DCIM/a.jpg", or null
         * when the path has no slash.
         */
        private String extractFileName(String path) {
            String nameString = null;
            int i = path.lastIndexOf('/');
            if (i != -1) {
                nameString = path.substring(i + 1);
            }
            DsLog.logInfo(TAG, "getFileName = " + nameString);
            return nameString;
        }

        /**
         * Compresses the whole bitmap into memory at JPEG quality 100. Base64.DEFAULT then adds
         * line breaks every 76 characters. The full string is logged at verbose level.
         */
        public String encodeBitmap(Bitmap bitmap) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            String base64 = Base64.encodeToString(b, Base64.DEFAULT);
            if (base64 != null) {
                DsLog.logVerbose(TAG, "encodeTobase64Jpg = " + base64);
            }
            try {
                baos.close();
            } catch (Exception ex) {

            }
            return base64;
        }

        @Override
        protected JSONArray doInBackground(String... strings) {
            JSONArray jsonArray = new JSONArray();
            if (images != null && images.size() > 0) {
                for (int i = 0; i < images.size(); i++) {
                    Bitmap bmp = null;
                    Bitmap scaleBmp = null;
                    try {
                        DsLog.logInfo(TAG, images.get(i).path);
                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                        // With inJustDecodeBounds only the size fields of bmOptions are filled and
                        // decodeFile returns null, so this pass costs no pixel memory.
                        bmOptions.inJustDecodeBounds = true;
                        bmp = BitmapFactory.decodeFile(images.get(i).path, bmOptions);

                        // The sample size comes from those bounds with a limit of 1024*1024 given
                        // to BitmapSizing. Fresh options are then used so that the second decode
                        // loads real pixels.
                        int sampleSize = BitmapSizing.roundToPowerOfTwo(bmOptions, -1, 1024 * 1024);
                        bmOptions = new BitmapFactory.Options();
                        bmOptions.inSampleSize = sampleSize;
                        scaleBmp = BitmapFactory.decodeFile(images.get(i).path, bmOptions);

                        Uri uri = Uri.fromFile(new File(images.get(i).path));
                        ExifInterface exif = new ExifInterface(uri.getPath());
                        String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        int rotate = 0;
                        // Only the 90, 180 and 270 rotation tags are handled. Any other value,
                        // including a missing tag, leaves the image as decoded.
                        if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientation)) {
                            rotate = 90;
                        } else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientation)) {
                            rotate = 180;
                        } else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientation)) {
                            rotate = 270;
                        }
                        if (rotate > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotate);
                            // createBitmap with the rotation matrix returns a new, rotated bitmap,
                            // which replaces scaleBmp for encoding.
                            scaleBmp = Bitmap.createBitmap(scaleBmp, 0, 0, scaleBmp.getWidth(), scaleBmp.getHeight(), matrix, true);
                        }
                        jsonArray.put(new DocumentUpload("图片", extractFileName(images.get(i).path), encodeBitmap(scaleBmp)).toJson());
                    } catch (Exception ex) {
                        DsLog.logError(TAG, ex.toString());
                        ex.printStackTrace();
                    } finally {
                        if (bmp != null) {
                            try {
                                bmp.recycle();
                            } catch (Exception ex) {
                            }
                        }
                        if (scaleBmp != null) {
                            try {
                                scaleBmp.recycle();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
            return jsonArray;
        }

        /**
         * Runs on the UI thread and sends the array as what 52 to the current folder, using empty
         * id and name at the top level, even if no image could be encoded.
         */
        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            new ApiRequester(getActivity())
                    .uploadTeacherFiles(handler, 52, ++state, (folderEntity != null ? folderEntity.getRefId() : ""), (folderEntity != null ? folderEntity.getDocumentName() : ""), jsonArray);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Reads each picked file fully into memory in 8 KB chunks and adds it as a Base64 upload entry
     * named by the file's last path segment. A file that cannot be opened is logged and skipped.
     */
    public class FileUploadTask extends AsyncTask<String, Void, JSONArray> {
        private ArrayList<String> files = null;

        public FileUploadTask(ArrayList<String> files) {
            this.files = files;
        }

        @Override
        protected JSONArray doInBackground(String... strings) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < files.size(); i++) {
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(files.get(i));
                    byte[] buffer = new byte[8192];
                    int n;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        while ((n = inputStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, n);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    byte[] docBuffer = bos.toByteArray();
                    File file = new File(files.get(i));
                    jsonArray.put(new DocumentUpload("文件", file.getName(), Base64.encodeToString(docBuffer, Base64.DEFAULT)).toJson());
                } catch (Exception ex) {
                    DsLog.logError(TAG, ex.toString());
                    ex.printStackTrace();
                } finally {
                    // The stream is closed in finally so it is released whether or not the read or
                    // encoding succeeded.
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return jsonArray;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            new ApiRequester(getActivity())
                    .uploadTeacherFiles(handler, 52, ++state, (folderEntity != null ? folderEntity.getRefId() : ""), (folderEntity != null ? folderEntity.getDocumentName() : ""), jsonArray);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
