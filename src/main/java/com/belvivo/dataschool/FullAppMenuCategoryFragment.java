/*
 * Shows the children of one MenuData, passed as a JSON string in the fragment arguments, in a
 * GridView backed by AppMenuAdapter, with a title bar taken from the "Title" argument. Tapping an
 * item records it in AppMenuCache through addAppMenuItem and then opens it according to its type
 * code. A long press shows a dialog whose confirm action opens the item's detail URL as a web
 * page. Any exception while building the view is logged and triggers the activity's back action.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.HomeMenuData;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;

import org.json.JSONObject;

public class FullAppMenuCategoryFragment extends CommonFragment implements View.OnLongClickListener {

    private static final String TAG = FullAppMenuFragment.class.getSimpleName();
    private GridView gridView;
    private AppMenuAdapter adapter;
    private Dialog currentDialog = null;

    @Override
    public void onInitViews() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_full_app_menu_category, container, false);
        rootView = view;
        try {
            // A missing key yields "", which makes the JSONObject constructor throw, and null
            // arguments throw too. Either way the catch block backs out of the screen.
            JSONObject jsonObject = new JSONObject(getArguments().getString(MenuData.class.getSimpleName(), ""));
            MenuData menuData = new MenuData(getContext(), jsonObject);
            HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(getActivity());
            gridView = (GridView) findViewById(R.id.app_menu_gridView);
            // The adapter is built only once per fragment instance, so a recreated view reuses it
            // with the children parsed the first time.
            if (adapter == null) {
                adapter = new AppMenuAdapter(getActivity(), menuData.getChildren());
            }
            gridView.setNumColumns(homeMenuData.getSelectedRow());
            gridView.setVerticalSpacing(ViewUtil.scaleToScreen(getResources(), 0, 720));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View labelView = view.findViewById(R.id.item_title_textView);
                    // Routes grid taps through onClick with the cell's title view, whose tag
                    // onClick casts to MenuData.
                    FullAppMenuCategoryFragment.this.onClick(labelView);
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    View labelView = view.findViewById(R.id.item_title_textView);
                    return FullAppMenuCategoryFragment.this.onLongClick(labelView);
                }
            });
            gridView.setAdapter(adapter);
            setTitleBar(true, getArguments().getString("Title", ""), null);
            applyGridLayout();
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
            getActivity().onBackPressed();
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Views with other ids are handled only by the super call above.
        switch (v.getId()) {
            case R.id.item_title_textView: {
                hideSoftKeyboard();
                MenuData entry = (MenuData)v.getTag();
                if (entry != null) {
                    DsLog.logInfo(TAG, entry.getName());
                    // The item is recorded in the cache before it is opened, so it is stored even
                    // if opening does nothing for its type.
                    AppMenuCache.addAppMenuItem(getContext(), entry);
                    openCategoryItem(entry);
                }
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.item_title_textView: {
                hideSoftKeyboard();
                MenuData entry = (MenuData)v.getTag();
                if (entry != null) {
                    DsLog.logInfo(TAG, "onLongClick , " + entry.getName());
                    // Any earlier dialog is closed first, so currentDialog tracks a single open
                    // dialog.
                    dismissDialog();
                    currentDialog = showDialog(entry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            openWebPage(entry.getDetailUrl(), entry.getName(), null, null);
                        }
                    }, null);
                }
                break;
            }
        }
        // Returns true for every view, so the long press counts as handled even when its id does
        // not match.
        return true;
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

    }

    private void openCategoryItem(MenuData entry) {
        if (entry == null) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();
        // Dispatch checks typeCode first: 1 opens a menu by function key, while 2 or 3 pass the
        // function and the type code to openWebPage. Only other codes fall through to the
        // dictionary check, and an entry matching none of these branches does nothing. The cast
        // requires the host activity to be MainActivity.
        if (entry.getTypeCode() == 1) {
            mainActivity.openMenuByKey(entry.getFunction(), entry.getName(), true);
        } else if (entry.getTypeCode() == 2 || entry.getTypeCode() == 3) {
            mainActivity.openWebPage(entry.getFunction(), entry.getName(), entry.getTypeCode(), true);
        } else if (entry.isDictionary()) {
            mainActivity.openMenuEntry(entry);
        }
    }

    /**
     * Exceptions from dismissing are swallowed, and the finally block clears the reference so a
     * later call never tries the same dialog again.
     */
    private void dismissDialog() {
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            } catch (Exception e) {
                // ignore
            } finally {
                currentDialog = null;
            }
        }
    }

    private void applyGridLayout() {
        HomeMenuData homeMenuData = AppMenuCache.getAppMenuData(getActivity());
        // Gives the grid side margins from the cached spacing in 720-unit design space, the same
        // values FullAppMenuAdapter.scaleLayout applies to its grids in portrait.
        ViewUtil.setViewLayout(720, rootView, R.id.app_menu_gridView, 0, 0, homeMenuData.getSpacing(), 0, homeMenuData.getSpacing(), 0, 0, 0, 0, 0);
    }
}
