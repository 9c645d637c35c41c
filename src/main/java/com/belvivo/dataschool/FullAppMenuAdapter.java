/*
 * Shows every current menu category from AppMenuCache as one list row, each holding a title, a
 * nested GridView of the category's items and a more/collapse text toggle. The grid's column count
 * comes from HomeMenuData.getSelectedRow, and every size is given in design units for a 720-wide
 * (portrait) or 1280-wide (other orientations) screen, then scaled through ViewUtil. A collapsed
 * category shows at most two grid rows. Taps and long presses on grid cells are passed to the
 * fragment as the cell's item_title_textView. The toggle flips the category's expanded flag and
 * rebinds every row, which recomputes each row's height.
 */
package com.belvivo.dataschool;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.HomeMenuData;
import com.belvivo.dataschool.data.MenuCategory;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class FullAppMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FullAppMenuAdapter.class.getSimpleName();

    private FullAppMenuFragment fragment;

    public FullAppMenuAdapter(FullAppMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_full_app_menu, parent, false);
        return new AppMenuViewHolder(view, fragment, this);
    }

    /**
     * Sizes the grid and the whole row for the category's item count. Rows are the ceiling of
     * items over columns, capped at 2 while collapsed: 9 items in 4 columns gives 9/4 = 2 with
     * remainder 1, so 3 rows, cut to 2 when collapsed. When the category has items, getSelectedRow
     * must be non-zero or the division throws ArithmeticException.
     */
    private void updateGridHeight(MenuCategory menuCategory, AppMenuViewHolder holder) {
        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getActivity());
        int rowCount = 0;
        int count = menuCategory.getItems().size();
        if (count > 0) {
            rowCount = count / homeMenuData.getSelectedRow();
            if (count % homeMenuData.getSelectedRow() != 0) {
                rowCount+= 1;
            }
        }
        if (!menuCategory.isExpanded() && rowCount > 2) {
            rowCount = 2;
        }
        DsLog.logInfo(TAG, "rowCount = " + rowCount + ", size = " + count);
        // Per-row height in 720-unit design space; the grid height is that times the row count,
        // and this method always uses the 720 basis whatever the orientation.
        int itemHeight = homeMenuData.indexForPosition(720);
        View rootView = holder.rootView;
        int gridViewHeight = rowCount * itemHeight;

        ViewUtil.setViewLayout(720, rootView, R.id.app_menu_item_gridView, 0, gridViewHeight, 0, 0, 0, 0, homeMenuData.getSpacing(), 0, homeMenuData.getSpacing(), 0);
        // The cast requires the grid's parent in item_full_app_menu to be a RelativeLayout. The
        // height is written directly so the scaled value is the one the grid keeps.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.gridView.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(holder.gridView.getResources(),  gridViewHeight, 720);
        holder.gridView.setLayoutParams(layoutParams);

        // Adds 110 units for the label strip, the same height scaleLayout gives
        // category_label_container, and 30 more when the toggle is visible, using the same test
        // onBindViewHolder applies to moreButton. For example, 3 grid rows of height h give 3h +
        // 140.
        gridViewHeight += 110;
        if (count > homeMenuData.getSelectedRow() * 2) {
            gridViewHeight += 30;
        }
        RecyclerView.LayoutParams layoutParams1 = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
        layoutParams1.height = ViewUtil.scaleToScreen(holder.rootView.getResources(), gridViewHeight, 720);
        holder.rootView.setLayoutParams(layoutParams1);
    }

    /**
     * Resizes a row's label container, title, both arrow images, grid side margins and toggle in
     * design units, using 720 in portrait and 1280 otherwise. It also sets the row to the 110-unit
     * label height, which updateGridHeight replaces when the row is bound. It is called from the
     * holder constructor and whenever the column count changes.
     */
    public void scaleLayout(View view) {
        int displayWidth = 720;
        Resources resources = view.getResources();
        Configuration mConfiguration = resources.getConfiguration();
        if (mConfiguration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            displayWidth = 1280;
        }
        ViewUtil.setViewLayout(displayWidth, view, R.id.category_label_container, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(displayWidth, view, R.id.category_textView, 176, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(displayWidth, view, R.id.category_left_imageView, 31, 52, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(displayWidth, view, R.id.category_right_imageView, 31, 52, 0, 0, 0, 0, 0, 0, 0, 0);

        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getActivity());
        ViewUtil.setViewLayout(displayWidth, view, R.id.app_menu_item_gridView, 0, 0, homeMenuData.getSpacing(), 0, homeMenuData.getSpacing(), 0, 0, 0, 0, 0);
        ViewUtil.setViewLayout(displayWidth, view, R.id.more_textView, 0, 46, 0, 0, 10, 0, 10, 0, 10, 0);
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(view.getResources(), 110, displayWidth);
        view.setLayoutParams(layoutParams);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DsLog.logInfo(TAG, "onBindViewHolder, position = " + position);
        AppMenuViewHolder appMenuViewHolder = (AppMenuViewHolder)holder;
        // Reads the same list that getItemCount sizes, so position is within range as long as the
        // cache is not changed between the two calls.
        MenuCategory menuCategory = AppMenuCache.getAppMenuData(fragment.getContext()).getCurrentCategories().get(position);

        appMenuViewHolder.titleView.setText(menuCategory.getCategoryName());
        appMenuViewHolder.titleView.setTag(position);

        // A recycled holder keeps the grid adapter from its earlier category, so that adapter is
        // given the new category instead of being rebuilt.
        FullAppMenuAdapter2 adapter = (FullAppMenuAdapter2) appMenuViewHolder.gridView.getAdapter();
        if (adapter != null) {
            adapter.setMenuGroup(menuCategory);
        } else {
            adapter = new FullAppMenuAdapter2(fragment.getContext(), menuCategory);
            appMenuViewHolder.gridView.setAdapter(adapter);
        }
        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getActivity());
        // Only runs when the column setting differs from the grid's current count. scaleLayout
        // resets the row height here, so updateGridHeight must run after it to set the final
        // height.
        if (appMenuViewHolder.gridView.getNumColumns() != homeMenuData.getSelectedRow()) {
            appMenuViewHolder.gridView.setNumColumns(homeMenuData.getSelectedRow());
            scaleLayout(appMenuViewHolder.rootView);
            adapter.notifyDataSetChanged();
        }

        updateGridHeight(menuCategory, appMenuViewHolder);
        // The toggle appears only when items exceed two full rows: with 4 columns, 9 items show it
        // and 8 hide it. The category goes in the tag so the click listener knows which one to
        // flip.
        if (menuCategory.getItems().size() > homeMenuData.getSelectedRow() * 2) {
            appMenuViewHolder.moreButton.setVisibility(View.VISIBLE);
            appMenuViewHolder.moreButton.setText(menuCategory.isExpanded() ?  fragment.getString(R.string.collapse) : fragment.getString(R.string.more));
            appMenuViewHolder.moreButton.setTag(menuCategory);
        } else {
            appMenuViewHolder.moreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the cache or its category list is null, so no row is bound without data.
        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getContext());
        if (homeMenuData != null) {
            ArrayList<MenuCategory> categories = homeMenuData.getCurrentCategories();
            if (categories != null) {
                return categories.size();
            }
        }
        return 0;
    }

    /**
     * Finds and sizes the row's views once per holder and installs the grid and toggle listeners.
     * Binding later supplies the data.
     */
    public static class AppMenuViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView moreButton;
        public GridView gridView;
        public View rootView;

        public AppMenuViewHolder(View itemView, FullAppMenuFragment fragment, FullAppMenuAdapter adapter) {
            super(itemView);
            int displayWidth = 720;
            Resources resources = itemView.getResources();
            Configuration mConfiguration = resources.getConfiguration();
            if (mConfiguration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                displayWidth = 1280;
            }

            rootView = itemView;
            titleView = itemView.findViewById(R.id.category_textView);
            ViewUtil.setTextViewText(displayWidth, itemView, R.id.category_textView, 30, null);

            // gridView
            gridView = itemView.findViewById(R.id.app_menu_item_gridView);
            HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(fragment.getActivity());
            // Sets the starting column count. onBindViewHolder compares against it to catch later
            // changes to the setting.
            gridView.setNumColumns(homeMenuData.getSelectedRow());

            gridView.setVerticalSpacing(ViewUtil.scaleToScreen(itemView.getResources(), 0, displayWidth));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Sends the fragment the cell's title view rather than the cell, so the
                    // fragment's handlers can switch on that view's id and read its tag.
                    View labelView = view.findViewById(R.id.item_title_textView);
                    fragment.onClick(labelView);
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    View labelView = view.findViewById(R.id.item_title_textView);
                    return fragment.onLongClick(labelView);
                }
            });

            moreButton = itemView.findViewById(R.id.more_textView);
            ViewUtil.setTextViewText(displayWidth, itemView, R.id.more_textView, 24, null);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the category stored in the tag by onBindViewHolder.
                    // notifyDataSetChanged rebinds every row, so the row height and the
                    // more/collapse label follow the new state.
                    MenuCategory menuCategory = (MenuCategory)view.getTag();
                    menuCategory.setExpanded(!menuCategory.isExpanded());
                    adapter.notifyDataSetChanged();
                }
            });
            // Runs last, once every view field has been looked up, and applies the same sizing
            // that onBindViewHolder repeats when the column count changes.
            adapter.scaleLayout(itemView);
        }
    }
}
