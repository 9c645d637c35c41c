/*
 * Lists one student's feedback entries for a notice inside the feedback pane of
 * HomeworkCheckingListActivity. It reads the "notice_id", HomeworkStudent and "Click" arguments.
 * Request 42 runs on a visible resume or on pull-to-refresh, and each successful reply fills
 * HomeworkFeedbackAdapter. The reply also passes the entry and unread counts back to the host
 * activity, and when "Click" was set and exactly one entry came back, that entry opens at once.
 * Tapping an entry opens HomeworkSubmitActivity for it.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.HomeworkFeedback;
import com.belvivo.dataschool.data.HomeworkStudent;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkFeedbackListFragment extends CommonFragment {
	private static final String TAG = HomeworkFeedbackListFragment.class.getSimpleName();
	private SwipeRefreshLayout refreshLayout;
	private ListView listView = null;
	private HomeworkFeedbackAdapter adapter = null;
	private boolean loading = false;
	private boolean autoOpen = false;
	private HomeworkStudent student = null;
	private View noDataView = null;

	/**
	 * Starts HomeworkSubmitActivity with HomeworkSubmitDetailFragment's name as the action, the
	 * feedback parcel, the notice id and MODE 1.
	 */
	private void openSubmit(HomeworkFeedback feedback) {
		Intent intent = new Intent(this.getActivity(), HomeworkSubmitActivity.class);
		intent.setAction(HomeworkSubmitDetailFragment.class.getSimpleName());
		intent.putExtra(HomeworkFeedback.class.getSimpleName(), feedback);
		intent.putExtra("notice_id", getArguments().getString("notice_id"));
		intent.putExtra("MODE", 1);
		startActivity(intent);
	}

	/**
	 * The loading flag is set here and cleared by case 42 of onResponse, so overlapping loads are
	 * dropped.
	 */
	private void loadFeedbacks() {
		if (loading)
			return;
		loading = true;
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// Uses the student read in onCreateView, so that must run first.
		new ApiRequester(this.getActivity()).getStudentFeedbackList(handler, 42, ++state, getArguments().getString("notice_id"), student.getStudentRefId());
	}

	private void applyLayout() {
		int stdWidth;
		int orientation = rootView.getResources().getConfiguration().orientation;
		boolean isLandscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
		if (isLandscape) {
			stdWidth = 1280;
		} else {
			stdWidth = 720;
		}
		layoutView(stdWidth, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
		layoutText(stdWidth, rootView, R.id.no_data_textView, 40, null);
		layoutView(stdWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try {
			switch (msg.what) {
				case 42: /** getStudentFeedbackList */
					loading = false;
					if (response.getErrorCode() != 10000) {
						showDialog(response.getMessage());

					} else {
						ArrayList<HomeworkFeedback> items = new ArrayList<>();
						JSONArray arr = JsonUtils.getJSONArray(response.getBody(), "Students");
						int unread = 0;
						if (arr != null && arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								try {
									HomeworkFeedback c = new HomeworkFeedback(arr.getJSONObject(i));
									// Entries whose state is 0 are counted into the unread total
									// sent to the host.
									if (c.getState() == 0) {
										unread++;
									}
									items.add(c);
								} catch (JSONException e) {
									DsLog.logError(TAG, e.toString());
								}
							}
						}
						// The cast after this requires the host to be
						// HomeworkCheckingListActivity, whose row then takes items.size() as its
						// submitted count.
						adapter.setItems(items);
						noDataView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
						((HomeworkCheckingListActivity) getActivity()).updateStudentStatus(student, items.size(), unread);
					}
					refreshLayout.setRefreshing(false);
					// Opens only when exactly one entry exists, then clears the flag so later
					// refreshes stay put. With zero or several entries the flag stays set, so a
					// later load that returns exactly one entry still opens it.
					if (autoOpen) {
						if (adapter.getCount() == 1) {
							HomeworkFeedback f = (HomeworkFeedback) adapter.getItem(0);
							openSubmit(f);
							autoOpen = false;
						}
					}
					break;

			}
		} catch (Exception e) {
			DsLog.logError(TAG, "handleMessage, " + e.toString());
		}
	}

	@Override
	public void onInitViews() {
		// Binds the adapter and applies the no-data sizes again.
		listView.setAdapter(adapter);
		applyLayout();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_homework_feedback_list, container, false);
		noDataView = findViewById(R.id.no_data_container);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.feedback_swipelayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DsLog.logInfo(TAG, "onRefresh");
				loadFeedbacks();
			}
		});
		listView = (ListView) findViewById(R.id.feedback_listView);
		// The adapter is created once, so earlier rows survive a rebuilt view.
		if (adapter == null) {
			adapter = new HomeworkFeedbackAdapter(this, null);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeworkFeedback item = (HomeworkFeedback) adapter.getItem(position);
				openSubmit(item);
			}
		});
		// The student and the auto-open flag must be read here, before onResume calls
		// loadFeedbacks. "Click" defaults to false.
		student = getArguments().getParcelable(HomeworkStudent.class.getSimpleName());
		autoOpen = getArguments().getBoolean("Click", false);
		applyLayout();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only while the user-visible hint is true. The placeholder is updated first, so an
		// empty list shows it while the request runs.
		if (getUserVisibleHint()) {
			noDataView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			loadFeedbacks();
		}
	}
}
