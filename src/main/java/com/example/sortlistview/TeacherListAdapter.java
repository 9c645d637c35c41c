/*
 * Feeds a ListView with teacher rows. Each row shows a photo, a name, optionally a phone number,
 * and a letter header above the first teacher of each sort letter. Sections are the character
 * codes of the teachers' sort letters: getSectionForPosition reads a row's first character, and
 * getPositionForSection finds the first row whose first character matches. getView compares the
 * two to decide whether a row opens its letter group.
 */
package com.example.sortlistview;

import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.TeacherData;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class TeacherListAdapter extends BaseAdapter implements SectionIndexer {
    private List<TeacherData> teachers = null;

    private CommonFragment fragment = null;
    /**
     * Whether rows fill in the phone number; the two-argument constructor leaves it false.
     */
    private boolean showValue = false;

    public TeacherListAdapter(CommonFragment fragment, List<TeacherData> data) {
        this.fragment = fragment;
        this.teachers = data;
    }

    public TeacherListAdapter(CommonFragment fragment, List<TeacherData> data, boolean show) {
        this.fragment = fragment;
        this.teachers = data;
        this.showValue = show;
    }

    /**
     * The sizes and layout values set here are applied once per inflated row rather than on every
     * bind, because recycled rows keep them.
     */
    private void bindViews(View view, ViewHolder holder) {
        holder.catalogView = (TextView) view.findViewById(R.id.catalog);
        holder.catalogView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(view.getResources(), 32, 720));
        ViewUtil.setViewLayout(720, view, R.id.catalog,
                0, 46,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        ViewUtil.setViewLayout(720, view, R.id.title_container,
                0, 110,
                0, 0,
                0, 0,
                0, 0,
                0, 0);
        holder.picView = (SimpleDraweeView) view.findViewById(R.id.pic_imageView);
        ViewUtil.setViewLayout(720, view, R.id.pic_imageView,
                90, 90,
                30, 0,
                20, 0,
                0, 0,
                0, 0);
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.catalogView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(view.getResources(), 32, 720));
        holder.valueView = (TextView) view.findViewById(R.id.value);
        holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(view.getResources(), 32, 720));
    }

    public void setTeachers(List<TeacherData> data) {
        this.teachers = data;
        // Replacing the list and notifying makes the list view rebind every visible row from the
        // new data.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return this.teachers == null ? 0 : this.teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        TeacherData teacher = teachers.get(position);
        View view = convertView;
        // Rows are inflated only when the list view has none to recycle. A recycled row brings its
        // ViewHolder in the tag, so findViewById runs once per row.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.item, null);
            bindViews(view, holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        int section = getSectionForPosition(position);

        // For sort letters A, A, B, row 1 has section 65, whose first row is 0, so its header is
        // hidden; row 2 is the first B and shows its header.
        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(teacher.getSortLetters());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.titleView.setText(teacher.getName());
        // With showValue false, the value view is never written and keeps the text from the
        // layout.
        if (this.showValue) {
            holder.valueView.setText(teacher.getPhoneNum());
        }
        // The tag holds the raw picUrl last bound to this view, so rebinding the same teacher into
        // a recycled row skips building a new image request. A null URL always rebuilds, since a
        // null tag passes the check.
        String curTag = (String) holder.picView.getTag();
        if (curTag == null
                || !curTag.equals(teacher.getPicUrl())) {
            holder.picView.setTag(teacher.getPicUrl());
            String url = teacher.getPicUrl();
            // Relative paths are prefixed with the server base. An empty URL is parsed as it
            // stands; a null URL sets no image request.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                url = AppHelper.getServer(fragment.getActivity()) + url;
            }
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(url == null ? Uri.EMPTY : Uri.parse(url));
            requestBuilder.setLocalThumbnailPreviewsEnabled(true);
            requestBuilder.setProgressiveRenderingEnabled(true);
            // Decoding to the scaled 90-unit size of the image view keeps the decoded bitmap no
            // larger than it is shown.
            requestBuilder.setResizeOptions(new ResizeOptions(ViewUtil.scaleToScreen(view.getResources(), 90, 720),
                    ViewUtil.scaleToScreen(view.getResources(), 90, 720)));
            ImageRequest imageRequest = url == null ? null : requestBuilder.build();
            AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            // Passing the old controller lets the view reuse it instead of building a new one from
            // scratch.
            controllerBuilder.setOldController(holder.picView.getController());
            AbstractDraweeController controller = ((PipelineDraweeControllerBuilder) controllerBuilder).build();
            holder.picView.setController(controller);
        }

        return view;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan that compares the upper-cased first character of each sort string with the
        // section code; it returns -1 when no row matches.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = teachers.get(i).getSortLetters();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return teachers.get(position).getSortLetters().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Holds a row's child views so binding does not search the view tree each time.
     */
    final static class ViewHolder {
        TextView catalogView;
        SimpleDraweeView picView;
        TextView titleView;
        TextView valueView;
    }
}
