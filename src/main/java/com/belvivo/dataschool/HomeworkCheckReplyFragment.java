/*
 * Teacher screen for the replies to one homework notice, split into four tabs: unread, waiting for
 * reply, waiting for score and scored. Each tab is a HomeworkCheckReplyListFragment in a
 * ViewPager. Tab header clicks and pager swipes both update selectedTab and the headers' selected
 * state. Title bar clicks are passed on only to the tab-2 list, which owns the select and remark
 * buttons there. The four counters start at Integer.MIN_VALUE as "unset" and are seeded from the
 * arguments. After that they are overwritten by the list fragments through the setters or by the
 * loadCounts reply (code 65). The counters and the pager adapter are fields, so they outlive a
 * recreated view.
 */
package com.belvivo.dataschool;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.HomeworkReplyCounts;
import com.belvivo.dataschool.data.UserData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppHelper;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

public class HomeworkCheckReplyFragment extends CommonFragment {

    private static final String TAG = HomeworkCheckReplyFragment.class.getSimpleName();
    private UserData userInfo;
    private View unreadTab = null;
    private View waitReplyTab = null;
    private View waitScoreTab = null;
    private View scoreDoneTab = null;
    private ViewPager replyPager = null;
    /**
     * -1 means no tab has been chosen yet; setupTabs picks tab 0 only in that case, so a recreated
     * view keeps the earlier tab.
     */
    private int selectedTab = -1;
    private HomeworkCheckReplyPagerAdapter pagerAdapter = null;
    private TextView unreadText = null;
    private TextView waitReplyText = null;
    private TextView waitScoreText = null;
    private TextView scoreDoneText = null;

    /**
     * Integer.MIN_VALUE marks a count as not yet known; onCreateView replaces only counts still
     * holding it with argument values.
     */
    private int unreadCount = Integer.MIN_VALUE;
    private int waitReplyCount = Integer.MIN_VALUE;
    private int waitScoreCount = Integer.MIN_VALUE;
    private int markingCount = Integer.MIN_VALUE;

