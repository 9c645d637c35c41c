/*
 * Shows a read-only grid of images, one cell per string in paths, loading each one through
 * Fresco's SimpleDraweeView. Every getView call inflates a new cell and sizes its photo to
 * imageSize against a 720 portrait or 1280 landscape reference width.
 */
package com.belvivo.dataschool.common;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class RemoteImageAdapter extends BaseAdapter {

    /**上下文 */
    private Context context;
    /**图片容器的大小 */
    private int imageSize;
    /**多张图片的路径 */
    private ArrayList<String> paths;
    private static final String TAG = RemoteImageAdapter.class.getSimpleName();

    public RemoteImageAdapter(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /**
     * Keeps the caller's list and does not refresh the grid; call notifyDataSetChanged after
     * setting it.
     */
    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    @Override
    public int getCount() {
        int count = paths == null ? 0 : paths.size();
        DsLog.logInfo(TAG, "getCount() = " + count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Only reached once paths is set, since getCount is 0 while it is null.
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 已提交远程图片或者本地图片
        View view = LayoutInflater.from(context).inflate(R.layout.item_image_remote, parent, false);
        SimpleDraweeView photoImageView = (SimpleDraweeView) view
                .findViewById(R.id.photo_imageView);
        // 判断设备当前的方向
        int orientation = context.getResources().getConfiguration().orientation;
        // 非竖屏按 1280 计算，竖屏按 720 计算
        int screenSize = (orientation != Configuration.ORIENTATION_PORTRAIT) ? 1280 : 720;
        // 设置照片的视图布局
        ViewUtil.setViewLayout(screenSize, view, R.id.photo_imageView, imageSize, imageSize, 0, 0,
                0, 0, 0, 0, 0, 0);
        photoImageView.setBackgroundResource(R.drawable.common_bg_selector);
        photoImageView.setImageURI(Uri.parse(paths.get(position)));

        return view;
    }
}
