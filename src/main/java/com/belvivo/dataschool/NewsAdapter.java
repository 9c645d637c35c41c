/*
 * Fills a list of news rows, each with a cover image, title, summary and formatted date, from a
 * list handed in through setNewsList. getView inflates and sizes a row only when no recycled view
 * is given, and keeps the row's child views in a NewsViewHolder stored as its tag. Recycled rows
 * reuse both the holder and the sizes set on first inflation. Binding then fills the children from
 * the item at the position, and reloads the cover only when its tag has changed.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.NewsItem;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private static final String TAG = NewsAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<NewsItem> newsList;

    public NewsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Swaps in a new list and refreshes the list view. The previous list is emptied unless it is
     * the same object, so a caller must not keep using the old list after replacing it. Passing
     * the same list again only triggers a refresh, and null leaves the adapter empty.
     */
    public void setNewsList(ArrayList<NewsItem> newsList) {
        List<NewsItem> oldList = this.newsList;
        this.newsList = newsList;

        // 清除原有列表数据
        if (oldList != null && oldList != newsList) {
            oldList.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return newsList == null ? 0 : newsList.size();
    }

    @Override
    public Object getItem(int position) {

        Log.d(TAG, "getItem" + position);
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        NewsViewHolder viewHolder;
        if (convertView == null) {
            // 如果是新生成的 view，加载布局，初始化子控件，将子控件的引用存储到 ViewHolder 里
            view = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);

            // convert padding to px
            Resources res = context.getResources();
            // Layout numbers below are given for a 640-wide design and passed to ViewUtil with
            // this width; they are applied once per inflated row, not on each bind.
            final int DESIGN_WIDTH = 640;

            // 初始化布局
            ViewUtil.setViewLayout(DESIGN_WIDTH, view,
                    R.id.item_news_container,
                    0, 184,
                    0, 0, 0, 0, 0, 0, 0, 0);

            viewHolder = new NewsViewHolder();
            viewHolder.cover = (SimpleDraweeView) view.findViewById(R.id.item_news_imageView);
            ViewUtil.setViewLayout(DESIGN_WIDTH, view,
                    R.id.item_news_imageView,
                    144, 144,
                    20, 0, 0, 0, 0, 0, 0, 0);

            viewHolder.title = (TextView) view.findViewById(R.id.item_news_title_textView);
            viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ViewUtil.scaleToScreen(res, 34, DESIGN_WIDTH));
            ViewUtil.setViewLayout(DESIGN_WIDTH, view,
                    R.id.item_news_title_textView,
                    0, 0,
                    16, 20, 24, 0, 0, 0, 0, 0);

            viewHolder.summary = (TextView) view.findViewById(R.id.item_news_summary_textView);
            viewHolder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ViewUtil.scaleToScreen(res, 28, DESIGN_WIDTH));
            ViewUtil.setViewLayout(DESIGN_WIDTH, view,
                    R.id.item_news_summary_textView,
                    0, 0,
                    16, 70, 24, 0, 0, 0, 0, 0);

            viewHolder.date = (TextView) view.findViewById(R.id.item_news_date_textView);
            viewHolder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ViewUtil.scaleToScreen(res, 18, DESIGN_WIDTH));
            ViewUtil.setViewLayout(DESIGN_WIDTH, view,
                    R.id.item_news_date_textView,
                    0, 0,
                    0, 144, 24, 0, 0, 0, 0, 0);

            // The holder is stored as the tag that the recycled branch reads back.
            view.setTag(viewHolder);
        } else {
            // 如果是历史 view，从 ViewHolder 中获取子控件的引用，避免再调用 findViewById()
            view = convertView;
            viewHolder = (NewsViewHolder) view.getTag();
        }

        // 设置子控件显示内容
        NewsItem newsContent = newsList.get(position);
        SimpleDraweeView ivPhoto = viewHolder.cover;
        String ivTag = (String) ivPhoto.getTag();
        // The cover's tag records which cover the view last loaded. A recycled row bound to an
        // item with an equal cover tag skips setImageURI, while a null tag on either side always
        // reloads.
        if (ivTag == null || !ivTag.equals(newsContent.getCoverTag())) {
            if (ivTag != null) {
                DsLog.logInfo(TAG, "ivTag = " + ivTag);
                DsLog.logInfo(TAG, "newsContent.getCover() = " + newsContent.getCoverTag());
            }
            ivPhoto.setTag(newsContent.getCoverTag());
            String coverUrl = newsContent.getCover();
            // Relative paths are prefixed with the server address from AppHelper. Anything
            // starting with http, including https, is used as is, and empty values are left
            // untouched.
            if (!TextUtils.isEmpty(coverUrl) && !coverUrl.startsWith("http")) {
                coverUrl = AppHelper.getServer(context) + coverUrl;
            }
            ivPhoto.setImageURI(Uri.parse(coverUrl));
        }
        viewHolder.title.setText(newsContent.getTitle());
        viewHolder.summary.setText(newsContent.getContent());
        // The date is cleared when missing, so a recycled row does not keep the previous item's
        // date.
        if (newsContent.getDate() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            viewHolder.date.setText(formatter.format(newsContent.getDate()));
        } else {
            viewHolder.date.setText("");
        }

        return view;
    }

    public class NewsViewHolder {
        SimpleDraweeView cover;
        TextView title;
        TextView summary;
        TextView date;
    }
}
