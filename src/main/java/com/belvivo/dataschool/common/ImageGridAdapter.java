/*
 * Feeds a grid of square image cells from one of two lists, path strings or Image objects, and
 * prefers paths when that list is non-empty. In editable mode one extra cell at the end shows an
 * add icon. Each image cell then also gets a remove button that deletes its entry from the backing
 * list and refreshes the grid. getCount, getView and the remove handler all make the same list
 * choice, so positions line up across them. Every getView call inflates a new view and sizes it
 * against a 720 portrait or 1280 landscape reference width.
 */
package com.belvivo.dataschool.common;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.darsh.multipleimageselect.models.Image;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 图片列表GridView数据描述适配器
 */

public class ImageGridAdapter extends BaseAdapter {
    /**上下文 */
    private Context context;
    /**图片容器的大小 */
    private int imageSize;
    /**是否可编辑修改 */
    private boolean editable = false;
    /**多张图片的路径 */
    private ArrayList<Image> images;
    /**多张图片的路径 */
    private ArrayList<String> paths;
    private static final String TAG = ImageGridAdapter.class.getSimpleName();

    /**
     * 构造方法
     * 
     * @param context 上下文
     * @param imageSize 图片容器的大小
     * @param editable 是否可编辑修改
     */
    public ImageGridAdapter(Context context, int imageSize, boolean editable) {
        // Both lists stay null until setPaths or setImages is called. getCount then returns 1 in
        // editable mode (the add cell alone) and 0 otherwise.
        this.context = context;
        this.imageSize = imageSize;
        this.editable = editable;
    }

    /**
     * 构造方法
     * 
     * @param context 上下文
     * @param paths 图片路径集合
     * @param imageSize 图片容器的大小
     * @param editable 是否可编辑修改
     */
    public ImageGridAdapter(Context context, ArrayList<String> paths, int imageSize,
            boolean editable) {
        this.context = context;
        this.paths = paths;
        this.imageSize = imageSize;
        this.editable = editable;
    }

    /**
     * 添加图片按钮的布局

     * @param screenSize 屏幕基准尺寸
     * @param parent 将要被附加的在这个视窗视图(父视图)
     * @return 添加图片按钮的视图
     */
    private View createItemView(int screenSize, ViewGroup parent) {
        // 生成内容区域的每个列表的视图
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent,
                false);
        // 取得照片的视图和清除照片的视图
        ImageView photoImageView = (ImageView) view.findViewById(R.id.pic_imageView);
        ImageView removeImageView = (ImageView) view.findViewById(R.id.remove_imageView);
        // 设置照片的视图布局
        ViewUtil.setViewLayout(screenSize, view, R.id.pic_imageView, imageSize, imageSize, 0, 0, 0,
                0, 0, 0, 0, 0);
        // The remove button is laid out but hidden, since the add cell has nothing to delete.
        ViewUtil.setViewLayout(screenSize, view, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 10,
                10);

        photoImageView.setScaleType(ScaleType.FIT_XY);
        photoImageView.setImageResource(R.drawable.add_icon);
        removeImageView.setVisibility(View.GONE);

