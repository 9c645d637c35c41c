/*
 * RecyclerView adapter that lists DocumentDocsEntity rows, each with an icon and a name. Each view
 * holder scales its row once, when it is built, and onBindViewHolder picks the icon and stores the
 * holder in the row's tag. The adapter is itself the click and long-click listener of every row.
 * It reads the position back from that tag and passes it to the optional item listeners. setItems
 * swaps in a new list and clears the old one.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.DocumentDocsEntity;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class CloudDocDeleteAdapter extends RecyclerView.Adapter<CloudDocDeleteAdapter.CloudDocViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * May be null; getItemCount then reports 0 rows.
     */
    private ArrayList<DocumentDocsEntity> items = null;

    public static class CloudDocViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        public CloudDocViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon_imageView);
            nameView = (TextView) itemView.findViewById(R.id.doc_textView);

            // Reference width is 720 in portrait and 1280 otherwise, matching the fragments'
            // layouts.
            int screenWidth = 720;
            if (itemView.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_PORTRAIT) {
                screenWidth = 1280;
            }

            RecyclerView.LayoutParams params
                    = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Row height is 120 scaled against that reference width; the icon gets the same 120
            // square.
            params.height = ViewUtil.scaleToScreen(itemView.getResources(), 120, screenWidth);
            itemView.setLayoutParams(params);

            ViewUtil.setViewLayout(screenWidth, itemView, R.id.icon_imageView, 120, 120, 0, 0, 0, 0, 20, 20, 20, 20);
            ViewUtil.setViewLayout(screenWidth, itemView, R.id.doc_textView, 0, 0, 0, 0, 0, 0, 0, 0, 20, 0);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.doc_textView, 34, null);
        }
    }

    /**
     * Folders are matched by their type first. Other rows are matched by the end of the lowercased
     * name, and the first match wins. "Report.DOCX" becomes "report.docx" and gets type_doc.
     * "photo.jpeg" ends in "jpeg", not "jpg", so it gets type_unknown.
     */
    private int iconFor(DocumentDocsEntity doc) {
        if(doc.getType().equals("文件夹")) {
            return R.drawable.type_folder;
        }

        String name = doc.getDocumentName().toLowerCase();
        if(name.endsWith("doc") || name.endsWith("docx")
                || name.endsWith("dot") || name.endsWith("dotx")) {
            return R.drawable.type_doc;
        }
        else if(name.endsWith("ppt") || name.endsWith("pptx")) {
            return R.drawable.type_ppt;
        }
        else if(name.endsWith("xls") || name.endsWith("xlsx")) {
            return R.drawable.type_xls;
        }
        else if(name.endsWith("pdf")) {
            return R.drawable.type_pdf;
        }
        else if(name.endsWith("jpg")) {
            return R.drawable.type_jpg;
        }
        else if(name.endsWith("png")) {
            return R.drawable.type_png;
        }
        else if(name.endsWith("bmp")) {
            return R.drawable.type_bmp;
        }
        else if(name.endsWith("gif")) {
            return R.drawable.type_gif;
        }
        else if(name.endsWith("txt")) {
            return R.drawable.type_txt;
        }
        else if(name.endsWith("htm") || name.endsWith("html")) {
            return R.drawable.type_htm;
        }
        else {
            return R.drawable.type_unknown;
        }
    }

    @Override
    public void onBindViewHolder(CloudDocViewHolder holder, int position) {
        DocumentDocsEntity doc = items.get(position);
        holder.iconView.setImageResource(iconFor((doc)));
        holder.nameView.setText(doc.getDocumentName());
        // The tag holds the view holder, whose adapter position stays current as rows move.
        holder.itemView.setTag(holder);
    }

    public static interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    private ItemClickListener itemClickListener = null;

    public static interface ItemLongClickListener {
        public void onItemLongClick(View view, int position);
    }

    private ItemLongClickListener itemLongClickListener = null;

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    /**
     * The old list is cleared after the swap unless it is the same list. After setItems(a) then
     * setItems(b), list a is empty, so callers should not keep reading a. Passing the same list
     * again only refreshes the view.
     */
    public void setItems(ArrayList<DocumentDocsEntity> list) {
        ArrayList<DocumentDocsEntity> tmp = items;
        items = list;
        if(tmp != null && tmp != list) {
            tmp.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes to it show up after the next notify call.
     */
    public ArrayList<DocumentDocsEntity> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onClick(View v) {
        // The tag was set in onBindViewHolder. A row with no current position, such as one being
        // removed, is ignored.
        int position = ((CloudDocViewHolder) v.getTag()).getAdapterPosition();
        if(itemClickListener != null && position != RecyclerView.NO_POSITION) {
            itemClickListener.onItemClick(v, position);
        }
    }

    @Override
    public CloudDocViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_document_docs_entity_delete, parent, false);
        // One adapter instance handles the clicks of every row.
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
        return new CloudDocViewHolder(rootView);
    }

    @Override
    public boolean onLongClick(View v) {
        int position = ((CloudDocViewHolder) v.getTag()).getAdapterPosition();
        if(itemLongClickListener != null && position != RecyclerView.NO_POSITION) {
            itemLongClickListener.onItemLongClick(v, position);
        }
        // Returning true consumes the long press even when no listener is set.
        return true;
    }
}
