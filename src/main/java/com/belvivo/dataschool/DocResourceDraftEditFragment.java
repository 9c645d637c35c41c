/*
 * Edits a document-resource draft as an ordered list of content items: title at index 0, tag at
 * index 1, then text and image items, kept in draftItems and shown through DraftRecyclerAdapter.
 * Users add photos from the album or camera, pick a tag from the passed-in list, and delete items;
 * a deleted item between two texts merges them. Submitting runs a loop. ImageCompressTask encodes
 * up to four local images and uploads them (request 32), and the response swaps their paths for
 * returned URLs. This repeats until no local image is left, then the final draft is sent (request
 * 31). A draft id in the arguments first loads its saved content (request 30).
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.ContentItem;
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
import org.json.JSONException;
import org.json.JSONObject;

public class DocResourceDraftEditFragment extends CommonFragment {
    private final static String TAG = DocResourceDraftEditFragment.class.getSimpleName();

    private RecyclerView contentRecyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    // Item types: 101 title, 102 tag, 0 text, 100 local image, 1 uploaded image
    private volatile ArrayList<ContentItem> draftItems = new ArrayList<>();
    /**
     * Tag choices from the "Tags" argument, offered by the tag item's click dialog.
     */
    private ArrayList<String> tags = null;
    /**
     * Server id of the draft; null until given in the arguments or returned by the picture upload
     * response, and required before the final submit.
     */
    private volatile String draftRefId = null;

    /**
     * Kept so the list dialog's item click can dismiss the dialog that opened it.
     */
    private Dialog currentDialog = null;

    /**
     * Scans in list order and stops at the first item still holding a local file path, which means
     * another upload round is needed.
     */
    private boolean hasLocalImage()
    {
        boolean local_image = false;
        for(ContentItem item : draftItems)
        {
            if(item.getType() == 100)
            {
                local_image = true;
                break;
            }
        }
        DsLog.logInfo(TAG, "hasLocalImage() = " + local_image);
        return local_image;
    }
    /**
     * Checks only the fixed first two items, title then tag, and shows the hint text of the first
     * empty one as the dialog message.
     */
    private boolean validateInput()
    {
        boolean result = true;
        try {
            if(draftItems.get(0).getContent().length() == 0)
                throw new Exception(getString(R.string.draft_title_hint));

            if(draftItems.get(1).getContent().length() == 0)
                throw new Exception(getString(R.string.draft_tag_select));
        }
        catch (Exception e)
        {
            result = false;
            showDialog(e.getMessage());
        }
        return result;
    }
    private void adjustLayoutSizes()
    {
        // Design width handed to layoutView: 720 in portrait, 1280 in any other orientation.
        int baseWidth = 720;
        if(rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            baseWidth = 1280;

        layoutView(baseWidth, rootView,
                R.id.toolbar_container,
                0,
                0, 0, 0, 0,
                0,
                20, 20,
                20, 20);

        findViewById(R.id.photo_imageView).setOnClickListener(this);
        layoutView(baseWidth, rootView, R.id.photo_imageView, 80, 80, 0, 0 ,0, 0, 0,0, 0, 0);

        layoutView(baseWidth, rootView,
                R.id.content_recyclerView,
                0, 0, 0, 0, 0,
                122, 0, 0,
                 0, 0);
    }
    /**
     * Sends only text and uploaded-image items with non-empty content, in list order; title and
     * tag go as separate arguments, and any item still at type 100 is left out.
     */
    private void submitDraft()
    {
        JSONArray arrContents = new JSONArray();
        for(ContentItem item : draftItems)
        {
            if((item.getType() == 0 || item.getType() == 1) &&
                    TextUtils.isEmpty(item.getContent()) == false)
                arrContents.put(item.toJson());
        }
        // The reply comes back to onResponse under what 31.
        new ApiRequester(getActivity()).uploadFinalDraft(handler, 31,
                ++state,
                draftItems.get(0).getContent(),   //标题
                draftRefId,  //资料编号
                arrContents, //内容
                draftItems.get(1).getContent());  //标签
    }
    private void startCompressImages()
    {
        new ImageCompressTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        switch (msg.what) {
            // Adds an image named in the message data, with the same placement rule used in
            // onActivityResult.
            case 99999:
                clearActivityState();
                Bundle msgData = msg.getData();

                ContentItem imgItem = new ContentItem(100, null);
                imgItem.setContent(msgData.getString("FileName"));

                int lastOne = draftItems.size() - 1;
                // If the list ends in an empty text item, the image goes just before it. Otherwise
                // the image is appended with a fresh empty text after it, so the list always ends
                // in text to type into.
                if(draftItems.get(lastOne).getContent().length() == 0)
                {
                    draftItems.add(lastOne, imgItem);
                }
                else {
                    draftItems.add(imgItem);
                    draftItems.add(new ContentItem(0, ""));
                }
                break;
            case 30:
                clearActivityState();
                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                    return;
                }
                // Loaded content is inserted after title and tag, before the empty text seeded in
                // onCreateView.
                draftItems.get(0).setContent(JsonUtils.getString(response.getBody(), "Title", ""));
                JSONArray arrContents = JsonUtils.getJSONArray(response.getBody(), "Data");
                if (arrContents == null)
                    return;

                // Walks the array from the end and inserts each at index 2, so the final order
                // matches the server. For example, [textA, img] becomes [title, tag, textA, img,
                // ""]. Entries that fail to parse are skipped.
                for(int i=arrContents.length()-1; i>=0; i--) {
                    JSONObject item;
                    try {
                        item = arrContents.getJSONObject(i);
                        ContentItem contentItem = new ContentItem(item);
                        draftItems.add(2, contentItem);
                    } catch (Exception e) {}
                }
                // Drops the seeded trailing empty text when loaded content already ends in text.
                // For [img, textB] the list [title, tag, img, textB, ""] loses its last item;
                // after an image the empty text stays.
                if(draftItems.get(draftItems.size() - 2).getType() == 0)
                    draftItems.remove(draftItems.size() - 1);
                break;
            case 31:
                clearActivityState();
                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                    return;
                }
                // Final submit succeeded; the hosting activity closes with RESULT_OK.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                return;
            case 32:
                // On success the busy state is kept, since another upload round or the submit
                // follows at once.
                if (response.getErrorCode() != 10000) {
                    clearActivityState();
                    showDialog(response.getMessage());
                    return;
                }
                // Stored on every picture upload reply, so the first round gives a new draft its
                // id.
                draftRefId = JsonUtils.getString(response.getBody(), "APPDocResourceDraftRefId", null);
                JSONArray images = JsonUtils.getJSONArray(response.getBody(), "PicturesUrl");
                if(images != null && images.length() > 0)
                {
                    // The i-th returned URL goes to the i-th item still typed 100, matching the
                    // order ImageCompressTask encoded them in.
                    int idx = 0;
                    for(ContentItem item : draftItems)
                    {
                        if(item.getType() == 100)
                        {
                            JSONObject jObject = null;
                            try {
                                jObject = images.getJSONObject(idx);
                            }
                            catch(JSONException e)
                            {
                                DsLog.logError(TAG, e.toString());
                            }
                            finally {
                                // Runs in finally, so the item is marked uploaded even when the
                                // JSON entry cannot be read.
                                item.setType(1);
                                item.setContent(JsonUtils.getString(jObject, "PictureUrl", ""));
                                idx ++;
                                // Stops once URLs run out; later local images stay at type 100 for
                                // the next round.
                                if(idx >= images.length())
                                    break;
                            }
                        }
                    }
                }
                // Local images left means another round. With six images, the first round uploads
                // four, the second uploads two, then the draft is submitted.
                if(hasLocalImage())
                    startCompressImages();
                else
                    submitDraft();
                return;

            default:
                return;
        }
        // Reached only by the cases that break (99999 and 30); every other path returns first.
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onInitViews() {
        // Repeats the adapter, title bar and layout setup done in onCreateView.
        contentRecyclerView.setAdapter(adapter);

        Boolean showAction = true;
        setTitleBar(showAction, getArguments().getString("Title"),
                getString(R.string.submit));
        adjustLayoutSizes();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DsLog.logInfo(TAG, "requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Image> images = null;
            // Camera result: the photo taken is at the app's temporary photo path.
            if(requestCode == 601)
            {
                File path = AppHelper.getTempPhotoFile();
                if(path != null && path.exists())
                {
                    // Renamed to a timestamped name under the app directory so the next capture
                    // does not overwrite it; the item refers to the new path.
                    File destFile = new File(AppHelper.getAppDir() + Calendar.getInstance().getTimeInMillis() + ".jpg");
                    path.renameTo(destFile);
                    images = new ArrayList<>();
                    // Wrapped as an Image so camera and album results share the loop below.
                    images.add(new Image((long) 0, null, destFile.getAbsolutePath(), true));
                }
                else
                    return;
            }
            else if (requestCode == 600 && null != data)
                images = data.getParcelableArrayListExtra("images");

            // Each picked path becomes a local image item placed by the same rule as in onResponse
            // case 99999.
            if(images != null && images.size() > 0) {
                for (int idx = 0; idx < images.size(); idx++) {
                    ContentItem imgItem = new ContentItem(100, null);
                    imgItem.setContent(images.get(idx).path);

                    int lastOne = draftItems.size() - 1;
                    if (draftItems.get(lastOne).getContent().length() == 0) {
                        draftItems.add(lastOne, imgItem);
                    } else {
                        draftItems.add(imgItem);
                        draftItems.add(new ContentItem(0, ""));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                hideSoftKeyboard();
                if(validateInput()) {
                    enableActivityFlag();
                    // A new draft has no id yet, so it goes through one picture upload even with
                    // no local images. The empty array sent then only gets back an id, and the
                    // reply moves straight to submitDraft.
                    if(draftRefId == null || hasLocalImage())
                        startCompressImages();
                    else
                        submitDraft();
                }

                break;
            case R.id.dummy_view:
                // Focuses the last text item and shows the keyboard; any exception is ignored, so
                // a missing row view leaves nothing focused.
                try {
                    for(int i=draftItems.size()-1; i>=0; i--)
                    {
                        if(draftItems.get(i).getType() == 0)
                        {
                            EditText lastEditText = (EditText) contentRecyclerView.getChildAt(i).findViewById(R.id.item_eidtText);
                            lastEditText.requestFocus();
                            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(lastEditText, InputMethodManager.SHOW_IMPLICIT);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {}
                break;
            case R.id.photo_imageView:
                ArrayList<String> photo_from = new ArrayList<>();
                String[] photo_from_array = getResources().getStringArray(R.array.photo_from_array);
                for (int i = 0; i < photo_from_array.length; i++)
                    photo_from.add(photo_from_array[i]);

                hideSoftKeyboard();
                // Position 0 opens the album; any other position opens the camera.
                currentDialog = showListDialog(getString(R.string.photo_select),
                        photo_from,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                currentDialog.dismiss();
                                currentDialog = null;

                                if (position == 0)
                                    openAlbum(6);
                                else
                                    openCamera();
                            }
                        });

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_doc_resource_draft_edit, container, false);
        findViewById(R.id.dummy_view).setOnClickListener(this);
        // Read before the adapter is built, because its tag click handler uses this list.
        tags = getArguments().getStringArrayList("Tags");
        draftRefId = getArguments().getString("APPDocResourceDraftRefId");
        // Loading is only requested when the list is still empty, so items kept from an earlier
        // view are not duplicated.
        if(draftRefId != null && draftItems.size() == 0) {
            enableActivityFlag();
            new ApiRequester(getActivity()).getDraftContent(handler, 30,
                    ++state, draftRefId);
        }

        // Seeds title, tag (from the "Tag" argument, or empty) and one empty text. This runs even
        // while a load is pending, and the loaded items are later inserted before that text.
        if(draftItems.size() == 0) {
            draftItems.add(new ContentItem(101, ""));
            draftItems.add(new ContentItem(102, getArguments().getString("Tag") == null ?
                    "" : getArguments().getString("Tag")));
            draftItems.add(new ContentItem(0, ""));
        }

        contentRecyclerView = (RecyclerView) findViewById(R.id.content_recyclerView);
        contentRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(getActivity()));
        // One dp of space under each row, via VerticalSpaceItemDecoration.
        contentRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(ViewUtil.dpToPx(getResources(), 1)));
        adapter = new DraftRecyclerAdapter(getActivity(), draftItems, new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // With no tags the click does nothing.
                if(tags.size() > 0)
                {
                    currentDialog = showListDialog(getString(R.string.draft_tag_select),
                            tags,
                            new AdapterView.OnItemClickListener()
                            {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    currentDialog.dismiss();
                                    draftItems.get(1).setContent(tags.get(position));
                                    adapter.notifyDataSetChanged();
                                }
                            });
                }
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The view's tag is used as the list index of the item to delete.
                final int position = (int)v.getTag();
                int lastIndex = position - 1;
                int nextIndex = position + 1;
                DsLog.logInfo(TAG, "lastIndex = " + lastIndex + ", nextIndex = " + nextIndex);

                // Only an item with a neighbour on both sides can merge its neighbours.
                if(lastIndex >= 0 && nextIndex < draftItems.size())
                {
                    ContentItem lastItem = draftItems.get(lastIndex);
                    ContentItem nextItem = draftItems.get(nextIndex);
                    // Two texts would touch after the deletion, so the next one's text is appended
                    // to the previous one after a newline. [title, tag, "a", img, "b"] with img at
                    // 3 deleted becomes [title, tag, "a\nb"].
                    if(lastItem.getType() == 0 && nextItem.getType() == 0)
                    {
                        if(nextItem.getContent().length() > 0)
                        {
                            lastItem.setContent(lastItem.getContent() + "\n" + nextItem.getContent());
                            DsLog.logInfo(TAG, "lastItem.getContent() = " + lastItem.getContent());
                        }
                        // The higher index is removed first, so position still points at the item
                        // to delete.
                        draftItems.remove(nextIndex);
                    }
                }

                 draftItems.remove(position);
                 adapter.notifyDataSetChanged();
            }
        });

        contentRecyclerView.setAdapter(adapter);
        Boolean showAction = true;
        setTitleBar(showAction, getArguments().getString("Title"), getString(R.string.submit));
        adjustLayoutSizes();
        return rootView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        public VerticalSpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Only the bottom is offset, giving a fixed gap between rows and none above the first.
            outRect.bottom = spacing;
        }
    }

    public class ImageCompressTask extends AsyncTask<String,  Void, JSONArray>
    {
        @Override
        protected JSONArray doInBackground(String... params) {
            JSONArray arr = new JSONArray();
            for(int i=0; i<draftItems.size(); i++)
            {
                // At most four images per round; the rest are picked up by later rounds, driven
                // from onResponse case 32.
                if(arr.length() == 4)
                    break;

                ContentItem item = draftItems.get(i);
                if(item.getType() == 100)
                {
                    Bitmap bmpIn = null;
                    Bitmap bmpOut = null;
                    try {
                        DsLog.logInfo(TAG, item.getContent());
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // First pass reads only the image bounds, without pixels, to choose a
                        // sample size.
                        options.inJustDecodeBounds = true;

                        bmpIn = BitmapFactory.decodeFile(item.getContent(), options);
                        // The chosen power-of-two sample size makes the second decode load a
                        // scaled-down bitmap.
                        options.inSampleSize = BitmapSizing.roundToPowerOfTwo(options,
                                -1, 1048576);
                        options.inJustDecodeBounds = false;
                        bmpIn = BitmapFactory.decodeFile(item.getContent(), options);

                        Uri uri = Uri.fromFile(new File(item.getContent()));
                        ExifInterface ei = new ExifInterface(uri.getPath());
                        String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
                        int rotationAngle = 0;
                        // EXIF orientation tags for 90, 180 and 270 degrees are undone by rotating
                        // the pixels; any other value leaves the image as decoded.
                        if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(orientString)) rotationAngle = 90;
                        else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(orientString)) rotationAngle = 180;
                        else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(orientString)) rotationAngle = 270;

                        if(rotationAngle > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationAngle);
                            // The rotated copy is encoded instead of the decoded bitmap.
                            bmpOut = Bitmap.createBitmap(bmpIn, 0, 0, bmpIn.getWidth(), bmpIn.getHeight(), matrix, true);
                            arr.put(ViewUtil.encodeBitmapToBase64(bmpOut));
                        }
                        else
                            arr.put(ViewUtil.encodeBitmapToBase64(bmpIn));
                    }
                    catch(Exception e)
                    {
                        DsLog.logError(TAG, e.toString());
                        e.printStackTrace();
                        // An image that cannot be encoded is marked uploaded with empty content,
                        // so it is left out of later rounds and of the submitted draft.
                        item.setType(1);
                        item.setContent("");
                    }
                    finally {
                        // Both bitmaps are recycled in their own guarded blocks, so a failure in
                        // one still lets the other be freed.
                        try {
                            if (bmpIn != null)
                                bmpIn.recycle();
                        }
                        catch (Exception e) {}

                        try {
                            if (bmpOut != null)
                                bmpOut.recycle();
                        }
                        catch (Exception e) {}

                    }
                }
            }
            return arr;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            // Runs on the UI thread; draftRefId may still be null on a new draft's first round,
            // and the reply reaches onResponse case 32.
            new ApiRequester(getActivity()).uploadDraftPictures(handler, 32,
                    ++state,
                    draftRefId,  //资料编号
                    jsonArray);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
