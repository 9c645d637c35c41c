/*
 * Builds each drawer row on demand: getView sends row 0 to getHeaderView and row n to getMenuView
 * with menu index n - 1. Sizes come from ViewUtil, scaled against a design width of 720 in
 * portrait and 1280 otherwise. updateColumnCount stores the drawer height and how many menu rows
 * fit, and getRowHeight stretches each menu row from those two values; until it is called, rows
 * keep their unstretched height. The profile and the activity's read log are read on every bind,
 * so notifyDataSetChanged is enough to show new values.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.ClassInfo;
import com.belvivo.dataschool.data.MenuItem2;
import com.belvivo.dataschool.data.ReadCounts;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The drawer list of MainActivity. Row 0 is the header with the user's photo, name and current
 * class, the camera, refresh and rotate buttons and the settings row, whose clicks go to the
 * activity; rows 1..n are the menu items, so getItem(i) is the menu item of row i + 1. A menu row
 * shows the unread count from the activity's read log for news (SchoolNew), albums (Album) and
 * notices (ClassNotice).
 */
public class UserMenuAdapter extends BaseAdapter {
    /**
     * View types returned by getItemViewType; with getViewTypeCount at 2, the list recycles header
     * and menu rows separately.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_MENU = 1;
    /**
     * Heights in units of the design width, not pixels: a menu row is 96 and the whole header 240,
     * turned into pixels by ViewUtil.scaleToScreen.
     */
    private static final int ROW_HEIGHT = 96;
    private static final int HEADER_HEIGHT = 240;

    /**
     * Click listener for the header and source of resources and the read log; setActivity swaps
     * it, and later binds use the new one.
     */
    private MainActivity activity;
    private MenuItem2[] menuItems;
    /** Menu rows that fit under the header in the drawer; 0 until the drawer is measured. */
    private int columnCount = 0;
    /**
     * Drawer list height in pixels from the last updateColumnCount; only getRowHeight reads it.
     */
    private int listHeight = 0;

    public UserMenuAdapter(MainActivity activity, MenuItem2[] menuItems) {
        this.activity = activity;
        this.menuItems = menuItems;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public MenuItem2[] getMenuItems() {
        return menuItems;
    }

    /**
     * The list is redrawn at once with the new menu.
     */
    public void setMenuItems(MenuItem2[] menuItems) {
        this.menuItems = menuItems;
        notifyDataSetChanged();
    }

    /**
     * Design width that all sizes in this adapter are scaled against.
     */
    private int getDesignWidth() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? 720 : 1280;
    }

    /**
     * Takes the measured height of the drawer list and stretches the menu rows so that the rows
     * that fit under the header fill it, with no row cut at the bottom.
     */
    public void updateColumnCount(int height) {
        int designWidth = getDesignWidth();
        int headerHeight = ViewUtil.scaleToScreen(activity.getResources(), HEADER_HEIGHT, designWidth);
        int rowHeight = ViewUtil.scaleToScreen(activity.getResources(), ROW_HEIGHT, designWidth);
        this.listHeight = height;
        // Integer division, e.g. height 1200 px with a 360 px header and 144 px rows gives (1200 -
        // 360) / 144 = 840 / 144 = 5 rows; a drawer no taller than the header still gets 1, and a
        // zero row height gives 0, which getRowHeight treats as unmeasured.
        this.columnCount = rowHeight > 0 ? Math.max(1, (height - headerHeight) / rowHeight) : 0;
        notifyDataSetChanged();
    }

    private int getRowHeight() {
        int designWidth = getDesignWidth();
        int rowHeight = ViewUtil.scaleToScreen(activity.getResources(), ROW_HEIGHT, designWidth);
        if (columnCount > 0) {
            int headerHeight = ViewUtil.scaleToScreen(activity.getResources(), HEADER_HEIGHT, designWidth);
            // Spreads the space under the header over columnCount rows but never below the design
            // height: continuing the example, max(144, 840 / 5) = 168 px, and 5 × 168 = 840 fills
            // it exactly; when the division leaves a remainder, those few pixels stay empty at the
            // bottom.
            rowHeight = Math.max(rowHeight, (listHeight - headerHeight) / columnCount);
        }
        return rowHeight;
    }

    @Override
    public int getCount() {
        // One header row plus one row per menu item, so a null menu still shows the header and
        // getMenuView is only reached with an index inside menuItems.
        return 1 + (menuItems == null ? 0 : menuItems.length);
    }

    /**
     * The menu item at index position of the menu (list row position + 1); null for the header
     * (-1) or outside the menu.
     */
    @Override
    public MenuItem2 getItem(int position) {
        // position is used as an index into menuItems with no row offset; anything outside the
        // array gives null instead of an exception.
        if (menuItems == null || position < 0 || position >= menuItems.length) {
            return null;
        }
        return menuItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The list row position itself, header included.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_MENU;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row 0 is always the header, even with no menu items.
        if (position == 0) {
            return getHeaderView(convertView, parent);
        }
        return getMenuView(position - 1, convertView, parent);
    }

