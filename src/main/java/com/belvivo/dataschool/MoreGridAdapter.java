/*
 * Builds the cells of a grid of menu entries, each showing an icon loaded from the item's image
 * string and a scrolling title. Every size inside a cell comes from the column width given to the
 * constructor, scaled by the fixed ratio columnWidth / 226. These sizes are handed to ViewUtil
 * together with a design width picked from the current screen orientation.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.MenuItem2;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class MoreGridAdapter extends BaseAdapter {
    private static final String TAG = MoreGridAdapter.class.getSimpleName();

    private int columnWidth;
    private Context context;
    private ArrayList<MenuItem2> items;

    public MoreGridAdapter(Context context, ArrayList<MenuItem2> items, int columnWidth) {
        this.context = context;
        this.items = items;
        this.columnWidth = columnWidth;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        int size = items == null ? 0 : items.size();
        DsLog.logInfo(TAG, "getCount() = " + size);
        return size;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_more_grid, parent, false);

        // design width depends on the screen orientation
        int screenWidth = view.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        // Any orientation other than portrait, including an undefined one, selects 1280; only
        // portrait selects 720.
        final int DESIGN_WIDTH = screenWidth;

        MenuItem2 item = items.get(position);

        // 初始化布局
        SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.item_icon_imageView);
        // Icon width, height and bottom margin scale from 140 and 14 out of 226. Multiplying
        // before the integer division keeps precision: columnWidth 200 gives 28000 / 226 = 123 for
        // the icon side and 2800 / 226 = 12 for the margin.
        ViewUtil.setViewLayout(DESIGN_WIDTH, view,
                R.id.item_icon_imageView, 140 * columnWidth / 226, 140 * columnWidth / 226,
                0, 0, 0, 14 * columnWidth / 226, 0, 0, 0, 0);
        imageView.setImageURI(Uri.parse(item.getImage()));
        // Title text size follows the same ratio; columnWidth 200 gives 6000 / 226 = 26.
        ViewUtil.setTextViewText(DESIGN_WIDTH, view, R.id.item_title_textView,
                30 * columnWidth / 226, item.getName());

        // 设置 Marquee
        view.findViewById(R.id.item_title_textView).setSelected(true);

        // 设置 item 高度
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view.getLayoutParams();
        // Inflating with the parent but without attaching takes layout params from that parent, so
        // this cast relies on the parent being an AbsListView. The cell height is derived from
        // columnWidth, so rows follow the column size.
        lp.height = ViewUtil.scaleToScreen(view.getResources(), columnWidth, DESIGN_WIDTH);
        view.setLayoutParams(lp);
        int padding = ViewUtil.scaleToScreen(view.getResources(), 10, DESIGN_WIDTH);
        view.setPadding(padding, 0, padding, 0);

        return view;
    }
}
