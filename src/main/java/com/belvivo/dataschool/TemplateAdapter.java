/*
 * Backs a list of templates grouped by grade, each row showing title and subject, with a grade
 * header above the first row of each group. Rows are inflated and styled once, and their child
 * views are kept in a TemplateViewHolder set as the row's tag, which recycled rows reuse. The list
 * is replaced through setTemplates, which empties the previous list.
 */
package com.belvivo.dataschool;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.Template;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class TemplateAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<Template> templates = new ArrayList<>();

    public class TemplateViewHolder {
        TextView catalogView;
        TextView titleView;
        TextView typeView;
    }

    public TemplateAdapter(CommonFragment fragment) {
        // The fragment serves only to reach its activity for the inflater, so it must be attached
        // when the adapter is built.
        inflater = LayoutInflater.from(fragment.getActivity());
    }

    /**
     * Both design widths are 720 here; text is passed as null since getView sets it per row.
     */
    private void applyStyles(View v) {
        final int DESIGN_WIDTH = 720;
        ViewUtil.setViewLayout(DESIGN_WIDTH, v, R.id.catalog, 0, 0, 0, 0, 0, 0, 20, 10, 20, 10);
        ViewUtil.setTextViewText(DESIGN_WIDTH, v, R.id.catalog, 32, null);

        final int DESIGN_WIDTH_2 = 720;
        ViewUtil.setViewLayout(DESIGN_WIDTH_2, v, R.id.text_container, 0, 120, 0, 0, 0, 0, 20, 20, 20, 20);
        ViewUtil.setTextViewText(DESIGN_WIDTH_2, v, R.id.title_textView, 32, null);
        ViewUtil.setTextViewText(DESIGN_WIDTH_2, v, R.id.type_textView, 28, null);
    }

    private void bindViews(View v, TemplateViewHolder vh) {
        // TemplateViewHolder 存储子控件的引用（局部低耦合）
        vh.catalogView = (TextView) v.findViewById(R.id.catalog);
        vh.titleView = (TextView) v.findViewById(R.id.title_textView);
        vh.typeView = (TextView) v.findViewById(R.id.type_textView);
    }

    /**
     * Returns the first row whose grade equals c, or -1; getView compares this with the position
     * to decide whether to show the header.
     */
    public int indexOfCatalog(String c) {
        for (int i = 0; i < getCount(); i++) {
            if (templates.get(i).getGrade().equals(c)) return i;
        }
        return -1;
    }

    // 当前索引的分组标题
    public String getCatalog(int i) {
        return templates.get(i).getGrade();
    }

    public ArrayList<Template> getTemplates() {
        return templates;
    }

    /**
     * The previous list is emptied unless the same object is passed, so a list obtained earlier
     * from getTemplates becomes empty.
     */
    public void setTemplates(ArrayList<Template> templates) {
        ArrayList<Template> oldTemplates = this.templates;
        this.templates = templates;

        // 清除原有列表数据
        if (oldTemplates != null && oldTemplates != templates) {
            oldTemplates.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return templates == null ? 0 : templates.size();
    }

    @Override
    public Object getItem(int position) {
        return templates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TemplateViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_template, parent, false);
            vh = new TemplateViewHolder();
            bindViews(convertView, vh);
            applyStyles(convertView);
            convertView.setTag(vh);
        } else {
            vh = (TemplateViewHolder) convertView.getTag();
        }

        Template template = templates.get(position);
        String catalog = getCatalog(position);

        // Rows of one grade must be contiguous: grades X, X, Y show headers on rows 0 and 2. The
        // else branch hides a header that a recycled row may still show.
        if (position == indexOfCatalog((catalog))) {
            vh.catalogView.setVisibility(View.VISIBLE);
            vh.catalogView.setText(catalog);
        } else {
            vh.catalogView.setVisibility(View.GONE);
        }

        vh.titleView.setText(template.getTitle());
        vh.typeView.setText(template.getSubject());

        return convertView;
    }
}
