/*
 * Shows one class notice. It requests the notice's messages and attachments (request code 45),
 * remaps message types for display, and fills a recycler adapter and its attachment adapter. For
 * teachers it also shows a read/reply statistic that opens a checking list. The loading flag
 * blocks overlapping requests until the reply is handled, and swipe-to-refresh repeats the
 * request. Other users get title buttons that open the submit list and the submit history for the
 * same notice id, taken from the fragment arguments.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.JsonUtils;
import com.belvivo.dataschool.common.RemoteImageAdapter;
import com.belvivo.dataschool.data.ChatMessage;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.belvivo.dataschool.util.SoundPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeDetailFragment extends CommonFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = NoticeDetailFragment.class.getSimpleName();
    /**
     * True from the moment a detail request is sent until its reply is handled in onResponse.
     */
    private boolean loading;

    private RecyclerView recyclerView;
    private HomeworkSubmitDetailRecyclerAdapter adapter;
    private TextView statisticTextView;
    private RecyclerView.LayoutManager layoutManager;
    private String noticeId;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Returns while a request is outstanding, so repeated swipes send only one request.
     */
    private void requestNotices() {
        if (loading) {
            return;
        }
        loading = true;
        // Posting defers showing the spinner to the view's message queue, since this also runs
        // from onCreateView before the layout has been laid out.
        refreshLayout.post(new Runnable() {
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ApiRequester requester = new ApiRequester(getActivity());
        // Sends the notice id and the current class name; the reply returns to onResponse with
        // what 45.
        requester.getClassNoticeDetail(handler, 45, ++state, noticeId,
                AppHelper.getSchoolProfile(getActivity()).getCurrentClass(getActivity()).getClassName());
    }

    private void setupStatistic() {
        int id = R.id.statistic_textView;
        layoutView(720, rootView, id, 0, 90, 0, 0, 0, 0, 20, 0, 20, 0);
        layoutText(720, rootView, id, 34, null);
    }

    /**
     * The notice id, type and title are passed through from this fragment's own arguments.
     */
    private void openCheckingList() {
        Bundle bundle = getArguments();

        Intent intent = new Intent(getActivity(), HomeworkCheckingListActivity.class);
        intent.putExtra("notice_id", bundle.getString("notice_id"));
        intent.putExtra("notice_type", bundle.getString("notice_type"));
        intent.putExtra("title", bundle.getString("title"));

        startActivity(intent);
    }

    private void openSubmitList() {
        Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
        intent.setAction(HomeworkSubmitDetailFragment.class.getSimpleName());
        intent.putExtra("notice_id", getArguments().getString("notice_id"));
        intent.putExtra("MODE", 0);
        startActivity(intent);
    }

    private void openSubmitHistory() {
        Intent intent = new Intent(getActivity(), HomeworkSubmitActivity.class);
        intent.setAction(HomeworkSubmitHistoryFragment.class.getSimpleName());
        intent.putExtra("notice_id", getArguments().getString("notice_id"));
        startActivity(intent);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                /* 消息列表请求 */
                case 45: {
                    // Cleared first, so a later refresh can send again even when this reply is an
                    // error.
                    loading = false;

                    int errorCode = response.getErrorCode();
                    // 10000 is the success code; any other code shows the server's message and
                    // leaves the lists unchanged.
                    if (errorCode != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        ArrayList<ChatMessage> content = new ArrayList<>();
                        JSONArray messages = JsonUtils.getJSONArray(response.getBody(), "MessageContent");
                        if ((messages != null) && (messages.length() > 0)) {
                            for (int i = 0; i < messages.length(); i++) {
                                try {
                                    ChatMessage item = new ChatMessage(messages.getJSONObject(i));
                                    // Types are remapped by sender: type 0 becomes 3 when RefId
                                    // equals the current user's id and 4 otherwise, and type 2
                                    // becomes 5 or 6 the same way. Other types pass through
                                    // unchanged. Example: a type-2 item from another user is shown
                                    // as type 6.
                                    if (item.getMessageType() == 0) {
                                        if (AppHelper.getUserInfo(getActivity()).getUserId().equals(item.getRefId())) {
                                            item.setMessageType(3);
                                        } else {
                                            item.setMessageType(4);
                                        }
                                    } else if (item.getMessageType() == 2) {
                                        if (AppHelper.getUserInfo(getActivity()).getUserId().equals(item.getRefId())) {
                                            item.setMessageType(5);
                                        } else {
                                            item.setMessageType(6);
                                        }
                                    }

                                    content.add(item);

                                } catch (JSONException e) {
                                    // A malformed entry is logged and skipped, so the remaining
                                    // messages still show.
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        }

                        ArrayList<String> paths = new ArrayList<>();
                        JSONArray attaArray = JsonUtils.getJSONArray(response.getBody(), "Imgs");
                        if ((attaArray != null) && (attaArray.length() > 0)) {
                            for (int i = 0; i < attaArray.length(); i++) {
                                try {
                                    String path = attaArray.getString(i);
                                    if (!TextUtils.isEmpty(path)) {
                                        // Relative paths get the server base prefixed, while paths
                                        // starting with "http" are kept. Empty strings are added
                                        // unchanged, so list positions match the server array.
                                        if (!path.startsWith("http")) {
                                            path = AppHelper.getServer(getActivity()) + path;
                                        }
                                    }
                                    paths.add(path);
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        }
                        // Both the attachment list and the message list are replaced wholesale,
                        // not appended.
                        adapter.getAttachmentAdapter().setPaths(paths);
                        adapter.setItems(content);

                        // The statistic is shown only for teachers.
                        if (AppHelper.getSchoolProfile(getActivity()).isTeacher()) {
                            // Missing fields read as 0; "Unreaded" feeds the first format
                            // argument, "Reply" the second and "Unread" the third.
                            int total = JsonUtils.getInt(response.getBody(), "Unreaded", 0);
                            int logged = JsonUtils.getInt(response.getBody(), "Reply", 0);
                            int unlogged = JsonUtils.getInt(response.getBody(), "Unread", 0);
                            // With no unread count, the shorter format string with two arguments
                            // is used.
                            if (unlogged == 0) {
                                statisticTextView.setText(String.format(getString(R.string.notice_state_statistic_no_unread), total, logged));
                            } else {
                                statisticTextView.setText(String.format(getString(R.string.notice_state_statistic), total, logged, unlogged));
                            }
                            statisticTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs after both the error and the success branch, stopping the spinner
                    // started in requestNotices.
                    refreshLayout.setRefreshing(false);
                    break;
                }
            }
        } catch (Exception e) {
            // Parsing or view errors are logged and swallowed here.
            DsLog.logError(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onInitViews() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The statistic opens the checking list; the two title buttons, added only for
        // non-teachers, open the submit list and the submit history.
        switch (v.getId()) {
            case R.id.statistic_textView:
                openCheckingList();
                break;

            case R.id.title_right_btn:
                openSubmitList();
                break;

            case R.id.title_right_second_btn:
                openSubmitHistory();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_notice_detail, container, false);

        // Arguments must carry "notice_id"; it is read once here and used for every request.
        noticeId = getArguments().getString("notice_id");

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.content_swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");
                requestNotices();
            }
        });

        statisticTextView = (TextView) findViewById(R.id.statistic_textView);
        statisticTextView.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.content_recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter outlives the view when the fragment returns from the back stack, so it is
        // created once and reattached.
        if (adapter == null) {
            adapter = new HomeworkSubmitDetailRecyclerAdapter(this, null, 1);
        }
        recyclerView.setAdapter(adapter);

        // Loads immediately each time the view is created.
        requestNotices();

        // Teachers get only a title; others get submit and check buttons, handled in onClick as
        // title_right_btn and title_right_second_btn.
        if (AppHelper.getSchoolProfile(getActivity()).isTeacher()) {
            setTitleBar(true, getArguments().getString("title"), null);
        } else {
            setTitleBar(true, getArguments().getString("title"), getString(R.string.submit), getString(R.string.check));
        }

        setupStatistic();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // The sound player is a shared singleton; it is stopped when this view goes away, and
            // any failure from it is ignored.
            SoundPlayer.getInstance().stop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position indexes the attachment adapter, whose paths were set from "Imgs" in
        // onResponse.
        RemoteImageAdapter attaAdapter = adapter.getAttachmentAdapter();
        if (attaAdapter != null) {
            String path = (String) attaAdapter.getItem(position);
            showRemoteImageDialog(path);
        }
    }
}
