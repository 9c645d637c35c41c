/*
 * Lists the current menu categories from AppMenuCache as fixed-size text labels. The host fragment
 * is the click listener for every label, and each label's tag carries its adapter position so the
 * fragment can tell which category was picked. The label size is set once per holder in design
 * units: 720 wide in portrait and 1280 otherwise.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.HomeMenuData;
import com.belvivo.dataschool.data.MenuCategory;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class FullAppMenuCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FullAppMenuCategoryAdapter.class.getSimpleName();

    private CommonFragment fragment;

    public FullAppMenuCategoryAdapter(CommonFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_full_app_menu_category, parent, false);
        return new CategoryViewHolder(view, fragment);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DsLog.logInfo(TAG, "onBindViewHolder, position = " + position);
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder)holder;
        // If the cache or its list is missing, nothing is written, so the holder keeps whatever
        // text it showed before.
        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getContext());
        if (homeMenuData != null) {
            ArrayList<MenuCategory> categories = homeMenuData.getCurrentCategories();
            if (categories != null) {
                MenuCategory menuCategory = categories.get(position);
                categoryViewHolder.titleView.setText(menuCategory.getCategoryName());
                // The tag holds the adapter position, not the category, so a click handler must
                // look the category up by index in the current list.
                categoryViewHolder.titleView.setTag(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getContext());
        if (homeMenuData != null) {
            ArrayList<MenuCategory> categories = homeMenuData.getCurrentCategories();
            if (categories != null) {
                size = categories.size();
            }
        }
        // The count is logged on every call, which happens each time RecyclerView lays out its
        // rows.
        DsLog.logInfo(TAG, "getItemCount(), " + size);
        return size;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        /**
         * The label is 124 by 60 design units with a text size of 26, while the row is 124 + 20 =
         * 144 units wide, leaving 20 units of gap beside each label. All values are scaled against
         * 720 in portrait and 1280 otherwise.
         */
        public CategoryViewHolder(View itemView, CommonFragment fragment) {
            super(itemView);
            int displayWidth = 720;
            Resources resources = itemView.getResources();
            Configuration mConfiguration = resources.getConfiguration();
            if (mConfiguration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                displayWidth = 1280;
            }

            titleView = itemView.findViewById(R.id.category_textView);
            // Passing the fragment here compiles only because CommonFragment is a
            // View.OnClickListener, so every label tap reaches the fragment's onClick.
            titleView.setOnClickListener(fragment);
            ViewUtil.setTextViewText(displayWidth, itemView, R.id.category_textView, 26, null);
            ViewUtil.setViewLayout(displayWidth, itemView, R.id.category_textView, 124, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = ViewUtil.scaleToScreen(itemView.getResources(), 60, displayWidth);
            layoutParams.width = ViewUtil.scaleToScreen(itemView.getResources(), 124 + 20, displayWidth);
            itemView.setLayoutParams(layoutParams);
        }
    }
}
