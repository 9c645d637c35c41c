/*
 * Shows the app's navigation menus grouped by category, stacked in a scroll view as one titled
 * four-column grid per category. All data comes from the shared AppMenuCache.classRecordMap.
 * onCreateView draws whatever is cached, and onResume requests the menus when the cache holds no
 * categories. The title-bar button also asks again. The code-40 response rebuilds the cache from
 * the "Menus" array, orders the categories through sortMenus and rebuilds the blocks. Tapping a
 * cell opens the item through MainActivity and records the scroll offset, which onCreateView
 * restores once the views are rebuilt.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.MenuItem2;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.StringComparator;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MoreFragment extends CommonFragment
{
    private static final String TAG = MoreFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;

    private LayoutInflater inflater;
    private LinearLayout contentContainer = null;
    private View progressBar = null;
    private ScrollView scrollView = null;
    /**
     * Holds -1 when there is no position to restore. It is set when a grid cell is tapped and
     * reset to -1 after the scroll has been restored.
     */
    private int       savedScrollY= -1;
    /**
     * Stops requestMenus from starting a second request while one is pending. It is cleared when
     * the code-40 response arrives.
     */
    private boolean   isLoading;
    /**
     * Sorted copy of the cache from the last rebuild, or null when the cache was empty.
     */
    private Map<String, ArrayList<MenuItem2>> menuMap = null;

    /**
     * Builds one category block: a title row and a GridView whose height is set to fit all its
     * rows. It returns null only if inflating item_more throws. A failure later in the layout is
     * logged, and the partly set-up view is still returned.
     */
    private View createCategoryView(String category, final ArrayList<MenuItem2> menuItems)
    {
        int screenWidth = 0;
        // The reference width is 1280 in landscape and 720 in portrait. Every size below is
        // expressed against that width and passed to the layout helpers with it.
        if (this.rootView.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = 1280;
        } else {
            screenWidth = 720;
        }
        int TOP_MARGIN              = 80*0/2;
        int BOTTOM_MARGIN           = 0*0;
        int TITLE_HEIGHT            = 80;
        int TITLE_TEXT_SIZE         = 32;
        int ITEMS_EACH_ROW          = 4;
        // Both margins are zero, so each cell is width/4 tall: 720/4 = 180 in portrait and 1280/4
        // = 320 in landscape.
        int IMAGE_ITEM_HEIGHT       = (screenWidth+BOTTOM_MARGIN-TOP_MARGIN)/ITEMS_EACH_ROW;
        DsLog.logInfo(TAG, "IMAGE_ITEM_HEIGHT = "+ IMAGE_ITEM_HEIGHT);
        View categoryView = null;
        try {
            categoryView = inflater.inflate(R.layout.item_more, null, false);
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
            return categoryView;
        }
        try {
            // Set category title
            ViewUtil.setViewLayout(screenWidth, categoryView, R.id.more_category_textView, 0, TITLE_HEIGHT, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(screenWidth, categoryView,R.id.more_category_textView, TITLE_TEXT_SIZE,category);

            // Set gridview
            GridView gridView = (GridView)categoryView.findViewById(R.id.more_item_gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same list given to MoreGridAdapter, so it maps straight
                    // to the tapped item.
                    MenuItem2 item = menuItems.get(position);
                    openMenuItem(item);
                    // Kept in a field so that the next onCreateView can scroll back to the same
                    // place.
                    savedScrollY = scrollView.getScrollY();
                }
            });
            gridView.setNumColumns(ITEMS_EACH_ROW);
            gridView.setVerticalSpacing(scaleToScreen(this.getResources(),0,screenWidth));
            gridView.setAdapter(new MoreGridAdapter(this.getActivity(),menuItems,IMAGE_ITEM_HEIGHT));

            int count = gridView.getCount();
            // Rounds up so a partial last row still gets space. For example, 9 items give 9/4 = 2
            // rows plus 1 for the remainder, so 3 rows.
            int row = (count/ITEMS_EACH_ROW) + (((count%ITEMS_EACH_ROW==0)?0:1));
            int otherHeight = (row-1)*0;
            // The grid gets a fixed height covering every row; for example, 3 rows × 180 = 540 in
            // portrait.
            int height = row*IMAGE_ITEM_HEIGHT+otherHeight;
            DsLog.logInfo(TAG,"row = "+row+", height = "+height);
            layoutView(screenWidth,categoryView,R.id.more_item_gridView,0,height,0,0,0,0,0,0,0,0);
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
        return categoryView;
    }

    /**
     * Type 1 opens a native menu by its function key, and types 2 and 3 open the function as a web
     * page, passing the type on. Any other type does nothing. The host activity must be a
     * MainActivity, because of the cast.
     */
    private void openMenuItem(MenuItem2 menuItem) {
        if (menuItem == null) {
            return;
        }
        MainActivity activity = (MainActivity)MoreFragment.this.getActivity();
        if (menuItem.getType() == 1) {
            activity.openMenuByKey(menuItem.getFunction(), menuItem.getName(), true);
        } else if (menuItem.getType() == 2
                || menuItem.getType() == 3) {
            activity.openWebPage(menuItem.getFunction(), menuItem.getName(), menuItem.getType(), true);
        }
    }

    /**
     * Returns at once while a request is pending. The spinner is started through post so that it
     * runs on the UI thread's queue. The request code 40 comes back as msg.what in onResponse, and
     * state is incremented on every call.
     */
    private void     requestMenus() {
        if (isLoading) return;
        isLoading = true;
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        ApiRequester requester = new ApiRequester(getActivity());
        requester.getUserNavMenu(handler, 40,  ++ state);
    }

    /**
     * Copies the entries into a TreeMap ordered by StringComparator, so categories are walked in
     * that order rather than in HashMap order. It returns null for null or empty input, which
     * every caller here checks except onCreateView, which calls it only for a non-empty cache. The
     * item lists are shared with the input map, not copied.
     */
    protected Map<String, ArrayList<MenuItem2>>
    sortMenus(Map<String, ArrayList<MenuItem2>> unsortMenus) {
        if (unsortMenus == null || unsortMenus.isEmpty()) {
            return null;
        }
        Map<String, ArrayList<MenuItem2>> sortedMenus = new TreeMap<String, ArrayList<MenuItem2>>(new StringComparator());
        sortedMenus.putAll(unsortMenus);
        return sortedMenus;
    }

    @Override
    public void    onResponse(Message msg, HttpResponse response) {
        switch(msg.what) {
            case 40:
                // Cleared before the error check, so a failed request still allows the next one.
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // Any error code other than 10000 shows the server message and leaves both the
                // cache and the existing views as they were.
                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                    return;
                }
                // Only on success are the old blocks removed and the cache emptied, so the new
                // data replaces the old completely.
                contentContainer.removeAllViews();
                JSONArray jArray = JsonUtils.getJSONArray(response.getBody(), "Menus");
                AppMenuCache.classRecordMap.clear();
                for (int i = 0; i < jArray.length(); ++i) {
                    try {
                        MenuItem2 item = new MenuItem2(getActivity(), jArray.getJSONObject(i));
                        // Groups items by category in arrival order. An element whose JSON fails
                        // to parse is skipped, and the rest still load.
                        if (AppMenuCache.classRecordMap.containsKey(item.getCategory())) {
                            AppMenuCache.classRecordMap.get(item.getCategory()).add(item);
                        }  else {
                            ArrayList<MenuItem2> categoryItems = new ArrayList<>();
                            categoryItems.add(item);
                            AppMenuCache.classRecordMap.put(item.getCategory(), categoryItems);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                menuMap = sortMenus(AppMenuCache.classRecordMap);
                if (menuMap != null) {
                    Set<String> keySet = menuMap.keySet();
                    for (String category: keySet) {
                        final ArrayList<MenuItem2> menuItems = menuMap.get(category);
                        // A category whose block could not be inflated is left out.
                        if (createCategoryView(category, menuItems) == null) {
                            continue;
                        }
                        contentContainer.addView(createCategoryView(category, menuItems));
                    }
                }
                break;
        }
    }

    @Override
    public void onInitViews() {
        // Redraws the title bar and every category block from the cache without making a network
        // request.
        String title = getArguments().getString("Title");
        setTitleBar(true, title, null);

        contentContainer.removeAllViews();
        menuMap = sortMenus(AppMenuCache.classRecordMap);
        if (menuMap != null) {
            Set<String> keySet = menuMap.keySet();
            for (String category: keySet) {
                final ArrayList<MenuItem2> menuItems = menuMap.get(category);
                if (createCategoryView(category, menuItems) == null) {
                    continue;
                }
                contentContainer.addView(createCategoryView(category, menuItems));
            }
        }
    }


    @Override
    public void    onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.title_right_second_image_btn) {
            requestMenus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // All later findViewById calls search this rootView, so it must be assigned first.
        this.rootView = inflater.inflate(R.layout.fragment_more, container, false);

        this.inflater = LayoutInflater.from(this.getActivity());
        this.contentContainer = (LinearLayout) this.findViewById(R.id.more_content_container);
        this.progressBar = this.findViewById(R.id.more_progressBar);
        this.scrollView  = (ScrollView)this.findViewById(R.id.more_scrollView) ;

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        this.swipeRefreshLayout.setEnabled(false);
        this.swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        requestMenus();
                    }
                }
        );

        // Created on first use, so that the size checks here and in onResume never see null.
        if (AppMenuCache.classRecordMap == null) {
            AppMenuCache.classRecordMap = new HashMap<>();
        }
        // Draws only when categories are cached. An empty cache is handled by onResume, which
        // issues the request.
        if (AppMenuCache.classRecordMap.keySet().size() != 0) {
            Map<String, ArrayList<MenuItem2>> menuMap = sortMenus(AppMenuCache.classRecordMap);
            Set<String> keySet = menuMap.keySet();
            for (String category : keySet) {
                final ArrayList<MenuItem2> menuItems = menuMap.get(category);
                View categoryView = createCategoryView(category, menuItems);
                if (categoryView != null) {
                    contentContainer.addView(categoryView);
                }
            }
            if (savedScrollY != -1) {
                // Posted so the scroll runs after the new children have been laid out. Resetting
                // the value to -1 makes the position restore only once.
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scrollView.scrollTo(0, savedScrollY);
                        savedScrollY = -1;
                    }
                });
            }
        }
        progressBar.setVisibility(View.GONE);
        String title = getArguments().getString("Title");
        setTitleBar(true, title, false, true);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An empty cache means nothing has loaded yet, or the last response held no menus, so
        // resuming asks the server.
        int menuSize = AppMenuCache.classRecordMap.keySet().size();
        DsLog.logInfo(TAG, "onResume, menuSize = "+ menuSize);
        if (menuSize == 0) {
            requestMenus();
        }
    }

}
