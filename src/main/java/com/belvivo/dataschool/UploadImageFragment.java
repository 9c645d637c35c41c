/*
 * Lets the user tick album folders and then uploads a set of images to them. Folders and images
 * arrive as fragment arguments, and a nested adapter shows the folders with checkboxes that flip
 * each folder's selected flag. Submitting collects the album ref ids of the selected folders,
 * shows a progress dialog and starts EncodeImagesTask. That task decodes, downsamples, rotates and
 * Base64-encodes every image on a background thread, then sends them with the ids through
 * ApiRequester. The reply arrives in onResponse with what 13, which clears the selection, closes
 * the dialog and leaves the screen.
 */
package com.belvivo.dataschool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.AlbumFolder;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UploadImageFragment extends CommonFragment {
    private static final String TAG = UploadImageFragment.class.getSimpleName();
    /**
     * Replaced in onCreateView by the argument list. The adapter and the submit handler read the
     * same objects, so the selection flags set in rows are what submit sees.
     */
    private ArrayList<AlbumFolder> albumFolders = new ArrayList<>();
    /**
     * Every image in this list is encoded and uploaded, whichever folders are chosen.
     */
    private ArrayList<Image> images;
    private ListView albumListView;
    /**
     * Created on submit and dismissed in onResponse; while the upload runs it keeps the screen on.
     */
    ProgressDialog progressDialog;

    public UploadImageFragment() {
    }

    @Override
    public void onResponse(Message msg, HttpResponse httpResponse) {
        // 13 is the what code that EncodeImagesTask passes to uploadAlbumImages, so only the
        // upload reply is handled here.
        if (msg.what == 13) {
            CommonActivity activity = (CommonActivity) getActivity();
            if (activity instanceof MainActivity) {
                MainActivity a = (MainActivity) activity;
                a.setPgyerMode(true);
                a.setUpgradeMode(true);
            }
            // Selection is cleared on the shared AlbumFolder objects before going back, so they
            // end up unselected.
            if (albumFolders != null)
                for (AlbumFolder albumFolder : albumFolders) {
                    albumFolder.setSelected(false);
                }
            progressDialog.dismiss();
            progressDialog = null;
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onInitViews() {
        // When an adapter exists, sets it on the list again, which makes the ListView drop and
        // rebuild its row views.
        ListAdapter lsAdapter = albumListView.getAdapter();
        if (lsAdapter != null) {
            albumListView.setAdapter(lsAdapter);
        }
        setTitleBar(true, "", getString(R.string.submit));
    }

    @Override
    public void onClick(View arg0) {
        super.onClick(arg0);
        switch (arg0.getId()) {
            // Marks every folder as selected, then redraws the rows so the checkboxes show it.
            case R.id.title_right_second_btn:
                if (albumFolders != null)
                    for (AlbumFolder albumFolder : albumFolders) {
                        albumFolder.setSelected(true);
                    }
                ((AlbumFolderAdapter)(albumListView.getAdapter())).notifyDataSetChanged();
                break;
            // Submit: when no folder is selected, nothing is sent and no dialog appears.
            case R.id.title_right_btn:
                ArrayList<String> albumRefIds = new ArrayList<>();
                for (AlbumFolder albumFolder : albumFolders) {
                    if (albumFolder.isSelected())
                        albumRefIds.add(albumFolder.getAlbumRefId());
                }
                if (albumRefIds.size() > 0) {
                    progressDialog = ProgressDialog.show(getActivity(),"上传中","请稍候");
                    progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
                    // instead of queueing behind them on the default serial executor.
                    new EncodeImagesTask(albumRefIds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Fresco has to be initialized before inflating layouts that contain SimpleDraweeView,
        // which is why this comes first.
        Fresco.initialize(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_uploadimage, container, false);
        albumListView = (ListView) findViewById(R.id.albumlist);
        // The argument keys are the simple class name of AlbumFolder and the fully qualified class
        // name of Image. The caller must store the lists under exactly these keys.
        albumFolders = getArguments().getParcelableArrayList(AlbumFolder.class.getSimpleName());
        images = getArguments().getParcelableArrayList(Image.class.getName());
        AlbumFolderAdapter lsAdapter = new AlbumFolderAdapter(getActivity(), albumFolders);
        albumListView.setAdapter(lsAdapter);

        setTitleBar(true, "", getString(R.string.submit));
        return rootView;
    }

    /**
     * Holds the selected album ref ids (in paths) for the upload call; the images themselves come
     * from the fragment's images list.
     */
    public class EncodeImagesTask extends AsyncTask<String, Void, JSONArray> {
        ArrayList<String> paths = new ArrayList<>();
        public EncodeImagesTask(ArrayList<String> albumRefIds) {
            paths = albumRefIds;
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray jsonArray = new JSONArray();
            // Each image is handled on its own. A failure is logged and that image is left out, so
            // the array can hold fewer strings than there are images, with the rest in the same
            // order as images.
            for (int i = 0; i < images.size(); i++) {
                Bitmap bitmap = null;
                Bitmap rotatedBitmap = null;
                try {
                    DsLog.logInfo(TAG, images.get(i).path);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // This first decode reads only the image's dimensions into options and returns
                    // no pixels; those dimensions feed the sample-size calculation below.
                    options.inJustDecodeBounds = true;
                    bitmap = BitmapFactory.decodeFile(images.get(i).path, options);

                    int width = BitmapSizing.roundToPowerOfTwo(options, -1, 1024 * 1024);

                    //Decode bitmap with inSampleSize set
                    options = new BitmapFactory.Options();
                    // inSampleSize shrinks the decode; for example, a value of 4 decodes a 4000 by
                    // 3000 photo as 1000 by 750.
                    options.inSampleSize = width;
                    rotatedBitmap = BitmapFactory.decodeFile(images.get(i).path, options);

                    ExifInterface exif = new ExifInterface(images.get(i).path);
                    String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    int orientation = 0;
                    // The EXIF orientation values for 90, 180 and 270 degree rotation map to that
                    // angle. Any other value, including a missing tag, leaves the bitmap
                    // unrotated.
                    if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientString)) {
                        orientation = 90;
                    } else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientString)) {
                        orientation = 180;
                    } else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientString)) {
                        orientation = 270;
                    }
                    DsLog.logInfo(TAG,"orientation = " + orientation);
                    if (orientation > 0) {
                        Matrix rotationMatrix = new Matrix();
                        rotationMatrix.postRotate(orientation);

                        // createBitmap with the matrix returns a new, rotated bitmap; for example,
                        // a 1000 by 750 source at 90 degrees gives 750 by 1000. That new bitmap is
                        // what gets encoded and later recycled.
                        rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), rotationMatrix, true);
                    }

                    jsonArray.put(ViewUtil.encodeBitmapToBase64(rotatedBitmap));
                } catch (Exception e) {
                    DsLog.logError(TAG,e.toString());
                    e.printStackTrace();
                } finally {
                    // Recycling runs on both the success and the failure path, after the encoded
                    // value, if any, has been added to the array.
                    if (bitmap != null)
                        try {
                            bitmap.recycle();
                        } catch (Exception e) {
                        }
                    if (rotatedBitmap != null) {
                        try {
                            rotatedBitmap.recycle();
                        } catch (Exception e) {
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
        protected void onPostExecute(JSONArray imageString) {
            super.onPostExecute(imageString);
            // Runs on the main thread once every image has been processed. The array, the stored
            // ref ids and the handler go to ApiRequester, whose reply comes back to onResponse
            // with what 13. The inherited state counter is pre-incremented for each upload.
            new ApiRequester(getActivity()).uploadAlbumImages(
                    handler, 13, ++state, imageString, "Image", paths);
        }
    }

    private class AlbumFolderAdapter extends BaseAdapter {
        private List<AlbumFolder> list;
        private LayoutInflater flater;

        public class AlbumViewHolder {
            TextView titleView;
            TextView summaryView;
            SimpleDraweeView thumbnail;
            CheckBox checkBox;
        }

        public AlbumFolderAdapter(Context context, List<AlbumFolder> dataList) {
            this.flater = LayoutInflater.from(context);
            this.list = dataList;
        }

        /**
         * Uses the same reference width as the other lists (720 in portrait, 1280 otherwise).
         * Thumbnail 120, title text 32, summary text 26, checkbox 80 and row height 170 are design
         * units scaled against it.
         */
        private void adjustItemLayout(View convertView) {
            int orientation = rootView.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                width = 1280;
            }
            layoutView(width, convertView, R.id.thumbnail,
                    120 ,120,20,0,20,0,0,0,0,0);
            layoutText(width, convertView, R.id.title,32,null);
            layoutText(width, convertView,R.id.content,26,null);
            layoutView(width, convertView,R.id.content,0,0,0,10,0,0,0,0,0,0);
            layoutView(width, convertView,R.id.checkBox,80,80,0,0,0,0,20,20,20,20);
            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.height = scaleToScreen(getResources(), 170, width);
            convertView.setLayoutParams(layoutParams);
        }

        @Override
        public int getCount() {
            return null == list ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return this.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AlbumViewHolder holder;
            if (convertView == null) {
                convertView = flater.inflate(R.layout.cell_upload, parent, false);
                holder = new AlbumViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.summaryView = (TextView) convertView.findViewById(R.id.content);
                holder.thumbnail = (SimpleDraweeView) convertView.findViewById(R.id.thumbnail);
                holder.checkBox=(CheckBox) convertView.findViewById(R.id.checkBox);
                // The listener is attached once for each inflated row and reads the position from
                // the checkbox tag at click time, because a recycled row later shows a different
                // position. It flips the folder's selected flag without a redraw, since the
                // checkbox already shows the new state.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = (int)v.getTag();
                        DsLog.logInfo(TAG, "onClick, i = "+i);
                        list.get(i).setSelected(!list.get(i).isSelected());
                    }
                });
                adjustItemLayout(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder) convertView.getTag();
            }
            AlbumFolder item = list.get(position);
            holder.titleView.setText(item.getAlbumName());
            // folderlist_summary is a format string filled in with the folder's number.
            holder.summaryView.setText(String.format(getString(R.string.folderlist_summary), item.getNumber()));
            // The thumbnail string is parsed as a URI and loaded by Fresco.
            holder.thumbnail.setImageURI(Uri.parse(item.getThumbnail()));
            holder.checkBox.setChecked(item.isSelected());
            // Refreshing the tag on every bind keeps the click listener pointed at the folder this
            // row currently shows.
            holder.checkBox.setTag(position);
            return convertView;
        }
    }
}
