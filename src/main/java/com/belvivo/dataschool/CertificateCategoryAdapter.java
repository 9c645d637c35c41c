/*
 * Renders certificate categories as grid cells with an icon and a scrolling title. Cells are
 * inflated from item_more_grid and their views are cached in a holder. Each cell is scaled once on
 * inflation against a 720-wide portrait or 1280-wide landscape design; recycled cells only rebind
 * the category name and icon. Icon paths that do not start with "http" are prefixed with the
 * server address from AppHelper before loading.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class CertificateCategoryAdapter extends BaseAdapter{

	/**
	 * Kept only to reach its activity, which supplies the inflater and the server address used for
	 * relative icon paths.
	 */
	private CommonFragment fragment = null;	
	private ArrayList<CertificateCategoryData> categories = null;	
	private LayoutInflater inflater = null;
	
	public CertificateCategoryAdapter(CommonFragment fragment, ArrayList<CertificateCategoryData> categories) {
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.categories = categories;		
	}
	
	
	private void scaleLayout(View view) {
		// Any orientation other than portrait, including an undefined one, picks the 1280 design
		// width.
		boolean isLand = (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
		int screenWidth = isLand ? 1280 : 720;
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Sizes here are design units for the chosen width, converted by ViewUtil: the cell is 200
		// units tall, the icon 100 square, and the title text 30.
		params.height = ViewUtil.scaleToScreen(view.getResources(), 200, screenWidth);
		view.setLayoutParams(params);		
		
		ViewUtil.setViewLayout(screenWidth, view, R.id.item_icon_imageView,
				   100, 100, 0, 0, 0, 0, 0, 0, 0, 0);
		
		ViewUtil.setViewLayout(screenWidth, view, R.id.item_title_textView,
				   0, 0, 20, 10, 20, 0, 0, 0, 0, 0);
		ViewUtil.setTextViewText(screenWidth, view, R.id.item_title_textView, 30, null);
	}


	private void bindItemViews(View v, CategoryViewHolder holder) {
		holder.iconView = (SimpleDraweeView) v.findViewById(R.id.item_icon_imageView);
		holder.titleView = (TextView) v.findViewById(R.id.item_title_textView);	
	}	
	
	
	public void setCategories(ArrayList<CertificateCategoryData> categories) {
		this.categories = categories;
		this.notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows nothing until setCategories supplies
		// data.
		return categories == null ? 0 : categories.size();
	}


	@Override
	public Object getItem(int position) {
		return categories == null ? null : categories.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.item_more_grid, parent, false);
        	
          holder = new CategoryViewHolder();
          
          bindItemViews(convertView, holder);
          
          // Scaling runs only on inflation, so a recycled cell keeps the sizes it was first given.
          scaleLayout(convertView);
          
          convertView.setTag(holder);          
        	
        } else {
          holder = (CategoryViewHolder) convertView.getTag();
        }        
        
        CertificateCategoryData category = categories.get(position);
        
        holder.titleView.setText(category.getCategory());
        holder.titleView.setSelected(true); // 让单行文本自动滚动显示。
        
		String iconUri = category.getIcon();
		// "https" URLs also start with "http" and pass through unchanged, and an empty string is
		// parsed as is. Any other value is taken as a server-relative path: "/img/a.png" becomes
		// the server address followed by "/img/a.png".
		if (!TextUtils.isEmpty(iconUri) && !iconUri.startsWith("http")) {
			iconUri = AppHelper.getServer(fragment.getActivity()) + iconUri;
		}
		holder.iconView.setImageURI(Uri.parse(iconUri));        

		
        return convertView;
	}
	
	
	/**
	 * Holder stored as the cell's tag so recycled cells skip the findViewById lookups.
	 */
	public class CategoryViewHolder {
		SimpleDraweeView iconView;
		TextView titleView;
	}

}
