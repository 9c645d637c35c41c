/*
 * Lists the students of a homework with an alphabetic header above the first student of each
 * letter, plus an avatar, a total count, an unread badge and a marker on the one selected student.
 * Headers come from the SectionIndexer methods: a row shows its header only when it is the first
 * row whose label starts with the same character. Sizes are scaled against 720 in portrait and
 * 1280 in other orientations, and row views are cached in a ViewHolder kept in the view's tag.
 * Avatars load through Fresco, and the icon string is kept in the avatar's tag so a recycled row
 * reloads only when the student's icon changes.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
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
import com.belvivo.dataschool.data.HomeworkStudent;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class HomeworkMemberAdapter extends BaseAdapter implements SectionIndexer {
    static final class ViewHolder {
        TextView catalogView;
        TextView titleView;
        TextView valueView;
        TextView unreadView;
        SimpleDraweeView avatarView;
        View selectedView;
        View titleContainer;
    }

    private ArrayList<HomeworkStudent> students = null;
    private Context context = null;
    /**
     * The student whose row shows the selection marker; null means no row is marked.
     */
    private HomeworkStudent selected = null;

    public HomeworkMemberAdapter(Context context, ArrayList<HomeworkStudent> list) {
        this.context = context;
        this.students = list;
    }

    private void bindViews(View view, ViewHolder holder) {
        int dpi = 720;
        // Landscape and any other non-portrait layout scale against 1280 instead of 720.
        if (view.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            dpi = 1280;
        }

        holder.titleContainer = view.findViewById(R.id.title_container);
        holder.catalogView = (TextView) view.findViewById(R.id.catalog);
        holder.catalogView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(view.getResources(), 32, dpi));

        // Each call passes the reference size, the row, a child id and ten design values for that
        // child, which ViewUtil scales and applies.
        ViewUtil.setViewLayout(dpi, view, R.id.catalog, 0, 46, 0, 0, 0, 0, 30, 0, 0, 0);
        ViewUtil.setViewLayout(dpi, view, R.id.title_container, 0, 110, 0, 0, 0, 0, 0, 0, 0, 0);

        //头像
        holder.avatarView = view.findViewById(R.id.pic_imageView);
        ViewUtil.setViewLayout(dpi, view, R.id.pic_imageView, 80, 80, 20, 0, 20, 0, 0, 0, 0, 0);

        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.catalogView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(view.getResources(), 32, dpi));

        holder.valueView = (TextView) view.findViewById(R.id.value);
        holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(view.getResources(), 28, dpi));

        holder.unreadView = (TextView) view.findViewById(R.id.unread_value);
        ViewUtil.setViewLayout(dpi, view, R.id.unread_value, 34, 34, 80, 10, 0, 0, 0, 0, 0, 0);
        holder.unreadView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtil.scaleToScreen(view.getResources(), 20, dpi));

        holder.selectedView = view.findViewById(R.id.selected_View);
        ViewUtil.setViewLayout(dpi, view, R.id.selected_View, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    public ArrayList<HomeworkStudent> getItems() {
        return students;
    }

    /**
     * Only stores the student; the marker changes on screen when rows are next drawn, for example
     * after notifyDataSetChanged.
     */
    public void setSelected(HomeworkStudent student) {
        selected = student;
    }

    public void setItems(ArrayList<HomeworkStudent> list) {
        this.students = list;
        notifyDataSetChanged();
    }

    public HomeworkStudent getSelected() {
        return selected;
    }

    @Override
    public int getCount() {
        if (students == null) {
            return 0;
        } else {
            return students.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Scans from the top for the first row whose label, upper-cased, starts with the character
     * given as section, and returns -1 if none does. Each label must be non-null and non-empty.
     */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            if (students.get(i).getLabel().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Uses the label's first character as the section number, with no upper-casing.
        return students.get(position).getLabel().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeworkStudent student = students.get(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = LayoutInflater.from(context);
            convertView = mInflater.inflate(R.layout.item_homework_member, parent, false);

            bindViews(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // For labels "A", "A", "B", row 1 has section 'A', whose first row is 0, so its header is
        // hidden; row 2 is the first 'B' row and shows "B".
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(student.getLabel());
        } else {
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.titleView.setText(student.getStudentId());
        holder.valueView.setText(String.format(context.getString(R.string.total_count), student.getCount()));
        if (student.getUnreadCount() == 0) {
            holder.unreadView.setVisibility(View.GONE);
        } else {
            holder.unreadView.setText(String.valueOf(student.getUnreadCount()));
            holder.unreadView.setVisibility(View.VISIBLE);
        }

        // Same orientation rule as bindViews, here applied to the avatar's decode size.
        int scaleTo = 720;
        if (convertView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            scaleTo = 1280;
        }

        String existImageID = ((String) holder.avatarView.getTag());
        // A null tag means this view has not loaded an avatar yet.
        if (existImageID == null || !existImageID.equals(student.getStudentIcon())) {
            holder.avatarView.setTag(student.getStudentIcon());

            String url = student.getStudentIcon();
            // Icon paths that do not start with "http" are treated as relative and get the server
            // address from AppHelper in front; this test also lets https addresses through
            // unchanged.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
                url = AppHelper.getServer(context) + url;

            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
            builder.setLocalThumbnailPreviewsEnabled(true);
            builder.setProgressiveRenderingEnabled(true);

            int width = ViewUtil.scaleToScreen(convertView.getResources(), 90, scaleTo);
            int height = ViewUtil.scaleToScreen(convertView.getResources(), 90, scaleTo);
            // Resize options make Fresco decode the image down to roughly this scaled 90 by 90
            // size rather than at full resolution.
            builder.setResizeOptions(new ResizeOptions(width, height));

            ImageRequest imageRequest = builder.build();
            AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            // The view's current controller is handed to the builder so it can be reused when the
            // row is recycled.
            controllerBuilder.setOldController(holder.avatarView.getController());
            AbstractDraweeController controller = controllerBuilder.build();
            holder.avatarView.setController(controller);
        }

        // Rows with state 0 get a fixed color background, and any other state gets white.
        if (student.getState() == 0) {
            holder.titleContainer.setBackgroundColor(Color.parseColor("#A9E2F3"));
        } else {
            holder.titleContainer.setBackgroundColor(Color.WHITE);
        }

        // 显示选择标志
        HomeworkStudent sel = getSelected();
        // Students are matched by studentRefId, so a different object with the same id still shows
        // as selected.
        if (sel != null && student.getStudentRefId().equals(sel.getStudentRefId())) {
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.selectedView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
