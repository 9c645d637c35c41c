/*
 * Shows the current class's homework as a date-grouped list that can be refreshed by pulling down,
 * swiped to delete, and tapped to open a detail page (teachers) or a reply page (students).
 * loadHomework sends a request whose reply arrives in onResponse under code 5, where the entries
 * are parsed, sorted and interleaved with date headers before they go to the adapter. A delete
 * confirmed in confirmDelete returns under code 26 and removes the row saved in selectedPosition.
 * The isLoading flag keeps at most one list request outstanding. The adapter is kept across view
 * recreation, so coming back from a pushed page reuses the loaded list unless a reload was
 * requested.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.Announcement;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkListFragment extends CommonFragment {

    private static final String TAG = HomeworkListFragment.class.getSimpleName();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set before a list request is sent and cleared in the finally block of the code 5 reply, so a
     * pull-down while a request is pending is ignored.
     */
    private boolean isLoading;
    private RecyclerView recyclerView;
    private HomeworkListAdapter adapter = null;
    private UserData userSession;
    private SwipeController swipeController = null;
    /**
     * The adapter position chosen for deletion, read when the code 26 reply arrives.
     */
    private int selectedPosition = -1;
    private Dialog deleteDialog = null;
    private View emptyView = null;

    @Override
    public void onInitViews() {
        recyclerView.setAdapter(adapter);
        String titleStr = null, rightStr = null;
        boolean showBack = true;
        // The title comes from the Title argument for every role; only teachers get the add button
        // on the right.
        if (userSession != null && userSession.isTeacher()) {
            titleStr = getArguments().getString("Title", "");
            rightStr = getString(R.string.add);
        }
        else {
            titleStr = getArguments().getString("Title", "");
        }
        setTitleBar(showBack, titleStr, rightStr);


        showEmptyState();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        switch (id) {
            // Only teachers are given a right button, so this opens the add page.
            case R.id.title_right_btn:
                openAddHomework();
                break;
        }
    }

    private void openAddHomework() {
        Bundle argument = new Bundle();
        argument.putString("Title", getArguments().getString("Title", ""));

        Fragment fragment = new HomeworkAddFragment();
        fragment.setArguments(argument);

        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.replace(R.id.content_main, fragment, HomeworkAddFragment.class.getSimpleName());
        // Added to the back stack under this fragment's tag, so Back returns to the list and
        // onCreateView runs again.
        fm.addToBackStack(TAG);
        fm.commit();
    }

    @Override
    public void onResponse(Message msg, HttpResponse resp) {
        try {
            switch (msg.what) {
                case 5:
                    try {
                        // 10000 is treated as success; any other code shows the server message and
                        // leaves the list untouched.
                        if (resp.getErrorCode() != 10000) {
                            showDialog(resp.getMessage());
                        } else {
                            ArrayList<Announcement> notices = new ArrayList<>();
                            JSONArray bodyArray = resp.getBodyArray();
                            for (int i = 0; i < bodyArray.length(); i++) {
                                // An entry that fails to parse is logged and skipped, and the rest
                                // still show.
                                try {
                                    notices.add(new Announcement(bodyArray.getJSONObject(i)));
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                            Collections.sort(notices);
                            // Insert a category header before the first entry of each date
                            ArrayList<Announcement> noticeItems = new ArrayList<>();
                            // Headers rely on the sort putting equal date strings together. For
                            // sorted dates A, A, B the result is [header A, A1, A2, header B, B1].
                            // The inner loop scans everything added so far, so the second A finds
                            // the earlier match and gets no new header.
                            for (int i = 0; i < notices.size(); i++) {
                                Announcement n = notices.get(i);
                                boolean flag = false;
                                for (int k = 0; k < noticeItems.size(); k++) {
                                    if (noticeItems.get(k).getDateString().equals(n.getDateString())) {
                                        flag = true; break;
                                    }
                                }
                                if (!flag) {
                                    noticeItems.add(new Announcement(true, n.getDateString(), n.getDate()));
                                }
                                noticeItems.add(n);
                            }
                            adapter.setItems(noticeItems);
                            // Only updated on a successful reply, so the empty view reflects the
                            // last good list.
                            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        }
                    } catch (Exception e) {
                        DsLog.logError(TAG, e.toString());
                    } finally {
                        // Runs on success, error and exception alike, so the next loadHomework is
                        // not blocked and the spinner stops.
                        isLoading = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case 26:
                    clearActivityState();
                    if (resp.getErrorCode() != 10000) {
                        showDialog(resp.getMessage());
                    } else {
                        ArrayList<Announcement> itemList = adapter.getItems();
                        // Removes the entry from the adapter's own list in place; setItems below
                        // then clears this old list.
                        itemList.remove(selectedPosition);

                        // Drop category headers that no longer have entries below them
                        ArrayList<Announcement> items = new ArrayList<>();
                        // A header is dropped when the next item is also a header or when it is
                        // last. Deleting B1 from [header A, A1, header B, B1] leaves [header A,
                        // A1, header B]; header B is now last, so the result is [header A, A1].
                        for (int i = 0; i < itemList.size(); i++) {
                            Announcement n = itemList.get(i);
                            if (n.isRead() && (i + 1 >= itemList.size() || itemList.get(i+1).isRead())) {
                                continue;
                            }
                            items.add(n);
                        }
                        adapter.setItems(items);
                    }
                    break;
            }
        }
        catch (Exception e) {
            DsLog.logError(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        userSession = AppHelper.getSchoolProfile(getActivity());
        rootView = inflater.inflate(R.layout.fragment_homework_list, container, false);
        emptyView = findViewById(R.id.no_data_container);
        recyclerView = (RecyclerView)findViewById(R.id.homework_recyclerView);
        // The adapter lives in a field and survives view recreation, so the listener is attached
        // and items are kept only from the first creation. Only students get status badges.
        if (adapter == null) {
            adapter = new HomeworkListAdapter(this, userSession.isStudent());
            adapter.setItemClickListener(new HomeworkListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    Announcement announcement = adapter.getItems().get(position);
                    // Header rows do nothing when tapped.
                    if (announcement.isRead()) return;
                    if (userSession.isTeacher()) {
                        openDetail(announcement);
                    } else {
                        /*
                            作业提交状态，0-未读，1-已读，非NULL值为已经提交作业，2-老师未评分，3-老师已评分
                         */
                        if (announcement.getHwStatus() == 0) {
                            // Marks the list stale for an unread homework so that, on return from
                            // the reply page, onCreateView reloads it and picks up the new status.
                            setRequestInFlight(true);
                        }
                        openReply(announcement);
                    }
                }
            });
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // A swipe passes the swiped position to confirmDelete; teachers pass 4 and everyone else 0
        // as the last argument.
        swipeController = new SwipeController(getContext(), new SwipeListener() {
            @Override
            public void onDelete(int position) {
                DsLog.logInfo(TAG, "onRightClicked = " + position);
                confirmDelete(position);
            }
        }, getString(R.string.delete), (userSession.isTeacher() ? 4 : 0));

        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recyclerView);

        // Hands drawing to the swipe controller on every RecyclerView draw, so whatever it paints
        // for a swiped row is redrawn along with the list.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipelayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (userSession != null) {
                    // Requests entries from index 0, up to 2000 of them, with the spinner shown.
                    loadHomework(0, 2000, true);
                } else {
                    // Without a session no request is sent and no reply will stop the spinner, so
                    // it is stopped here.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        String titleStr = null, rightStr = null;
        boolean showBack = true;
        if (userSession != null && userSession.isTeacher()) {
            rightStr = getString(R.string.add);
            titleStr = getArguments().getString("Title", "");
        }
        else {
            titleStr = getArguments().getString("Title", "");
        }
        setTitleBar(showBack, titleStr, rightStr);
        // Loads when nothing is shown yet or when a reply page was opened for an unread item; the
        // flag is cleared once the reload has started.
        if (adapter.getItemCount() == 0 || isRequestInFlight()) {
            loadHomework(0, 2000, true);
            if (isRequestInFlight()) {
                setRequestInFlight(false);
            }
        }

        showEmptyState();
        return rootView;
    }

    /**
     * Sizes the no-data text and image with the same orientation rule as the adapter rows: 1280
     * unless portrait, then 720.
     */
    private void showEmptyState() {
        int baseWidth = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ?
                1280 : 720;

        layoutView(baseWidth, rootView, R.id.no_data_textView,  0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(baseWidth, rootView, R.id.no_data_textView, 45, null);
        layoutView(baseWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }


    private void loadHomework(int start, int count, boolean showSwipe) {
        DsLog.logInfo(TAG, "getHomeworkList: mIsLoading" + isLoading);
        // Also returns without a request when there is no session or no current class.
        if (isLoading) return;
        if (userSession == null || userSession.getCurrentClass(getActivity()) == null) {
            return;
        }

        isLoading = true;
        if (showSwipe) {
            // Posted to the view's message queue instead of being set directly, so the spinner is
            // turned on from the queue even when this runs during view creation.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        ApiRequester requester = new ApiRequester(getActivity());
        // The reply arrives in onResponse under code 5, and state is incremented for every request
        // sent.
        requester.getStudentClassNotice(handler, 5, ++state, "", userSession.getCurrentClass(getActivity()).getClassName(), start, count);
    }

    private void confirmDelete(final int position) {
        // Saved before the header check; it is read again when the delete reply comes back.
        selectedPosition = position;
        final Announcement item = adapter.getItems().get(position);
        // Header rows cannot be deleted.
        if (item.isRead()) return;
        DsLog.logInfo(TAG, "Delete, " + item.getTitle());


        deleteDialog = showDialog(
                String.format(getString(R.string.delete_confirm), item.getTitle()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        deleteDialog.dismiss();
                        deleteDialog = null;

                        setActivityFlag(false);
                        ApiRequester requester = new ApiRequester(getActivity());
                        // The reply returns as code 26, where the saved position is removed.
                        requester.deleteClassNotice(handler, 26, ++state, item.getRefId());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        deleteDialog.dismiss();
                        deleteDialog = null;
                    }
                });
    }

    /**
     * Teachers go to the detail page for the entry's RefID, with the same Title and back-stack
     * handling as the add page.
     */
    private void openDetail(Announcement i) {
        Bundle argument = new Bundle();
        argument.putString("Title", getArguments().getString("Title", ""));
        argument.putString("RefID", i.getRefId());

        Fragment fragment = new HomeworkDetailFragment();
        fragment.setArguments(argument);

        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.replace(R.id.content_main, fragment, HomeworkDetailFragment.class.getSimpleName());
        fm.addToBackStack(TAG);
        fm.commit();
    }

    /**
     * Students go to the reply page for the entry, and Back pops them to this list.
     */
    private void openReply(Announcement i) {
        Bundle argument = new Bundle();
        argument.putString("Title", getArguments().getString("Title", ""));
        argument.putString("RefID", i.getRefId());

        Fragment fragment = new HomeworkDetailReplyFragment();
        fragment.setArguments(argument);

        FragmentTransaction fm = getFragmentManager().beginTransaction();
        fm.replace(R.id.content_main, fragment, HomeworkDetailReplyFragment.class.getSimpleName());
        fm.addToBackStack(TAG);
        fm.commit();
    }
}
