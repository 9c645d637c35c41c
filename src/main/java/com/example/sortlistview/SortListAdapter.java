/*
 * Binds students to rows showing a letter header, name, number and photo, and lets the list jump
 * by letter through SectionIndexer. A row's section is the upper-cased first char of its
 * sortLetters, or '#' when empty. getView shows the header only on the first row of each section,
 * which getPositionForSection finds by scanning from the top; this works only when students are
 * sorted by those letters. Photos are keyed by the picture view's tag, so recycled rows skip
 * repeat requests.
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
import com.belvivo.dataschool.data.StudentData;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * List adapter for students with section headers, the twin of TeacherListAdapter: a section is
 * the first char of sortLetters, and the letter header shows only above the first student of each
 * letter. The students must be sorted by that letter.
 */
public class SortListAdapter extends BaseAdapter implements SectionIndexer {
    private List<StudentData> students = null;

    private CommonFragment fragment = null;

    public SortListAdapter(CommonFragment fragment, List<StudentData> data) {
        this.fragment = fragment;
        this.students = data;
    }

    /**
     * Looks up and sizes the row's views once per inflated row; every size is scaled from a
     * 720-wide design, e.g. the catalog header is 46 high and the photo 90 by 90.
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
        holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(view.getResources(), 32, 720));
        holder.valueView = (TextView) view.findViewById(R.id.value);
        holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(view.getResources(), 32, 720));
    }

    public void setStudents(List<StudentData> data) {
        this.students = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before setStudents supplies data.
        return this.students == null ? 0 : this.students.size();
    }

    @Override
    public Object getItem(int position) {
        return students.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        StudentData student = students.get(position);
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.fragment.getActivity()).inflate(R.layout.item, parent, false);
            bindViews(view, holder);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // For sortLetters "A", "A", "B" the sections are 'A', 'A', 'B'; rows 0 and 2 are the first
        // of their section and show the header, and row 1 hides it.
        int section = getSectionForPosition(position);

        if (position == getPositionForSection(section)) {
            holder.catalogView.setVisibility(View.VISIBLE);
            holder.catalogView.setText(student.getSortLetters());
        } else {
            // GONE, not INVISIBLE, so rows without a header take no space, and a recycled row that
            // showed one hides it again.
            holder.catalogView.setVisibility(View.GONE);
        }

        holder.titleView.setText(student.getName());
        holder.valueView.setText(student.getNum());

        // The tag holds the bound URL, so a recycled row that already shows the same picture
        // skips a new image request; a changed picture (after an upload) is loaded again.
        String curTag = (String) holder.picView.getTag();
        String url = student.getPicUrl();
        if (curTag == null || !curTag.equals(url)) {
            holder.picView.setTag(url);
            if (!TextUtils.isEmpty(url)) {
                holder.picView.setImageURI(Uri.parse(url));
            } else {
                // A null URI clears a picture left from the row's previous student.
                holder.picView.setImageURI((Uri) null);
            }
        }

        return view;
    }

    /**
     * The first row whose sortLetters starts with the given char, or -1 when there is none.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Scans from the top on each call, so getView costs time linear in the list size for every
        // row.
        for (int i = 0; i < getCount(); i++) {
            String sortStr = students.get(i).getSortLetters();
            if (!TextUtils.isEmpty(sortStr)
                    && Character.toUpperCase(sortStr.charAt(0)) == Character.toUpperCase(sectionIndex)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String sortStr = students.get(position).getSortLetters();
        // A student with empty sortLetters gets '#', which getPositionForSection only matches
        // against letters starting with '#', so such a row shows no header.
        return TextUtils.isEmpty(sortStr) ? '#' : Character.toUpperCase(sortStr.charAt(0));
    }

    @Override
    public Object[] getSections() {
        // No section labels are offered; callers work with the char codes that
        // getSectionForPosition returns.
        return null;
    }

    final static class ViewHolder {
        TextView catalogView;
        SimpleDraweeView picView;
        TextView titleView;
        TextView valueView;
    }
}
