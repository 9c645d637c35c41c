/*
 * Shows a pull-to-refresh list of document drafts filtered by a start date, an end date and a tag,
 * and lets the user open, create or swipe-delete drafts. The tag list is fetched first; once it
 * arrives, the first tag is selected and the draft list is requested, and each later change of
 * date or tag forces a fresh load. Requests go out through ApiRequester with request codes 28, 29
 * and 75, and onResponse handles each reply by filling the adapter, toggling the empty-state view
 * or stopping the refresh spinner. Dates, tags and the adapter live on the fragment, so a
 * recreated view reuses them.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.HttpTask;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.DocumentDraft;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class DocResourceDraftListFragment extends CommonFragment {

	private static final String TAG = DocResourceDraftListFragment.class.getSimpleName();
	/**
	 * Day-only pattern used both to fill the date labels and to parse them back when a date picker
	 * opens.
	 */
	private final SimpleDateFormat		dateFormat		= new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Filled by the tag-list reply; the add button and the tag picker check its size, and the
	 * whole list is handed to the editor.
	 */
	private ArrayList<String>			tags = new ArrayList<>();

	private RecyclerView 				recyclerView = null;
	private SwipeRefreshLayout			swipeRefreshLayout;
	private DocResourceDraftTitleAdapter adapter = null;
	private SwipeController 			swipeController = null;
	private View noDataView = null;
	private TextView startDateTextView = null, endDateTextView = null, tagTextView = null;
	/**
	 * Set while a list request is outstanding so refreshes don't stack; the list reply or a forced
	 * reload resets it.
	 */
	private boolean						isLoading;
	private String						startDate = null, endDate = null, selectedTag = null;

	private Dialog currentDialog = null;
	private HttpTask loadTask = null;
	/**
	 * Id of the draft whose delete request is in flight, used to find its row again when the reply
	 * arrives.
	 */
	private String deletingDraftRefId = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_doc_resource_draft_list, container, false);

		startDateTextView = (TextView) findViewById(R.id.draft_start_value_textView);
		endDateTextView = (TextView) findViewById(R.id.draft_end_value_textView);
		tagTextView = (TextView) findViewById(R.id.draft_tag_value_textView);
		noDataView = findViewById(R.id.no_data_container);

		setTitleBar(true, getArguments().getString("Title"), getString(R.string.new_draft));

		// 开始日期默认值
		if (startDate == null) {
			Calendar beforeTime = Calendar.getInstance();
			beforeTime.add(Calendar.MONTH, -1);

			startDate = dateFormat.format(new Date(beforeTime.getTimeInMillis()));
		}
		startDateTextView.setText(startDate);

		// 结束日期默认值
		if (endDate == null) {
			Calendar now = Calendar.getInstance();
			endDate = dateFormat.format(new Date(now.getTimeInMillis()));
		}
		endDateTextView.setText(endDate);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DsLog.logInfo(TAG, "onRefresh");
				// 加载数据
				loadDrafts(false);
			}
		});

		recyclerView = (RecyclerView) findViewById(R.id.draft_title_recyclerView);
		// Created once and kept across view recreation so loaded rows are not lost.
		if (adapter == null) {
			adapter = new DocResourceDraftTitleAdapter();
			adapter.setOnItemClickListener(new DocResourceDraftTitleAdapter.ItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					DocumentDraft item = adapter.getItems().get(position);
					openDraftEditor(item.getDraftRefId());
				}
			});
		}
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setAdapter(adapter);

		// The swipe controller gets the delete label and is driven by ItemTouchHelper; the
		// decoration below calls its onDraw on each draw pass of the list.
		swipeController = new SwipeController(getContext(), new SwipeListener() {

			@Override
			public void onDelete(int position) {
				DsLog.logInfo(TAG, "onRightClicked = " + position);

				// The draft is read at swipe time so the confirm dialog can name its title.
				final DocumentDraft item = adapter.getItems().get(position);
				currentDialog = showDialog(String.format(getString(R.string.delete_confirm), item.getTitle()), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing currentDialog before deleting means a second click on the same dialog
						// does nothing, so the delete request is sent only once.
						if (currentDialog != null) {
							currentDialog.dismiss();
							currentDialog = null;

							// The position captured at swipe time is passed on and comes back in
							// msg.arg2; the reply is matched to its row by the draft id, since
							// the list may have been reloaded by then.
							deleteDraft(position);
						}
					}
				}, null);
			}
		}, getString(R.string.delete), 4);

		ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
		itemTouchhelper.attachToRecyclerView(recyclerView);

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
				swipeController.onDraw(c);
			}
		});

		DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(itemDecorator);

		// No tags yet means a first load: tags are fetched and the draft list waits for that
		// reply. Otherwise the kept tags are reused and the list loads at once.
		if (tags.size() == 0) {
			ApiRequester requester = new ApiRequester(getActivity());
			requester.getDraftTagList(handler, 28, ++state);
		}
		else {
			if (selectedTag == null) {
				selectedTag = tags.get(0);
			}
			if (selectedTag != null) {
				tagTextView.setText(selectedTag);
			}

			loadDrafts(false);
		}
		layoutViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancels an unfinished list request so its reply doesn't reach views that are gone; any
		// error from cancel is ignored.
		try {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
		}
		catch (Exception e) {

		}
	}

	@Override
	public void onInitViews() {
		setTitleBar(true, getArguments().getString("Title"), getString(R.string.new_draft));
		recyclerView.setAdapter(adapter);
		layoutViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the editor started in openDraftEditor triggers a forced reload; any
		// other result leaves the list as it is.
		if (resultCode == Activity.RESULT_OK) {
			try {
				// 加载数据
				loadDrafts(true);
			} catch (Exception e) {
				DsLog.logError(TAG, e.toString());
			}
		}
	}

	/**
	 * Sizes the filter rows and empty-state view from design values, using a reference width of
	 * 720 in portrait and 1280 in any other orientation, and routes taps on each filter row to
	 * onClick.
	 */
	private void layoutViews() {
		int screenWidth = 720;
		Configuration config = rootView.getResources().getConfiguration();
		if (config.orientation != Configuration.ORIENTATION_PORTRAIT) {
			screenWidth = 1280;
		}

		layoutView(screenWidth, rootView, R.id.draft_start_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.draft_start_label_textView, 26, null);
		layoutText(screenWidth, rootView, R.id.draft_start_value_textView, 26, null);
		layoutView(screenWidth, rootView, R.id.draft_start_container, 0, 80, 0, 0, 2, 0, 0, 0, 0, 0);
		findViewById(R.id.draft_start_container).setOnClickListener(this);

		layoutView(screenWidth, rootView, R.id.draft_end_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.draft_end_label_textView, 26, null);
		layoutText(screenWidth, rootView, R.id.draft_end_value_textView, 26, null);
		layoutView(screenWidth, rootView, R.id.draft_end_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
		findViewById(R.id.draft_end_container).setOnClickListener(this);

		layoutView(screenWidth, rootView, R.id.draft_tag_label_textView, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.draft_tag_label_textView, 26, null);

		layoutView(screenWidth, rootView, R.id.draft_tag_value_textView, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.draft_tag_value_textView, 26, null);
		layoutView(screenWidth, rootView, R.id.draft_tag_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
		findViewById(R.id.draft_tag_container).setOnClickListener(this);

		layoutView(screenWidth, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		layoutText(screenWidth, rootView, R.id.no_data_textView, 45, null);
		layoutView(screenWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		switch (msg.what) {
			// draft tag list
			case 28: {
				// With error code 10000 the tag array replaces the old list; entries that can't be
				// read as strings are logged and skipped.
				if (response.getErrorCode() == 10000) {
					JSONArray arr = JsonUtils.getJSONArray(response.getBody(), "TAG");

					tags = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						try {
							tags.add(arr.getString(i));
							DsLog.logInfo(TAG, arr.getString(i));

						} catch (JSONException e) {
							e.printStackTrace();
							DsLog.logError(TAG, e.toString());
						}
					}

					// With no tags nothing is selected and no draft list is requested, so the list
					// stays empty and the add button stays inert.
					if (tags.size() > 0) {
						selectedTag = tags.get(0);
						tagTextView.setText(selectedTag);

						// 加载数据
						loadDrafts(false);
					}
				} else {
					showDialog(response.getMessage());
				}
			}
			break;

			// draft title list
			case 29: {
				// Cleared before the result is checked so a failed load doesn't block later
				// refreshes.
				isLoading = false;

				if (response.getErrorCode() != 10000) {
					showDialog(response.getMessage());
				}
				else {
					JSONArray arr = response.getBodyArray();

					ArrayList<DocumentDraft> items = new ArrayList<>();

					// A missing body array or unreadable entries give fewer rows; zero rows shows
					// the no-data view.
					if (arr != null) {
						for (int i = 0; i < arr.length(); i++) {
							try {
								DocumentDraft item = new DocumentDraft(arr.getJSONObject(i));
								items.add(item);
							} catch (JSONException e) {
								DsLog.logError(TAG, e.toString());
								e.printStackTrace();
							}
						}
					}
					adapter.setItems(items);

					noDataView.setVisibility(items.size() == 0 ? View.VISIBLE : View.GONE);
				}
				// Runs for both success and error so the spinner stops either way.
				swipeRefreshLayout.setRefreshing(false);
			}
			break;

			// draft deletion
			case 75: {
				// Ends the state that deleteDraft began with enableActivityFlag, whatever the
				// outcome.
				clearActivityState();
				if (response.getErrorCode() == 10000) {
					// Removes the row holding the deleted draft wherever it now sits; if a
					// reload already dropped it, nothing is removed.
					int position = findDraftPosition(deletingDraftRefId);
					if (position >= 0) {
						adapter.getItems().remove(position);
						adapter.notifyItemRemoved(position);
					}

					noDataView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
				}
				else {
					showDialog(response.getMessage());
				}
			}
			break;
		}
	}

	/**
	 * Requests the draft list for the shown dates and tag. With clear false, a call made while a
	 * load is pending is dropped; with clear true the pending flag is reset, the old request is
	 * cancelled and the rows are emptied first. Date labels become a full-day range: a start label
	 * X is sent as "X 00:00:01" and an end label Y as "Y 23:59:59".
	 */
	private void loadDrafts(boolean clear) {
		if (clear) {
			isLoading = false;
		}
		if (isLoading) return;

		isLoading = true;

		// Posted to the view's queue rather than set directly, so the spinner change runs there.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});

		try {
			// Cancel the previous list loading task
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
		} catch (Exception e) {
		}

		if (clear && adapter != null) {
			adapter.setItems(null);
		}
		ApiRequester requester = new ApiRequester(getActivity());
		// Each request takes the next state value; its reply is handled as case 29 in onResponse.
		loadTask = requester.getDraftTitleList(handler, 29, ++state
				, startDateTextView.getText().toString()+" 00:00:01", endDateTextView.getText().toString()+" 23:59:59", tagTextView.getText().toString());
	}

	/**
	 * A null id opens the editor for a new draft; an existing draft also gets the selected tag.
	 * The full tag list always goes along, and a RESULT_OK comes back to onActivityResult.
	 */
	private void openDraftEditor(String draftRefId) {
		Intent intent = new Intent(getActivity(), DocResourceDraftEditActivity.class);
		if (draftRefId != null) {
			intent.putExtra("APPDocResourceDraftRefId", draftRefId);

			intent.putExtra("Tag", selectedTag);
		}
		intent.putExtra("Title", getArguments().getString("Title"));
		intent.putStringArrayListExtra("Tags", tags);

		startActivityForResult(intent, 0);
	}

	/**
	 * Reads the draft at the swiped position and remembers its id before sending, since the reply
	 * is matched by id rather than by position.
	 */
	private void deleteDraft(int position) {
		enableActivityFlag();

		DocumentDraft item = adapter.getItems().get(position);
		deletingDraftRefId = item.getDraftRefId();

		ApiRequester requester = new ApiRequester(getActivity());
		requester.deleteDraft(handler, 75, ++state, position, item.getDraftRefId());
	}

	/**
	 * Linear scan for the row holding draftRefId; returns -1 for a null id, a null list or no
	 * match. For rows with ids a, b, c and id b it returns 1.
	 */
	private int findDraftPosition(String draftRefId) {
		if (draftRefId == null || adapter.getItems() == null) return -1;
		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (draftRefId.equals(adapter.getItems().get(i).getDraftRefId())) return i;
		}
		return -1;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		DsLog.logInfo(TAG, "onClick, "+view.getId());
		switch (view.getId()) {
			case R.id.title_right_btn: {
				// New drafts need a tag, so the add button does nothing until at least one tag is
				// loaded.
				if (tags.size() >= 1) {
					openDraftEditor(null);
				}
				break;
			}
			case R.id.draft_start_container: {
				try {
					// The picker opens on the date currently shown; if the label fails to parse,
					// the exception is swallowed and no picker appears.
					Date date = dateFormat.parse(startDateTextView.getText().toString());
					Calendar selectTime = Calendar.getInstance();
					selectTime.setTime(date);

					DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							// DatePicker months are zero-based, so month 0 with day 9 is written
							// as 01 and 09 after the four-digit year.
							startDate = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);

							startDateTextView.setText(startDate);

							loadDrafts(true);
						}
					}, selectTime.get(Calendar.YEAR),
							selectTime.get(Calendar.MONTH),
							selectTime.get(Calendar.DAY_OF_MONTH));

					datePickerDialog.show();
				}
				catch (Exception e) {
				}
			}
			break;
			case R.id.draft_end_container: {
				try {
					Date date = dateFormat.parse(endDateTextView.getText().toString());
					Calendar selectTime = Calendar.getInstance();
					selectTime.setTime(date);

					DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							endDate = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);

							endDateTextView.setText(endDate);

							loadDrafts(true);
						}
					}, selectTime.get(Calendar.YEAR),
							selectTime.get(Calendar.MONTH),
							selectTime.get(Calendar.DAY_OF_MONTH));

					datePickerDialog.show();
				}
				catch (Exception e) {
				}
			}
			break;
			case R.id.draft_tag_container: {
				// The picker is offered only when there is a real choice, that is, two or more
				// tags.
				if (tags.size() > 1) {
					currentDialog = showListDialog(getString(R.string.draft_tag_select), tags, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							currentDialog.dismiss();

							// Picking a tag forces a reload, even when it is the tag already
							// selected.
							selectedTag = tags.get(position);
							tagTextView.setText(selectedTag);

							// 加载数据
							loadDrafts(true);
						}
					});
				}
			}
			break;
		}
	}
}
