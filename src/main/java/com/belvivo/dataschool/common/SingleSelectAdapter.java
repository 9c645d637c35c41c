/*
 * Supplies centered text rows for a single-choice list in a dialog, one row per string in items.
 * Rows are plain TextViews built in code and reused through convertView. Their size and text size
 * are scaled from a 720 portrait or 1280 landscape reference width.
 */
package com.belvivo.dataschool.common;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

/**
 * 类描述：Dialog里面的列表内容数据描述适配器
 */

public class SingleSelectAdapter extends BaseAdapter {

    /**上下文 */
    private Context context;
    /**弹出框内容 */
    private ArrayList<String> items;

    /**
     * 构造方法
     * 
     * @param context 上下文
     * @param items 弹出框内容
     */
    public SingleSelectAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * 该适配器填入的数据的总数
     */
    @Override
    public int getCount() {
        // A null items list gives an empty list.
        return items == null ? 0 : items.size();
    }

    /**
     * 列表项数据（未使用，返回 null）
     */
    @Override
    public Object getItem(int position) {
        // Callers must read the chosen text from their own items list, because no item is returned
        // here.
        return null;
    }

    /**
     * 列表项ID（固定返回 0）
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 返回每一个Item项的视图
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // 判断列的视图是否存在
        if (convertView == null) {
            // 判断设备当前的方向
            int orientation = context.getResources().getConfiguration().orientation;
            // 非竖屏按 1280 计算，竖屏按 720 计算
            int screenSize = (orientation != Configuration.ORIENTATION_PORTRAIT) ? 1280 : 720;
            // 生成文本视图
            textView = new TextView(context);
            // 设置文本视图的大小和样式
            textView.setHeight(ViewUtil.scaleToScreen(context.getResources(), 80, screenSize));
            // Size, colors and text size are applied only when a row is first created; a recycled
            // row keeps them, and only its text changes below.
            textView.setWidth(ViewUtil.scaleToScreen(context.getResources(), 340, screenSize));
            textView.setTextColor(ContextCompat.getColorStateList(context,R.color.black_fontcolor_selector));
            textView.setBackgroundResource(R.drawable.single_select_item_selector);
            textView.setGravity(Gravity.CENTER);
            // The scaled value is applied as raw pixels (COMPLEX_UNIT_PX), so the system does no
            // further sp scaling.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ViewUtil.scaleToScreen(context.getResources(), 34, screenSize));
        } else {
            // Reuse assumes every convertView came from this adapter and is therefore a TextView.
            textView = (TextView) convertView;
        }
        // 设置弹出框内容
        textView.setText(items.get(position));

        return textView;
    }
}
