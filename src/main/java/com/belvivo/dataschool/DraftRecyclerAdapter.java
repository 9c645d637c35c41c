/*
 * Turns an ordered list of ContentItem entries into RecyclerView rows, picking a row layout from
 * each item's type: free text, image, title or tag. Text and title rows each own an
 * ItemTextWatcher that writes every change back into the shared items list at the position set
 * during binding, so the caller's list is edited in place. Tag containers and image remove buttons
 * carry their bound position as a view tag and pass clicks to listeners the caller supplies, which
 * can read that tag to find the item. Each holder sizes its views through ViewUtil against a
 * reference width of 1280 in landscape or 720 in portrait.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.ContentItem;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.ViewUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class DraftRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "DraftRecyclerAdapter";

    /**
     * The caller's list, kept by reference; watchers change its items' content, and
     * getItemViewType reads their types, so the caller's later changes show up on the next bind.
     */
    private ArrayList<ContentItem> items;
    /**
     * Given to each tag container when the holder is created and again on every bind.
     */
    private View.OnClickListener tagClickListener;
    /**
     * Set on each image row's remove button, whose tag holds the row position set on bind.
     */
    private View.OnClickListener imageClickListener;

    /**
     * Title row: a single EditText whose watcher saves the typed text as the item's content.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder{
        public EditText valueEditText;
        public TitleViewHolder(View itemView, ItemTextWatcher watcher) {
            super(itemView);
            valueEditText = itemView.findViewById(R.id.title_value_editText);
            this.watcher = watcher;
            valueEditText.addTextChangedListener(watcher);

            // Any orientation other than portrait uses 1280 as the reference width, portrait uses
            // 720; ViewUtil scales the design values below against this width.
            int screenWidth;
            if (itemView.getResources().getConfiguration().orientation
                    != Configuration.ORIENTATION_PORTRAIT){
                screenWidth = 1280;
            } else {
                screenWidth = 720;
            }
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.title_label_textView, 30, null);
            ViewUtil.setViewLayout(screenWidth, itemView, R.id.title_value_editText, 0, 0, 0, 0,
                    0, 0, 20, 0, 0, 0);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.title_value_editText, 30, null);

            // Side padding of 20 reference units, scaled; the row height below is 90 units, scaled
            // the same way.
            int parentPadding = ViewUtil.scaleToScreen(itemView.getResources(), 20, screenWidth);
            itemView.setPadding(parentPadding, 0, parentPadding, 0);

            // The cast holds because onCreateViewHolder inflates with the RecyclerView as parent
            // (attachToRoot false), so the root view already has RecyclerView layout params.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)itemView.getLayoutParams();
            params.height = ViewUtil.scaleToScreen(itemView.getResources(), 90, screenWidth);
            itemView.setLayoutParams(params);

        }

        /**
         * Kept on the holder so each bind can point the watcher at the row's current position.
         */
        public ItemTextWatcher watcher;
    }

    /**
     * Tag row: a clickable container that shows the current tag value beside a label and a right
     * arrow.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder{

        public View container;
        public TextView valueText;
        public TagViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            container = itemView.findViewById(R.id.type_container);
            // The position this click refers to comes from the container's tag, which
            // onBindViewHolder sets.
            container.setOnClickListener(listener);
            valueText = itemView.findViewById(R.id.type_value_textView);

            int screenWidth;
            if (itemView.getResources().getConfiguration().orientation
             != Configuration.ORIENTATION_PORTRAIT){
                screenWidth = 1280;
            } else {
                screenWidth = 720;
            }
            ViewUtil.setViewLayout(screenWidth, itemView, R.id.type_container, 0, 90, 0, 0,
                    0, 0, 20, 0, 20, 0);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.type_label_textView, 30, null);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.type_value_textView, 30, null);

            ViewUtil.setViewLayout(screenWidth, itemView, R.id.type_right_arrow_imageView, 12, 22,
                    30, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Image row: a SimpleDraweeView that loads the item's content as a URI, plus a remove button.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder{
        public SimpleDraweeView image;
        public ImageView removeButton;
        public ImageViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            image = itemView.findViewById(R.id.item_imageView);
            removeButton = itemView.findViewById(R.id.remove_imageView);
            removeButton.setOnClickListener(listener);

            int screenWidth;
            // Same rule as the other holders: non-portrait means 1280, portrait means 720.
            int orientation = itemView.getResources().getConfiguration().orientation;
            if (orientation != Configuration.ORIENTATION_PORTRAIT){
                screenWidth = 1280;
            } else {
                screenWidth = 720;
            }
            ViewUtil.setViewLayout(screenWidth, itemView, R.id.remove_imageView, 60, 60, 0,
                    0, 0, 0, 0,0,0,0);

        }
    }

    /**
     * Free-text row, with text at 30 reference units and 20 units of spacing on each side.
     */
    public static class EditViewHolder extends RecyclerView.ViewHolder{
        public EditText editText;
        public EditViewHolder(View itemView, ItemTextWatcher watcher) {
            super(itemView);
            editText = itemView.findViewById(R.id.item_eidtText);
            this.watcher = watcher;
            editText.addTextChangedListener(watcher);

            int screenWidth;
            if (itemView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
                screenWidth = 1280;
            } else {
                screenWidth = 720;
            }
            ViewUtil.setViewLayout(screenWidth, itemView, R.id.item_eidtText, 0, 0, 0, 0, 0, 0, 20, 20, 20, 20);
            ViewUtil.setTextViewText(screenWidth, itemView, R.id.item_eidtText, 30, null);

        }
        /**
         * Repointed to the bound position on each bind, like the title holder's watcher.
         */
        public ItemTextWatcher watcher;
    }

    // Writes edited text back into the item at the bound position
    private class ItemTextWatcher implements TextWatcher {
        /**
         * Adapter position of the item this watcher writes into; it stays 0 until setPosition is
         * first called.
         */
        private int position;

        public void setPosition(int pos){
            position = pos;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Replaces the item's whole content with the field's full current text, so typing "ab"
            // and then "c" stores "abc". EditText.setText during binding fires this too, storing
            // the text just loaded.
            items.get(position).setContent(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Only stores the list and the two listeners; views are inflated later in onCreateViewHolder.
     */
    public DraftRecyclerAdapter(Context context, ArrayList<ContentItem> items,
                                View.OnClickListener tagListener, View.OnClickListener imageListener) {
        this.items = items;
        tagClickListener = tagListener;
        imageClickListener = imageListener;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of an exception.
        return (null == items) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is returned unchanged as the view type, so onCreateViewHolder and
        // onBindViewHolder switch on the same numbers.
        int type = items.get(position).getType();
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DsLog.logInfo(TAG, "onBindViewHolder, position = " + position);
        // The holder's view type came from getItemViewType, so it matches the item type at this
        // position and the casts below line up.
        int type = holder.getItemViewType();
        ContentItem item = items.get(position);
        // View types: 0 edit text, 1 and 100 image, 101 title, 102 tag
        switch (type){
            case 0:
                EditViewHolder editViewHolder = (EditViewHolder)holder;
                // Points this row's watcher at the current adapter position so later edits update
                // this item.
                editViewHolder.watcher.setPosition(holder.getAdapterPosition());
                editViewHolder.editText.setText(item.getContent());
                // The bind position is kept on the view as a tag for code that reads it back.
                editViewHolder.editText.setTag(position);
                break;
            case 1:
            case 100:
                ImageViewHolder imageViewHolder = (ImageViewHolder)holder;
                String address = item.getContent();
                if (address.startsWith("/")){
                    address = "file://" + address;
                }
                imageViewHolder.image.setImageURI(Uri.parse(address));
                // imageClickListener reads this tag to know which item's remove button was
                // pressed.
                imageViewHolder.removeButton.setTag(position);
                break;
            case 102:
                TagViewHolder tagViewHolder = (TagViewHolder)holder;
                tagViewHolder.valueText.setText(item.getContent());
                tagViewHolder.valueText.setTag(position);
                tagViewHolder.container.setTag(position);
                // Setting the listener again here keeps it in place even when a recycled container
                // is bound to another row.
                tagViewHolder.container.setOnClickListener(tagClickListener);
                break;
            case 101:
                TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
                titleViewHolder.watcher.setPosition(holder.getAdapterPosition());
                titleViewHolder.valueEditText.setText(item.getContent());
                titleViewHolder.valueEditText.setTag(position);
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DsLog.logInfo(TAG, "onCreateViewHolder, viewType = " + viewType);
        RecyclerView.ViewHolder holder = null;
        View view;
        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_edit,
                        parent, false);
                // Each text holder gets its own watcher, so rows never share a stored position.
                holder = new EditViewHolder(view, new ItemTextWatcher());
                break;
            case 1:
            case 100:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_image,
                        parent, false);
                int screenWidth;
                int orientation = view.getResources().getConfiguration().orientation;
                if (orientation != Configuration.ORIENTATION_PORTRAIT){
                    screenWidth = 1280;
                } else {
                    screenWidth = 720;
                }
                // Image rows get 20 reference units of horizontal and 10 of vertical padding,
                // scaled; in portrait that is ViewUtil's scaling of 20 and 10 against 720.
                int horizontalMargin = ViewUtil.scaleToScreen(view.getResources(), 20, screenWidth);
                int verticalMargin = ViewUtil.scaleToScreen(view.getResources(), 10, screenWidth);
                view.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                holder = new ImageViewHolder(view, imageClickListener);
                break;
            case 102:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_tag,
                        parent, false);
                holder = new TagViewHolder(view, tagClickListener);
                break;
            case 101:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_title,
                        parent, false);
                // Title rows get their own watcher, just like free-text rows.
                holder = new TitleViewHolder(view, new ItemTextWatcher());
                break;
            default:
                break;

        }
        return holder;
    }
}