    private void styleTab(int containerId, int indicatorId, int textId) {
        // Layout uses a 1280 reference width in landscape and 720 otherwise.
        int width = rootView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 1280 : 720;
        layoutView(width, rootView, containerId, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        layoutView(width, rootView, indicatorId, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(width, rootView, textId, 30, null);
    }

    /**
     * The type given to each list (0 to 3) equals its tab index, so the order of addTab calls
     * fixes the page order. Each list also gets the notice RefID and the screen title.
     */
    private void addTab(HomeworkCheckReplyListFragment fragment, int type) {
        Bundle args = new Bundle();
        args.putInt("Type", type);
        args.putString("RefID", getArguments().getString("RefID"));
        args.putString("Title", getString(R.string.homework_check_reply));
        fragment.setArguments(args);
        pagerAdapter.getFragments().add(fragment);
    }

    private void selectTab(int position) {
        // Returns early when the tab is already selected, so repeated clicks do not reset the
        // pager.
        if (selectedTab == position) return;
        selectedTab = position;
        updateTabSelection();
        replyPager.setCurrentItem(position);
    }

    private void setupTabs() {
        styleTab(R.id.unread_container, R.id.unread_indicator, R.id.unread_textView);
        styleTab(R.id.wait_reply_container, R.id.wait_reply_indicator, R.id.wait_reply_textView);
        styleTab(R.id.wait_score_container, R.id.wait_score_indicator, R.id.wait_score_textView);
        styleTab(R.id.score_done_container, R.id.score_done_indicator, R.id.score_done_textView);
        // The first call happens in onCreateView after replyPager is assigned, which selectTab
        // needs. Later calls from onInitViews only restyle the tabs, since selectedTab is no
        // longer -1.
        if (selectedTab == -1) selectTab(0);
    }

    private void updateTabSelection() {
        unreadTab.setSelected(selectedTab == 0);
        waitReplyTab.setSelected(selectedTab == 1);
        waitScoreTab.setSelected(selectedTab == 2);
        scoreDoneTab.setSelected(selectedTab == 3);
    }

    private void updateTabTitles() {
        // Each label is its text plus the count in brackets, e.g. "(3)" appended for three unread
        // replies.
        unreadText.setText(getString(R.string.homework_unread) + "(" + unreadCount + ")");
        waitReplyText.setText(getString(R.string.homework_wait_reply) + "(" + waitReplyCount + ")");
        waitScoreText.setText(getString(R.string.homework_wait_score) + "(" + waitScoreCount + ")");
        scoreDoneText.setText(getString(R.string.homework_score_done) + "(" + markingCount + ")");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.unread_container:
                selectTab(0);
                break;
            case R.id.wait_reply_container:
                selectTab(1);
                break;
            case R.id.wait_score_container:
                selectTab(2);
                break;
            case R.id.score_done_container:
                selectTab(3);
                break;
            case R.id.title_right_btn:
            case R.id.title_right_second_btn:
                // Only the waiting-for-score list reacts to the title buttons, by toggling select
                // mode or opening marking. Any exception from the lookup or the call is swallowed.
                try {
                    if (selectedTab == 2)
                        pagerAdapter.getItem(selectedTab).onClick(v);
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getString(R.string.homework_check_reply), null);
        setupTabs();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTabSelection();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public int getWaitReplyCount() {
        return waitReplyCount;
    }

    public int getWaitScoreCount() {
        return waitScoreCount;
    }

    public int getMarkingCount() {
        return markingCount;
    }

    public void setUnreadCount(int count) {
        this.unreadCount = count;
        updateTabTitles();
    }

    public void setWaitReplyCount(int count) {
        this.waitReplyCount = count;
        updateTabTitles();
    }

    public void setWaitScoreCount(int count) {
        this.waitScoreCount = count;
        updateTabTitles();
    }

    public void setMarkingCount(int count) {
        this.markingCount = count;
        updateTabTitles();
    }

    /**
     * Asks the server for the per-status counts of this notice and the current class, answered
     * under code 65. It needs userInfo, which is set in onCreateView.
     */
    public void loadCounts() {
        Bundle args = getArguments();
        new ApiRequester(getActivity()).getTeacherNoticeDetails(handler, 65, ++state, args.getString("RefID"), userInfo.getCurrentClass(getActivity()).getClassName());
    }

    @Override
    public void onResponse(Message msg, HttpResponse result) {
        try {
            switch (msg.what) {
                case 65:
                    // Only a success code updates the counters; on failure the old counts stay and
                    // no message is shown.
                    if (result.getErrorCode() == 10000) {
                        HomeworkReplyCounts counts = new HomeworkReplyCounts(getActivity(), result.getBody());
                        unreadCount = counts.getUnreadCount();
                        waitReplyCount = counts.getWaitReplyCount();
                        waitScoreCount = counts.getWaitScoreCount();
                        markingCount = counts.getMarkingCount();
                        updateTabTitles();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            DsLog.logError(TAG,e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DsLog.logInfo(TAG, "onCreateView");
        userInfo = AppHelper.getSchoolProfile(getActivity());
        rootView = inflater.inflate(R.layout.fragment_homework_check_reply, container, false);
        unreadTab = this.findViewById(R.id.unread_container);
        unreadTab.setOnClickListener(this);
        waitReplyTab = this.findViewById(R.id.wait_reply_container);
        waitReplyTab.setOnClickListener(this);
        waitScoreTab = this.findViewById(R.id.wait_score_container);
        waitScoreTab.setOnClickListener(this);
        scoreDoneTab = this.findViewById(R.id.score_done_container);
        scoreDoneTab.setOnClickListener(this);
        unreadText = (TextView) this.findViewById(R.id.unread_textView);
        waitReplyText = (TextView) this.findViewById(R.id.wait_reply_textView);
        waitScoreText = (TextView) this.findViewById(R.id.wait_score_textView);
        scoreDoneText = (TextView) this.findViewById(R.id.score_done_textView);
        // The adapter uses the child fragment manager, so the four lists belong to this fragment.
        // It is reused when only the view is recreated.
        if (pagerAdapter == null) {
            pagerAdapter = new HomeworkCheckReplyPagerAdapter(getChildFragmentManager(), new ArrayList<>());
        }

        // The first creation adds the four lists. On a later creation with the request-in-flight
        // flag set, the flag is cleared, the counts are reloaded and the flag is passed to the
        // selected list. That list's onResume then leaves select mode and reloads.
        if (pagerAdapter.getCount() == 0) {
            addTab(new HomeworkCheckReplyListFragment(), 0);
            addTab(new HomeworkCheckReplyListFragment(), 1);
            addTab(new HomeworkCheckReplyListFragment(), 2);
            addTab(new HomeworkCheckReplyListFragment(), 3);
        } else {
            if (isRequestInFlight()) {
                setRequestInFlight(false);
                loadCounts();
                pagerAdapter.getItem(selectedTab).setRequestInFlight(true);
            }
        }
        replyPager = (ViewPager) findViewById(R.id.check_reply_pager);
        replyPager.setAdapter(pagerAdapter);
        // Restores the page that was selected before the view was recreated.
        replyPager.setCurrentItem(selectedTab);
        replyPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes update selectedTab directly without selectTab, since the pager has
                // already moved.
                selectedTab = position;
                updateTabSelection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setTitleBar(true, getString(R.string.homework_check_reply), null);
        setupTabs();
        Bundle args = getArguments();
        // Only counts that are still unset are seeded, so values received later survive view
        // recreation. Note the key mapping: "Read" seeds the waiting-for-reply count and "Reply"
        // seeds the waiting-for-score count.
        if (unreadCount == Integer.MIN_VALUE) unreadCount = args.getInt("Unread", 0);
        if (waitReplyCount == Integer.MIN_VALUE) waitReplyCount = args.getInt("Read", 0);
        if (waitScoreCount == Integer.MIN_VALUE) waitScoreCount = args.getInt("Reply", 0);
        if (markingCount == Integer.MIN_VALUE) markingCount = args.getInt("Marking", 0);
        updateTabTitles();
        return rootView;
    }

}
