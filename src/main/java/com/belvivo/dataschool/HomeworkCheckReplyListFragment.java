/*
 * Lists the student replies of one homework notice for one status, chosen by the "Type" argument
 * (0 to 3), inside the tab pager of HomeworkCheckReplyFragment. refresh sends a request under code
 * 66. onResponse parses the JSON array into items, fills the adapter and pushes the item count to
 * the tab fragment, which re-requests all totals when the count differs. For types 2 and 3 a tap
 * opens the detail screen unless select mode is on. Type 2's title buttons toggle select mode and
 * send the flagged items to the marking screen. onResume reloads when the list is empty, when a
 * pending-request flag is set, or when the count disagrees with the tab fragment's count.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.HomeworkReplyItemData;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeworkCheckReplyListFragment extends CommonFragment {

    private static final String TAG = HomeworkCheckReplyListFragment.class.getSimpleName();
    private UserData userInfo;
    private ListView listView = null;
    private HomeworkReplyAdapter adapter = null;
    private View emptyView = null;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Status filter sent with each request; it also picks which parent counter this list syncs
     * with.
     */
    private int replyType = 0;
    /**
     * Set while a request is out so refresh cannot start a second one; cleared when the code-66
     * reply arrives.
     */
    private boolean loading;
    /**
     * Found in onCreateView as the fragment in content_main; stays null if another fragment is
     * there.
     */
    private HomeworkCheckReplyFragment parentFragment = null;

    /**
     * Replaces the whole content_main area, including the tab screen, and adds the change to the
     * back stack so Back returns to the tabs. The item goes in under its class simple name as key.
     */
    private void openDetail(HomeworkReplyItemData data) {
        DsLog.logInfo(TAG, "showHomeworkDetailReplyFragment()");

        HomeworkDetailReplyFragment fragment = new HomeworkDetailReplyFragment();
        Bundle args = new Bundle();
        args.putString("Title", getArguments().getString("Title", ""));
        args.putParcelable(HomeworkReplyItemData.class.getSimpleName(), data);
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment, HomeworkDetailReplyFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(HomeworkCheckReplyListFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    /**
     * Same replacement pattern as openDetail, but passes all the flagged items as a parcelable
     * list.
     */
    private void openMarking(ArrayList<HomeworkReplyItemData> items) {
        Fragment fragment = new HomeworkMarkingFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(HomeworkReplyItemData.class.getSimpleName(), items);
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment, HomeworkMarkingFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(HomeworkCheckReplyListFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    /**
     * Looks up the tab fragment afresh instead of using parentFragment. It returns if content_main
     * holds something else, for example when a detail screen has replaced it.
     */
    private void syncParentCount(int count) {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (!(fragment instanceof HomeworkCheckReplyFragment)) return;
        HomeworkCheckReplyFragment parent = (HomeworkCheckReplyFragment) fragment;
        // Example: a type 1 list gets 4 items while the tab shows 5. setWaitReplyCount(4) relabels
        // the tab, and loadCounts then fetches every total from the server. An equal count returns
        // before any request is sent.
        switch (replyType) {
            case 0:
                if (count == parent.getUnreadCount()) return;
                parent.setUnreadCount(count);
                break;
            case 1:
                if (count == parent.getWaitReplyCount()) return;
                parent.setWaitReplyCount(count);
                break;
            case 2:
                if (count == parent.getWaitScoreCount()) return;
                parent.setWaitScoreCount(count);
                break;
            case 3:
                if (count == parent.getMarkingCount()) return;
                parent.setMarkingCount(count);
                break;
            default:
                return;
        }
        parent.loadCounts();
    }

    private void setupEmptyView() {
        int width = rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 720 : 1280;
        layoutView(width, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, R.id.no_data_textView, 45, null);
        layoutView(width, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    /**
     * Type 2 shows "select", or "cancel" plus "remarking" while in select mode. Other types show
     * only the title. The buttons live on the parent's title bar, which is why parentFragment is
     * used.
     */
    private void updateTitleButtons() {
        if (replyType == 2) {
            if (adapter.isSelectMode())
                parentFragment.setTitleBar(true,
                        getString(R.string.homework_check_reply),
                        getString(R.string.cancel),
                        getString(R.string.remarking));
            else
                parentFragment.setTitleBar(true,
                        getString(R.string.homework_check_reply),
                        getString(R.string.select),
                        null);
        } else {
            parentFragment.setTitleBar(true, getString(R.string.homework_check_reply), null);
        }
    }

    @Override
    public void onResponse(Message msg, HttpResponse result) {
        try {
            switch (msg.what) {
                case 66:
                    loading = false;
                    if (result.getErrorCode() == 10000) {
                        ArrayList<HomeworkReplyItemData> arrayList = new ArrayList<>();
                        JSONArray array = result.getBodyArray();
                        // A null or empty array gives an empty list, which shows the empty view
                        // and sends 0 to the parent.
                        if (array != null && array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    // A bad element is logged and skipped, so one faulty entry
                                    // does not drop the rest.
                                    arrayList.add(new HomeworkReplyItemData(array.getJSONObject(i)));
                                } catch (JSONException e) {
                                    DsLog.logError(TAG, e.toString());
                                }
                            }
                        }
                        adapter.setItems(arrayList);
                        syncParentCount(arrayList.size());
                    } else {
                        // On failure the old items are kept and the server message is shown.
                        showDialog(result.getMessage());
                    }
                    // The spinner stops and the empty view is updated for both outcomes.
                    swipeRefresh.setRefreshing(false);
                    emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG, e.toString());
        }
    }

    @Override
    public void onInitViews() {
        listView.setAdapter(adapter);
        updateTitleButtons();
        setupEmptyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        userInfo = AppHelper.getSchoolProfile(getActivity());

        replyType = getArguments().getInt("Type");
        rootView = inflater.inflate(R.layout.fragment_homework_check_reply_list, container, false);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");
                refresh();
            }
        });

        emptyView = findViewById(R.id.no_data_container);
        listView = (ListView) findViewById(R.id.data_listView);
        // The adapter is kept when only the view is recreated, so loaded items survive.
        if (adapter == null) adapter = new HomeworkReplyAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DsLog.logInfo(TAG, "onItemClick, mType = " + replyType + ", position = " + position);
                // Taps on unread and waiting-for-reply items are ignored.
                if (replyType >= 2) {
                    HomeworkReplyItemData replyItemData = (HomeworkReplyItemData) adapter.getItem(position);
                    // In select mode a tap toggles the item's flag instead of opening the detail
                    // screen.
                    if (adapter.isSelectMode()) {
                        replyItemData.setFlagged(!replyItemData.isFlagged());
                        adapter.notifyDataSetChanged();
                    } else openDetail(replyItemData);
                }
            }
        });

        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (fragment instanceof HomeworkCheckReplyFragment)
            parentFragment = (HomeworkCheckReplyFragment) fragment;

        setupEmptyView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DsLog.logInfo(TAG, "onResume, " + getArguments().getInt("Type"));
        // Pages the pager keeps alive next to the visible one are resumed too; only the visible
        // page loads data or changes the title bar.
        if (getUserVisibleHint()) {
            if (adapter.getCount() == 0 || isRequestInFlight()) {
                // A pending-request flag, set by the tab fragment when its view was recreated,
                // clears all flags and leaves select mode before the reload.
                if (isRequestInFlight()) {
                    setRequestInFlight(false);
                    if (adapter.isSelectMode()) {
                        if (adapter.getItems() != null) {
                            for (int i = 0; i < adapter.getItems().size(); i++) {
                                adapter.getItems().get(i).setFlagged(false);
                            }
                        }
                        adapter.setSelectMode(false);
                        adapter.notifyDataSetChanged();
                    }
                }
                if (adapter.getCount() == 0) emptyView.setVisibility(View.VISIBLE);
                refresh();
            } else {
                emptyView.setVisibility(View.GONE);
                // With data loaded, the list reloads only when its size differs from the tab's
                // count for this status, e.g. after another screen changed the replies.
                if (parentFragment != null) {
                    switch (replyType) {
                        case 0:
                            if (adapter.getCount() != parentFragment.getUnreadCount()) refresh();
                            break;
                        case 1:
                            if (adapter.getCount() != parentFragment.getWaitReplyCount()) refresh();
                            break;
                        case 2:
                            if (adapter.getCount() != parentFragment.getWaitScoreCount()) refresh();
                            break;
                        case 3:
                            if (adapter.getCount() != parentFragment.getMarkingCount()) refresh();
                            break;
                        default:
                            break;
                    }
                }
            }
            // The visible tab rewrites the shared title bar so its buttons match this list.
            if (parentFragment != null) updateTitleButtons();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Swiping to a page that is already resumed runs the same onResume checks, so the title
        // bar and data update on each swipe.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    public void refresh() {
        // Returns without a request if one is already out, or if there is no profile or current
        // class.
        if (loading) return;
        if (userInfo == null) return;
        if (userInfo.getCurrentClass(getActivity()) == null) return;
        loading = true;
        // The spinner is turned on through post, so it runs from the view's message queue rather
        // than in this call.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
        new ApiRequester(getActivity()).checkStudentJobs(handler, 66, ++state, getArguments().getString("RefID"), userInfo.getCurrentClass(getActivity()).getClassName(), replyType);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_second_btn:
                // Collects flagged items in list order; the marking screen opens only if at least
                // one item is flagged.
                if (adapter.getItems() == null) return;
                ArrayList<HomeworkReplyItemData> arrayList = new ArrayList<>();
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    if (adapter.getItems().get(i).isFlagged()) {
                        DsLog.logInfo(TAG, adapter.getItems().get(i).getStudentName());
                        arrayList.add(adapter.getItems().get(i));
                    }
                }
                if (arrayList.size() > 0) openMarking(arrayList);
                break;
            case R.id.title_right_btn:
                // Leaving select mode clears every flag, so a later selection starts empty.
                if (adapter.isSelectMode() && adapter.getItems() != null) {
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        adapter.getItems().get(i).setFlagged(false);
                    }
                }
                adapter.setSelectMode(!adapter.isSelectMode());
                adapter.notifyDataSetChanged();
                updateTitleButtons();
                break;
        }
    }

}
