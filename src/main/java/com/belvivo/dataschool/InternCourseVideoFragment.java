/*
 * Lists a student's course videos in a pull-to-refresh list. Loading starts when the view is
 * created with an empty adapter and again on every swipe, and the loading flag blocks overlapping
 * requests. onResponse turns message code 80 into InternCourseVideo objects and shows a no-data
 * view when the list ends up empty. Tapping a row hands its video URL to an external player.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.InternCourseVideo;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class InternCourseVideoFragment extends CommonFragment {

    private static final String TAG = InternCourseVideoFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private ListView listView = null;
    /**
     * Created only when null, so a recreated view reuses the already-loaded list without
     * refetching.
     */
    private InternCourseVideoAdapter adapter = null;

    /**
     * Set by requestRefresh and cleared only when a code-80 response arrives.
     */
    private boolean loading = false;

    private View noDataView = null;

    private void requestRefresh() {
        // A swipe while a request is in flight does nothing beyond the spinner that the swipe
        // itself shows.
        if (loading) {
            return;
        }

        loading = true;

        // Posted to the view's queue so the spinner is set after the current layout pass,
        // including when called from onCreateView.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        ApiRequester requester = new ApiRequester(getActivity());
        // 80 is the message code onResponse matches for this list.
        requester.getStudentCourses(handler, 80, ++state);
    }

    private void layoutViews() {
        int designWidth = 720;
        layoutView(designWidth, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        CommonFragment.layoutText(designWidth, rootView, R.id.no_data_textView, 45, null);

        layoutView(designWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onResponse(final Message msg, final HttpResponse response) {
        try {
            if (msg.what == 80) {
                // Cleared before the error check, so either outcome allows the next refresh.
                loading = false;
                refreshLayout.setRefreshing(false);

                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                } else {
                    JSONArray bodyArray = response.getBodyArray();
                    // The new list replaces the old even when empty. An entry that fails to parse
                    // is logged and skipped, so 5 entries with one bad one give 4 rows.
                    ArrayList<InternCourseVideo> videos = new ArrayList<InternCourseVideo>();
                    if (bodyArray != null && bodyArray.length() > 0) {
                        for (int i = 0; i < bodyArray.length(); i++) {
                            try {
                                videos.add(new InternCourseVideo(getContext(), bodyArray.getJSONObject(i)));
                            } catch (JSONException ex) {
                                DsLog.logError(TAG, ex.toString());
                            }
                        }
                    }

                    adapter.setVideos(videos);
                }

                // Checked on the error path too, using whatever the adapter already holds.
                noDataView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
            DsLog.logError(TAG, ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    public void onInitViews() {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.content_container: {
                // Set by the adapter's getView to the row's video.
                InternCourseVideo video = (InternCourseVideo) v.getTag();
                if (video != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(video.getVideoUrl());
                    intent.setDataAndType(uri, "video/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_intern_course_video, container, false);

        noDataView = findViewById(R.id.no_data_container);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.content_swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(TAG, "onRefresh");
                requestRefresh();
            }
        });

        listView = findViewById(R.id.content_listView);

        if (adapter == null) {
            adapter = new InternCourseVideoAdapter(this);
        }
        listView.setAdapter(adapter);

        // Only an empty adapter triggers a load, typically the first time the view is created.
        if (adapter.getCount() == 0) {
            requestRefresh();
        }

        // Reads "Title" with an empty default.
        setTitleBar(true, getArguments().getString("Title", ""), null);
        layoutViews();

        return rootView;
    }

    /**
     * Puts `space` pixels below each item of a RecyclerView it is attached to.
     */
    public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            outRect.bottom = space;
        }
    }

}
