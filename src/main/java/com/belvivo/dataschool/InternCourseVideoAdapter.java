/*
 * A ListView adapter that shows course videos as rows with a thumbnail, name, source and publish
 * date. Each row's click target is tagged with the video it currently shows and routed to the
 * owning fragment's onClick. Row views are recycled through a ViewHolder stored in the view's tag,
 * so sizing work happens once per inflated row.
 */
package com.belvivo.dataschool;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.InternCourseVideo;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class InternCourseVideoAdapter extends BaseAdapter {

    /**
     * Starts empty so the list shows no rows before data arrives; setVideos may replace it with
     * null, which getCount and getItem handle.
     */
    private ArrayList<InternCourseVideo> videos = new ArrayList<InternCourseVideo>();

    /**
     * Supplies the Activity used for inflation and acts as the click listener for every row.
     */
    private CommonFragment fragment;

    public InternCourseVideoAdapter(CommonFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Keeps the caller's list itself, then tells the ListView to redraw.
     */
    public void setVideos(ArrayList<InternCourseVideo> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (videos == null || videos.size() <= position) {
            return null;
        } else {
            return videos.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // New rows are inflated and sized once; recycled rows take their holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_intern_course_video, parent, false);
            viewHolder = new ViewHolder(convertView, fragment);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        InternCourseVideo video = videos.get(position);

        viewHolder.thumbnail.setImageURI(Uri.parse(video.getImageUrl()));
        viewHolder.nameText.setText(video.getVideoName());
        viewHolder.sourceText.setText(video.getSource());
        viewHolder.dateText.setText(video.getPublishDate());

        // Re-tagged on every bind, so a click on a recycled row gives the video it now shows.
        viewHolder.container.setTag(video);

        return convertView;
    }

    /**
     * RecyclerView.ViewHolder is used only as a holder of view references here, and its
     * constructor needs a non-null view.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View container;
        SimpleDraweeView thumbnail;
        TextView nameText;
        TextView sourceText;
        TextView dateText;

        public ViewHolder(View view, CommonFragment fragment) {
            super(view);
            container = view.findViewById(R.id.content_container);
            // Clicks reach the fragment's onClick, which matches R.id.content_container.
            container.setOnClickListener(fragment);

            thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);

            nameText = (TextView) view.findViewById(R.id.video_name_textView);

            sourceText = (TextView) view.findViewById(R.id.source_value_textView);

            dateText = (TextView) view.findViewById(R.id.publish_date_value_textView);

            // Sizes and text sizes are given against a width of 720.
            ViewUtil.setViewLayout(720, view, R.id.thumbnail, 160, 120, 20, 0, 20, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(720, view, R.id.video_name_textView, 0, 45, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(720, view,  R.id.video_name_textView, 30, null);
            ViewUtil.setViewLayout(720, view, R.id.source_container, 0, 45, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(720, view,  R.id.source_label_textView, 24, null);
            ViewUtil.setTextViewText(720, view,  R.id.source_value_textView, 24, null);
            ViewUtil.setViewLayout(720, view, R.id.publish_date_container, 0, 45, 0, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(720, view,  R.id.publish_date_label_textView, 24, null);
            ViewUtil.setTextViewText(720, view,  R.id.publish_date_value_textView, 24, null);

            // The cast holds because the row was inflated with a ListView parent, which generates
            // AbsListView.LayoutParams.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
            // Row height derives from 160 at a design width of 720.
            params.height = ViewUtil.scaleToScreen(view.getResources(), 160, 720);
            view.setLayoutParams(params);
        }
    }

}
