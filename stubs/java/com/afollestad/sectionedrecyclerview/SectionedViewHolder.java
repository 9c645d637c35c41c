// Androidx stand-in for afollestad sectioned-recyclerview (the served 0.5.0 is built on the old support library,
// whose RecyclerView the app's androidx RecyclerView cannot take). View holder of a header, footer or item row.
package com.afollestad.sectionedrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SectionedViewHolder extends RecyclerView.ViewHolder {
    public SectionedViewHolder(View itemView) {
        super(itemView);
    }
}
