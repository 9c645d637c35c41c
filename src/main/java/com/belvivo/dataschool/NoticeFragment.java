/*
 * Lists class notices in a swipeable list, loading them with request code 5 and always from offset
 * 0 with a growing amount, so each load replaces the whole list, sorted. Tapping a row opens
 * NoticeDetailFragment on the back stack. Teachers can swipe a row, confirm deletion in a dialog
 * and send a delete request (code 26), after which the stored notice is removed locally. The
 * loading flag keeps at most one list request in flight. Pull-to-refresh, scrolling near the end
 * and onResume all go through loadNotices.
 */
package com.belvivo.dataschool;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.common.ItemList;
import com.belvivo.dataschool.data.Message2;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.Collections;

public class NoticeFragment extends CommonFragment implements com.fortysevendeg.swipelistview.SwipeListViewListener {
    private static final String TAG = NoticeFragment.class.getSimpleName();
    /**
     * Set when a list request is sent and cleared when its reply arrives; while it is set,
     * loadNotices does nothing.
     */
    private boolean loading;
    /**
     * True once a reply held fewer items than msg.arg1, which the log reports as the requested
     * amount.
     */
    private boolean reachedEnd;
    private SwipeListView listView;
    private NoticeAdapter adapter = null;
    private UserData dataSource;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Notice whose deletion was confirmed, kept so the reply handler can remove it by equality.
     */
    private Message2 deletingNotice = null;
    /**
     * The open confirmation dialog; either button dismisses it and clears this field.
     */
    private Dialog currentDialog = null;

    /**
     * Front-view taps reported by the swipe list open the same detail page as the swipe_front
     * click in onClick.
     */
    @Override
    public void onClickFrontView(int position) {
        DsLog.logInfo(TAG, "onClickFrontView, position = " + position);
        Message2 notice = (Message2) adapter.getItem(position);
        openNoticeDetail(notice);
    }

    @Override
    public void onMove(int position, float move) {
        DsLog.logInfo(TAG, "onMove, position = " + position + ", x = " + move);
    }

    @Override
    public void onStartOpen(int position, int swipeActionLeft, boolean right) {
        DsLog.logInfo(TAG, "onStartOpen, position = " + position + ", right = " + right);
    }

