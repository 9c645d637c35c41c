/*
 * Feeds a RecyclerView that shows a notice form: a class row, a type row and an editable title row
 * at positions 0 to 2, then one row per ChatMessage, then a four-column photo grid as the last
 * row. getItemViewType and onBindViewHolder each work out a row's kind from its position and the
 * list size, and onCreateViewHolder inflates and sizes a matching holder for that kind. The
 * adapter keeps the chosen type, the typed title and a lazily built ImageGridAdapter, which the
 * owning fragment reads back through the getters. Messages marked outgoing get a remove button
 * that drops them from the shared list and redraws every row.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.ImageGridAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AddNoticeTemplateRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String logTag = HomeworkSubmitDetailRecyclerAdapter.class.getSimpleName();

    /**
     * Owning screen; used for its activity (server prefix, photo adapter), as the click listener
     * of the class, type and grid rows, and as the source of the selected class text.
     */
    private AddNoticeTemplateFragment fragment = null;
    /**
     * Message rows shown between the title row and the photo grid; the list is held by reference,
     * so edits made here (removal) and by the caller are shared.
     */
    private ArrayList<ChatMessage> items = new ArrayList<>();

    /**
     * Built on the first bind of the grid row and reused after that; null until then, so
     * getPhotoAdapter and setGridHeight depend on that bind having happened.
     */
    private ImageGridAdapter photoAdapter = null;

    /**
     * Text shown in the type row; only pushed to the view when non-null.
     */
    private String type = null;
    /**
     * Kept current by TitleTextWatcher as the user types, so getTitle returns what is in the title
     * field.
     */
    private String title = null;

    /**
     * Stores the given list itself rather than a copy; a null list is allowed and counts as zero
     * messages.
     */
    public AddNoticeTemplateRecyclerAdapter(AddNoticeTemplateFragment fragment, ArrayList<ChatMessage> items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The mapping here must match the one repeated in onBindViewHolder, or a holder will be
        // cast to the wrong class.
        int result;

        // Positions 0, 1 and 2 are always the three form rows, whatever the list holds.
        if (position == 0) {
            result = ItemTypeEnum.Class.value();
        } else if (position == 1) {
            result = ItemTypeEnum.Type.value();
        } else if (position == 2) {
            result = ItemTypeEnum.Title.value();
        } else if (getItemCount() > 4) {
            if (position == getItemCount() - 1) {
                // picture grid
                result = 1;
            } else {
                // Message rows start at position 3, so position minus 3 indexes the list; the
                // message's own type (3 or 4 for text, 5 or 6 for voice) becomes the view type.
                ChatMessage message = items.get(position - 3);
                result = message.getMessageType();
            }
        } else {
            // picture grid
            result = 1;
        }

        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getItemCount() {
        // Three form rows plus the photo grid are always present, so the count is never below 4.
        int result = 4;
        if (items != null) {
            result = result + items.size();
        }
        return result;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder itemHolder = null;

        // Every branch that sizes a view picks 720 as the design width in portrait and 1280
        // otherwise; sizes such as 20 and 10 are design pixels converted by ViewUtil.scaleToScreen
        // against that width.
        if (viewType == 3) {
            // text, me
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_homework_text_me, parent, false);
            int designScreen = 1280;
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }
            int horizontalPadding = ViewUtil.scaleToScreen(view.getResources(), 20, designScreen);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, designScreen);
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            itemHolder = new TextMeViewHolder(view);
        } else if (viewType == 4) {
            // text, other
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_homework_text_other, parent, false);
            int designScreen = 1280;
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }
            int horizontalPadding = ViewUtil.scaleToScreen(view.getResources(), 20, designScreen);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, designScreen);
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            itemHolder = new TextOtherViewHolder(view);
        } else if (viewType == 1) {
            // picture grid
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_homework_gridview, parent, false);
            int designScreen = 1280;
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }
            view.setPadding(0, ViewUtil.scaleToScreen(view.getResources(), 10, designScreen), 0, 0);
            itemHolder = new ImageViewHolder(view, this.fragment);
        } else if (viewType == 5) {
            // voice, me
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_homework_voice_me, parent, false);
            int designScreen = 1280;
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }
            int horizontalPadding = ViewUtil.scaleToScreen(view.getResources(), 20, designScreen);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, designScreen);
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            itemHolder = new VoiceMeViewHolder(view);
        } else if (viewType == 6) {
            // voice, other
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_homework_voice_other, parent, false);
            int designScreen = 1280;
            if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }
            int horizontalPadding = ViewUtil.scaleToScreen(view.getResources(), 20, designScreen);
            int verticalPadding = ViewUtil.scaleToScreen(view.getResources(), 10, designScreen);
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            itemHolder = new VoiceOtherViewHolder(view);
        } else if (viewType == ItemTypeEnum.Type.value()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_notice_type, parent, false);
            itemHolder = new TypeViewHolder(view, this.fragment);
        } else if (viewType == ItemTypeEnum.Class.value()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_notice_class, parent, false);
            itemHolder = new ClassViewHolder(view, this.fragment);
        } else if (viewType == ItemTypeEnum.Title.value()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_add_notice_title, parent, false);
            // Each title holder gets its own watcher instance, and every watcher writes to this
            // adapter's title field.
            itemHolder = new TitleViewHolder(view, new TitleTextWatcher());
        }

        return itemHolder;
    }

    /**
     * Replaces the list reference and redraws all rows, since the row count and every message
     * position may have changed.
     */
    public void setItems(ArrayList<ChatMessage> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType;
        DsLog.logInfo(logTag, "onBindViewHolder, position = "+position);
        // Stays null for the form rows and the grid; only the message branches below read it.
        ChatMessage message = null;
        if (position == 0) {
            itemType = ItemTypeEnum.Class.value();
        } else if (position == 1) {
            itemType = ItemTypeEnum.Type.value();
        } else if (position == 2) {
            itemType = ItemTypeEnum.Title.value();
        } else {
            // Same position rules as getItemViewType; any change there must be made here too.
            if (getItemCount() > 4) {
                if (position == (getItemCount() - 1)) {
                    itemType = 1;
                } else {
                    message = this.items.get(position - 3);
                    itemType = message.getMessageType();
                }
            } else {
                itemType = 1;
            }
        }

        DsLog.logInfo(logTag, "onBindViewHolder, position = "+position +", type = "+itemType);

        if (itemType == 3) {
            // Me
            TextMeViewHolder meHolder = (TextMeViewHolder) holder;
            meHolder.message.setText(message.getContent());

            // Outgoing messages hold a local path or URI in the icon field, so it is parsed as is.
            if (message.isOutgoing()) {
                // local image
                meHolder.pic.setImageURI(Uri.parse(message.getIcon()));
            } else {
                // url image
                String picPath = message.getIcon();
                // A relative server path is prefixed with the server base from AppHelper, e.g.
                // "/a.png" becomes server plus "/a.png"; empty paths and values already starting
                // with http are left unchanged.
                if (!TextUtils.isEmpty(picPath) && !picPath.startsWith("http")) {
                    picPath = AppHelper.getServer(fragment.getActivity()) + picPath;
                }
                meHolder.pic.setImageURI(Uri.parse(picPath));
            }

            if (message.isOutgoing()) {
                // local, can remove
                meHolder.removeButton.setVisibility(View.VISIBLE);
                // The message object rides on the button's tag so the shared listener knows which
                // entry to remove, even after the holder is recycled for another row.
                meHolder.removeButton.setTag(message);
                meHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object messageObject = v.getTag();
                        // Removal goes through getItems so it acts on the current list; the full
                        // refresh then shifts the later messages and the grid up by one position.
                        getItems().remove(messageObject);
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Hidden for received messages, and reset each bind because a recycled holder may
                // have shown an outgoing message before.
                meHolder.removeButton.setVisibility(View.GONE);
            }
        } else if (itemType == 4) {
            // Other
            TextOtherViewHolder otherHolder = (TextOtherViewHolder) holder;
            otherHolder.message.setText(message.getContent());
            String picPath = message.getIcon();
            if (!TextUtils.isEmpty(picPath) && !picPath.startsWith("http")) {
                picPath = AppHelper.getServer(fragment.getActivity()) + picPath;
            }
            otherHolder.pic.setImageURI(Uri.parse(picPath));
        } else if (itemType == 1) {
            // Picture grid
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            FragmentActivity activity = this.fragment.getActivity();
            // Created once with the fragment's activity and reused, so the selected photos survive
            // rebinding of the grid row.
            if (this.photoAdapter == null) {
                this.photoAdapter = new ImageGridAdapter(activity, 168, true);
            }
            // Height is set from the adapter's current count before attaching it, because the grid
            // sits inside a scrolling list and needs an explicit height to show all its rows.
            setGridHeight(imageHolder.photos);
            imageHolder.photos.setAdapter(this.photoAdapter);
        } else if (itemType == 5) {
            VoiceMeViewHolder meHolder = (VoiceMeViewHolder) holder;
            if (message.isOutgoing()) {
                // local image
                meHolder.pic.setImageURI(Uri.parse(message.getIcon()));
                // voice path
                meHolder.voice.setTag(message.getVoiceAmrUrl());
            } else {
                // url image
                String picPath = message.getIcon();
                if (!TextUtils.isEmpty(picPath) && !picPath.startsWith("http")) {
                    picPath = AppHelper.getServer(fragment.getActivity()) + picPath;
                }
                meHolder.pic.setImageURI(Uri.parse(picPath));

                // url voice
                String voice = message.getVoiceAmrUrl();
                // Remote voice paths get the same server prefix rule as icons: only non-empty
                // values not starting with http are prefixed.
                if (!TextUtils.isEmpty(voice) && !voice.startsWith("http")) {
                    voice = AppHelper.getServer(fragment.getActivity()) + voice;
                }
                meHolder.voice.setTag(voice);
            }

            if (message.isOutgoing()) {
                // local
                meHolder.removeButton.setVisibility(View.VISIBLE);
                meHolder.removeButton.setTag(message);
                meHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object messageObject = v.getTag();
                        getItems().remove(messageObject);
                        notifyDataSetChanged();
                    }
                });
            } else {
                meHolder.removeButton.setVisibility(View.GONE);
            }
        } else if (itemType == 6) {
            VoiceOtherViewHolder otherHolder = (VoiceOtherViewHolder) holder;
            String picPath = message.getIcon();
            if (!TextUtils.isEmpty(picPath) && !picPath.startsWith("http")) {
                picPath = AppHelper.getServer(fragment.getActivity()) + picPath;
            }
            otherHolder.pic.setImageURI(Uri.parse(picPath));

            String voicePath = message.getVoiceAmrUrl();
            if (!TextUtils.isEmpty(voicePath) && !voicePath.startsWith("http")) {
                voicePath = AppHelper.getServer(fragment.getActivity()) + voicePath;
            }
            // Received voice rows have no remove button; only the icon and the voice tag are
            // bound.
            otherHolder.voice.setTag(voicePath);
        } else if (itemType == ItemTypeEnum.Type.value()) {
            TypeViewHolder typeHolder = (TypeViewHolder) holder;
            if (this.type != null) {
                typeHolder.typeValue.setText(this.type);
            }
        } else if (itemType == ItemTypeEnum.Class.value()) {
            ClassViewHolder classHolder = (ClassViewHolder) holder;
            // Read from the fragment's class adapter on every bind, so a class change shows once
            // this row is rebound.
            classHolder.classValue.setText(fragment.getClassAdapter().getSelectedText());
        } else if (itemType == ItemTypeEnum.Title.value()) {
            TitleViewHolder titleHolder = (TitleViewHolder) holder;
            // Setting the text fires TitleTextWatcher, which writes the same value back to title.
            if (this.title != null) {
                titleHolder.titleValue.setText(this.title);
            }
        }
    }

    /**
     * Creates an empty list on demand so callers and the remove listeners never get null, even
     * after a null was passed to the constructor or setItems.
     */
    public ArrayList<ChatMessage> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    /**
     * Returns null until the grid row has been bound at least once.
     */
    public ImageGridAdapter getPhotoAdapter() {
        return photoAdapter;
    }

    /**
     * Row for a received voice message: sender icon plus a tappable voice icon whose tag
     * onBindViewHolder fills with the voice path.
     */
    public static class VoiceOtherViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView pic;
        public ImageView voice;

        public VoiceOtherViewHolder(View itemView) {
            super(itemView);

            // Same portrait 720 / landscape 1280 design width used by onCreateViewHolder, so the
            // sizes below scale the same way as the row padding.
            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            pic = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.pic_imageView,
                    60, 60, 0, 0, 0, 0, 0, 0, 0, 0);

            voice = (ImageView) itemView.findViewById(R.id.voice_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.voice_imageView,
                    88, 88, 10, 0, 0, 0, 8, 8, 8, 8);
            // The click hands the tapped view, whose tag holds the voice path, to the shared
            // SoundPlayer instance.
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().play(v);
                }
            });
        }
    }

    /**
     * Row for an outgoing-style voice message: icon, tappable voice icon and a remove button whose
     * visibility and listener are set in onBindViewHolder.
     */
    public static class VoiceMeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView pic;
        public ImageView voice;
        public ImageView removeButton;

        public VoiceMeViewHolder(View itemView) {
            super(itemView);

            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            pic = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.pic_imageView,
                    60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            voice = (ImageView) itemView.findViewById(R.id.voice_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.voice_imageView,
                    88, 88, 0, 0, 10, 0, 8, 8, 8, 8);
            // Same play path as the received voice row; only the tag set at bind time differs.
            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().play(v);
                }
            });

            removeButton = (ImageView) itemView.findViewById(R.id.remove_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.remove_imageView,
                    60, 60, 0, 0, 0, 0, 10, 10, 10, 10);
        }
    }

    /**
     * Form row showing the chosen type; tapping anywhere on it calls the fragment's click handler.
     */
    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        public TextView typeValue;

        public TypeViewHolder(View itemView, AddNoticeTemplateFragment fragment) {
            super(itemView);
            typeValue = (TextView) itemView.findViewById(R.id.type_value_textView);

            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            ViewUtil.setTextViewText(designScreen, itemView, R.id.type_label_textView, 32, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.type_label_textView,
                    0, 0, 20, 0, 0, 0, 0, 0, 0, 0);

            ViewUtil.setTextViewText(designScreen, itemView, R.id.type_value_textView, 32, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.type_value_textView,
                    0, 0, 20, 0, 20, 0, 0, 0, 0, 0);

            // The row height is fixed to 90 design pixels, scaled for the current orientation,
            // overriding the inflated layout height.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = ViewUtil.scaleToScreen(itemView.getResources(), 90, designScreen);
            itemView.setLayoutParams(layoutParams);

            // The fragment acts as the row's View.OnClickListener.
            itemView.setOnClickListener(fragment);
        }
    }

    /**
     * Form row with the editable title; its text flows back to the adapter through the watcher
     * added here.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public EditText titleValue;

        public TitleViewHolder(View itemView, TitleTextWatcher watcher) {
            super(itemView);

            titleValue = itemView.findViewById(R.id.title_value_editText);
            // The watcher is added before any text is set, so the first bind already updates the
            // adapter's title.
            titleValue.addTextChangedListener(watcher);

            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            ViewUtil.setTextViewText(designScreen, itemView, R.id.title_label_textView, 32, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.title_label_textView,
                    0, 0, 20, 0, 0, 0, 0, 0, 0, 0);

            ViewUtil.setTextViewText(designScreen, itemView, R.id.title_value_editText, 32, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.title_value_editText,
                    0, 0, 20, 0, 20, 0, 0, 0, 0, 0);

            // Same fixed 90 design-pixel height as the other form rows.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = ViewUtil.scaleToScreen(itemView.getResources(), 90, designScreen);
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Form row showing the selected class; tapping it calls the fragment's click handler, like the
     * type row.
     */
    public static class ClassViewHolder extends RecyclerView.ViewHolder {
        public TextView classValue;

        public ClassViewHolder(View itemView, AddNoticeTemplateFragment fragment) {
            super(itemView);

            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            classValue = (TextView) itemView.findViewById(R.id.class_value_textView);

            ViewUtil.setTextViewText(designScreen, itemView, R.id.class_label_textView, 32, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.class_label_textView,
                    0, 0, 20, 0, 0, 0, 0, 0, 0, 0);

            ViewUtil.setTextViewText(designScreen, itemView, R.id.class_value_textView, 32, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.class_value_textView,
                    0, 0, 20, 0, 20, 0, 0, 0, 0, 0);

            // Same fixed 90 design-pixel height as the type and title rows.
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = ViewUtil.scaleToScreen(itemView.getResources(), 90, designScreen);
            itemView.setLayoutParams(layoutParams);

            itemView.setOnClickListener(fragment);
        }
    }

    /**
     * Row for a received text message: sender icon and a message bubble.
     */
    public static class TextOtherViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView pic;
        public TextView message;

        public TextOtherViewHolder(View itemView) {
            super(itemView);

            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            pic = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.pic_imageView,
                    60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            message = (TextView) itemView.findViewById(R.id.message_textView);
            ViewUtil.setTextViewText(designScreen, itemView, R.id.message_textView, 30, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.message_textView,
                    0, 0, 10, 0, 0, 0, 10, 10, 10, 10);
            // Bubble width is capped at 500 design pixels so long text wraps instead of filling
            // the row.
            message.setMaxWidth(ViewUtil.scaleToScreen(itemView.getResources(), 500, designScreen));
        }
    }

    /**
     * Holds the photo grid; the fragment receives clicks on individual grid cells.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public GridView photos;

        public ImageViewHolder(View itemView, AddNoticeTemplateFragment context) {
            super(itemView);
            photos = itemView.findViewById(R.id.photos);
            // Four columns here must match the divisor of 4 in setGridHeight, or the computed
            // height will not fit the rows drawn.
            photos.setNumColumns(4);
            photos.setOnItemClickListener(context);
        }
    }

    /**
     * Row for an outgoing-style text message: icon, bubble and a remove button managed in
     * onBindViewHolder.
     */
    public static class TextMeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView pic;
        public TextView message;
        public ImageView removeButton;

        public TextMeViewHolder(View itemView) {
            super(itemView);

            int designScreen = 1280;
            if (itemView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                designScreen = 720;
            }

            pic = (SimpleDraweeView) itemView.findViewById(R.id.pic_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.pic_imageView,
                    60, 60, 0, 0, 0, 0, 0, 0, 0, 0);
            message = (TextView) itemView.findViewById(R.id.message_textView);
            ViewUtil.setTextViewText(designScreen, itemView, R.id.message_textView, 30, null);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.message_textView,
                    0, 0, 0, 0, 10, 0, 10, 10, 10, 10);
            // Same 500 design-pixel width cap as the received text bubble.
            message.setMaxWidth(ViewUtil.scaleToScreen(itemView.getResources(), 500, designScreen));
            removeButton = (ImageView) itemView.findViewById(R.id.remove_imageView);
            ViewUtil.setViewLayout(designScreen, itemView, R.id.remove_imageView,
                    60, 60, 0, 0, 0, 0, 10, 10, 10, 10);
        }
    }

    /**
     * Sizes the grid to show every photo without scrolling of its own; photoAdapter must already
     * exist, which the grid bind guarantees by creating it first.
     */
    private void setGridHeight(GridView grid) {
        if (grid == null) {
            return;
        }

        int total = this.photoAdapter.getCount();
        // Rounds up to whole rows: 5 photos give 1 + 1 = 2 rows, 8 photos give exactly 2.
        int rows = (total / 4) + ((total % 4) == 0 ? 0 : 1);

        // Matches the 168 cell size passed to ImageGridAdapter when it is created.
        int itemHeight = 168;

        // Rows of 168 plus 6 between each pair: 2 rows give 2*168 + 6 = 342 design pixels.
        int height = (rows * itemHeight) + ((rows - 1) * 6);
        // With no photos rows is 0 and the formula gives -6, so it is clamped to 0.
        if (height < 0) {
            height = 0;
        }

        DsLog.logInfo(logTag,"row = " + rows + ", height = " +height);

        int designScreen = 1280;
        int orientation = grid.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            designScreen = 720;
        }

        // The cast assumes the inflated grid's layout params support margins; 14 design pixels of
        // side margin are then applied on both sides.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) grid.getLayoutParams();
        layoutParams.height = ViewUtil.scaleToScreen(grid.getResources(), height, designScreen);
        int margin = ViewUtil.scaleToScreen(grid.getResources(), 14, designScreen);
        layoutParams.setMargins(margin, 0, margin, 0);
        grid.setLayoutParams(layoutParams);
    }

    /**
     * Mirrors the title field into the adapter on every change, so getTitle is current without
     * reading the view.
     */
    private class TitleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Copies the text so the adapter holds a String, not the live editor buffer.
            String data = s.toString();
            title = data;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * View type numbers for the three fixed form rows at positions 0, 1 and 2.
     */
    private enum ItemTypeEnum {
        Type(11),
        Title(12),
        Class(10);

        private int value;

        ItemTypeEnum(int v) {
            this.value = v;
        }


        public int value() {
            return this.value;
        }
    }
}
