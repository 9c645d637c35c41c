/*
 * Shows one album's thumbnails in a three-column grid and uploads new photos into an album.
 * refresh requests the thumbnail list (what 11), and onResponse fills the adapter and toggles the
 * no-data view. A camera or picker result in onActivityResult either fetches the uploadable folder
 * list (what 12) or goes straight to uploading with cached folders. With exactly one target
 * folder, uploadImages opens a progress dialog and runs ImageEncodeTask, whose onPostExecute sends
 * the upload (what 13); with several, UploadImageFragment takes over with the images and folders.
 * A finished upload reloads this grid and sets MainActivity's upgrade mode, which AlbumFragment
 * checks in onResume to reload its folder list.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.AlbumFolder;
import com.belvivo.dataschool.data.AlbumThumb;
import com.belvivo.dataschool.data.FolderInfo;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Expects the arguments albumRefId, albumName and number; number is overwritten with the received
 * count after each thumbnail load.
 */
public class AlbumFolderFragment extends CommonFragment {
    private static final String TAG = AlbumFolderFragment.class.getSimpleName();

    private View noDataView = null;

    private RecyclerView recyclerView;
    private ThumbGridAdapter thumbAdapter = null;
    /**
     * Folders the user may upload into, filled by the what 12 response and cached so later uploads
     * skip that request; cleared only at the start of that response.
     */
    private ArrayList<AlbumFolder> albumFolders = new ArrayList<>();
    /**
     * Created by uploadImages and dismissed and nulled by the what 13 response.
     */
    ProgressDialog progressDialog;

    /**
     * Turns the picked images into a JSON array of Base64 strings off the main thread, then hands
     * it to the upload request; paths carries the target album ref id as its first element.
     */
    public class ImageEncodeTask extends AsyncTask<String, Void, JSONArray> {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Image> images = new ArrayList<>();

