/*
 * Binds the list of ShakeListItem objects that ShakeFragment loads to fixed-size grid cells, each
 * with a title, an image decoded at cell size and a selection marker. The fragment replaces the
 * list through setItems and reads it back through getItems to show the chosen item, so both share
 * the same list object; a null list counts as empty.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.ShakeListItem;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class ShakeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = ShakeListAdapter.class.getSimpleName();

    private CommonFragment fragment;

    private ArrayList<ShakeListItem> items;
    /**
     * Position whose marker is shown; -1 matches no position, so no cell is marked. Changing it
     * does not notify the view, so the change shows on the next bind.
     */
    private volatile int selectedPosition = -1;

    private int imageWidth = 0,imageHeight=0;

    public ShakeListAdapter(CommonFragment fragment, ArrayList<ShakeListItem> items){
        super();
        this.fragment = fragment;
        this.items = items;

        // 150 scaled from a 720 reference, the same size the holder gives the image view, so
        // images decode at their displayed size.
        imageWidth = ViewUtil.scaleToScreen(fragment.getResources(), 150, 720);
        imageHeight = ViewUtil.scaleToScreen(fragment.getResources(), 150, 720);
    }

    /**
     * Replaces the list reference and redraws every cell; a null list leaves the grid empty.
     */
    public void setItems(ArrayList<ShakeListItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int index){
        this.selectedPosition = index;
    }
    public ArrayList<ShakeListItem> getItems(){
        return items;
    }

    @Override
    public int getItemCount() {
        DsLog.logInfo(TAG, "getItemCount = " + (items == null? 0 : items.size()));
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DsLog.logInfo(TAG, "onBindViewHolder, position = " + position);

        // Assumes a non-null list, which holds because getItemCount reports 0 when the list is
        // null.
        ShakeListItem item = items.get(position);

        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        viewHolder.nameView.setText(item.getTitle());

        ImageRequest imgRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getImage()))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(false)
                .setResizeOptions(new ResizeOptions(imageWidth, imageHeight))
                .build();

        // Reusing the holder's old controller lets Fresco swap the request on a recycled cell.
        AbstractDraweeController raeController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imgRequest)
                .setOldController(viewHolder.picView.getController())
                .build();
        viewHolder.picView.setController(raeController);

        viewHolder.picView.setTag(item);
        viewHolder.rootView.setTag(Integer.valueOf(position));
        // Every bind resets the marker, so a recycled cell never keeps another position's marker.
        viewHolder.selectedView.setVisibility(selectedPosition==position ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        DsLog.logInfo(TAG, "onCreateViewHolder, viewType = " + viewType);

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_shake, viewGroup, false);
        return new ItemViewHolder(view, fragment);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView selectedView;
        public SimpleDraweeView picView;
        public TextView nameView;

        /**
         * Sizes are always computed against the 720 reference, whatever the orientation: a 220 by
         * 220 cell with 15 padding on each side, around a 150 image and marker.
         */
        public ItemViewHolder(View view, CommonFragment fragment) {
            super(view);

            this.rootView = view;

            picView = (SimpleDraweeView)view.findViewById(R.id.pic_imageView);
            nameView = (TextView)view.findViewById(R.id.name_textView);
            selectedView = (ImageView)view.findViewById(R.id.selected_imageView);

            final int resolution = 720;

            ViewUtil.setViewLayout(resolution,view,R.id.pic_imageView,150,150,0,0,0,0,0,0,0,0);
            ViewUtil.setTextViewText(resolution,view,R.id.name_textView,30,null);
            ViewUtil.setViewLayout(resolution,view,R.id.selected_imageView,150,150,0,0,0,0,0,0,0,0);

            // The cast holds because inflating with the RecyclerView as parent gives the view
            // params generated by that RecyclerView.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();

            layoutParams.width = ViewUtil.scaleToScreen(view.getResources(), 220, resolution);
            layoutParams.height = ViewUtil.scaleToScreen(view.getResources(), 220, resolution);

            view.setLayoutParams(layoutParams);

            int hpadding = ViewUtil.scaleToScreen(view.getResources(), 15, resolution);
            int vpadding = ViewUtil.scaleToScreen(view.getResources(), 15, resolution);
            view.setPadding(hpadding, vpadding, hpadding, vpadding);
        }
    }
}
