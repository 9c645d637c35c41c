/*
 * Lists the classes from the stored school profile and lets the user pick the current class.
 * ClassAdapter draws each class name and shows an icon only on the row whose position equals the
 * class index saved through AppHelper. A tap saves the new index and redraws the list so the icon
 * moves. It then asks MainActivity to refresh its menu and go back. No requests are sent, so
 * onResponse is empty.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.util.AppHelper;

import java.util.ArrayList;

public class SelectClassFragment extends CommonFragment {

	ListView classListView;
	
	ClassAdapter adapter = null;
	
	private class ClassAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;

		/**
		 * A null list gives zero rows through getCount.
		 */
		private ArrayList<ClassInfo> classes;

		public ClassAdapter(Context context, ArrayList<ClassInfo> classes) {
			this.inflater = LayoutInflater.from(context);
			this.classes = classes;
		}

		@Override
		public int getCount() {
			return classes == null ? 0 : classes.size();
		}

		@Override
		public Object getItem(int position) {
			return classes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler works from the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder viewHolder = null;
			
			// Scaling runs only when a new row is inflated; recycled rows keep their sizes and
			// reuse the holder stored in the tag.
			if(convertView == null) {
				v = inflater.inflate(R.layout.cell_select_class, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) v.findViewById(R.id.select_class_title_textView);
				viewHolder.iconView = (ImageView) v.findViewById(R.id.select_class_title_imageView);
				
				// design base size depends on orientation
				int screenWidth;
				// Any orientation other than portrait uses the base width 1280; portrait uses 720.
				if(v.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
					screenWidth = 1280;
				}else {
					screenWidth = 720;
				}
				CommonFragment.layoutText(screenWidth, v, R.id.select_class_title_textView, 32, null);
				layoutView(screenWidth, v, R.id.select_class_title_textView, 0, 0, 30, 0, 30, 0, 0, 0, 0, 0);
				layoutView(screenWidth, v, R.id.select_class_title_imageView, 40, 40, 0, 0, 30, 0, 0, 0, 0, 0);
				
				ViewGroup.LayoutParams params = v.getLayoutParams();
				// The row height is 120 scaled against that base width.
				params.height = scaleToScreen(getResources(), 120, screenWidth);
				v.setLayoutParams(params);
				
				v.setTag(viewHolder);
			}else {
				v = convertView;
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ClassInfo classInfo = classes.get(position);
			viewHolder.titleView.setText(classInfo.getClassName());
			// The saved index is compared at bind time, so after notifyDataSetChanged only the
			// newly saved row shows the icon; INVISIBLE keeps the icon's space on the other rows.
			viewHolder.iconView.setVisibility(position == AppHelper.getClassIndex(getActivity()) ? View.VISIBLE : View.INVISIBLE);
			
			return v;
		}
		
		public class ViewHolder {
			TextView  titleView;
			ImageView iconView;
		}
	}
	
	@Override
	public void onResponse(Message msg, HttpResponse response) {
	}

	@Override
	public void onInitViews() {
		// Attaches the same adapter that onCreateView already set.
		classListView.setAdapter(adapter);
		setTitleBar(true, getString(R.string.title_select_class), null);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_selectclass, container, false);
		classListView = (ListView) findViewById(R.id.classlist);
		// Reads the class list from the stored school profile each time the view is created.
		adapter = new ClassAdapter(getActivity(), 
				AppHelper.getSchoolProfile(getActivity()).getClasses());
		classListView.setAdapter(adapter);
		classListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved before notifyDataSetChanged so the rebinding rows read the new index.
				AppHelper.saveClassIndex(getActivity(), position);
				adapter.notifyDataSetChanged();
				
				// The null check covers a click arriving after the fragment is detached; the cast
				// requires MainActivity as the host.
				MainActivity activity = (MainActivity) getActivity();
				if(activity != null) {
					activity.refreshMenuAdapter();
					activity.onBackPressed();
				}
			}
		});
		setTitleBar(true, getString(R.string.title_select_class), null);
		return rootView;
	}
}