    @Override
    public void onStartClose(int position, boolean right) {
        DsLog.logInfo(TAG, "onStartClose, position = " + position + ", right = " + right);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

        try {
            switch (msg.what) {
                case 5: {
                    // Cleared before parsing, so even a body that fails to parse lets the next
                    // load go out.
                    loading = false;
                    refreshLayout.setRefreshing(false);
                    ItemList mList = new ItemList(response.getBodyArray());

                    // Example: 40 requested and 35 returned gives true; 40 requested and 40
                    // returned gives false.
                    reachedEnd = msg.arg1 > mList.getItems().size() ? true : false;
                    DsLog.logInfo(TAG, "request amount:" + msg.arg1 + "response amount" + mList.getItems().size() + "mReachEnd" + reachedEnd);

                    // Sorted by Message2's natural ordering before it replaces the adapter's
                    // notices.
                    Collections.sort(mList.getItems());
                    adapter.setNotices(mList.getItems());

                    break;
                }
                case 26: {
                    // Delete Notice
                    clearActivityState();
                    // Closes the swiped-open row whether or not the deletion succeeded.
                    listView.closeOpenedItems();
                    int errorCode = response.getErrorCode();
                    // On any code other than 10000 the server message is shown and the list is
                    // kept.
                    if (errorCode != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        // Removes the deleted notice wherever it now sits; if a reload already
                        // dropped it, nothing is removed.
                        adapter.getNotices().remove(deletingNotice);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            DsLog.logError(TAG, "handleMessage, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
        DsLog.logInfo(TAG, "onDismiss");
    }

    @Override
    public int onChangeSwipeMode(int position) {
        DsLog.logInfo(TAG, "onChangeSwipeMode, position = " + position);

        return -1;
    }

    @Override
    public void onChoiceStarted() {
        DsLog.logInfo(TAG, "onChoiceStarted");
    }

    /**
     * Sends a list request only when none is in flight and a profile with a current class exists;
     * otherwise it returns without changing state. firstTime only decides whether the spinner is
     * shown, and the reply arrives at onResponse with what 5.
     */
    void loadNotices(int offset, int amount, boolean firstTime) {
        DsLog.logInfo(TAG, "getNotification: mIsLoading" + loading);
        if (loading) {
            return;
        }
        if ((dataSource != null) &&
                (dataSource.getCurrentClass(getActivity()) != null)) {

            loading = true;
            if (firstTime) {
                // Posted to the view queue so the spinner shows even when this runs before layout,
                // as from onResume.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }
            ApiRequester requester = new ApiRequester(getActivity());
            requester.getClassNotice(handler, 5, ++state, "",
                    dataSource.getCurrentClass(getActivity()).getClassName(),
                    offset, amount);
        }
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
        DsLog.logInfo(TAG, "onChoiceChanged, position = " + position + ", selected = " + selected);
    }

    @Override
    public void onOpened(int position, boolean toRight) {
        DsLog.logInfo(TAG, "onOpened, position = " + position + ", toRight = " + toRight);
    }

    @Override
    public void onChoiceEnded() {
        DsLog.logInfo(TAG, "onChoiceEnded");
    }

    @Override
    public void onClosed(int position, boolean fromRight) {
        DsLog.logInfo(TAG, "onClosed, position = " + position + ", fromRight = " + fromRight);
    }

    /**
     * Only a MainActivity host opens the page; in any other host the call does nothing.
     */
    void openPage(String key) {
        CommonActivity activity = (CommonActivity) getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).openMenuByKey(key, null, true);
        }
    }

    /**
     * Replaces this fragment in content_main and adds the change to the back stack, so Back
     * returns to the list. The arguments carry the notice's RefId, title and type, which
     * NoticeDetailFragment reads.
     */
    private void openNoticeDetail(Message2 notice) {
        // Substitute fragment to change view.
        Fragment fragment = new NoticeDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("notice_id", notice.getRefId());
        bundle.putString("title", notice.getTitle());
        bundle.putString("notice_type", notice.getType());
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * The notice is captured when the dialog opens. Confirming stores it in deletingNotice and
     * sends its RefId for deletion; cancelling only closes the dialog and the open row.
     */
    private void confirmDelete(int position) {
        final Message2 notice = (Message2) adapter.getItem(position);
        DsLog.logInfo(TAG, "Delete, " + notice.getTitle());
        currentDialog = showDialog(String.format(getString(R.string.delete_confirm), notice.getTitle()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        currentDialog.dismiss();
                        currentDialog = null;
                        setActivityFlag(false);
                        deletingNotice = notice;

                        ApiRequester requestor = new ApiRequester(getActivity());
                        requestor.deleteNotice(handler, 26, ++state, notice.getRefId());
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                        currentDialog = null;
                        listView.closeOpenedItems();
                    }
                });
    }

    @Override
    public void onFirstListItem() {
        DsLog.logInfo(TAG, "onFirstListItem");
    }

    @Override
    public void onLastListItem() {
        DsLog.logInfo(TAG, "onLastListItem");
    }

    @Override
    public void onListChanged() {
        DsLog.logInfo(TAG, "onListChanged");
    }

    @Override
    public void onInitViews() {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.swipe_front: {
                try {
                    // The row's tag holds its position as an Integer; any failure here is logged
                    // and the click is ignored.
                    int position = (Integer) v.getTag();
                    Message2 notice = (Message2) adapter.getItem(position);
                    DsLog.logInfo(TAG, "onClick, swipe_front position = " + position + ", Type = " + notice.getType());

                    openNoticeDetail(notice);
                } catch (Exception e) {
                    DsLog.logError(TAG, "onClick, swipe_front, " + e.toString());
                    e.printStackTrace();
                }
                break;
            }
            case R.id.title_right_btn:
                // The add button exists only for teachers, as set up in onCreateView.
                openPage("AddNotice");
                break;

            case R.id.delete_textView: {
                //定义删除操作
                int position = (Integer) v.getTag();
                // The delete view's tag holds the row position; the confirmation dialog decides
                // whether anything is deleted.
                confirmDelete(position);
                break;
            }
            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_notice, container, false);

        listView = (SwipeListView) findViewById(R.id.noticelist);

        // Created once and kept across view recreation, such as when returning from the detail
        // page on the back stack.
        if (adapter == null) {
            adapter = new NoticeAdapter(this);
        }
        listView.setAdapter(adapter);

        //滑动监听
        listView.setSwipeListViewListener(this);

        listView.setLeftOffset(getResources().getDisplayMetrics().widthPixels - scaleToScreen(getResources(), 132, 720));

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a profile, the spinner started by the gesture is stopped at once;
                // otherwise the first 20 notices are reloaded.
                if (dataSource != null) {
                    loadNotices(0, 20, true);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        dataSource = AppHelper.getSchoolProfile(getActivity());
        // Teachers get an add button and keep swiping; for everyone else the swipe mode is set to
        // 0.
        if ((dataSource != null) && dataSource.isTeacher()) {
            setTitleBar(true, getString(R.string.title_class_notice), getString(R.string.add));
        } else {
            setTitleBar(true, getString(R.string.title_class_notice), null);
            //不显示左侧滑动动作栏
            listView.setSwipeMode(0);
        }

        // set the scroll loading
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {

            }

            public void onScrollStateChanged(AbsListView view, int
                    scrollState) {
                // Fires when scrolling stops with the last visible row within five of the end,
                // then asks from offset 0 for everything loaded plus 20. Example: 20 rows with row
                // 15 last visible gives 15 >= 15, so 40 are requested.
                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && ((view.getLastVisiblePosition()) >= view.getCount() - 5)) {
                    loadNotices(0, view.getCount() + 20, true);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

       // The spinner is shown only when there is no adapter or it is empty.
       boolean noticeEmpty= (adapter != null) ?
               ((adapter.getCount() == 0) ? true : false):
               true;
        // Reloads as many notices as are shown, but at least 20, so returning keeps the list
        // length. Example: 35 rows reload 35, and 8 rows reload 20.
        int amount=(adapter!=null)?((adapter.getCount()>20)?adapter.getCount():20):20;
        loadNotices(0, amount,noticeEmpty);
    }

}
