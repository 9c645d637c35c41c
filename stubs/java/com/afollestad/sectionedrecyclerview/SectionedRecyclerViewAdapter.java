// Androidx stand-in for afollestad sectioned-recyclerview (the served 0.5.0 is built on the old support library,
// whose RecyclerView the app's androidx RecyclerView cannot take). Lays the sections out one after another, each
// as a header row followed by its item rows, and maps adapter positions to (section, position in section).
// Footers are not shown by this stand-in.
package com.afollestad.sectionedrecyclerview;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SectionedRecyclerViewAdapter<VH extends SectionedViewHolder> extends RecyclerView.Adapter<VH> {
    public static final int VIEW_TYPE_HEADER = -2;
    public static final int VIEW_TYPE_ITEM = -1;

    private boolean showHeadersForEmptySections;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section, boolean expanded);

    public abstract void onBindFooterViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    /** Whether a section without items still shows its header (off by default). */
    public void shouldShowHeadersForEmptySections(boolean show) {
        showHeadersForEmptySections = show;
        notifyDataSetChanged();
    }

    /** Makes headers span the whole width of the grid. */
    public void setLayoutManager(final GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    private boolean hasHeader(int section, int count) {
        return count > 0 || showHeadersForEmptySections;
    }

    /** {section, position in section}, the latter -1 for the header; null when out of range. */
    private int[] locate(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int count = getItemCount(section);
            int rows = (hasHeader(section, count) ? 1 : 0) + count;
            if (position < start + rows) {
                int relative = position - start - (hasHeader(section, count) ? 1 : 0);
                return new int[]{section, relative};
            }
            start += rows;
        }
        return null;
    }

    public boolean isHeader(int position) {
        int[] location = locate(position);
        return location != null && location[1] == -1;
    }

    @Override
    public int getItemCount() {
        int total = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int count = getItemCount(section);
            total += (hasHeader(section, count) ? 1 : 0) + count;
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int[] location = locate(position);
        if (location == null) {
            return;
        }
        if (location[1] == -1) {
            // Expanded is always true, as this stub cannot collapse sections, unlike the library.
            onBindHeaderViewHolder(holder, location[0], true);
        } else {
            onBindViewHolder(holder, location[0], location[1], position);
        }
    }
}
