/*
 * Shows the list of homework feedback entries for one notice, fetched from the server and
 * refreshed by swiping. onCreateView builds the list around a retained adapter and sends a request
 * only when that adapter is empty. requestHistory sends the call with request code 0x2A, and
 * onResponse fills the adapter from the reply's Students array. A loading flag allows only one
 * request in flight at a time, and tapping an entry opens its detail through
 * HomeworkSubmitActivity. The notice_id argument is read both for the request and for the detail
 * view.
 */
package com.belvivo.dataschool;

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
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkSubmitHistoryFragment extends CommonFragment {

    private static final String TAG = HomeworkSubmitHistoryFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView =  null;
    private HomeworkFeedbackAdapter adapter = null;
    /**
     * Set when a request is sent and cleared only when a 0x2A response arrives; while it is set,
     * further refresh gestures send nothing.
     */
    private boolean loading = false;
    private View emptyView = null;

    private void requestHistory() {
        if (loading) {
            return;
        }

        loading = true;

        // Posted to the view's message queue, so the spinner turns on after the current call, such
        // as onCreateView, has returned.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ++state;
        Bundle data = getArguments();
        new ApiRequester(getActivity()).getStudentFeedbackList(handler, 0x2A, state, data.getString("notice_id"), AppHelper.getUserInfo(getActivity()).getUserId());
    }

    /**
     * Sizes the no-data text and image against a design width of 720 in portrait or 1280
     * otherwise.
     */
    private void updateEmptyView() {
        int orientation = rootView.getResources().getConfiguration().orientation;
        int width = 720;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 720;
        } else {
            width = 1280;
        }

        layoutView(width, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(width, rootView, R.id.no_data_textView, 45, null);
        layoutView(width, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            if (msg.what == 0x2A) {
                loading = false;

                // 10000 is the success code. Any other code shows the server's message in a dialog
                // and leaves the current list unchanged.
                if (response.getErrorCode() != 10000) {
                    String message = response.getMessage();
                    showDialog(message);
                } else {
                    // An entry that fails to parse is logged and skipped, so only the parsed
                    // entries are kept. A missing or empty array produces an empty list, which
                    // shows the empty view.
                    ArrayList<HomeworkFeedback> results = new ArrayList<HomeworkFeedback>(20);
                    JSONArray arr = JsonUtils.getJSONArray(response.getBody(), "Students");
                    if (arr != null && arr.length() > 0) {
                        for(int i = 0; i < arr.length(); ++i) {
                            try {
                                HomeworkFeedback item = new HomeworkFeedback(arr.getJSONObject(i));
                                results.add(item);
                            } catch (JSONException e) {
                                DsLog.logError(TAG, e.toString());
                            }
                        }
                    }
                    adapter.setItems(results);

                    emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
                // The spinner stops after both success and error replies.
                refreshLayout.setRefreshing(false);
            }
        } catch (Exception e) {
            DsLog.logError(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onInitViews() {
        listView.setAdapter(adapter);

        setTitleBar(true, getString(R.string.submit_history), null);
        updateEmptyView();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_homework_submit_history, container, false);

        emptyView = findViewById(R.id.no_data_container);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.feedback_swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");
                requestHistory();
            }
        });

        listView = (ListView) findViewById(R.id.feedback_listView);
        // The adapter is kept across view recreation, so returning to this fragment shows the
        // earlier entries and requests data only if none were loaded.
        if (adapter == null) {
            adapter = new HomeworkFeedbackAdapter(this, null);
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail page in mode 1. It passes the tapped entry as a Parcelable
                // keyed by its class's simple name, together with the same notice_id.
                HomeworkFeedback item = (HomeworkFeedback)adapter.getItem(position);

                HomeworkSubmitActivity activity = (HomeworkSubmitActivity)getActivity();
                Bundle bundle = new Bundle();
                bundle.putParcelable(HomeworkFeedback.class.getSimpleName(), item);
                bundle.putInt("MODE", 1);
                Bundle data = getArguments();
                bundle.putString("notice_id", data.getString("notice_id"));
                activity.showDetailFragment(bundle, true);
            }
        });

        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            requestHistory();
        } else {
            emptyView.setVisibility(View.GONE);
        }

        setTitleBar(true, getString(R.string.submit_history), null);
        updateEmptyView();

        return rootView;
    }
}
