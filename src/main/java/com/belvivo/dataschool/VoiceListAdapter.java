/*
 * getView inflates a tile once per recycled view, sizing it against a design width of 720 in
 * portrait or 1280 otherwise, and then binds the clip at that position on every call. The two
 * tappable views carry the clip itself as their tag, so the fragment learns which clip was tapped
 * from the clicked view alone.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

/**
 * Two-column grid of voice clips, each tile 80 units high. A tap on the play area
 * (voice_icon_container) or on the remove button (remove_imageView, shown only when editable)
 * goes to the fragment's onClick with the clip's ChatMessage as the view's tag.
 */
public class VoiceListAdapter extends BaseAdapter {
    private CommonFragment fragment;
    private ArrayList<ChatMessage> messages;
    /**
     * Fixed at construction; decides on every bind whether the remove button shows.
     */
    private boolean editable = false;

    public VoiceListAdapter(CommonFragment fragment, ArrayList<ChatMessage> messages, boolean editable) {
        this.fragment = fragment;
        this.messages = messages;
        this.editable = editable;
    }

    /**
     * The adapter keeps this list object itself, and the grid reloads right away.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int designWidth = 1280;
        if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            designWidth = 720;
        }

        View view = convertView;
        // Sizes and both click listeners are set only at inflation; recycled tiles keep them,
        // which works because this adapter never changes its fragment.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_grid, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewUtil.scaleToScreen(view.getResources(), 80, designWidth)));
            ViewUtil.setViewLayout(designWidth, view, R.id.voice_imageView,
                    48, 48, 20, 0, 10, 0, 0, 0, 0, 0);
            ViewUtil.setViewLayout(designWidth, view, R.id.remove_imageView,
                    40, 40, 0, 0, 0, 0, 0, 0, 0, 0);
            ((TextView) view.findViewById(R.id.voice_label_textView)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ViewUtil.scaleToScreen(view.getResources(), 28, designWidth));
            view.findViewById(R.id.voice_icon_container).setOnClickListener(fragment);
            view.findViewById(R.id.remove_imageView).setOnClickListener(fragment);
        }

        ChatMessage message = messages.get(position);
        View container = view.findViewById(R.id.voice_icon_container);
        // Tags are reset on every bind, so a recycled tile reports the clip it now shows, not the
        // one it was inflated for.
        container.setTag(message);
        ((TextView) view.findViewById(R.id.voice_label_textView)).setText((int) message.getDuration() + "\"");

        ImageView removeView = (ImageView) view.findViewById(R.id.remove_imageView);
        removeView.setTag(message);
        // Hidden with GONE when not editable, so the button takes no space in the tile.
        removeView.setVisibility(editable ? View.VISIBLE : View.GONE);

        return view;
    }
}
