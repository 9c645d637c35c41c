/*
 * Shows homework replies, each row with the author's name, date and content, a score or an
 * unscored mark, and either the author's avatar or a selection image. A row view is inflated once,
 * its children are cached in a ViewHolder and resized once by scaleItemLayout, and the view is
 * then reused with only its data refilled. The selectMode flag switches all rows between the
 * avatar and the selection image, and each row's selected look follows the item's flagged state.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeworkReplyAdapter extends BaseAdapter {
    public class ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView contentView;
        View unscoreContainer;
        View scoreContainer;
        TextView scoreView;
        SimpleDraweeView photoView;
        ImageView selectImage;
    }

    private ArrayList<HomeworkReplyItemData> items = null;
    private LayoutInflater inflater = null;
    private CommonFragment fragment = null;
    private boolean selectMode = false;

    public HomeworkReplyAdapter(CommonFragment fragment, ArrayList<HomeworkReplyItemData> items) {
        this.fragment = fragment;
        // The inflater is made from the fragment's activity at construction, so the fragment must
        // already be attached when the adapter is built.
        inflater = LayoutInflater.from(fragment.getActivity());
        this.items = items;
    }

    /**
     * Sets the row height and each child's layout and text size against 720 in portrait or 1280
     * otherwise. It runs only when a row is inflated, so a recycled row is not rescaled.
     */
    private void scaleItemLayout(View view) {
        int dpi = 720;
        if (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            dpi = 1280;
        }

        ViewGroup.LayoutParams itemLp = view.getLayoutParams();
        // The item's params are read and changed here, so the row must have been inflated with a
        // parent, as getView does.
        itemLp.height = ViewUtil.scaleToScreen(view.getResources(), 178, dpi);
        view.setLayoutParams(itemLp);

        ViewUtil.setViewLayout(dpi, view, R.id.photo_imageView, 84, 84, 36, 0, 26, 0, 0, 0, 0, 0);
        // The select image gets the same design values as the avatar, so swapping the two keeps
        // the same footprint.
        ViewUtil.setViewLayout(dpi, view, R.id.selectable_imageView, 84, 84, 36, 0, 26, 0, 0, 0, 0, 0);

        ViewUtil.setViewLayout(dpi, view, R.id.name_textView, 0, 0, 0, 28, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(dpi, view, R.id.name_textView, 34, null);

        ViewUtil.setViewLayout(dpi, view, R.id.time_textView, 0, 0, 0, 82, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(dpi, view, R.id.time_textView, 22, null);

        ViewUtil.setViewLayout(dpi, view, R.id.content_textView, 0, 0, 0, 124, 20, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(dpi, view, R.id.content_textView, 28, null);

        ViewUtil.setViewLayout(dpi, view, R.id.unscore_container, 0, 0, 536, 26, 8, 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(dpi, view, R.id.unscore_imageView, 40, 40, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(dpi, view, R.id.unscore_textView, 22, null);

        ViewUtil.setViewLayout(dpi, view, R.id.score_container, 0, 0, 536, 26, 8, 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(dpi, view, R.id.score_imageView, 40, 40, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(dpi, view, R.id.score_textView, 28, null);
    }

    private void bindViews(View view, ViewHolder holder) {
        holder.photoView = view.findViewById(R.id.photo_imageView);
        holder.nameView = (TextView) view.findViewById(R.id.name_textView);
        holder.timeView = (TextView) view.findViewById(R.id.time_textView);
        holder.contentView = (TextView) view.findViewById(R.id.content_textView);
        holder.unscoreContainer = view.findViewById(R.id.unscore_container);
        holder.scoreContainer = view.findViewById(R.id.score_container);
        holder.scoreView = (TextView) view.findViewById(R.id.score_textView);
        holder.selectImage = view.findViewById(R.id.selectable_imageView);
    }

    public ArrayList<HomeworkReplyItemData> getItems() {
        return items;
    }

    public void setItems(ArrayList<HomeworkReplyItemData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; rows switch between avatar and select image when they are next drawn.
     */
    public void setSelectMode(boolean isSelectMode) {
        selectMode = isSelectMode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    /**
     * Unlike the other methods, this returns null for a null list; getView still needs a non-null
     * list.
     */
    public Object getItem(int position) {
        if (items == null) {
            return null;
        } else {
            return items.get(position);
        }
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds and scales a row view only when none is passed in for reuse; reused views already
     * carry their holder in the tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_homework_reply, parent, false);
            holder = new ViewHolder();
            bindViews(convertView, holder);
            scaleItemLayout(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HomeworkReplyItemData data = items.get(position);
        // 发布者姓名
        holder.nameView.setText(data.getStudentName());
        // 发布日期
        holder.timeView.setText(data.getDate());
        // 内容
        holder.contentView.setText(data.getContent());

        //优秀作业分数
        if (data.getJobScore() == -1) {
            // A job score of -1 marks a reply that has not been scored, so the unscored mark shows
            // and the score box is hidden.
            holder.unscoreContainer.setVisibility(View.VISIBLE);
            holder.scoreContainer.setVisibility(View.GONE);
        } else {
            holder.unscoreContainer.setVisibility(View.GONE);
            holder.scoreContainer.setVisibility(View.VISIBLE);

            // A score of 3 reads "x3".
            holder.scoreView.setText("x" + data.getJobScore());
        }

        // 学生头像
        if (selectMode) {
            // INVISIBLE rather than GONE keeps the avatar's space in the layout while the select
            // image shows.
            holder.photoView.setVisibility(View.INVISIBLE);
            holder.selectImage.setVisibility(View.VISIBLE);
            holder.selectImage.setSelected(data.isFlagged());
        } else {
            holder.selectImage.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);

            String url = data.getIcon();
            // Relative icon paths get the server address in front, while values starting with
            // "http", including https ones, are used as they are.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
                url = AppHelper.getServer(fragment.getActivity()) + url;

            Uri uri = Uri.parse(url);
            holder.photoView.setImageURI(uri);
        }
        return convertView;
    }
}
