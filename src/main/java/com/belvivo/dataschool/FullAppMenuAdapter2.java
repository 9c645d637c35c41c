/*
 * Shows one MenuCategory's MenuData items as grid cells, limited to a set count unless the
 * category is expanded. Cells are sized from the AppMenuCache value on a fixed 720 design width.
 * Recycled cells are sized again, so a changed cache value is picked up on rebind. setMenuGroup
 * replaces the category and redraws.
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
import com.belvivo.dataschool.data.MenuCategory;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 显示一组应用菜单的 Adapter.
 */
public class FullAppMenuAdapter2 extends BaseAdapter {
	private Context context;
	private MenuCategory menuGroup;
	
	public class AppMenuViewHolder {		
		SimpleDraweeView iconView;
		TextView titleView;	
	}
	
	
	public FullAppMenuAdapter2(Context context, MenuCategory menuGroup) {
		this.context = context;
		this.menuGroup = menuGroup;
	}
	
	
	/**
	 * The icon and text are 140/213 and 27/213 of the cache value, multiplied first so small
	 * values survive integer division. For 213 the icon is 140, the spacing below it 14, and the
	 * text 27.
	 */
	private void sizeItem(View v, AppMenuViewHolder holder) {
		// 总是从 720 的分辨率基础上进行尺寸适配.
		int screenWidth = 720;
		
		// The base stays 720 in either orientation.
		int width = AppMenuCache.getAppMenuData(this.context).indexForPosition(screenWidth);		
		
		int iconLen = 140 * width / 213;
		int textSize = 27 * width / 213;
		
		ViewUtil.setViewLayout(screenWidth, v, R.id.item_icon_imageView,
				iconLen, iconLen, 0, 0, 0, 14 * width / 213, 0, 0, 0, 0);		
		holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				ViewUtil.scaleToScreen(v.getResources(), textSize, screenWidth));
		
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) v.getLayoutParams();
		params.height = ViewUtil.scaleToScreen(context.getResources(), width, screenWidth);
		v.setLayoutParams(params);
	}
	

	private void bindItemViews(View v, AppMenuViewHolder holder) {
		holder.iconView = (SimpleDraweeView) v.findViewById(R.id.item_icon_imageView);
		holder.titleView = (TextView) v.findViewById(R.id.item_title_textView);	
	}	
	
	public void setMenuGroup(MenuCategory menuGroup) {
		this.menuGroup = menuGroup;
		this.notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		// With a selected row value of 3, firstLine is 6: a collapsed category of 10 items shows
		// 6, an expanded one shows 10, and one of 4 shows 4. A null group is tested first in the
		// return and gives 0.
		int total = this.menuGroup == null ? 0 : this.menuGroup.getItems().size();
		// 未展开时，最多只显示 firstLine 个条目.
		int firstLine = AppMenuCache.getAppMenuData(context).getSelectedRow() * 2;
		return menuGroup == null || menuGroup.isExpanded() || total <= firstLine ? total : firstLine;
	}

	@Override
	public Object getItem(int position) {
		return menuGroup.getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        AppMenuViewHolder holder;
        if (convertView == null) {
        	LayoutInflater inflater = LayoutInflater.from(this.context);
        	convertView = inflater.inflate(R.layout.item_full_app_menu_item, parent, false);
        	
          holder = new AppMenuViewHolder();
          
          bindItemViews(convertView, holder);
          
          sizeItem(convertView, holder);
          
          convertView.setTag(holder);          
        	
        } else {
          holder = (AppMenuViewHolder) convertView.getTag();
          // Recycled cells are sized again, so a cache value that changed since inflation takes
          // effect.
          sizeItem(convertView, holder);
        }
        
        
		Object object = this.menuGroup.getItems().get(position);
		
		// The cast means the category's items must be MenuData.
		MenuData menuData = (MenuData) object;
		holder.iconView.setImageURI(Uri.parse(menuData.getImage()));
		holder.titleView.setText(menuData.getName());
		holder.titleView.setSelected(true); // 让单行文本自动滚动显示。
		// The item is also kept on the title view's tag, so code holding only that view can reach
		// it.
		holder.titleView.setTag(menuData);			


		return convertView;
	}

}
