/*
 * Lists beacon sign-in places, one row per BeaconInfo, showing its description as the place and
 * its label as the status. Rows are inflated once and scaled against a fixed 720 reference in
 * every orientation. Their text views are cached in a ViewHolder kept in the view's tag.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.BeaconParser;
import com.belvivo.dataschool.data.BeaconParser.BeaconInfo;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class InternSignInAdapter extends BaseAdapter {
	public class ViewHolder {
		TextView placeValueView;
		TextView statusView;
	}

	private Context context = null;
	private ArrayList<BeaconInfo> items = null;

	public InternSignInAdapter(Context context, ArrayList<BeaconParser.BeaconInfo> list) {
		this.context = context;
		this.items = list;
	}

    /**
     * Sets both text sizes and a row height of 90 design units, each scaled against 720 by
     * ViewUtil.
     */
    private void bindViews(View view, ViewHolder holder) {
        int dpi = 720;

        holder.placeValueView = (TextView) view.findViewById(R.id.sign_in_place_value_textView);
        holder.statusView = (TextView) view.findViewById(R.id.sign_in_place_status_value_textView);

        ViewUtil.setTextViewText(dpi, view, R.id.sign_in_place_value_textView, 26, null);
        ViewUtil.setTextViewText(dpi, view, R.id.sign_in_place_status_value_textView, 26, null);

        // The row has layout params here only because getView inflates it with the list as parent.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(view.getResources(), 90, dpi);
        view.setLayoutParams(layoutParams);
    }

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		} else {
			return items.size();
		}
	}

	/**
	 * Expects a non-null list, unlike getCount, which treats null as empty.
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_intern_sign_in, parent, false);

			holder = new ViewHolder();
            bindViews(convertView, holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BeaconInfo beacon = items.get(position);
		holder.placeValueView.setText(beacon.description);
		holder.statusView.setText(beacon.label);

		return convertView;
	}
}
