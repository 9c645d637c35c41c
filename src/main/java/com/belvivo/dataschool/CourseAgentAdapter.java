/*
 * Lists course agent entries as rows showing a date, a course label and a course name. When there
 * are no entries it shows a single placeholder row instead. Rows are inflated from
 * item_which_course_agent, scaled once against a 720 or 1280 design width, and their text views
 * are cached in a holder. setCourseAgents swaps the list, empties the previous one and redraws.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.CourseAgentData;
import com.belvivo.dataschool.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CourseAgentAdapter extends BaseAdapter {
	
	public class CourseViewHolder {
		TextView dateView;
		TextView courseView;
		TextView teacherView;
	}
	
	private ArrayList<CourseAgentData> courseAgents = null;
	private Context context = null;
	private LayoutInflater inflater = null;
	
	public CourseAgentAdapter(Context context, ArrayList<CourseAgentData> courseAgents) {
		this.context = context;		
		this.inflater = LayoutInflater.from(context);
		
		this.courseAgents = courseAgents;
	}	
	
	
	/**
	 * Runs once per inflated row. Portrait picks 720, anything else 1280. It sizes the right arrow
	 * to 12 by 22 units, sets all three texts to 30 units, and makes the row 80 units tall.
	 */
	private void scaleLayout(View view) {
		boolean isPortraitMode = view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int screenWidth = isPortraitMode ? 720 : 1280;
		
		ViewUtil.setViewLayout(screenWidth, view, R.id.agent_right_arrow_imageView,
				12, 22, 30, 0, 0, 0, 0, 0, 0, 0);
		
		ViewUtil.setTextViewText(screenWidth, view, R.id.date_textView, 30, null);
		ViewUtil.setViewLayout(screenWidth, view, R.id.which_course_textView,
				0, 0, 30, 0, 30, 0, 0, 0, 0, 0);
		ViewUtil.setTextViewText(screenWidth, view, R.id.which_course_textView, 30, null);
		ViewUtil.setTextViewText(screenWidth, view, R.id.teacher_textView, 30, null);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = ViewUtil.scaleToScreen(context.getResources(), 80, screenWidth);
		view.setLayoutParams(params);
		
		// Horizontal padding only; the top and bottom stay 0 so the row height alone sets the
		// vertical size.
		int padding = ViewUtil.scaleToScreen(view.getResources(), 30, screenWidth);
		view.setPadding(padding, 0, padding, 0);
	}
	

	/**
	 * The old list is cleared after being replaced, so anyone else holding it sees it empty.
	 * Passing the same list again skips the clear, which would otherwise wipe the new data as
	 * well.
	 */
	public void setCourseAgents(ArrayList<CourseAgentData> courseAgents) {
		ArrayList<CourseAgentData> prevAgents = this.courseAgents;		
		this.courseAgents = courseAgents;
		if (prevAgents != null && prevAgents != courseAgents) {
			prevAgents.clear();
		}
		this.notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		// A null or empty list still reports one row for the placeholder: no entries give 1 row,
		// three entries give 3.
		return courseAgents != null && courseAgents.size() > 0 ? courseAgents.size() : 1;
	}


	@Override
	public Object getItem(int position) {
		// With an empty non-null list, position 0 from getCount is the placeholder row, which has
		// no item.
		return courseAgents == null || courseAgents.size() == 0 ? null : courseAgents.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseViewHolder holder;
		
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.item_which_course_agent, parent, false);
          
          holder = new CourseViewHolder();
          holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
          holder.courseView = (TextView) convertView.findViewById(R.id.which_course_textView);
          holder.teacherView = (TextView) convertView.findViewById(R.id.teacher_textView);
        	
          scaleLayout(convertView);
          
          convertView.setTag(holder);
        } else {
          holder = (CourseViewHolder) convertView.getTag();
        }
        
        
        // The branch must match getCount. With data, each position maps to an entry; otherwise
        // position 0 is the placeholder.
        if (courseAgents != null && courseAgents.size() > 0) {

            CourseAgentData courseAgentData = courseAgents.get(position);
            
            // The date value goes through new Date(long), so it is read as epoch milliseconds and
            // formatted in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            holder.dateView.setText(format.format(new Date(courseAgentData.getDate())));
            
            holder.courseView.setText(courseAgentData.getCourseLabel(context));
            holder.teacherView.setText(courseAgentData.getCourseName());
        	
        } else {
          // The placeholder shows the course_add string and blanks the other two views, so a
          // recycled data row does not keep stale text.
          holder.dateView.setText(R.string.course_add);
          holder.courseView.setText("");
          holder.teacherView.setText("");               
        }
        
		
		return convertView;
	}

}
