/*
 * Shows assessment names in a grid and starts an NFC assessment screen for the name that is
 * tapped. onCreateView first checks for an NFC adapter. Without one, only the NFC notice is made
 * visible, and the grid, adapter and empty-state view stay null. Otherwise the grid is bound to
 * the static AppMenuCache.nameList, and an empty list triggers loadAssessments. Its reply comes
 * back through onResponse, which rebuilds the cache, refreshes the adapter and stops the spinner.
 * The loading flag is set on each request and cleared on each reply, so swipe-to-refresh and the
 * first load never have two requests pending at once.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AssessmentListFragment extends CommonFragment {

    private static final String logTag = AssessmentListFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private GridView gridView = null;
    private AssessmentAdapter adapter = null;
    private View noDataView = null;
    private NfcAdapter nfcAdapter;

    /**
     * True from sending a request until onResponse handles reply 73; while it is true, further
     * load calls return at once.
     */
    private boolean loading;

    /**
     * Called from the grid's item click only after NfcAdapter.isEnabled() returned true, with the
     * tapped name under "Title".
     */
    private void startNfcAssessment(Bundle args) {
        Intent intent = new Intent(getActivity(), NfcActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.setAction(NfcAssessmentFragment.class.getSimpleName());
        startActivityForResult(intent, 0);
    }

    private void loadAssessments() {
        if (loading)
            return;
        loading = true;
        // The spinner is posted rather than set directly, so it is switched on from the view's
        // message queue; this method also runs from onCreateView, before the layout has been
        // attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        ApiRequester requester = new ApiRequester(getActivity());
        // Each request takes a fresh value of the inherited state counter; 73 is the code
        // onResponse matches in msg.what.
        requester.getAssessmentItems(handler, 73, ++state);
    }

    private void layoutViews() {
        // screenWidth is 720 in portrait and 1280 in every other orientation, and each layout call
        // below is given that same value alongside its fixed sizes.
        int orientation = rootView.getResources().getConfiguration().orientation;
        int screenWidth = 720;
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
            screenWidth = 1280;
        layoutView (screenWidth, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(screenWidth, rootView, R.id.no_data_textView, 45, null);
        layoutView (screenWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
        layoutView (screenWidth, rootView, R.id.nfc_textView, 0, 0, 20, 10,20, 0, 0, 0, 0, 0);
        layoutText(screenWidth, rootView, R.id.nfc_textView, 45, null);
        layoutView (screenWidth, rootView, R.id.nfc_imageView, 334, 334, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 73:
                    // The flag is cleared before the result is checked, so a failed reply still
                    // lets the next refresh send a new request.
                    loading = false;
                    // 10000 is the server's success code
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        // A new list replaces the cache on success only; on an error reply the old
                        // names stay in both the cache and the adapter. Entries that throw are
                        // logged and skipped, so an array of five with one bad entry yields four
                        // names.
                        AppMenuCache.nameList = new ArrayList<>();
                        JSONArray jsonArray = response.getBodyArray();
                        if (jsonArray != null && jsonArray.length() > 0)
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                try {
                                    AppMenuCache.nameList.add(jsonArray.getString(i));
                                } catch (JSONException e) {
                                    DsLog.logError(logTag, e.toString());
                                }
                            }
                        adapter.setItems(AppMenuCache.nameList);
                    }
                    // Runs on both success and error, so the spinner never stays on after a reply;
                    // the empty-state view tracks the adapter's count, so for example an empty
                    // array shows it.
                    refreshLayout.setRefreshing(false);
                    noDataView.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onInitViews() {
        // Requires arguments holding "Title"; the same title bar is also set at the end of
        // onCreateView.
        setTitleBar(true, getArguments().getString("Title"), null);
        // gridView is null when the device has no NFC adapter, because onCreateView then skips the
        // grid setup.
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
        layoutViews();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_assessment_list, container, false);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(logTag, "onRefresh");
                loadAssessments();
            }
        });

        nfcAdapter  = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcAdapter == null) {
            findViewById(R.id.nfc_container).setVisibility(View.VISIBLE);
        } else {
            noDataView = findViewById(R.id.no_data_container);

            gridView = (GridView) findViewById(R.id.assessmentList_gridView);

            // The static cache outlives this fragment, so a re-created fragment shows the names
            // already fetched and only loads when the list is empty.
            if (AppMenuCache.nameList == null)
                AppMenuCache.nameList = new ArrayList<>();

            // The adapter is built once per fragment instance and wraps the cached list; a later
            // re-creation of the view reuses it.
            if (adapter == null) {
                adapter = new AssessmentAdapter(this, AppMenuCache.nameList);
            }
            gridView.setAdapter(adapter);

            if (adapter.getCount() == 0) {
                noDataView.setVisibility(View.VISIBLE);
                loadAssessments();
            } else {
                noDataView.setVisibility(View.GONE);
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // NFC can be switched off after the screen opens, so its state is checked on
                    // every tap; when it is disabled, a dialog is shown instead of starting the
                    // assessment.
                    if (nfcAdapter.isEnabled()) {
                        String title = (String)adapter.getItem(position);
                        Bundle args = new Bundle();
                        args.putString("Title", title);
                        startNfcAssessment(args);
                    } else
                        showDialog(getString(R.string.nfc_disable));
                }
            });
        }
        setTitleBar(true, getArguments().getString("Title"), null);
        layoutViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
