/*
 * Shows ten fixed course slots for one selected date, each with the name stored for that date and
 * slot. Row 0 and row 9 use the morning and evening labels, and the rows between are numbered by
 * position. The fragment shares its list with this adapter and calls setSelectedDate when the day
 * changes. Row clicks reach the adapter itself, which reads the position from the item tag and
 * passes it to OnItemClickListener.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class CourseAgentPickerAdapter extends RecyclerView.Adapter<CourseAgentPickerAdapter.AgentViewHolder> implements View.OnClickListener {
    /**
     * Milliseconds of the day whose entries are shown. An entry matches only when its date equals
     * this exactly.
     */
    private long selectedDate;
    private ArrayList<CourseAgentData> dataList = null;

    public CourseAgentPickerAdapter(long date, ArrayList<CourseAgentData> dataList) {
        selectedDate = date;
        this.dataList = dataList;
    }

    public void setSelectedDate(long date) {
        selectedDate = date;
        // Rebinds every row so the new day's names replace the old ones.
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    private OnItemClickListener listener = null;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(AgentViewHolder holder, int position) {
        String text = "";
        if (position == 0) {
            text = holder.itemView.getContext().getString(R.string.morning_class);
        } else if (position == 9) {
            text = holder.itemView.getContext().getString(R.string.evening_class);
        } else {
            text = String.format(holder.itemView.getContext().getString(R.string.which_course), position);
        }
        holder.whichCourseText.setText(text);
        boolean found = false;
        // Linear scan for the first entry with this date whose slot number equals the row
        // position.
        for (int i = 0; i < dataList.size(); i++) {
            CourseAgentData data = dataList.get(i);
            if ((data.getDate() == selectedDate)
                    && (data.getCourseNumber() == position)) {
                holder.teacherText.setText(data.getCourseName());
                found = true;
                break;
            }
        }
        // Recycled holders keep old text, so rows without an entry are cleared.
        if (!found)
            holder.teacherText.setText("");
        // This position tag is what onClick reports to the listener.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return 10;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (int)v.getTag());
        }
    }

    @Override
    public AgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_which_course_agent_picker, parent, false);
        // The adapter handles every row's click itself.
        view.setOnClickListener(this);
        return new AgentViewHolder(view);
    }

    public static class AgentViewHolder extends RecyclerView.ViewHolder {
        TextView whichCourseText = null;
        TextView teacherText = null;

        public AgentViewHolder(@NonNull View itemView) {
            super(itemView);
            whichCourseText = itemView.findViewById(R.id.which_course_textView);
            teacherText = itemView.findViewById(R.id.teacher_textView);
            // Row height and text sizes scale against the same nominal widths as the fragment: 720
            // in portrait, 1280 otherwise.
            int screenWidth = 1280;
            int orientation = itemView.getResources().getConfiguration().orientation;
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                screenWidth = 720;
            }
            // The params are RecyclerView.LayoutParams because inflate was given the RecyclerView
            // as parent.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = ViewUtil.scaleToScreen(itemView.getResources(), 110, screenWidth);
            itemView.setLayoutParams(params);
            ViewUtil.setViewLayout(screenWidth, itemView, R.id.which_course_textView, 0, 0, 32, 0, 0, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.which_course_textView, 30, null);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.teacher_textView, 30, null);
        }
    }
}
