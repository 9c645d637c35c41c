/*
 * Lists the class members for the notice whose id arrives as the "notice_id" intent extra, and
 * shows the selected member's feedback in the feedback_main pane. loadStudents sends request 41,
 * and onResponse turns the "Students" array into HomeworkStudent rows labelled by the first pinyin
 * letter before handing them to HomeworkMemberAdapter. The loading flag is set by loadStudents and
 * cleared by the reply, so only one request runs at a time. A feedback list shown in the pane
 * reports its counts back through updateStudentStatus.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.data.HomeworkStudent;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.example.sortlistview.PinyinConverter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkCheckingListActivity extends CommonActivity {
	private static final String TAG = HomeworkCheckingListActivity.class.getSimpleName();

	private SwipeRefreshLayout refreshLayout;
	private ListView listView = null;
	private HomeworkMemberAdapter adapter = null;
	private boolean loading = false;

	/**
	 * Replaces whatever sits in feedback_main with a fresh feedback list for the student. The auto
	 * flag travels as "Click", which lets that fragment open a single submission on its own.
	 */
	private void showFeedbackFragment(HomeworkStudent student, boolean auto) {
		Fragment f = new HomeworkFeedbackListFragment();
		Bundle args = new Bundle();
		args.putString("notice_id", getIntent().getStringExtra("notice_id"));
		args.putParcelable(HomeworkStudent.class.getSimpleName(), student);
		args.putBoolean("Click", auto);
		f.setArguments(args);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.feedback_main, f);
		ft.commit();
	}

	private void loadStudents() {
		if (loading)
			return;
		loading = true;
		// Posted to the view's queue so the spinner is switched on after the current pass, even
		// when this runs from onResume.
		refreshLayout.post(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
		// Request code 41 routes the reply to case 41 of onResponse, which clears loading again.
		new ApiRequester(this).getClassMembers(handler, 41, ++retryCount, getIntent().getStringExtra("notice_id"), AppHelper.getSchoolProfile(this).getCurrentClass(this).getClassName());
		// The old feedback pane is dropped while reloading. onResponse rebuilds it if the selected
		// student is still listed.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.feedback_main);
		if (f != null) {
			getSupportFragmentManager().beginTransaction().remove(f).commit();
		}
	}

	@Override
	public void onResponse(Message msg, HttpResponse response) {
		try {
			switch (msg.what) {
				case 41: /** response of Get Class Members */
					loading = false;
					// Any code other than 10000 is shown in a dialog, and the current rows stay as
					// they were.
					if (response.getErrorCode() != 10000) {
						showRemindDialog(response.getMessage());

					} else {
						ArrayList<HomeworkStudent> items = new ArrayList<>();
						JSONArray arr = JsonUtils.getJSONArray(response.getBody(), "Students");
						if (arr != null && arr.length() > 0) {
							for (int i = 0; i < arr.length(); i++) {
								try {
									HomeworkStudent c = new HomeworkStudent(arr.getJSONObject(i));
									// The sort key is the pinyin of getStudentId(). A key
									// beginning "li" gets label "L", and a key beginning with a
									// digit gets "#".
									String sortString = PinyinConverter.getInstance().toPinyin(c.getStudentId());
									c.setPinyin(sortString);
									c.setShortPinyin(PinyinConverter.getInstance().toShortPinyin(c.getStudentId()));
									String firstWord = sortString.substring(0, 1).toUpperCase(Locale.US);
									if (firstWord.matches("[A-Z]")) {
										c.setLabel(firstWord.toUpperCase(Locale.US));
									} else {
										c.setLabel("#");
									}
									items.add(c);
								} catch (JSONException e) {
									DsLog.logError(TAG, e.toString());
								}
							}
						}
						// The fresh rows are new objects, so the old selection is matched by
						// student ref id. If the student is found, the pane is rebuilt for the old
						// object with auto off; otherwise the selection and the pane are cleared.
						HomeworkStudent s2 = adapter.getSelected();
						if (s2 != null) {
							boolean find = false;
							for (HomeworkStudent s : items) {
								if (s.getStudentRefId().equals(s2.getStudentRefId())) {
									find = true;
									break;
								}
							}
							if (find) {
								showFeedbackFragment(s2, false);
							} else {
								adapter.setSelected(null);
								Fragment f = getSupportFragmentManager().findFragmentById(R.id.feedback_main);
								if (f != null) {
									getSupportFragmentManager().beginTransaction().remove(f).commit();
								}
							}
						}
						adapter.setItems(items);
					}
					refreshLayout.setRefreshing(false);
					break;
			}
		} catch (Exception e) {
			DsLog.logError(TAG, "handleMessage, " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called by the feedback list after each load. It finds the row by ref id, copies in the
	 * submitted and unread counts, and redraws only if either value changed. An empty list or an
	 * unknown student changes nothing.
	 */
	public void updateStudentStatus(HomeworkStudent student, int submitted, int unread_feedback) {
		ArrayList<HomeworkStudent> items = adapter.getItems();
		if (items != null && items.size() > 0) {
			boolean find = false;
			HomeworkStudent found = null;
			for (HomeworkStudent s : items) {
				if (s.getStudentRefId().equals(student.getStudentRefId())) {
					find = true;
					found = s;
					break;
				}
			}
			if (find) {
				int s;
				boolean changed = false;
				if (found.getUnreadCount() != unread_feedback) {
					changed = true;
					found.setUnreadCount(unread_feedback);
				}
				s = found.getCount();
				if (s != submitted) {
					changed = true;
					found.setCount(submitted);
				}
				if (changed) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back_btn:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homework_checking_list);
		refreshLayout = this.findViewById(R.id.member_swipelayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				DsLog.logInfo(TAG, "onRefresh");
				loadStudents();
			}
		});
		listView = this.findViewById(R.id.member_listView);
		// The existing adapter and its rows are kept if one is already set.
		if (adapter == null) {
			adapter = new HomeworkMemberAdapter(this, null);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped row and redraws so the highlight shows, then opens its feedback
				// with auto on.
				HomeworkStudent item = (HomeworkStudent) adapter.getItem(position);
				adapter.setSelected(item);
				adapter.notifyDataSetChanged();
				showFeedbackFragment(item, true);
			}
		});
		boolean isRightView;
		String title;
		// Requires a "notice_type" extra. Both branches show the right view; a homework notice
		// gets the fixed check title, and any other notice uses the "title" extra.
		if (getIntent().getStringExtra("notice_type").contains(getString(R.string.homework))) {
			isRightView = true;
			title = getString(R.string.homework_check);
		} else {
			isRightView = true;
			title = getIntent().getStringExtra("title");
		}
		showTitleBar(isRightView, title, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DsLog.logInfo(TAG, "onResume");
		// Fetches only while the list is empty, so coming back to the activity keeps the current
		// rows; later reloads come from pull-to-refresh.
		if (adapter.getCount() == 0) {
			loadStudents();
		}
	}
}