    private View getHeaderView(View convertView, ViewGroup parent) {
        int designWidth = getDesignWidth();
        View view = convertView;
        if (view == null) {
            // Sizes are set only when a view is inflated; a recycled header keeps the ones from
            // the design width of that moment.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_menu_header, parent, false);
            ViewUtil.setViewLayout(designWidth, view, R.id.user_info_container,
                    0, HEADER_HEIGHT - ROW_HEIGHT, 0, 0, 0, 0, 20, 20, 20, 20);
            ViewUtil.setViewLayout(designWidth, view, R.id.profile_pic,
                    120, 120, 0, 0, 20, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(designWidth, view, R.id.camera_imageView,
                    48, 48, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(designWidth, view, R.id.refresh_imageView,
                    60, 60, 0, 0, 20, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(designWidth, view, R.id.rotate_imageView,
                    60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(designWidth, view, R.id.drawer_setting_container,
                    0, ROW_HEIGHT, 0, 0, 0, 0, 30, 0, 30, 0);
            ViewUtil.setTextViewText(designWidth, view, R.id.name_textView, 32, null);
            ViewUtil.setTextViewText(designWidth, view, R.id.classname_textView, 28, null);
            ViewUtil.setTextViewText(designWidth, view, R.id.setting_textView, 30, null);
        }
        // Listeners are set on every bind, not only at inflation, so a header recycled after
        // setActivity reports clicks to the new activity.
        view.findViewById(R.id.profile_pic).setOnClickListener(activity);
        view.findViewById(R.id.classname_textView).setOnClickListener(activity);
        view.findViewById(R.id.camera_imageView).setOnClickListener(activity);
        view.findViewById(R.id.refresh_imageView).setOnClickListener(activity);
        view.findViewById(R.id.rotate_imageView).setOnClickListener(activity);
        view.findViewById(R.id.drawer_setting_container).setOnClickListener(activity);

        SimpleDraweeView photoView = (SimpleDraweeView) view.findViewById(R.id.profile_pic);
        TextView nameView = (TextView) view.findViewById(R.id.name_textView);
        TextView classView = (TextView) view.findViewById(R.id.classname_textView);
        // Fetched again on each bind, so a changed name, photo or class appears after
        // notifyDataSetChanged.
        UserData userData = AppHelper.getSchoolProfile(activity);
        if (userData != null) {
            String imageUrl = userData.getImageUrl(activity);
            // An empty URL skips setImageURI, so the view keeps whatever picture it already had.
            if (!TextUtils.isEmpty(imageUrl)) {
                photoView.setImageURI(Uri.parse(imageUrl));
            }
            nameView.setText(userData.getName());
            ClassInfo classInfo = userData.getCurrentClass(activity);
            // A user with no current class gets an empty class line.
            classView.setText(classInfo == null ? "" : classInfo.getClassName());
        } else {
            // Without a profile both texts are cleared; the photo is left untouched.
            nameView.setText("");
            classView.setText("");
        }
        return view;
    }

    private View getMenuView(int index, View convertView, ViewGroup parent) {
        int designWidth = getDesignWidth();
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_menu, parent, false);
            ViewUtil.setViewLayout(designWidth, view, R.id.item_icon_imageView,
                    56, 56, 30, 0, 20, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(designWidth, view, R.id.unread_textView,
                    0, 0, 0, 0, 30, 0, 10, 0, 10, 0);
            ViewUtil.setTextViewText(designWidth, view, R.id.item_title_textView, 30, null);
            ViewUtil.setTextViewText(designWidth, view, R.id.unread_textView, 22, null);
        }
        // Height is set on every bind, not at inflation, so the stretched height from
        // updateColumnCount reaches recycled rows too.
        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getRowHeight()));

        // No bounds check is needed: getView only passes index = position - 1 for positions below
        // getCount.
        MenuItem2 item = menuItems[index];
        SimpleDraweeView iconView = (SimpleDraweeView) view.findViewById(R.id.item_icon_imageView);
        // With no image the icon view of a recycled row is not reset.
        if (!TextUtils.isEmpty(item.getImage())) {
            iconView.setImageURI(Uri.parse(item.getImage()));
        }
        TextView titleView = (TextView) view.findViewById(R.id.item_title_textView);
        titleView.setText(item.getName());

        TextView unreadView = (TextView) view.findViewById(R.id.unread_textView);
        // A count of 0 or below hides the badge instead of showing 0.
        int unread = getUnreadCount(item);
        if (unread > 0) {
            unreadView.setText(String.valueOf(unread));
            unreadView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Only type 1 items whose function is exactly SchoolNew, Album or ClassNotice get a count from
     * ReadCounts; every other item, or a null read log, gives 0.
     */
    private int getUnreadCount(MenuItem2 item) {
        ReadCounts counts = activity.getReadLogData();
        if (counts == null || item.getType() != 1 || item.getFunction() == null) {
            return 0;
        }
        if (item.getFunction().equals("SchoolNew")) {
            return counts.getNewsIsRead();
        } else if (item.getFunction().equals("Album")) {
            return counts.getAlbumIsRead();
        } else if (item.getFunction().equals("ClassNotice")) {
            return counts.getNoticeIsRead();
        }
        return 0;
    }
}
