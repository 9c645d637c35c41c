/*
 * Feeds a list view with one row per HomeworkFeedback, showing a status text and the feedback
 * time. Each row is inflated once and sized against a 720 reference in bindViews. Its text views
 * are cached in a ViewHolder stored as the view's tag, so recycled rows only get new text. The
 * owning fragment supplies strings, resources and the activity used for inflation, and setItems
 * swaps the list and asks the view to redraw.
 */
package com.belvivo.dataschool;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.List;

public class HomeworkFeedbackAdapter extends BaseAdapter {
    /**
     * Caches the looked-up text views so findViewById runs only when a row is first inflated.
     */
    static final class ViewHolder {
        TextView stateView;
        TextView dateView;
    }

    private List<HomeworkFeedback> items = null;
    private CommonFragment fragment = null;

    public HomeworkFeedbackAdapter(CommonFragment fragment, List<HomeworkFeedback> items) {
        this.fragment = fragment;
        this.items = items;
    }

    /**
     * Maps a state code to its label: 1, 2 and 3 each have their own string, and every other
     * value, including 0 or a negative code, falls to the default and reads as unread.
     */
    private String stateText(int state) {
        String text;
        switch (state) {
            default:
                text = fragment.getString(R.string.unread);
                break;
            case 1:
                text = fragment.getString(R.string.read_done);
                break;
            case 2:
                text = fragment.getString(R.string.scored);
                break;
            case 3:
                text = fragment.getString(R.string.replied);
                break;
        }
        return text;
    }

    private void bindViews(View convertView, ViewHolder holder) {
        // All sizes below are design values given against this reference of 720 and passed to
        // ViewUtil.scaleToScreen.
        int dpi = 720;

        holder.stateView = (TextView) convertView.findViewById(R.id.state_textView);
        holder.stateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(convertView.getResources(), 32, dpi));

        holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
        holder.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(convertView.getResources(), 28, dpi));

        // The cast holds because getView inflates with the list as parent, so the row gets the
        // list's own AbsListView.LayoutParams; inflating without a parent would leave these params
        // null.
        AbsListView.LayoutParams convertLayoutParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
        convertLayoutParams.height = ViewUtil.scaleToScreen(fragment.getResources(), 120, dpi);
        convertView.setLayoutParams(convertLayoutParams);

        int padding = ViewUtil.scaleToScreen(convertView.getResources(), 30, dpi);
        convertView.setPadding(padding, 0, padding, 0);
    }

    public void setItems(List<HomeworkFeedback> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView read items directly and need a
        // non-null list.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply the positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeworkFeedback feedback = items.get(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater mInflater = LayoutInflater.from(fragment.getActivity());
            convertView = mInflater.inflate(R.layout.item_homework_feedback, parent, false);
            bindViews(convertView, holder);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.stateView.setText(stateText(feedback.getState()));
        holder.dateView.setText(feedback.getFeedbackTime());

        return convertView;
    }
}
