/*
 * Shows the full app menu as a horizontal category strip above a vertical menu list, with a search
 * box that swaps both lists for a grid of matching items. Menu views come from a server request
 * answered in onResponse and are written into the cached menu data from AppMenuCache, which
 * search, layout and the settings dialog also read. Typing runs a fuzzy match over every view,
 * category and nested dictionary item. Tapping an item records it in the cache and opens it
 * according to its type, and long-pressing shows a detail dialog. A settings dialog picks the menu
 * view and a 3- or 4-column grid and saves the choice to the cache.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.HomeMenuData;
import com.belvivo.dataschool.data.MenuCategory;
import com.belvivo.dataschool.data.MenuData;
import com.belvivo.dataschool.data.MenuData2;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own long-click listener; the search grid forwards long presses on its tiles to
 * onLongClick.
 */
public class FullAppMenuFragment extends CommonFragment
        implements View.OnLongClickListener {
    private static final String tag = FullAppMenuFragment.class.getSimpleName();

    private RecyclerView categoryRecyclerView;
    /**
     * Adapters are kept across view recreation; onCreateView reuses them and skips the reload when
     * the category adapter already holds items.
     */
    private FullAppMenuCategoryAdapter categoryAdapter;
    private RecyclerView menuRecyclerView;
    private FullAppMenuAdapter menuAdapter;
    private View searchContainer;
    private EditText searchEditText;
    private ImageView cancelImageView = null;
    /**
     * Shown instead of the category and menu lists while the search text is non-empty.
     */
    private GridView searchGridView;
    private AppMenuAdapter searchResultAdapter;
    private View moreProgressBar = null;
    private View noDataContainer = null;
    /**
     * Detail dialog from the latest long press; it is closed before a new one is shown, so at most
     * one is held here.
     */
    private Dialog itemDialog = null;
    private ImageView titleRightImageBtn = null;
    private ImageView titleRightSecondImageBtn = null;
    /**
     * Held so the close handler and dismissSettingDialog can drop the current settings dialog.
     */
    private Dialog settingDialog = null;

    /**
     * Checks the type code first: 1 opens a native menu by its function key, 2 and 3 open the
     * function as a web page with that code, and only other codes reach the dictionary check. An
     * item matching none of these does nothing. The host activity must be a MainActivity.
     */
    private void openItem(MenuData menu) {
        if (menu == null) {
            return;
        }
        MainActivity activity = (MainActivity) getActivity();
        if (menu.getTypeCode() == 1) {
            activity.openMenuByKey(menu.getFunction(), menu.getName(), true);
        } else if (menu.getTypeCode() == 2 || menu.getTypeCode() == 3) {
            activity.openWebPage(menu.getFunction(), menu.getName(), menu.getTypeCode(), true);
        } else if (menu.isDictionary()) {
            activity.openMenuEntry(menu);
        }
    }

    /**
     * Builds a regex from the upper-cased key and collects matching leaf items from every view and
     * category of the cached menu data. Returns an empty list when there is no cached data or it
     * has no views. Only the key is upper-cased, so pinyin and names are matched exactly as
     * stored.
     */
    private ArrayList<MenuData> searchItems(String str) {
        str = str.toUpperCase(Locale.US);
        // fuzzy pattern: the typed characters in order, anything in between
        StringBuilder res = new StringBuilder(".*");
        // Each character is quoted so regex symbols typed by the user match literally. For key
        // "ab" the pattern becomes .*\QA\E+.*\QB\E+.*, which fully matches a pinyin such as XAYB.
        for (int i = 0; i < str.length(); i++) {
            res.append(Pattern.quote(String.valueOf(str.charAt(i))));
            res.append("+.*");
        }
        DsLog.logInfo(tag, res.toString());
        ArrayList<MenuData> searchItems = new ArrayList<>();
        HomeMenuData appMenuData = AppMenuCache.getAppMenuData(getActivity());
        if (appMenuData != null && appMenuData.getViews().size() > 0) {
            for (int v = 0; v < appMenuData.getViews().size(); v++) {
                MenuData2 menuData = appMenuData.getViews().get(v);
                for (int c = 0; c < menuData.getCategories().size(); c++) {
                    MenuCategory category = menuData.getCategories().get(c);
                    // collectMatches descends into dictionary items and skips repeats, so an item
                    // listed in several categories or views appears once, at its first position.
                    for (MenuData item : category.getItems()) {
                        collectMatches(res.toString(), item, searchItems);
                    }
                }
            }
        }
        return searchItems;
    }

    /**
     * Called after every edit of the search box. A non-empty key refreshes the result grid on each
     * call, but the swap into search mode runs only while the grid is still hidden. An empty key
     * restores the lists only while they are hidden, so repeated calls in one mode do not toggle
     * views again.
     */
    private void updateSearchResults(String key) {
        int length = key.length();
        if (length > 0) {
            final ArrayList<MenuData> list = searchItems(key);
            searchResultAdapter.setItems(list);
            if (searchGridView.getVisibility() == View.GONE) {
                searchGridView.setVisibility(View.VISIBLE);
                categoryRecyclerView.setVisibility(View.GONE);
                menuRecyclerView.setVisibility(View.GONE);
                // The settings and reload buttons are hidden during search and return together
                // with the lists.
                titleRightImageBtn.setVisibility(View.GONE);
                titleRightSecondImageBtn.setVisibility(View.GONE);
                cancelImageView.setVisibility(View.VISIBLE);
            }
            // In search mode the empty-state view follows the result count; in list mode it
            // follows the category count.
            noDataContainer.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
        } else {
            if (categoryRecyclerView.getVisibility() == View.GONE) {
                categoryRecyclerView.setVisibility(View.VISIBLE);
                menuRecyclerView.setVisibility(View.VISIBLE);
                searchGridView.setVisibility(View.GONE);
                cancelImageView.setVisibility(View.GONE);
                noDataContainer.setVisibility(categoryAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                titleRightImageBtn.setVisibility(View.VISIBLE);
                titleRightSecondImageBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any exception from dismissing is ignored, and the field is cleared in every case, so no
     * stale dialog reference is kept.
     */
    private void dismissItemDialog() {
        if (itemDialog != null) {
            try {
                if (itemDialog.isShowing()) {
                    itemDialog.dismiss();
                }
            } catch (Exception e) {} finally {
                itemDialog = null;
            }
        }
    }

    /**
     * Unlike dismissItemDialog, this dismisses without checking isShowing. Failures are ignored
     * and the field is always cleared.
     */
    private void dismissSettingDialog() {
        if (settingDialog != null) {
            try {
                settingDialog.dismiss();
            } catch (Exception e) {} finally {
                settingDialog = null;
            }
        }
    }

    /**
     * The progress view stays visible until the finally block in onResponse hides it.
     */
    private void loadMenuData() {
        noDataContainer.setVisibility(View.GONE);
        moreProgressBar.setVisibility(View.VISIBLE);
        ApiRequester request = new ApiRequester(getActivity());
        // Request code 89 is the only code onResponse handles. state is increased before each
        // request.
        request.getUserAppMenu(handler, 89, ++state);
    }

    /**
     * Sizes are given against a 720-wide reference, the same base the settings dialog uses in
     * portrait.
     */
    private void layoutSearchBar() {
        layoutView(720, rootView, R.id.search_container, 0, 0,
                0, 0, 0, 0, 10, 10, 10, 10);
        layoutView(720, rootView, R.id.search_imageView, 50, 50,
                10, 0, 0, 0, 0, 0, 0, 0);
        layoutView(720, rootView, R.id.search_editText, 0, 80,
                0, 0, 0, 0, 70, 0, 70, 0);
        layoutText(720, rootView, R.id.search_editText, 30, null);
        layoutView(720, rootView, R.id.cancel_imageView, 50, 50,
                0, 0, 5, 0, 5, 5, 5, 5);
    }

    private void layoutMainViews() {
        layoutSearchBar();

        layoutView(720, rootView, R.id.category_recyclerView, 0, 60,
                0, 0, 0, 0, 0, 0, 0, 0);

        // The grid's side values come from the spacing stored in the cached menu data rather than
        // from fixed numbers.
        ViewUtil.setViewLayout(720, rootView, R.id.search_gridView, 0, 0,
                AppMenuCache.getAppMenuData(getActivity()).getSpacing(), 0, AppMenuCache.getAppMenuData(getActivity()).getSpacing(), 0,
                0, 0, 0, 0);

        layoutView(720, rootView, R.id.no_data_textView, 0, 0,
                20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(720, rootView, R.id.no_data_textView, 45, null);
        layoutView(720, rootView, R.id.no_data_imageView, 258, 238,
                20, 0, 20, 20, 0, 0, 0, 0);
    }

    /**
     * Builds a non-cancelable dialog with one radio button per cached menu view and two
     * column-count buttons. Nothing is shown when there are no views. Choices take effect only
     * when the close button is tapped.
     */
    private void showSettingDialog() {
        dismissSettingDialog();

        final ArrayList<MenuData2> views = AppMenuCache.getAppMenuData(getActivity()).getViews();
        if (views == null || views.size() == 0) {
            return;
        }

        // Dialog sizes scale against 720 in portrait and against 1280 in any other orientation.
        int screenWidth = 720;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = 1280;
        }

        settingDialog = new Dialog(getActivity(), R.style.MyDialog);
        settingDialog.setContentView(R.layout.dialog_full_menu_setting);
        settingDialog.setCancelable(false);

        Window win = settingDialog.getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        params.gravity = Gravity.CENTER;
        win.setAttributes(params);

        TextView tv = (TextView) settingDialog.findViewById(R.id.title_textView);
        tv.setText(getArguments().getString("Title", "") + getString(R.string.title_settings));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 36, screenWidth));
        layoutDialog(screenWidth, settingDialog, R.id.title_textView, 550, 88,
                0, 0, 0, 0, 0, 0, 0, 0);

        TextView modeLabel = (TextView) settingDialog.findViewById(R.id.mode_label_textView);
        modeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 30, screenWidth));
        layoutDialog(screenWidth, settingDialog, R.id.mode_label_textView, 550, 70,
                0, 0, 0, 0, 20, 0, 0, 0);

        RadioGroup modeRadioGroup = (RadioGroup) settingDialog.findViewById(R.id.mode_radioGroup);
        modeRadioGroup.setOrientation(LinearLayout.VERTICAL);
        modeRadioGroup.setPadding(scaleToScreen(getResources(), 30, screenWidth), 0, 0, 0);
        RadioButton radioBtn;
        for (int i = 0; i < views.size(); i++) {
            radioBtn = new RadioButton(getActivity());
            radioBtn.setLayoutParams(new ViewGroup.LayoutParams(scaleToScreen(getResources(), 520, screenWidth), scaleToScreen(getResources(), 70, screenWidth)));
            radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 28, screenWidth));
            radioBtn.setText(views.get(i).getMenuView());
            // The button id is the view index, so getCheckedRadioButtonId in the close handler
            // yields the index to store as the selected view.
            radioBtn.setId(i);
            radioBtn.setBackgroundResource(R.drawable.transparent_btn_selector);
            if (i == AppMenuCache.getAppMenuData(getActivity()).getSelectedIndex()) {
                radioBtn.setChecked(true);
            }
            modeRadioGroup.addView(radioBtn);
        }

        TextView rowLabel = (TextView) settingDialog.findViewById(R.id.row_label_textView);
        rowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 30, screenWidth));
        layoutDialog(screenWidth, settingDialog, R.id.row_label_textView, 550, 70,
                0, 0, 0, 0, 20, 0, 0, 0);

        RadioGroup rowRadioGroup = (RadioGroup) settingDialog.findViewById(R.id.row_radioGroup);
        rowRadioGroup.setOrientation(LinearLayout.VERTICAL);
        rowRadioGroup.setPadding(scaleToScreen(getResources(), 30, screenWidth), 0, 0, 0);
        // The column choice offers only 3 or 4, each with a fixed resource id that the close
        // handler maps back to the number.
        radioBtn = new RadioButton(getActivity());
        radioBtn.setLayoutParams(new ViewGroup.LayoutParams(scaleToScreen(getResources(), 520, screenWidth), scaleToScreen(getResources(), 70, screenWidth)));
        radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 28, screenWidth));
        radioBtn.setText("" + 3);
        radioBtn.setId(R.id.row_three);
        radioBtn.setBackgroundResource(R.drawable.transparent_btn_selector);
        if (3 == AppMenuCache.getAppMenuData(getActivity()).getSelectedRow()) {
            radioBtn.setChecked(true);
        }
        rowRadioGroup.addView(radioBtn);
        radioBtn = new RadioButton(getActivity());
        radioBtn.setLayoutParams(new ViewGroup.LayoutParams(scaleToScreen(getResources(), 520, screenWidth), scaleToScreen(getResources(), 70, screenWidth)));
        radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 28, screenWidth));
        radioBtn.setText("" + 4);
        radioBtn.setId(R.id.row_four);
        radioBtn.setBackgroundResource(R.drawable.transparent_btn_selector);
        if (4 == AppMenuCache.getAppMenuData(getActivity()).getSelectedRow()) {
            radioBtn.setChecked(true);
        }
        rowRadioGroup.addView(radioBtn);

        TextView close = settingDialog.findViewById(R.id.close_textView);
        close.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleToScreen(getResources(), 36, screenWidth));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean reload = false;
                if (AppMenuCache.getAppMenuData(getActivity()).getSelectedIndex() != modeRadioGroup.getCheckedRadioButtonId()) {
                    AppMenuCache.getAppMenuData(getActivity()).setSelectedIndex(modeRadioGroup.getCheckedRadioButtonId());
                    reload = true;
                }
                // Any checked id other than row_three, including no selection, maps to 4 columns.
                int row = rowRadioGroup.getCheckedRadioButtonId() == R.id.row_three ? 3 : 4;
                if (AppMenuCache.getAppMenuData(getActivity()).getSelectedRow() != row) {
                    AppMenuCache.getAppMenuData(getActivity()).setSelectedRow(row);
                    reload = true;
                    // The search grid takes the new column count at once; the lists are refreshed
                    // below.
                    searchGridView.setNumColumns(AppMenuCache.getAppMenuData(getActivity()).getSelectedRow());
                }
                // Data is saved only when something changed. The adapters are refreshed through
                // the handler 200 ms later, after the dialog has been dismissed below.
                if (reload) {
                    AppMenuCache.saveAppMenuData(getActivity());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            categoryAdapter.notifyDataSetChanged();
                            menuAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                }
                settingDialog.dismiss();
                settingDialog = null;
            }
        });
        layoutDialog(screenWidth, settingDialog, R.id.close_textView, 550, 88,
                0, 0, 0, 0, 0, 0, 0, 0);

        settingDialog.show();

    }

    /**
     * Only request code 89 is handled, and error code 10000 means success. Each element of the
     * body array is parsed into a menu view; an element that fails to parse is logged and skipped
     * while the rest are kept. A null body leaves an empty list, which is still passed to
     * updateViews.
     */
    @Override
    public void onResponse(Message msg, HttpResponse response) {
        if (msg.what != 89) {
            return;
        }
        try {
            if (response.getErrorCode() == 10000) {
                ArrayList<MenuData2> appMenuViews = new ArrayList<>();
                if (response.getBodyArray() != null) {
                    JSONArray array = response.getBodyArray();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            appMenuViews.add(new MenuData2(getActivity(), array.getJSONObject(i)));
                        } catch (JSONException e) {
                            DsLog.logError(tag, e.toString());
                            e.printStackTrace();
                        }
                    }
                }

                AppMenuCache.getAppMenuData(getActivity()).updateViews(getActivity(), appMenuViews);
                categoryAdapter.notifyDataSetChanged();
                menuAdapter.notifyDataSetChanged();
            } else {
                // Any other error code shows the server's message.
                showDialog(response.getMessage());
            }
        } catch (Exception e) {
            DsLog.logError(tag, e.toString());
            e.printStackTrace();
        } finally {
            // Runs after both success and failure. It hides the progress view and, based on the
            // menu list count, shows the empty state and hides the search box when there is
            // nothing to search. Exceptions here are ignored.
            try {
                moreProgressBar.setVisibility(View.GONE);
                noDataContainer.setVisibility(menuAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                searchContainer.setVisibility(menuAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
            } catch (Exception e) {}
        }
    }

    /**
     * Recursive walk: dictionary items add only their descendants, never themselves. A leaf is
     * kept when its pinyin, or failing that its name, fully matches the pattern. The duplicate
     * check is a linear scan with isSameMenu, so the first matching copy wins.
     */
    public void collectMatches(String pattern, MenuData root, ArrayList<MenuData> matches) {
        if (root.isDictionary()) {
            // dictionary item, search its children items
            for (MenuData item : root.getChildren()) {
                collectMatches(pattern, item, matches);
            }
        } else {
            // normal menu item, check if the pinyin/name matches the pattern
            if (!root.getPinyin().matches(pattern)) {
                if (!root.getName().matches(pattern)) {
                    return;
                }
            }
            // add to match list if a matching item not added yet
            boolean exists = false;
            for (int i = 0; i < matches.size(); i++) {
                exists = matches.get(i).isSameMenu(root);
                if (exists) {
                    break;
                }
            }
            if (!exists) {
                matches.add(root);
                DsLog.logInfo(tag, root.getName() + " " + root.getPinyin());
            }
        }
    }

    /**
     * Views are set up in onCreateView instead.
     */
    @Override
    public void onInitViews() {}

    /**
     * Dispatches on view id. Category and item views carry their data in the view tag.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.category_textView: {
                // The tag holds a position that is used directly as the menu list position to
                // scroll to.
                Integer position = (Integer) view.getTag();
                menuRecyclerView.smoothScrollToPosition(position);
                hideSoftKeyboard();
                break;
            }
            case R.id.cancel_imageView: {
                // Clearing the text fires afterTextChanged, which returns the screen to list mode.
                searchEditText.setText("");
                break;
            }
            case R.id.item_title_textView: {
                hideSoftKeyboard();
                MenuData menuData = (MenuData) view.getTag();
                if (menuData != null) {
                    DsLog.logInfo(tag, "onClick, " + menuData.getName());
                    // addAppMenuItem reports whether the cached data changed, and only then is the
                    // menu list redrawn. The item is opened either way.
                    if (AppMenuCache.addAppMenuItem(getContext(), menuData)) {
                        menuAdapter.notifyDataSetChanged();
                    }
                    openItem(menuData);
                }
                break;
            }
            case R.id.title_right_image_btn: {
                showSettingDialog();
                break;
            }
            case R.id.title_right_second_image_btn: {
                hideSoftKeyboard();
                loadMenuData();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Inflates the layout and wires the search box, lists and grid. It starts a menu request only
     * when the category adapter is empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_full_app_menu, container, false);

        moreProgressBar = findViewById(R.id.more_progressBar);
        noDataContainer = findViewById(R.id.no_data_container);
        searchContainer = findViewById(R.id.search_container);

        cancelImageView = (ImageView) findViewById(R.id.cancel_imageView);
        cancelImageView.setOnClickListener(this);

        searchEditText = (EditText) findViewById(R.id.search_editText);
        // Every edit, including programmatic clearing from the cancel button, re-runs the search.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String key = searchEditText.getText().toString();
                updateSearchResults(key);
            }
        });

        categoryRecyclerView = (RecyclerView) findViewById(R.id.category_recyclerView);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);
        if (categoryAdapter == null) {
            categoryAdapter = new FullAppMenuCategoryAdapter(this);
        }
        categoryRecyclerView.setAdapter(categoryAdapter);

        menuRecyclerView = (RecyclerView) findViewById(R.id.menu_recyclerView);
        LinearLayoutManager menuLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        menuRecyclerView.setLayoutManager(menuLayoutManager);
        if (menuAdapter == null) {
            menuAdapter = new FullAppMenuAdapter(this);
        }
        menuRecyclerView.setAdapter(menuAdapter);

        // loadMenuData touches only the progress and empty-state views, which are already looked
        // up above, so it can run before the grid and title buttons exist.
        if (categoryAdapter.getItemCount() == 0) {
            loadMenuData();
        } else {
            // With cached content, the search box is shown directly and no progress view appears.
            searchContainer.setVisibility(View.VISIBLE);
            moreProgressBar.setVisibility(View.GONE);
        }

        searchGridView = (GridView) findViewById(R.id.search_gridView);
        if (searchResultAdapter == null) {
            searchResultAdapter = new AppMenuAdapter(getActivity(), null);
        }
        // The column count comes from the saved row setting.
        searchGridView.setNumColumns(AppMenuCache.getAppMenuData(getActivity()).getSelectedRow());
        searchGridView.setVerticalSpacing(ViewUtil.scaleToScreen(getResources(), 0, 720));
        searchGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tile's title view is passed on, so grid taps share the item_title_textView
                // branch of onClick.
                View titleView = view.findViewById(R.id.item_title_textView);
                onClick(titleView);
            }
        });
        searchGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Long presses go through the title view in the same way, reaching the item branch
                // of onLongClick.
                View titleView = view.findViewById(R.id.item_title_textView);
                onLongClick(titleView);
                return true;
            }
        });
        searchGridView.setAdapter(searchResultAdapter);

        setTitleBar(true, getArguments().getString("Title", ""),
                true, true);
        // Looked up after setTitleBar. updateSearchResults relies on these fields being set before
        // the first edit.
        titleRightImageBtn = rootView.findViewById(R.id.title_right_image_btn);
        titleRightSecondImageBtn = rootView.findViewById(R.id.title_right_second_image_btn);

        layoutMainViews();

        return rootView;
    }

    /**
     * Always reports the long click as consumed. For an item title, any previous detail dialog is
     * closed first; then a new one is shown whose button closes it and opens the item's detail URL
     * as a web page.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.item_title_textView) {
            hideSoftKeyboard();
            final MenuData menu = (MenuData) view.getTag();
            if (menu != null) {
                DsLog.logInfo(tag, "onLongClick , " + menu.getName());
                dismissItemDialog();
                itemDialog = showDialog(menu, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissItemDialog();
                        openWebPage(menu.getDetailUrl(), menu.getName(), null, null);
                    }
                }, null);
            }
        }
        return true;
    }

}
