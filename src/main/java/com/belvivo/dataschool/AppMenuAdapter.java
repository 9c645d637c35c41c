/*
 * Shows one cell per MenuData, loading its image URI into a Fresco drawee and showing its name. A
 * new cell is inflated, sized once from the AppMenuCache value for a 720-wide design, and its
 * views are kept in a holder stored as the view's tag. A recycled cell reuses that holder and only
 * rebinds the data. setItems swaps the backing list and asks the list to redraw.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AppMenuAdapter extends BaseAdapter {
	public class AppItemViewHolder {		
		SimpleDraweeView iconView;
		TextView titleView;	
	}
	
	private Context context;
	private ArrayList<MenuData> items;
	
	public AppMenuAdapter(Context context, ArrayList<MenuData> items) {
		this.context = context;
		this.items = items;
	}
	
	
	/**
	 * Runs only for newly inflated cells. Icon side and text size are 140/213 and 27/213 of the
	 * cache value, multiplied before dividing so small values do not drop to zero: for 180 the
	 * icon is 25200/213 = 118 and the text is 4860/213 = 22.
	 */
	private void bindItemViews(View v, AppItemViewHolder holder) {
		holder.iconView = (SimpleDraweeView) v.findViewById(R.id.item_icon_imageView);
		holder.titleView = (TextView) v.findViewById(R.id.item_title_textView);	
		
		int width = AppMenuCache.getAppMenuData(this.context).indexForPosition(720);
		
		int iconLen = 140 * width / 213;
		int textSize = 27 * width / 213;
		
		ViewUtil.setViewLayout(720, v, R.id.item_icon_imageView,
				iconLen, iconLen, 0, 0, 0, 14 * width / 213, 0, 0, 0, 0);
		
		// COMPLEX_UNIT_PX takes the scaled value as raw pixels, so the font follows the layout
		// scaling and not the system font scale.
		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				ViewUtil.scaleToScreen(v.getResources(), textSize, 720));
		
		// The cast holds because inflating with the list as parent gives the row the list's own
		// params; the cell height uses the same scaled cache value.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) v.getLayoutParams();
		params.height = ViewUtil.scaleToScreen(v.getResources(), width, 720);		
		v.setLayoutParams(params);
	}
	
	
	public void setItems(ArrayList<MenuData> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}


	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        AppItemViewHolder holder;
        if (convertView == null) {
          LayoutInflater inflater = LayoutInflater.from(this.context);
          convertView = inflater.inflate(R.layout.item_full_app_menu_item, parent, false);
          holder = new AppItemViewHolder();
          
          bindItemViews(convertView, holder);
          
          convertView.setTag(holder);          
        	
        } else {
          holder = (AppItemViewHolder) convertView.getTag();
        }
        
		MenuData menuData = this.items.get(position);
		holder.iconView.setImageURI(Uri.parse(menuData.getImage()));
		holder.titleView.setText(menuData.getName());
		holder.titleView.setSelected(true); // 让单行文本自动滚动显示。
		// The MenuData also rides on the title view's tag, so code holding only that view can
		// reach the item.
		holder.titleView.setTag(menuData);

		return convertView;
	}

}