        return view;
    }

    public void clear() {
        // Clears paths when it is set, otherwise images. The setters keep the caller's list
        // itself, so the caller's list is emptied too.
        ArrayList<?> list = paths != null ? paths : images;
        if (list == null)
            return;
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * 设置图片路径
     * @param images 图片路径集合
     */
    public void setImages(ArrayList<Image> images) {
        // Keeps a reference to the given list and does not refresh the grid; call
        // notifyDataSetChanged afterwards.
        this.images = images;
    }
    
    /**
     * 取得图片路径
     * @return 图片路径集合
     */
    public ArrayList<Image> getImages() {
        return images;
    }
    
    /**
     * 设置图片路径
     * @param paths 图片路径集合
     */
    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }
    
    /**
     * 取得图片路径
     * @return 图片路径集合
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    @Override
    public int getCount() {
        // First counts from paths, adding one for the add cell in editable mode; for example,
        // editable with 2 paths gives 3.
        int count = editable ? (paths == null ? 1 : paths.size() + 1)
                : (paths == null ? 0 : paths.size());
        // A count of 1 (editable) or 0 (not editable) means paths was null or empty, so images is
        // counted instead. For example, editable with empty paths and 3 images gives 4, and
        // position 3 is the add cell.
        count = editable ? (count == 1 ? (images == null ? 1 : 1 + images.size()) : count)
                : (count == 0 ? (images == null ? 0 : images.size()) : count);
        DsLog.logInfo(TAG, "getCount() = " + count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return paths != null ? paths.get(position) : images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no stable ids; every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // 判断设备当前的方向
        int orientation = context.getResources().getConfiguration().orientation;
        // 非竖屏按 1280 计算，竖屏按 720 计算
        int screenSize = (orientation != Configuration.ORIENTATION_PORTRAIT) ? 1280 : 720;
        String filePath = null;

        if (editable) {
            // In editable mode the last position is always the add cell, never an image.
            if (position == getCount() - 1) {
                // 添加图片按钮
                view = createItemView(screenSize, parent);
            } else {
                // Non-empty paths take priority over images, matching the order used by getCount.
                filePath = (paths == null || paths.isEmpty()) ? images.get(position).path
                        : paths.get(position);
            }
        } else {
            filePath = (paths == null || paths.isEmpty()) ? images.get(position).path
                    : paths.get(position);
        }

        // Stays null for the add cell. Image cells are built only for absolute paths and for http,
        // https or file URIs.
        if (filePath != null) {
            filePath = filePath.startsWith("/") ? "file://" + filePath : filePath;
            DsLog.logInfo(TAG, "filePath = " + filePath);

            if (filePath.contains("http://") || filePath.contains("https://")
                    || filePath.contains("file://")) {
                // 已提交远程图片或者本地图片
                view = LayoutInflater.from(context).inflate(R.layout.item_image_remote, parent,
                        false);
                // 取得照片的视图和清除照片的视图
                SimpleDraweeView photoImageView = (SimpleDraweeView) view
                        .findViewById(R.id.photo_imageView);
                // 设置照片的视图布局
                ViewUtil.setViewLayout(screenSize, view, R.id.photo_imageView, imageSize, imageSize,
                        0, 0, 0, 0, 0, 0, 0, 0);
                photoImageView.setBackgroundResource(R.drawable.common_bg_selector);
                photoImageView.setImageURI(Uri.parse(filePath));

                ImageView removeImageView = (ImageView) view.findViewById(R.id.remove_imageView);
                // 设置照片的视图布局
                ViewUtil.setViewLayout(screenSize, view, R.id.remove_imageView, 60, 60, 0, 0, 0, 0,
                        0, 0, 10, 10);
                if (editable) {
                    removeImageView.setVisibility(View.VISIBLE);
                    // The position travels in the view's tag, so the shared click code knows which
                    // entry to remove.
                    removeImageView.setTag(position);
                    // 如果是可编辑的 就设置清除按钮的点击事件
                    removeImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 取得索引值 清除照片路径列表里对应的照片路径
                            int index = (Integer) v.getTag();
                            // Removes from whichever list backs the adapter, with non-empty paths
                            // taking priority as in getCount.
                            ArrayList<?> list = (paths == null || paths.isEmpty()) ? images : paths;
                            // Removes by index from the same list getView read from.
                            // notifyDataSetChanged then rebuilds the cells, so later entries shift
                            // down by one position.
                            list.remove(index);
                            // 刷新列表
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    removeImageView.setVisibility(View.GONE);
                }

                // 设置图片容器的大小
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Makes the cell itself square, at imageSize scaled to the screen, matching the
                // size of the photo view.
                params.width = params.height = ViewUtil.scaleToScreen(view.getResources(), imageSize,
                        screenSize);
                view.setLayoutParams(params);
            }
        }

        return view;
    }
}
