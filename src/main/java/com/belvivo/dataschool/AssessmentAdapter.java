/*
 * Fills a ListView with rows that each show one string as a title, inflating item_assessment rows
 * and reusing them through a ViewHolder kept in the row's tag. Row geometry is set once, when a
 * row is first inflated, by scaling design-unit sizes against a reference width of 720 in portrait
 * or 1280 in any other orientation. After that, a bind only sets the title text. setItems swaps in
 * a whole new list and refreshes the view.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AssessmentAdapter extends BaseAdapter {
    private ArrayList<String> items = null;
    private LayoutInflater inflater;

    public class ViewHolder {
        SimpleDraweeView iconView;
        TextView titleView;
    }

    public AssessmentAdapter(CommonFragment fragment, ArrayList<String> items) {
        inflater = LayoutInflater.from(fragment.getActivity());
        this.items = items;
    }

    /**
     * Runs only on freshly inflated rows, so a rotation affects only rows inflated after it. The
     * orientation picks the reference width: portrait gives 720 and any other value gives 1280.
     * Every size below (row height 200, icon 100 by 100, title text 30) is passed to ViewUtil
     * together with that width.
     */
    private void adjustItemLayout(View convertView) {
        int orientation = convertView.getResources().getConfiguration().orientation;
        int width = 720;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }
        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(convertView.getResources(), 200, width);
        convertView.setLayoutParams(layoutParams);

        ViewUtil.setViewLayout(width, convertView, R.id.item_icon_imageView, 100, 100,
                0, 0, 0, 0, 0, 0, 0, 0);

        ViewUtil.setViewLayout(width, convertView, R.id.item_title_textView,
                0, 0, 20, 10, 20, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(width, convertView, R.id.item_title_textView, 30, null);
    }

    private void bindViews(View contentView, ViewHolder holder) {
        holder.iconView = (SimpleDraweeView) contentView.findViewById(R.id.item_icon_imageView);
        holder.titleView = (TextView) contentView.findViewById(R.id.item_title_textView);
    }

    /**
     * Keeps the caller's list object itself, so later outside changes to that list appear after
     * the next notifyDataSetChanged.
     */
    public void setItems(ArrayList<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return (this.items == null) ? null : this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.item_assessment, parent, false);
            holder = new ViewHolder();
            bindViews(rowView, holder);
            adjustItemLayout(rowView);
            // The holder stored in the tag is what the else branch reads back when the ListView
            // hands this row in again for reuse.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        String item = items.get(position);
        holder.titleView.setText(item);
        // Marks the title as selected, which a TextView needs before a marquee ellipsis will
        // scroll.
        holder.titleView.setSelected(true);
        return rowView;
    }
}
