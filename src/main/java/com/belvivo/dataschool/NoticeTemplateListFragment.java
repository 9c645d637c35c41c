/*
 * Shows a pull-to-refresh list of notice templates fetched from the server and returns the tapped
 * one to the host activity as its result. onCreateView wires the views and starts a load only when
 * the adapter is empty. loadTemplates sends a request tagged 46. onResponse then parses the
 * returned TemplateList into Template objects, swaps them into the adapter and shows or hides the
 * empty-state view. The requesting flag keeps only one fetch in flight, and the adapter survives
 * view recreation so a list that is already loaded is not fetched again.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.content.Intent;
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
import com.belvivo.dataschool.data.Template;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeTemplateListFragment extends CommonFragment {

	private static final String TAG = NoticeTemplateListFragment.class.getSimpleName();

	private SwipeRefreshLayout refreshLayout;

	private ListView templateListView;

	/**
	 * Kept across view recreation; onCreateView creates it only while it is still null.
	 */
	private TemplateAdapter adapter = null;

	/**
	 * Set by loadTemplates and cleared only when the 46 response arrives, so a swipe during a
	 * pending request is ignored.
	 */
	private boolean requesting;

	private View noDataContainer = null;

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try {
			switch (msg.what) {
			case 46:
				// Cleared before the error check, so both a failure and a success allow the next
				// refresh.
				requesting = false;
				if (response.getErrorCode() != 10000) {
					showDialog(response.getMessage());
				} else {
					ArrayList<Template> newList = new ArrayList<>();
					JSONArray array = JsonUtils.getJSONArray(response.getBody(), "TemplateList");
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							// Each element has its own catch, so one malformed entry is logged and
							// skipped; with three entries where the second fails, the adapter gets
							// two templates.
							try {
								Template template = new Template(array.getJSONObject(i));
								newList.add(template);
							} catch (JSONException e) {
								DsLog.logError(TAG, e.toString());
							}
						}
					}
					// Replaces the list even when the array is empty or absent, so the no-data
					// container appears after a refresh that returns nothing.
					adapter.setTemplates(newList);
					if (adapter.getCount() == 0) {
						noDataContainer.setVisibility(View.VISIBLE);
					} else {
						noDataContainer.setVisibility(View.GONE);
					}
				}
				refreshLayout.setRefreshing(false);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			DsLog.logError(TAG, "handleMessage, " + e.toString());
		}
	}

	private void loadTemplates() {
		if (requesting) {
			return;
		}
		requesting = true;
		// Posted to the view's queue, so the spinner starts on a later pass of the UI thread
		// rather than in the middle of view creation.
		refreshLayout.post(new Runnable() {

			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		ApiRequester requester = new ApiRequester(getActivity());
		// The 46 here selects the matching case in onResponse; state is incremented before it is
		// passed.
		requester.getTemplateList(handler, 46, ++state);
	}

	@Override
	public void onInitViews() {

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_notice_template_list, container, false);

		noDataContainer = findViewById(R.id.no_data_container);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				DsLog.logInfo(TAG, "onRefresh");
				loadTemplates();
			}
		});
		templateListView = (ListView) findViewById(R.id.template_listView);
		templateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ArrayList<Template> templates = adapter.getTemplates();

				Intent intent = new Intent();
				// The position indexes the adapter's current list directly; the template is stored
				// under Template's simple name as the extra key, then the activity finishes with
				// RESULT_OK.
				intent.putExtra(Template.class.getSimpleName(), templates.get(position));
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
		if (adapter == null) {
			adapter = new TemplateAdapter(this);
		}
		templateListView.setAdapter(adapter);
		// Fetches only on first display; a recreated view that reuses a filled adapter skips the
		// request.
		if (adapter.getCount() == 0) {
			loadTemplates();
		}
		setTitleBar(true, getString(R.string.template), null);
		return rootView;
	}
}
