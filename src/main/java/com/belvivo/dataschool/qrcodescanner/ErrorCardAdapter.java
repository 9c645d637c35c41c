/*
 * Shows refused cards as rows of three centred, equal-width text columns. getView builds each row
 * once and recycles it, then fills the children by index with number, teacher name and type, so
 * the child order must match the title row above the list.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivo.dataschool.data.MoralQRCodeErrorData;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

/**
 * The cards the server refused to bind: number, teacher and type in three columns, in the order
 * of the title row above the list.
 */
public class ErrorCardAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MoralQRCodeErrorData> items;

    public ErrorCardAdapter(Context context, ArrayList<MoralQRCodeErrorData> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        // A new row is built only when there is nothing to recycle; a recycled row already holds
        // its three TextViews and only gets new text below.
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Sizes are given against a 720-wide design, as in the fragment.
            row.setMinimumHeight(ViewUtil.scaleToScreen(context.getResources(), 80, 720));
            for (int i = 0; i < 3; i++) {
                TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ViewUtil.scaleToScreen(context.getResources(), 28, 720));
                // Width 0 with weight 1 splits the row into three equal columns whatever the text
                // length.
                row.addView(textView, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        } else {
            row = (LinearLayout) convertView;
        }

        // Children 0, 1 and 2 are filled in the order the loop above added them.
        MoralQRCodeErrorData item = items.get(position);
        ((TextView) row.getChildAt(0)).setText(item.getNumber());
        ((TextView) row.getChildAt(1)).setText(item.getTeacherName());
        ((TextView) row.getChildAt(2)).setText(item.getType());
        return row;
    }
}
