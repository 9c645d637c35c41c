/*
 * Lists draft titles and dates in a RecyclerView, with one click handler shared by all rows that
 * maps the tapped view back to its current adapter position and passes it to the registered
 * listener. The fragment swaps the whole list through setItems and edits it in place through
 * getItems.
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
import com.belvivo.dataschool.data.DocumentDraft;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class DocResourceDraftTitleAdapter extends RecyclerView.Adapter<DocResourceDraftTitleAdapter.TitleViewHolder>
		implements View.OnClickListener  {

	/**
	 * May become null after setItems(null); getItemCount treats that as zero rows.
	 */
	private ArrayList<DocumentDraft> items = new ArrayList<>();
	private ItemClickListener listener = null;

	@NonNull
	@Override
	public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.item_draft_title, parent, false);
		view.setOnClickListener(this);

		return new TitleViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
		DocumentDraft item = items.get(position);

		holder.nameTextView.setText(item.getTitle());
		holder.dateTextView.setText(item.getDate());
		// The view holder is stored on the view so the shared click handler can find the row; its
		// adapter position stays current as rows move.
		holder.itemView.setTag(holder);
	}

	public void setOnItemClickListener(ItemClickListener l) {
		listener = l;
	}

	/**
	 * Replaces the backing list and clears the previous one unless it is the same instance, so a
	 * list obtained earlier from getItems is emptied too. Passing null leaves the adapter with no
	 * rows.
	 */
	public void setItems(ArrayList<DocumentDraft> i) {
		ArrayList<DocumentDraft> oldItems = items;
		items = i;
		if (oldItems != null && oldItems != i) {
			oldItems.clear();
		}

		// 通知列表数据更新
		notifyDataSetChanged();
	}

	public ArrayList<DocumentDraft> getItems() {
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
	public void onClick(View v) {
		// getAdapterPosition gives NO_POSITION while a row is being removed or not yet laid out;
		// such clicks are ignored.
		int position = ((TitleViewHolder)v.getTag()).getAdapterPosition();
		if (listener != null && position != RecyclerView.NO_POSITION) {
			listener.onItemClick(v, position);
		}
	}

	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	/**
	 * Finds the two text views and sizes them from design values against a reference width of 720
	 * in portrait or 1280 otherwise, then fixes the row height to the design value 130 scaled to
	 * that width.
	 */
	public static class TitleViewHolder extends RecyclerView.ViewHolder {

		TextView nameTextView;
		TextView dateTextView;

		public TitleViewHolder(View itemView) {
			super(itemView);

			nameTextView = itemView.findViewById(R.id.draft_title_name_textView);
			dateTextView = itemView.findViewById(R.id.draft_title_date_textView);

			int screenWidth = 720;
			Configuration config = itemView.getResources().getConfiguration();
			if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
				screenWidth = 1280;
			}

			ViewUtil.setViewLayout(screenWidth, itemView, R.id.draft_title_name_textView, 0, 0, 20, 0, 20, 12, 0, 0, 0, 0);
			ViewUtil.setTextViewText(screenWidth, itemView, R.id.draft_title_name_textView, 30, null);
			ViewUtil.setViewLayout(screenWidth, itemView, R.id.draft_title_date_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
			ViewUtil.setTextViewText(screenWidth, itemView, R.id.draft_title_date_textView, 24, null);

			ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
			params.height = ViewUtil.scaleToScreen(itemView.getResources(), 130, screenWidth);
			itemView.setLayoutParams(params);
		}
	}
}
