/*
 * Feeds a sectioned RecyclerView of album thumbnails. The constructor and setAlbums group the flat
 * list into albumsByDate, and each section-indexed callback walks that map's key set to the
 * section-th key. Section count is the map size, item counts are group sizes, headers show the key
 * text, and items load their thumbnail through Fresco at a fixed square size. Sections follow
 * HashMap iteration order rather than sorted dates, while thumbs in a section keep their input
 * order.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.AlbumThumb;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups album thumbnails into sections keyed by getCreateTime(), one section per distinct key.
 */
public class ThumbGridAdapter extends SectionedRecyclerViewAdapter<SectionedViewHolder> {
    private CommonFragment fragment;
    /**
     * Keeps the list reference passed in; getAlbums and getThumbCount read it directly.
     */
    private ArrayList<AlbumThumb> albums = new ArrayList<>();
    /**
     * Maps each createTime key to its thumbs in the order they were encountered.
     */
    private HashMap<String, ArrayList<AlbumThumb>> albumsByDate =
            new HashMap<String, ArrayList<AlbumThumb>>();
    /**
     * cellWidth is a fixed 232 at the 720 reference width; cellHeight is derived from it in the
     * constructor.
     */
    private int cellWidth, cellHeight;
    private boolean selectable;

    public ThumbGridAdapter(CommonFragment fragment, ArrayList<AlbumThumb> albums) {
        this.fragment = fragment;
        this.albums = albums;

        // A null or empty list leaves the map empty, which gives zero sections.
        if (null != this.albums && this.albums.size() > 0) {
            for (AlbumThumb a : this.albums) {
                ArrayList<AlbumThumb> group = this.albumsByDate.get(a.getCreateTime());

                // 用一个hash来存储日期的数据，以方便在展示的时候将数据按日期分组
                if (null == group) {
                    group = new ArrayList<AlbumThumb>();
                    group.add(a);
                    this.albumsByDate.put(a.getCreateTime(), group);
                } else {
                    group.add(a);
                }
            }
        }

        //设置GridView图片的宽度
        this.cellWidth = 232;
        // Scales cellWidth with ViewUtil.scaleToScreen against the 720 reference; the result is
        // used as the decode size for every thumbnail.
        this.cellHeight = ViewUtil.scaleToScreen(fragment.getResources(), cellWidth, 720);
    }

    /**
     * Walks the keys until the counter reaches section, so section n reads the n-th key; a section
     * beyond the map size returns 0.
     */
    @Override
    public int getItemCount(int section) {
        int count = 0;
        int i = 0;
        for (String k : albumsByDate.keySet()) {
            if (i == section) {
                count = albumsByDate.get(k).size();
                break;
            }

            ++i;
        }

        return count;
    }

    @Override
    public void onBindFooterViewHolder(SectionedViewHolder sectionedViewHolder, int i) {

    }

    @Override
    public void onBindViewHolder(SectionedViewHolder sectionedViewHolder, int section, int relativePosition, int absolutePosition) {
        ImageViewHolder vh = (ImageViewHolder) sectionedViewHolder;
        int i = 0;
        for (String k : albumsByDate.keySet()) {
            if (i == section) {
                // relativePosition indexes into the same group that getItemCount counted for this
                // section.
                AlbumThumb item = albumsByDate.get(k).get(relativePosition);

                // Builds the image request for the item's thumbnail URI, resized to a cellHeight square.
                // Reusing the old controller avoids reloading recycled cells.
                ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.getThumbnailUrl()));
                requestBuilder.setProgressiveRenderingEnabled(true);
                requestBuilder.setLocalThumbnailPreviewsEnabled(false);
                requestBuilder.setResizeOptions(new ResizeOptions(cellHeight, cellHeight));
                ImageRequest request = requestBuilder.build();
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                builder.setImageRequest(request);
                builder.setOldController(vh.thumbnail.getController());
                AbstractDraweeController draweeController = builder.build();
                vh.thumbnail.setController(draweeController);
                // The thumbnail view carries its AlbumThumb as its tag, tying each cell to its
                // data item.
                vh.thumbnail.setTag(item);
                break;
            }

            ++i;
        }
    }

    @Override
    public void onBindHeaderViewHolder(SectionedViewHolder sectionedViewHolder, int section, boolean b) {
        HeaderViewHolder vh = (HeaderViewHolder) sectionedViewHolder;
        int i = 0;
        for (String k : albumsByDate.keySet()) {
            if (i == section) {
                // The header shows the raw grouping key without any formatting.
                vh.titleTextView.setText(k);
                break;
            }

            ++i;
        }
    }

    /**
     * Rebuilds the grouping from scratch the same way the constructor does, then
     * notifyDataSetChanged rebinds every section and item.
     */
    public void setAlbums(ArrayList<AlbumThumb> albums) {
        this.albums = albums;
        this.albumsByDate.clear();

        if (null != this.albums && this.albums.size() > 0) {
            for (AlbumThumb a : this.albums) {
                ArrayList<AlbumThumb> group = this.albumsByDate.get(a.getCreateTime());

                // 用一个hash来存储日期的数据，以方便在展示的时候将数据按日期分组
                if (null == group) {
                    group = new ArrayList<AlbumThumb>();
                    group.add(a);
                    this.albumsByDate.put(a.getCreateTime(), group);
                } else {
                    group.add(a);
                }
            }
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return this.albumsByDate == null ? 0 : this.albumsByDate.size();
    }

    public ArrayList<AlbumThumb> getAlbums() {
        return this.albums;
    }

    /**
     * Equals the sum of all group sizes, because each thumb is placed in exactly one group.
     */
    public int getThumbCount() {
        return this.albums == null ? 0 : this.albums.size();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public SectionedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SectionedViewHolder vh = null;
        // -2: section header, -1: item
        if (viewType == -2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_thumb_header, parent, false);

            vh = new HeaderViewHolder(v);
        } else if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_albumfolder, parent, false);
            // Both cell kinds are laid out against the 720 reference width.
            vh = new ImageViewHolder(view, fragment, cellWidth);
        }

        return vh;
    }

    /**
     * Sets the title text size to 32 and the height to 50 at the 720 reference width.
     */
    public static class HeaderViewHolder extends SectionedViewHolder {
        final TextView titleTextView;

        HeaderViewHolder(View clusterView) {
            super(clusterView);
            this.titleTextView = (TextView) clusterView.findViewById(R.id.title_textView);
            ViewUtil.setTextViewText(720, clusterView, R.id.title_textView, 32, null);
            ViewUtil.setViewLayout(720, clusterView, R.id.title_textView, 0, 50, 0, 0, 0,
                    0, 0, 0, 0, 0);
        }
    }

    /**
     * Sends clicks on the whole cell to the owning fragment as its OnClickListener, and sizes the
     * thumbnail as a cellWidth square.
     */
    public static class ImageViewHolder extends SectionedViewHolder {
        final SimpleDraweeView thumbnail;
        final CommonFragment fragment;

        ImageViewHolder(View clusterView, CommonFragment fragment, int cellWidth) {
            super(clusterView);

            this.thumbnail = (SimpleDraweeView) clusterView.findViewById(R.id.thumbnail);
            this.fragment = fragment;
            clusterView.setOnClickListener(this.fragment);
            ViewUtil.setViewLayout(720, clusterView, R.id.thumbnail, cellWidth, cellWidth,
                    0, 0, 0, 0, 0, 0, 0, 0);
        }
    }
}
