/*
 * Shows attendance entries as label/value rows, taking the label from an entry's item name and the
 * value from its selected value. Rows are item_agent layouts recycled through a ViewHolder in the
 * row tag. Callers change one entry's value through updateItem, which matches on item name, or
 * replace the whole list through setItems; both refresh the list. Row sizes are set once at
 * inflation, scaled against a reference width of 720 in portrait or 1280 in any other orientation.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.AttendanceData;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class AttendanceAdapter extends BaseAdapter {
    private static final String TAG = AttendanceAdapter.class.getSimpleName();
    private ArrayList<AttendanceData> attendances = null;
    /**
     * Used for its resources when sizing the row height; the inflater comes from the same context.
     */
    private Context context = null;
    private LayoutInflater inflater;

    public class ViewHolder {
        TextView labelView;
        TextView valueView;
    }

    public AttendanceAdapter(Context ctx, ArrayList<AttendanceData> items) {
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.attendances = items;
    }

    /**
     * Called once for each inflated row, before the row is tagged. Row height 80, side padding 30
     * and text size 30 are design units scaled with the chosen width. For example, in portrait the
     * padding is scaleToScreen(res, 30, 720), applied equally on the left and right, with no
     * vertical padding.
     */
    private void adjustItemLayout(View convertView) {
        int orientation;
        orientation = convertView.getResources().getConfiguration().orientation;
        int width = 720;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = 1280;
        }

        ViewUtil.setViewLayout(width, convertView, R.id.agent_right_arrow_imageView,
                12,22,30,0,0,0,
                0, 0, 0, 0);
        ViewUtil.setTextViewText(width, convertView, R.id.agent_label_textView, 30, null);
        ViewUtil.setTextViewText(width, convertView, R.id.agent_value_textView, 30, null);

        ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(context.getResources(), 80, width);
        convertView.setLayoutParams(layoutParams);

        int w = ViewUtil.scaleToScreen(convertView.getResources(), 30, width);
        convertView.setPadding(w, 0, w, 0);
    }

    /**
     * Finds the first entry whose item name equals the given one and copies only its selected
     * value; the object passed in is not stored. If nothing matches, or the list is null, nothing
     * changes and no refresh happens.
     */
    public void updateItem(AttendanceData item) {
        if (this.attendances == null)
            return;
        for (AttendanceData attendance : this.attendances) {
            if (attendance.getItemName().equals(item.getItemName())) {
                attendance.setSelectedValue(item.getSelectedValue());
                notifyDataSetChanged();
                DsLog.logInfo(TAG,"mAgentAdapter.notifyDataSetChanged()");
                break;
            }
        }
    }

    public void setItems(ArrayList<AttendanceData> items) {
        ArrayList<AttendanceData> old = this.attendances;
        this.attendances = items;
        // The previous list is emptied when a different list replaces it, so a caller must not
        // keep using the old list afterwards. Passing the same list again skips the clear and only
        // refreshes.
        if (old != null && old != items)
            old.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (attendances == null) ? 0 : attendances.size();
    }

    @Override
    public Object getItem(int position) {
        return (attendances == null) ? null : attendances.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder olderHolder;
        View rowView = convertView;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_agent, parent, false);
            olderHolder = new ViewHolder();
            olderHolder.labelView = (TextView) rowView.findViewById(R.id.agent_label_textView);
            olderHolder.valueView = (TextView) rowView.findViewById(R.id.agent_value_textView);
            adjustItemLayout(rowView);
            rowView.setTag(olderHolder);
        } else {
            olderHolder = (ViewHolder) rowView.getTag();
        }
        AttendanceData item = attendances.get(position);

        olderHolder.labelView.setText(item.getItemName());
        olderHolder.valueView.setText(item.getSelectedValue());
        DsLog.logInfo(TAG,"item.getSelectedValue() = " + item.getSelectedValue());
        return rowView;
    }

}
