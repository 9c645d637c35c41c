/*
 * Feeds a RecyclerView a flat list of Announcement objects in which entries whose isRead() is true
 * act as date headers and the rest act as homework rows, and picks a layout and holder for each
 * through the view type. The caller replaces the whole list through setItems, which triggers a
 * full rebind. Each bound row carries its position as a view tag, and homework rows send clicks to
 * this adapter's onClick, which reads that tag and passes it to the registered
 * OnItemClickListener. The showStatus flag, fixed at construction, decides whether homework rows
 * show a coloured status badge.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.Announcement;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeworkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * The shown list, mixing header and homework entries; setItems replaces it wholesale and the
     * owning fragment reads it back through getItems.
     */
    private ArrayList<Announcement> items = new ArrayList<>();

    /**
     * Used only to resolve status label strings during binding.
     */
    private CommonFragment fragment = null;

    private OnItemClickListener itemClickListener = null;
    private boolean showStatus; //老师的待发，已发这里不显示

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public HomeworkListAdapter(CommonFragment fragment, boolean showStatus) {
        this.fragment = fragment;
        this.showStatus = showStatus;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Swaps in the new list and clears the previous one unless it is the same instance, so a
     * caller must not keep using a list it got from getItems once it has been replaced. A null
     * list shows zero rows.
     */
    public void setItems(ArrayList<Announcement> items) {
        ArrayList<Announcement> tempItems = this.items;
        this.items = items;
        if (tempItems != null && tempItems != items)
            tempItems.clear();
        notifyDataSetChanged();
    }

    public ArrayList<Announcement> getItems() {
        return this.items;
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int pos) {
        // Type 0 is a date category header, type 1 a homework entry
        return items.get(pos).isRead() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Announcement announcement = items.get(position);
        // Switches on the holder's type rather than on the item, so each cast matches the layout
        // created in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case 1:
                HomeworkViewHolder vh = (HomeworkViewHolder)holder;
                vh.titleView.setText(announcement.getTitle());
                vh.contentView.setText(announcement.getContent());
                vh.thumbnail.setImageURI(announcement.getTypeIcon());

                // Status codes 0 to 3 each map to a label and a coloured background, and any other
                // code leaves the badge as it was. When showStatus is false the holder has already
                // hidden the badge, so nothing is set here.
                if (showStatus) {
                    switch (announcement.getHwStatus()) {
                        case 0:
                            vh.statusView.setText(fragment.getString(R.string.homework_unread));
                            vh.statusView.setBackgroundResource(R.drawable.corner_round_red);
                            break;
                        case 1:
                            vh.statusView.setText(fragment.getString(R.string.homework_status_wait_submit));
                            vh.statusView.setBackgroundResource(R.drawable.corner_round_hot_pink);
                            break;
                        case 2:
                            vh.statusView.setText(fragment.getString(R.string.homework_status_submitted));
                            vh.statusView.setBackgroundResource(R.drawable.corner_round_orange);
                            break;
                        case 3:
                            vh.statusView.setText(fragment.getString(R.string.homework_status_score_done));
                            vh.statusView.setBackgroundResource(R.drawable.corner_round_blue_light);
                            break;
                    }
                }
                break;
            case 0:
                CategoryViewHolder cvh = (CategoryViewHolder)holder;
                cvh.titleView.setText(announcement.getDateString());
                break;
        }

        // Set on every row so onClick can recover the position, and rewritten on each bind because
        // recycled views move between positions.
        holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // The tag is the position stored at bind time.
            itemClickListener.onItemClick(v, (int)v.getTag());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                View  categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false);
                holder = new CategoryViewHolder(categoryView);
                break;
            case 1:
                View likeMsgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_list, parent, false);
                // Only homework rows get this adapter as click listener, so taps on header rows
                // never reach onClick.
                likeMsgView.setOnClickListener(this);
                holder = new HomeworkViewHolder(likeMsgView, showStatus);
                break;
        }
        return holder;
    }


    public static class HomeworkViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView thumbnail;
        TextView titleView;
        TextView contentView;
        TextView statusView;

        public HomeworkViewHolder(View itemView, boolean showStatus) {
            super(itemView);
            View content = itemView.findViewById(R.id.content_container);
            thumbnail = itemView.findViewById(R.id.notice_thumbnail);
            titleView = itemView.findViewById(R.id.notice_title_textView);
            contentView = itemView.findViewById(R.id.notice_content_textView);
            statusView = itemView.findViewById(R.id.notice_status_textView);
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the same
            // whether or not status is shown.
            statusView.setVisibility(showStatus ? View.VISIBLE : View.INVISIBLE);

            // Any orientation other than portrait gets 1280 and portrait gets 720. The value is
            // handed to every ViewUtil sizing call below along with the fixed numbers.
            int baseWidth = itemView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ?
                    1280 : 720;

            ViewUtil.setViewLayout(baseWidth, itemView, R.id.notice_title_textView, 0, 0, 0, 14, 0, 15, 0, 0, 0, 0);
            ViewUtil.setTextViewText(baseWidth, itemView, R.id.notice_title_textView, 32, null);
            ViewUtil.setViewLayout(baseWidth, itemView, R.id.notice_status_textView, 100, 0, 0, 16, 0, 0, 0, 5, 0, 5);
            ViewUtil.setTextViewText(baseWidth, itemView, R.id.notice_status_textView, 26, null);
            ViewUtil.setTextViewText(baseWidth, itemView, R.id.notice_content_textView, 28, null);
            ViewUtil.setViewLayout(baseWidth, itemView, R.id.notice_thumbnail, 80, 130, 20, 0, 20, 0, 0, 25, 0, 25);
            ViewUtil.setViewLayout(baseWidth, itemView, R.id.notice_arrow_imageView, 12, 22, 20, 0, 20, 0, 0, 0, 0, 0);
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.catalog);

            // Same orientation rule as the homework holder: 1280 unless portrait, then 720.
            int baseWidth = itemView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ?
                    1280 : 720;
            ViewUtil.setViewLayout(baseWidth, itemView, R.id.catalog, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(baseWidth, itemView, R.id.catalog, 28, null);
        }
    }

}
