/*
 * Binds a list of CertificateListData to RecyclerView rows, showing category and status on one
 * line and the upload date on another. Each row is inflated with the adapter itself as its click
 * listener. onClick reads the view holder stored in the row's tag and reports its current adapter
 * position to the registered ItemClickListener. The list is held by reference and may be null,
 * which counts as zero rows. setItems swaps the list and redraws every row, while getItems exposes
 * the same list so callers can remove rows themselves.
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
import com.belvivo.dataschool.data.CertificateListData;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

/**
 * RecyclerView adapter for uploaded certificates; a row's click reports its position, taken from
 * the view holder held in the view's tag.
 */
public class CertificateListAdapter extends RecyclerView.Adapter<CertificateListAdapter.CertificateViewHolder> implements View.OnClickListener {

    /**
     * The caller's list, not a copy; it is null until data is given.
     */
    private ArrayList<CertificateListData> items;
    /**
     * Optional; clicks are dropped while it is null.
     */
    private ItemClickListener itemClickListener = null;

    public static class CertificateViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, dateView;

        public CertificateViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.certificate_title_textView);
            dateView  = (TextView) itemView.findViewById(R.id.certificate_date_textView);
            // Row sizes use screenWidth 720 in portrait and 1280 otherwise, and the row height is
            // the scaled value of 110 for that width.
            int orientation = itemView.getResources().getConfiguration().orientation;
            int screenWidth = 720;
            if (orientation != Configuration.ORIENTATION_PORTRAIT)
                screenWidth = 1280;
            ViewUtil.setViewLayout (screenWidth, itemView, R.id.certificate_title_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.certificate_title_textView, 30, null);
            ViewUtil.setViewLayout (screenWidth, itemView, R.id.certificate_date_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.certificate_date_textView, 24, null);
            // The cast holds because inflating with the parent and attachToRoot false gives the
            // row RecyclerView.LayoutParams.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            lp.height = ViewUtil.scaleToScreen(itemView.getResources(), 110, screenWidth);
            itemView.setLayoutParams(lp);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public CertificateListAdapter(ArrayList<CertificateListData> data) {
        items = data;
    }

    @NonNull
    @Override
    public CertificateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_certificate_list, parent, false);
        // One listener serves every row; the row's position comes from the view holder tagged in
        // onBindViewHolder.
        view.setOnClickListener(this);
        return new CertificateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CertificateViewHolder holder, int position) {
        CertificateListData certificate = items.get(position);
        // Two spaces separate category and status, so category "A" and status "B" give "A  B".
        holder.titleView.setText(String.format("%s  %s", certificate.getCategory(), certificate.getStatus()));
        holder.dateView.setText(certificate.getUploadDate());
        // The tag holds the view holder, whose adapter position stays current as rows move.
        holder.itemView.setTag(holder);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItems(ArrayList<CertificateListData> data) {
        items = data;
        // Every row is redrawn, since nothing records which entries changed.
        notifyDataSetChanged();
    }

    /**
     * This is the live list; a removal from it must be followed by a notify call, as
     * CertificateListFragment does.
     */
    public ArrayList<CertificateListData> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onClick(View view) {
        // The adapter position is read at click time, so it reflects inserts and removals since
        // binding; NO_POSITION, which a row being removed can report, is ignored.
        int position = ((CertificateViewHolder)view.getTag()).getAdapterPosition();
        if (itemClickListener != null && position != RecyclerView.NO_POSITION)
            itemClickListener.onItemClick(view, position);
    }
}
