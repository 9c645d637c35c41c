/*
 * Shows each scanned card as one TextView reading code number, a dash and valid code; rows follow
 * the order of the list passed in, which the adapter does not sort.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.data.VerifyCode;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

/**
 * The cards scanned so far, newest first, one "code-valid code" row each, as printed on the card.
 */
public class ScannedCardAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference; the adapter reads it on each getCount and getView call.
     */
    private ArrayList<VerifyCode> items;

    public ScannedCardAdapter(Context context, ArrayList<VerifyCode> items) {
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
        TextView textView;
        // Only a fresh TextView is styled; a recycled one keeps its height, padding and text size
        // and just gets new text.
        if (convertView == null) {
            // Sizes are given against a 720-wide design, as in the fragment.
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setMinHeight(ViewUtil.scaleToScreen(context.getResources(), 80, 720));
            int padding = ViewUtil.scaleToScreen(context.getResources(), 20, 720);
            textView.setPadding(padding, 0, padding, 0);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ViewUtil.scaleToScreen(context.getResources(), 32, 720));
        } else {
            textView = (TextView) convertView;
        }

        VerifyCode item = items.get(position);
        // For code number 1024 and valid code 5678 the row reads "1024-5678".
        textView.setText(item.getCodeNum() + "-" + item.getValidCode());
        return textView;
    }
}
