/*
 * Lists certificate categories in a grid, opens the certificate editor for a tapped category, and
 * offers an upload-history screen from the title bar's right button. onCreateView binds the grid
 * to the static AppMenuCache.certificateCategories and calls loadCategories if that list is empty.
 * onResponse handles reply 54 by parsing each JSON object into CertificateCategoryData, storing
 * the new list in the cache and handing it to the adapter. The editor and the history screen are
 * both launched as CertificateSubmitActivity, each with a different intent action. The loading
 * flag keeps the first load and swipe-to-refresh from overlapping.
 */
package com.belvivo.dataschool;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.belvivo.dataschool.data.CertificateCategoryData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.AppMenuCache;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CertificateCategoryFragment extends CommonFragment {

    private static final String logTag = CertificateCategoryFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private GridView gridView = null;
    private CertificateCategoryAdapter adapter = null;
    private View noDataView = null;

    /**
     * Set when a category request is sent and cleared when reply 54 arrives, whatever its result.
     */
    private boolean loading;

    /**
     * Receives the tapped category's name under "Title", and the CertificateCategoryData itself as
     * a parcelable keyed by that class's simple name.
     */
    private void openCertificateEdit(Bundle args) {
        Intent intent = new Intent(getActivity(), CertificateSubmitActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.setAction(CertificateEditFragment.class.getSimpleName());
        startActivityForResult(intent, 0);
    }

    /**
     * Differs from openCertificateEdit only in its action, CertificateListFragment's simple name,
     * so the same activity class is started for the history list.
     */
    private void openUploadHistory(Bundle args) {
        Intent intent = new Intent(getActivity(), CertificateSubmitActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.setAction(CertificateListFragment.class.getSimpleName());
        startActivityForResult(intent, 0);
    }

    private void loadCategories() {
        if (loading)
            return;
        loading = true;
        // Posted so the spinner is turned on through the view's queue, even when this is called
        // from onCreateView before the view is attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        ApiRequester requester = new ApiRequester(getActivity());
        // 54 is the code onResponse matches in msg.what; the inherited state counter is advanced
        // for every request.
        requester.getCertificateCategories(handler, 54, ++state);
    }

    private void layoutViews() {
        // Layout numbers are applied with screenWidth 720 in portrait and 1280 otherwise; this
        // screen sizes only the empty-state text and image.
        int orientation = rootView.getResources().getConfiguration().orientation;
        int screenWidth = 720;
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
            screenWidth = 1280;
        layoutView (screenWidth, rootView, R.id.no_data_textView, 0, 0, 20, 0, 20, 0, 0, 0, 0, 0);
        layoutText(screenWidth, rootView, R.id.no_data_textView, 45, null);
        layoutView (screenWidth, rootView, R.id.no_data_imageView, 258, 238, 20, 0, 20, 20, 0, 0, 0, 0);
    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {
        try {
            switch (msg.what) {
                case 54:
                    loading = false;
                    // 10000 is the server's success code
                    if (response.getErrorCode() != 10000) {
                        showDialog(response.getMessage());
                    } else {
                        // The cache is replaced only on a success reply, so an error leaves the
                        // previous categories shown. Any element for which getJSONObject or the
                        // CertificateCategoryData constructor throws JSONException is logged and
                        // skipped, and the rest are kept.
                        AppMenuCache.certificateCategories = new ArrayList<>();
                        JSONArray jsonArray = response.getBodyArray();
                        if (jsonArray != null && jsonArray.length() > 0)
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                try {
                                    CertificateCategoryData item = new CertificateCategoryData(jsonArray.getJSONObject(i));
                                    AppMenuCache.certificateCategories.add(item);
                                } catch (JSONException e) {
                                    DsLog.logError(logTag, e.toString());
                                }
                            }
                        adapter.setCategories(AppMenuCache.certificateCategories);
                    }
                    // The spinner stops and the empty-state view updates on success and error
                    // alike; for example, a success with an empty array leaves the grid empty and
                    // shows the empty-state view.
                    refreshLayout.setRefreshing(false);
                    noDataView.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.upload_history));
        // Relies on onCreateView having already created gridView and adapter.
        gridView.setAdapter(adapter);
        layoutViews();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Only the title bar's right button, labelled with the upload_history string, is handled
        // here; the history screen receives the same string as its title.
        switch (view.getId()) {
            case R.id.title_right_btn:
                Bundle args = new Bundle();
                args.putString("Title", getString(R.string.upload_history));
                openUploadHistory(args);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_certificate_category_list, container, false);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(logTag, "onRefresh");
                loadCategories();
            }
        });

        noDataView = findViewById(R.id.no_data_container);

        gridView = (GridView) findViewById(R.id.certificate_category_gridView);

        // The static list survives re-creation of this fragment, so categories already fetched are
        // shown at once and no request is made for them.
        if (AppMenuCache.certificateCategories == null)
            AppMenuCache.certificateCategories = new ArrayList<>();

        if (adapter == null) {
            adapter = new CertificateCategoryAdapter(this, AppMenuCache.certificateCategories);
        }
        gridView.setAdapter(adapter);

        // A load starts on its own only when there is nothing to show; otherwise new data comes
        // only from a pull to refresh.
        if (adapter.getCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            loadCategories();
        } else {
            noDataView.setVisibility(View.GONE);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is cast to CertificateCategoryData, the type of the list the adapter is
                // built over; its category becomes the editor's title.
                CertificateCategoryData item = (CertificateCategoryData)adapter.getItem(position);
                Bundle args = new Bundle();
                args.putString("Title", item.getCategory());
                args.putParcelable(CertificateCategoryData.class.getSimpleName(), item);
                openCertificateEdit(args);
            }
        });
        setTitleBar(true, getArguments().getString("Title"), getString(R.string.upload_history));
        layoutViews();
        return rootView;
    }
}
