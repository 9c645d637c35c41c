/*
 * Backs a swipeable notice list whose rows show a group header, type icon, title and content, with
 * a delete action behind each row. The owning fragment is the click listener for both the row
 * front and the delete view. getView stores the row position as each clickable view's tag, so the
 * fragment can map a click back to a notice. A group header shows only on the first row of its
 * group, found through indexOfCatalog, and unread notices are drawn bold.
 */
package com.belvivo.dataschool;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.Message2;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class NoticeAdapter extends BaseAdapter {
    /**
     * Receives clicks from every row's front and delete views.
     */
    private CommonFragment fragment = null;
    private LayoutInflater inflater;
    private ArrayList<Message2> notices = new ArrayList<>();

    public class NoticeViewHolder {
        TextView catalogView;
        SimpleDraweeView thumbnail;
        TextView titleView;
        TextView contentView;
        TextView deleteView;
        RelativeLayout swipeFront;
        RelativeLayout swipeBack;
    }

    public NoticeAdapter(CommonFragment fragment) {
        this.fragment = fragment;
        // The fragment must already have an activity here, because LayoutInflater.from needs a
        // non-null context.
        inflater = LayoutInflater.from(fragment.getActivity());
    }

    /**
     * Sizes are given against two design widths: 720 for the header and delete view, 640 for the
     * rest. Text is passed as null because getView sets it per row.
     */
    private void applyStyles(View v) {
        final int DESIGN_WIDTH = 720;
        ViewUtil.setViewLayout(DESIGN_WIDTH, v, R.id.catalog, 0, 46, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(DESIGN_WIDTH, v, R.id.catalog, 32, null);

        final int DESIGN_WIDTH_2 = 640;
        ViewUtil.setViewLayout(DESIGN_WIDTH_2, v, R.id.notice_title_textView, 0, 0, 0, 10, 0, 15, 0, 0, 0, 0);
        ViewUtil.setTextViewText(DESIGN_WIDTH_2, v, R.id.notice_title_textView, 32, null);
        ViewUtil.setTextViewText(DESIGN_WIDTH_2, v, R.id.notice_content_textView, 28, null);
        ViewUtil.setViewLayout(DESIGN_WIDTH_2, v, R.id.notice_thumbnail, 80, 130, 20, 0, 20, 0, 0, 25, 0, 25);
        ViewUtil.setViewLayout(DESIGN_WIDTH_2, v, R.id.notice_arrow_imageView, 12, 22, 20, 0, 20, 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(DESIGN_WIDTH_2, v, R.id.swipe_back, 0, 130, 0, 0, 0, 0, 0, 0, 0, 0);

        ViewUtil.setViewLayout(DESIGN_WIDTH, v, R.id.delete_textView, 132, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(DESIGN_WIDTH, v, R.id.delete_textView, 30, null);
    }

    private void bindViews(View v, NoticeViewHolder vh) {
        // NoticeViewHolder 存储子控件的引用（局部低耦合）
        vh.swipeFront = (RelativeLayout) v.findViewById(R.id.swipe_front);
        vh.swipeFront.setOnClickListener(fragment);
        vh.catalogView = (TextView) v.findViewById(R.id.catalog);
        vh.thumbnail = (SimpleDraweeView) v.findViewById(R.id.notice_thumbnail);
        vh.titleView = (TextView) v.findViewById(R.id.notice_title_textView);
        vh.contentView = (TextView) v.findViewById(R.id.notice_content_textView);
        vh.swipeBack = (RelativeLayout) v.findViewById(R.id.swipe_back);
        vh.deleteView = (TextView) v.findViewById(R.id.delete_textView);
        vh.deleteView.setOnClickListener(fragment);
    }

    /**
     * Scans from the start and returns the first row whose group string equals c, or -1 if none
     * matches.
     */
    public int indexOfCatalog(String c) {
        for (int i = 0; i < getCount(); i++) {
            if (notices.get(i).getGroupString().equals(c)) return i;
        }
        return -1;
    }

    // 当前索引的分组标题
    public String getCatalog(int i) {
        return notices.get(i).getGroupString();
    }

    /**
     * Returns the live list, which setNotices will empty if a different list is later set.
     */
    public ArrayList<Message2> getNotices() {
        return notices;
    }

    /**
     * The old list is emptied when a different list comes in, then the list view refreshes;
     * passing the same list only refreshes.
     */
    public void setNotices(ArrayList<Message2> notices) {
        ArrayList<Message2> oldNotices = this.notices;
        this.notices = notices;

        // 清除原有列表数据
        if (oldNotices != null && oldNotices != notices) {
            oldNotices.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notices == null ? 0 : notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoticeViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_notice, parent, false);
            vh = new NoticeViewHolder();
            bindViews(convertView, vh);
            applyStyles(convertView);
            convertView.setTag(vh);
        } else {
            vh = (NoticeViewHolder) convertView.getTag();
        }

        Message2 notice = notices.get(position);
        String catalog = getCatalog(position);

        // Headers appear only where a row is the first of its group; for example, groups A, A, B
        // show headers on rows 0 and 2. This relies on rows of one group being contiguous,
        // otherwise a later run of that group gets no header.
        if (position == indexOfCatalog((catalog))) {
            vh.catalogView.setVisibility(View.VISIBLE);
            vh.catalogView.setText(catalog);
        } else {
            vh.catalogView.setVisibility(View.GONE);
        }

        vh.titleView.setText(notice.getTitle());
        vh.contentView.setText(notice.getContent());
        vh.thumbnail.setImageURI(notice.getTypeIcon());

        // A read flag of 0 means unread and is drawn bold. Both branches set the typeface because
        // a recycled row may carry the other style.
        if (notice.getIsRead() == 0) {
            vh.titleView.setTypeface(Typeface.DEFAULT_BOLD);
            vh.contentView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            vh.titleView.setTypeface(Typeface.DEFAULT);
            vh.contentView.setTypeface(Typeface.DEFAULT);
        }

        // 为滑动列表的子项设置 id
        vh.swipeFront.setTag(position);
        // The fragment's click handler can read this position back from the clicked view.
        vh.deleteView.setTag(position);

        return convertView;
    }
}
