/*
 * Shows a scrollable page made of one grid row at position 0, followed by one row per ChatMessage.
 * Each message row's view type is the message's own type. The grid row's adapter is chosen by mode
 * (1 gives RemoteImageAdapter, 0 gives ImageGridAdapter). It is created on the first bind of row 0
 * and reused afterwards, and the grid's height is recalculated from its item count on every bind.
 * Message rows prefix relative icon and voice paths with the server address. Outgoing rows of
 * types 3 and 5 can delete themselves from the shared list. All sizes are design units scaled by
 * ViewUtil against a width of 720 in portrait or 1280 otherwise.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.common.RemoteImageAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HomeworkSubmitDetailRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = HomeworkSubmitDetailRecyclerAdapter.class.getSimpleName();

    /**
     * Exactly one of these two fragment fields is set, depending on which constructor ran; the
     * other stays null. Code that needs an activity or a click listener checks detailFragment
     * first and falls back to noticeFragment.
     */
    private HomeworkSubmitDetailFragment detailFragment;
    private NoticeDetailFragment noticeFragment;
    /**
     * Selects the grid row's adapter: 1 binds attachmentAdapter and 0 binds photoAdapter. Any
     * other value leaves the grid row without an adapter.
     */
    private int mode = 0;
    /**
     * Holds the caller's list itself rather than a copy, so removals made by the remove icons are
     * visible to whoever passed the list in, and the reverse. Message positions are shifted by one
     * because row 0 is the grid.
     */
    private ArrayList<ChatMessage> items = new ArrayList<>();
    /**
     * Both grid adapters start null and are created lazily the first time row 0 is bound, then
     * reused. Their contents therefore survive notifyDataSetChanged calls.
     */
    private RemoteImageAdapter attachmentAdapter = null;
    private ImageGridAdapter photoAdapter = null;

    /**
     * 简易构造函数。
     * @param detailFragment 详情页面Fragment。
     * @param messages 显示在recyclerview里面的内容。
     */
    public HomeworkSubmitDetailRecyclerAdapter(HomeworkSubmitDetailFragment detailFragment, ArrayList<ChatMessage> messages, int mode) {
        this.detailFragment = detailFragment;
        this.items = messages;
        this.mode = mode;
    }

    /**
     * Works like the other constructor but for a notice page; detailFragment stays null, so the
     * grid row gets noticeFragment as its item click listener.
     */
    public HomeworkSubmitDetailRecyclerAdapter(NoticeDetailFragment detailFragment, ArrayList<ChatMessage> messages, int mode) {
        this.noticeFragment = detailFragment;
        this.items = messages;
        this.mode = mode;
    }

    /**
     * Replaces the list reference and redraws every row, including the grid row at position 0.
     */
    public void setItems(ArrayList<ChatMessage> chatMessages) {
        this.items = chatMessages;
        notifyDataSetChanged();
    }

    /**
     * Swaps a null list for an empty one so that callers such as the remove icons can always call
     * list methods on the result.
     */
    public ArrayList<ChatMessage> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return this.items;
    }

    /**
     * Adds one for the grid row that always occupies position 0; with a null list only that row
     * exists. Example: three messages give four rows.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size() + 1;
        }
        return 1;
    }

    /**
     * Position 0 maps to view type 1 (the grid). Any other position p takes the message type of
     * items[p - 1], so the row class depends on values that onCreateViewHolder handles: 1, 3, 4, 5
     * and 6.
     */
    @Override
    public int getItemViewType(int position) {
        // The first row is always the image grid
        if (position == 0) {
            return 1;
        }
        return items.get(position-1).getMessageType();
    }

    /**
     * Row for view type 3: an avatar, a text bubble and a remove icon whose visibility
     * onBindViewHolder sets for each message.
     */
    public static class TextMeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picView;
        public TextView messageView;
        public ImageView removeView;

        public TextMeViewHolder(View itemView) {
            super(itemView);
            // Sizes below are in design units against a width of 720 in portrait and 1280
            // otherwise, and ViewUtil scales them to the screen. Every holder and
            // onCreateViewHolder repeat the same choice.
            int orientation = itemView.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }

            picView = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);

            messageView = (TextView) itemView.findViewById(R.id.message_textView);
            ViewUtil.setTextViewText(width, itemView, R.id.message_textView, 30, null);
            ViewUtil.setViewLayout(width, itemView, R.id.message_textView, 0, 0, 0, 0, 10, 0, 10, 10, 10, 10);
            // Caps the bubble at 500 design units, so long text wraps within that width.
            messageView.setMaxWidth(ViewUtil.scaleToScreen(itemView.getResources(), 500, width));

            removeView = (ImageView) itemView.findViewById(R.id.remove_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 10, 10, 10, 10);
        }
    }

    /**
     * Row for view type 5: an avatar, a voice icon and a remove icon.
     */
    public static class VoiceMeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picView;
        public ImageView voiceView;
        public ImageView removeView;

        public VoiceMeViewHolder(View itemView) {
            super(itemView);
            int orientation = itemView.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }

            picView = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);

            voiceView = (ImageView) itemView.findViewById(R.id.voice_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.voice_imageView, 88, 88, 0, 0, 10, 0, 8, 8, 8, 8);

            // The clicked view itself is handed to the shared SoundPlayer, so the URL that
            // onBindViewHolder stores in this view's tag travels with it. The listener is set once
            // per holder, and only the tag changes on rebinding.
            voiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().play(v);
                }
            });

            removeView = (ImageView) itemView.findViewById(R.id.remove_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.remove_imageView, 60, 60, 0, 0, 0, 0, 10, 10, 10, 10);
        }
    }

    /**
     * Row for view type 4: an avatar and a text bubble, with no remove icon.
     */
    public static class TextOtherViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picView;
        public TextView messageView;

        public TextOtherViewHolder(View itemView) {
            super(itemView);
            int orientation = itemView.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }

            picView = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);

            messageView = (TextView) itemView.findViewById(R.id.message_textView);
            ViewUtil.setTextViewText(width, itemView, R.id.message_textView, 30, null);
            ViewUtil.setViewLayout(width, itemView, R.id.message_textView, 0, 0, 10, 0, 0, 0, 10, 10, 10, 10);
            messageView.setMaxWidth(ViewUtil.scaleToScreen(itemView.getResources(), 500, width));
        }
    }

    /**
     * Row for view type 6: an avatar and a voice icon with no remove icon; clicks play sound the
     * same way as in VoiceMeViewHolder.
     */
    public static class VoiceOtherViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView picView;
        public ImageView voiceView;

        public VoiceOtherViewHolder(View itemView) {
            super(itemView);
            int orientation = itemView.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }

            picView = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.pic_imageView, 60, 60, 0, 0, 0, 0, 0, 0, 0, 0);

            voiceView = (ImageView) itemView.findViewById(R.id.voice_imageView);
            ViewUtil.setViewLayout(width, itemView, R.id.voice_imageView, 88, 88, 10, 0, 0, 0, 8, 8, 8, 8);

            voiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().play(v);
                }
            });
        }
    }

    /**
     * Sets the GridView's height from the active adapter's item count so that all cells fit inside
     * the row. Returns without changing anything when the grid or the adapter selected by mode is
     * null.
     */
    private void adjustGridHeight(final GridView gridView) {
        if (gridView == null) {
            return;
        }

        int orientation = gridView.getResources().getConfiguration().orientation;
        int width;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        } else {
            width = 1280;
        }

        int count = 0;
        // Reads the cell count from the adapter that mode selects; with any other mode the count
        // stays 0.
        if (mode == 1) {
            if (attachmentAdapter == null) {
                return;
            }
            count = attachmentAdapter.getCount();
        } else if (mode == 0) {
            if (photoAdapter == null) {
                return;
            }
            count = photoAdapter.getCount();
        }
        // Rows are count / 4 rounded up, which matches the grid's four columns.
        int row = count / 4;

        if (count % 4 == 0) {
            // nothing
        } else {
            ++row;
        }

        // Each row is 168 design units tall with 6 between rows. Example: 5 items give 2 rows and
        // 2 × 168 + 1 × 6 = 342. With 0 items the result is -6, which the next line clamps to 0.
        int height = row * 168 + (row - 1) * 6;
        height = (height >= 0 ? height : 0);

        DsLog.logInfo(TAG, "row = " + row + ", height = " + height);

        // The cast requires the grid's layout params to be margin params; 14 design units are set
        // as the left and right margins.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gridView.getLayoutParams();
        params.height = ViewUtil.scaleToScreen(gridView.getResources(), height, width);
        params.setMargins(ViewUtil.scaleToScreen(gridView.getResources(), 14, width), 0, ViewUtil.scaleToScreen(gridView.getResources(), 14, width), 0);
        gridView.setLayoutParams(params);
    }

    /**
     * Holds the grid for row 0. The fragment passed in becomes the grid's item click listener, so
     * taps on cells are handled by the page rather than by this adapter.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public GridView photoGrid;

        public ImageViewHolder(View itemView, HomeworkSubmitDetailFragment fragment) {
            super(itemView);
            photoGrid = (GridView) itemView.findViewById(R.id.photos);
            photoGrid.setNumColumns(4);
            photoGrid.setOnItemClickListener(fragment);
        }

        public ImageViewHolder(View itemView, NoticeDetailFragment fragment) {
            super(itemView);
            photoGrid = (GridView) itemView.findViewById(R.id.photos);
            photoGrid.setNumColumns(4);
            photoGrid.setOnItemClickListener(fragment);
        }
    }

    /**
     * Returns null until row 0 has been bound with mode 0, because the adapter is created there.
     */
    public ImageGridAdapter getPhotoAdapter() {
        return photoAdapter;
    }

    /**
     * Returns null until row 0 has been bound with mode 1, because the adapter is created there.
     */
    public RemoteImageAdapter getAttachmentAdapter() {
        return attachmentAdapter;
    }

    /**
     * Fills a message row from items[position - 1], or, at position 0, creates or reuses the grid
     * adapter. Each case casts the holder by view type, so it relies on getItemViewType and
     * onCreateViewHolder agreeing on the type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DsLog.logInfo(TAG, "onBindViewHolder, position = " + position);
        ChatMessage message = null;
        int type = 1;

        // Position 0 has no message; type stays 1, so the switch binds the grid.
        if (position == 0) {

        } else {
            message = items.get(position - 1);
            type = message.getMessageType();
        }

        switch (type) {
            case 3: {
                TextMeViewHolder messageMeHolder = (TextMeViewHolder) holder;
                messageMeHolder.messageView.setText(message.getContent());

                // Outgoing messages use their icon string as given. Others get the server address
                // prepended when the icon is non-empty and does not start with http, so a relative
                // path becomes server + path, while empty icons pass through unchanged.
                if (message.isOutgoing()) {
                    messageMeHolder.picView.setImageURI(Uri.parse(message.getIcon()));
                } else {
                    String icon = message.getIcon();
                    if (!TextUtils.isEmpty(icon) && !icon.startsWith("http")) {
                        icon = AppHelper.getServer(detailFragment.getActivity()) + icon;
                    }
                    messageMeHolder.picView.setImageURI(Uri.parse(icon));
                }

                // Only outgoing messages show the remove icon. The message is stored in the icon's
                // tag, so a click removes the message bound at click time even after the holder
                // has been recycled. Removal deletes the first equal element from the list and
                // then redraws all rows.
                if (message.isOutgoing()) {
                    messageMeHolder.removeView.setVisibility(View.VISIBLE);
                    messageMeHolder.removeView.setTag(message);
                    messageMeHolder.removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatMessage msg = (ChatMessage)(v.getTag());
                            getItems().remove(msg);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // GONE is set explicitly because a recycled holder may still show the icon
                    // left by an outgoing message bound earlier.
                    messageMeHolder.removeView.setVisibility(View.GONE);
                }
            } break;
            case 5: {
                VoiceMeViewHolder voiceMeViewHolder = (VoiceMeViewHolder) holder;
                // The voice URL goes into the voice icon's tag for the click listener. Outgoing
                // URLs are stored as given, while others follow the same server-prefix rule as
                // icons.
                if (message.isOutgoing()) {
                    voiceMeViewHolder.picView.setImageURI(Uri.parse(message.getIcon()));
                    voiceMeViewHolder.voiceView.setTag(message.getVoiceAmrUrl());
                } else {
                    String icon = message.getIcon();
                    if (!TextUtils.isEmpty(icon) && !icon.startsWith("http")) {
                        icon = AppHelper.getServer(detailFragment.getActivity()) + icon;
                    }
                    voiceMeViewHolder.picView.setImageURI(Uri.parse(icon));

                    String url = message.getVoiceAmrUrl();
                    if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                        url = AppHelper.getServer(detailFragment.getActivity()) + url;
                    }
                    voiceMeViewHolder.voiceView.setTag(url);
                }

                // Same remove handling as in type 3 rows.
                if (message.isOutgoing()) {
                    voiceMeViewHolder.removeView.setVisibility(View.VISIBLE);
                    voiceMeViewHolder.removeView.setTag(message);
                    voiceMeViewHolder.removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChatMessage msg = (ChatMessage)(v.getTag());
                            getItems().remove(msg);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    voiceMeViewHolder.removeView.setVisibility(View.GONE);
                }

            } break;
            // Type 4 rows apply the server-prefix rule to every icon, whatever the message
            // direction, and have no remove icon.
            case 4: {
                TextOtherViewHolder messageOtherHolder = (TextOtherViewHolder) holder;
                messageOtherHolder.messageView.setText(message.getContent());

                String icon = message.getIcon();
                if (!TextUtils.isEmpty(icon) && !icon.startsWith("http")) {
                    icon = AppHelper.getServer(detailFragment.getActivity()) + icon;
                }
                messageOtherHolder.picView.setImageURI(Uri.parse(icon));
            } break;
            // Type 6 rows apply the server prefix to both the icon and the voice URL, whatever the
            // message direction.
            case 6: {
                VoiceOtherViewHolder voiceViewHolder = (VoiceOtherViewHolder) holder;
                String icon = message.getIcon();
                if (!TextUtils.isEmpty(icon) && !icon.startsWith("http")) {
                    icon = AppHelper.getServer(detailFragment.getActivity()) + icon;
                }
                voiceViewHolder.picView.setImageURI(Uri.parse(icon));

                String url = message.getVoiceAmrUrl();
                if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
                    url = AppHelper.getServer(detailFragment.getActivity()) + url;
                }
                voiceViewHolder.voiceView.setTag(url);
            } break;

            case 1: {
                // GridView
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                // The new grid adapter gets its activity from whichever fragment the constructor
                // set.
                FragmentActivity activity = (detailFragment != null ? detailFragment.getActivity() : noticeFragment.getActivity());
                // The adapter is created once and reused. adjustGridHeight runs on every bind,
                // before setAdapter, so the row height follows the current item count. The 168
                // passed to each adapter is the same figure adjustGridHeight uses per grid row.
                if (mode == 1) {
                    if (attachmentAdapter == null) {
                        attachmentAdapter = new RemoteImageAdapter(activity, 168);
                    }
                    adjustGridHeight(imageViewHolder.photoGrid);
                    imageViewHolder.photoGrid.setAdapter(attachmentAdapter);
                } else if (mode == 0) {
                    if (photoAdapter == null) {
                        photoAdapter = new ImageGridAdapter(activity, 168, true);
                    }
                    adjustGridHeight(imageViewHolder.photoGrid);
                    imageViewHolder.photoGrid.setAdapter(photoAdapter);
                }



            } break;
        }
    }

    /**
     * Inflates the layout for each view type. Message rows are padded 20 design units horizontally
     * and 10 vertically, while the grid row gets only 10 on top.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DsLog.logInfo(TAG, "onCreateViewHolder, viewType = " + viewType);
        RecyclerView.ViewHolder viewHolder = null;

        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_text_me, parent, false);
            int orientation = view.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }
            int padding = ViewUtil.scaleToScreen(view.getResources(), 20, width);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, width);
            view.setPadding(padding, verticalPadding, padding, verticalPadding);
            viewHolder = new TextMeViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_text_other, parent, false);
            int orientation = view.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }
            int padding = ViewUtil.scaleToScreen(view.getResources(), 20, width);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, width);
            view.setPadding(padding, verticalPadding, padding, verticalPadding);
            viewHolder = new TextOtherViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_gridview, parent, false);
            int orientation = view.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }
            view.setPadding(0, ViewUtil.scaleToScreen(view.getResources(), 10, width), 0, 0);
            // The grid's click listener is whichever fragment is set, with detailFragment checked
            // first.
            if (detailFragment != null) {
                viewHolder = new ImageViewHolder(view, detailFragment);
            } else {
                viewHolder = new ImageViewHolder(view, noticeFragment);
            }
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_voice_me, parent, false);
            int orientation = view.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }
            int padding = ViewUtil.scaleToScreen(view.getResources(), 20, width);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, width);
            view.setPadding(padding, verticalPadding, padding, verticalPadding);
            viewHolder = new VoiceMeViewHolder(view);
        } else if (viewType == 6) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_homework_voice_other, parent, false);
            int orientation = view.getResources().getConfiguration().orientation;
            int width = 720;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = 720;
            } else {
                width = 1280;
            }
            int padding = ViewUtil.scaleToScreen(view.getResources(), 20, width);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, width);
            view.setPadding(padding, verticalPadding, padding, verticalPadding);
            viewHolder = new VoiceOtherViewHolder(view);
        }

        return viewHolder;
    }

}