        public ImageEncodeTask(ArrayList<String> paths, ArrayList<Image> images) {
            this.paths = paths;
            this.images = images;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * An image that fails to decode, rotate or encode is logged and skipped, so the array can
         * hold fewer entries than there are images.
         */
        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray data = new JSONArray();

            for (int i = 0; i < images.size(); i++) {
                Bitmap bitmap = null;
                Bitmap scaled = null;
                try {
                    DsLog.logInfo(TAG, images.get(i).path);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // First pass reads only the dimensions into options; with inJustDecodeBounds
                    // set, decodeFile returns no bitmap, so bitmap stays null here.
                    options.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeFile(images.get(i).path, options);
                    // The sample size is derived from the measured bounds with a 1024 * 1024
                    // limit; in the second decode a value above 1 shrinks each side by that
                    // factor, so 4 turns a 4000x3000 file into a 1000x750 bitmap.
                    int sampleSize = BitmapSizing.roundToPowerOfTwo(options, -1, 1024 * 1024);
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = sampleSize;
                    scaled = BitmapFactory.decodeFile(images.get(i).path, options2);
                    ExifInterface exif = new ExifInterface(images.get(i).path);
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                    int rotationAngle = 0;
                    // EXIF orientation is read as a string, so each constant is compared in string
                    // form; any other value, including a missing tag or a mirrored orientation,
                    // leaves the angle at 0 and the bitmap unrotated.
                    if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientString))
                        rotationAngle = 90;
                    else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientString))
                        rotationAngle = 180;
                    else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientString))
                        rotationAngle = 270;
                    DsLog.logInfo(TAG, "orientation = " + rotationAngle);

                    if (rotationAngle > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationAngle);
                        // The rotated copy replaces scaled; for 90 or 270 degrees width and height
                        // swap, so a 1000x750 decode becomes 750x1000.
                        scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                    }

                    data.put(ViewUtil.encodeBitmapToBase64(scaled));
                } catch (Exception e) {
                    DsLog.logError(TAG, e.toString());
                    e.printStackTrace();
                } finally {
                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception e2) {
                        }
                    }
                    if (scaled != null) {
                        try {
                            scaled.recycle();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            // Request code 13 routes the upload response to onResponse, with a fresh state value
            // taken for this request.
            new ApiRequester(getActivity()).uploadAlbumImages(handler, 13, ++state, result, "Image", paths);
        }
    }

    /**
     * Replaces the main content with the folder chooser and adds it to the back stack so Back
     * returns to this grid; args carry the images and the folder list.
     */
    private void showUploadFragment(Bundle args) {
        Fragment fragment = new UploadImageFragment();
        fragment.setArguments(args);
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, fragment).addToBackStack("").commit();
    }

    /**
     * Uploads every image into one album; the progress dialog is created before the task starts
     * because the what 13 response dismisses it.
     */
    private void uploadImages(String albumRefId, ArrayList<Image> images) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(albumRefId);
        progressDialog = ProgressDialog.show(getActivity(), "上传中", "请稍候");
        ImageEncodeTask task = new ImageEncodeTask(paths, images);
        // The thread pool executor lets encoding run alongside other AsyncTasks instead of waiting
        // in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears pgyer mode first so onResume does not reload again, then requests thumbnails with 0
     * and number + 1; a number of 5 from the folder list sends 6.
     */
    private void refresh() {
        DsLog.logInfo(TAG, "refresh()");

        CommonActivity activity = (CommonActivity) getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setPgyerMode(false);
        }

        String albumRefId = getArguments().getString("albumRefId");
        int number = getArguments().getInt("number");
        DsLog.logInfo(TAG, "albumRefId = " + albumRefId + ", number = " + number);

        new ApiRequester(getActivity()).getThumbnailList(handler, 11, ++state,
                albumRefId, 0, number + 1);
    }

    /**
     * Scales views against a 720 design width in portrait and 1280 in any other orientation.
     */
    private void adjustLayout() {
        int design_width = 720;
        if (rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            design_width = 1280;
        layoutView(design_width, rootView, R.id.thumbs, 0, 0, 0, 0, 0, 0, 12, 10, 12, 10);
        layoutView(design_width, rootView, R.id.gallery_no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(design_width, rootView, R.id.gallery_no_data_textView, 45, null);
        layoutView(design_width, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    /**
     * Dispatches on msg.what: 11 loads thumbnails, 12 resolves the target folder, 13 finishes an
     * upload; an error code other than 10000 shows the server message and stops that case.
     */
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            JSONArray data = null;
            switch (msg.what) {
                case 11:
                    DsLog.logInfo(TAG, "REQUEST_ALBUMTHUMB");
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                        return;
                    }

                    try {
                        ArrayList<AlbumThumb> thumbList = new ArrayList<>();
                        data = response.getBodyArray();
                        // A null body is handled as an empty album, so the adapter is cleared and
                        // the no-data view appears.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                thumbList.add(new AlbumThumb(getContext(), data.getJSONObject(i)));
                            }
                        }

                        // Stores the received count back into the arguments so the next refresh
                        // asks for one more than the current total.
                        getArguments().putInt("number", thumbList.size());

                        thumbAdapter.setAlbums(thumbList);
                        noDataView.setVisibility((thumbAdapter.getThumbCount() == 0) ? View.VISIBLE : View.GONE);
                    } catch (JSONException e) {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                    }

                    break;
                case 13:
                    DsLog.logInfo(TAG, "REQUEST_UPLOADIMAGE");
                    // The dialog is closed before the error check so it also goes away when the
                    // upload fails.
                    progressDialog.dismiss();
                    progressDialog = null;
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                        return;
                    }
                    // Reloads this grid, then sets upgrade mode so AlbumFragment reloads its
                    // folder list when it resumes.
                    refresh();
                    CommonActivity activity = (CommonActivity) getActivity();
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).setUpgradeMode(true);
                    }
                    break;
                case 12:
                    DsLog.logInfo(TAG, "REQUEST_UPLOADABLEFOLDER");
                    // Called before the error check, so it runs for failed responses too.
                    clearActivityState();
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                        return;
                    }
                    data = response.getBodyArray();
                    // A null body ends here and leaves the cached folders as they were.
                    if (data == null)
                        return;
                    albumFolders.clear();
                    // A folder entry that fails to parse is logged and skipped; the remaining
                    // entries still load.
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            FolderInfo info = new FolderInfo(data.getJSONObject(i));
                            albumFolders.addAll(info.getAlbumFolders());
                        } catch (JSONException e) {
                            DsLog.logError(TAG, e.toString());
                            e.printStackTrace();
                        }
                    }
                    // One folder uploads directly, using the images carried in the request
                    // message; several open the chooser with that same bundle plus the folders; no
                    // folders does nothing.
                    if (albumFolders.size() == 1) {
                        ArrayList<Image> images = msg.getData().getParcelableArrayList(Image.class.getName());
                        uploadImages(albumFolders.get(0).getAlbumRefId(), images);
                    } else if (albumFolders.size() > 0) {
                        Bundle args = msg.getData();
                        args.putParcelableArrayList(AlbumFolder.class.getSimpleName(), albumFolders);
                        showUploadFragment(args);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onInitViews() {
        // Upload and capture buttons appear only when the school profile allows uploads.
        String albumName = getArguments().getString("albumName");
        if (AppHelper.getSchoolProfile(getActivity()).canUpload()) {
            setTitleBar(true, albumName, getString(R.string.upload), getString(R.string.capture));
        } else {
            setTitleBar(true, albumName, null);
        }
        recyclerView.setAdapter(thumbAdapter);
        adjustLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Image> images = null;
            Bundle args = new Bundle();
            // Request 601 takes the single temp photo file if it exists; 600 takes the list in the
            // images extra; any other code leaves images null and nothing is sent.
            if (requestCode == 601) {
                File file = AppHelper.getTempPhotoFile();
                if (file != null && file.exists()) {
                    images = new ArrayList<>();
                    images.add(new Image(0, null, file.getAbsolutePath(), true));
                }
            } else if (requestCode == 600) {
                if (data != null)
                    images = data.getParcelableArrayListExtra("images");
            }
            if (images != null && images.size() > 0) {
                args.putParcelableArrayList(Image.class.getName(), images);

                // Without cached folders, the images travel in the message data to the what 12
                // response, which takes the same one-or-many branch as below.
                if (albumFolders.size() == 0) {
                    // get uploadable folders
                    enableActivityFlag();
                    Message msg = Message.obtain();
                    msg.what = 12;
                    msg.arg1 = ++state;
                    msg.setData(args);
                    new ApiRequester(getActivity()).getUploadFolderList(handler, msg);
                } else if (albumFolders.size() == 1) {
                    uploadImages(albumFolders.get(0).getAlbumRefId(), images);
                } else {
                    args.putParcelableArrayList(AlbumFolder.class.getSimpleName(), albumFolders);
                    showUploadFragment(args);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                openAlbum(6);
                break;
            case R.id.title_right_second_btn:
                openCamera();
                break;
            default:
                // Grid cells are identified by the thumbnail view's tag; the tapped thumb's album
                // ref id is searched in the adapter's list to find the index GalleryFragment opens
                // at.
                View thumbnailView = v.findViewById(R.id.thumbnail);
                if (thumbnailView != null) {
                    AlbumThumb thumb = (AlbumThumb) thumbnailView.getTag();
                    ArrayList<AlbumThumb> albumThumbs = thumbAdapter.getAlbums();
                    for (int i = 0; i < albumThumbs.size(); i++) {
                        if (albumThumbs.get(i).getAlbumRefId().equals(thumb.getAlbumRefId())) {
                            CommonActivity activity = (CommonActivity) getActivity();
                            if (activity != null) {
                                Bundle args = new Bundle();
                                args.putParcelableArrayList("thumbs", thumbAdapter.getAlbums());
                                args.putString("album", getArguments().getString("albumRefId"));
                                args.putInt("index", i);
                                Fragment fragment = new GalleryFragment();
                                fragment.setArguments(args);
                                if (activity instanceof MainActivity)
                                    ((MainActivity) activity).showFragment(fragment, null,
                                            true, GalleryFragment.class.getSimpleName());
                            }
                            // Stops at the first match, so a repeated ref id opens at the earlier
                            // index.
                            break;
                        }
                    }
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_albumfolder, container, false);

        String albumName = getArguments().getString("albumName");
        if (AppHelper.getSchoolProfile(getActivity()).canUpload()) {
            setTitleBar(true, albumName, getString(R.string.upload), getString(R.string.capture));
        } else {
            setTitleBar(true, albumName, null);
        }

        noDataView = findViewById(R.id.no_data_container);

        recyclerView = (RecyclerView) findViewById(R.id.thumbs);
        // An adapter that already holds thumbs is kept when the view is recreated, so returning
        // from the back stack shows them without a new request; a missing or empty adapter is
        // replaced and refresh runs.
        if (thumbAdapter == null || thumbAdapter.getThumbCount() == 0) {
            thumbAdapter = new ThumbGridAdapter(this, null);
            refresh();
        }
        // Three columns; the adapter also gets the manager, shows headers for empty sections and
        // has selection turned off.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        thumbAdapter.setLayoutManager(manager);
        thumbAdapter.shouldShowHeadersForEmptySections(true);
        thumbAdapter.setSelectable(false);
        recyclerView.setAdapter(thumbAdapter);

        adjustLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DsLog.logInfo(TAG, "onResume()");
        CommonActivity activity = (CommonActivity) getActivity();
        if (activity instanceof MainActivity
                && ((MainActivity) activity).isPgyerMode()) {
            refresh();
        }
    }
}
