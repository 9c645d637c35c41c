/*
 * Lists the user's uploaded certificates, opens the editor for a tapped row, and deletes a row
 * after a swipe and a confirmation. Loading and deleting both go through ApiRequester with the
 * fragment's handler, and onResponse tells the replies apart by msg.what. Reply 33 rebuilds the
 * adapter's list from the JSON array, and reply 34 removes the row whose item was confirmed for
 * deletion. A row tap opens CertificateSubmitActivity with the item, and a RESULT_OK return
 * reloads the whole list. The loading flag stops a reload from being sent while another is
 * pending, and confirmDialog and deletingItem carry one delete from the dialog to its reply.
 */
package com.belvivo.dataschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.CertificateListData;
import com.belvivo.dataschool.util.ApiRequester;
import com.belvivo.dataschool.util.DsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CertificateListFragment extends CommonFragment {

    private static final String logTag = CertificateListFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView = null;
    private CertificateListAdapter adapter = null;
    /**
     * Built in onCreateView; it also drives the drawing pass of the item decoration added there.
     */
    private SwipeController swipeController = null;
    private View noDataView = null;
    /**
     * Non-null only while the delete confirmation is showing; the confirm handler clears it.
     */
    private Dialog confirmDialog = null;
    /**
     * The item whose delete request was sent last; it is read when reply 34 arrives to find its
     * current row.
     */
    private CertificateListData deletingItem = null;

    private boolean loading;

    private void openCertificateEdit(Bundle args) {
        Intent intent = new Intent(getActivity(), CertificateSubmitActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.setAction(CertificateEditFragment.class.getSimpleName());
        startActivityForResult(intent, 0);
    }

    /**
     * The item is kept so the reply removes its row wherever it then sits.
     */
    private void confirmDelete(final int position) {
        // position comes from the swipe callback and is read here, when the dialog opens.
        final CertificateListData item = adapter.getItems().get(position);
        confirmDialog = showDialog(String.format(getString(R.string.delete_confirm), item.getCategory()), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on the first confirm, so a second tap on the same dialog does not send a
                // second delete request.
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                    confirmDialog = null;
                    // Paired with clearActivityState, which runs when reply 34 arrives, whether it
                    // succeeds or not.
                    enableActivityFlag();
                    deletingItem = item;
                    ApiRequester requester = new ApiRequester(getActivity());
                    // The position captured at swipe time is sent with the item's resource
                    // reference id; 34 is the code onResponse matches for the reply.
                    requester.deleteCertificateContent(handler, 34, ++state, position, item.getCertificateResourceRefId());
                }
            }
        }, null);
    }

    private void loadCertificates() {
        if (loading)
            return;
        loading = true;
        // Posted so turning the spinner on goes through the view's queue; this method also runs
        // from onCreateView before the view is attached.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        ApiRequester requester = new ApiRequester(getActivity());
        // 33 is the reply code handled first in onResponse; each request advances the inherited
        // state counter.
        requester.getUploadedCertificateList(handler, 33, ++state);
    }

    private void layoutViews() {
        // Layout numbers are applied for screenWidth 720 in portrait and 1280 in other
        // orientations.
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
        switch (msg.what) {
            case 33:
                // Cleared before the result is checked, so a failed load does not block the next
                // refresh.
                loading = false;
                // 10000 is the server's success code
                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                } else {
                    // A fresh list replaces the adapter's list on success only, so an error keeps
                    // the rows already shown. JSON elements whose parsing throws JSONException are
                    // logged and skipped.
                    ArrayList<CertificateListData> items = new ArrayList<>();
                    JSONArray jsonArray = response.getBodyArray();
                    if (jsonArray != null && jsonArray.length() > 0)
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            try {
                                CertificateListData item = new CertificateListData(jsonArray.getJSONObject(i));
                                items.add(item);
                            } catch (JSONException e) {
                                DsLog.logError(logTag, e.toString());
                            }
                        }
                    adapter.setItems(items);
                }
                // The spinner stops after both outcomes, and the empty-state view follows the row
                // count; for example, it is shown when a success brings an empty array.
                refreshLayout.setRefreshing(false);
                noDataView.setVisibility(adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
                break;
            case 34:
                clearActivityState();
                // On an error reply the row stays in place and a dialog shows the server's
                // message.
                if (response.getErrorCode() != 10000) {
                    showDialog(response.getMessage());
                } else {
                    // Removes the deleted item's row; if a reload already dropped it, nothing is
                    // removed.
                    int position = adapter.getItems().indexOf(deletingItem);
                    // Removing from the adapter's list and then notifying animates just that row
                    // instead of redrawing the whole list.
                    if (position >= 0) {
                        adapter.getItems().remove(position);
                        adapter.notifyItemRemoved(position);
                    }
                    // Deleting the last row brings up the empty-state view.
                    noDataView.setVisibility(adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onInitViews() {
        setTitleBar(true, getArguments().getString("Title"), null);
        // recyclerView and adapter come from onCreateView, which must run before this.
        recyclerView.setAdapter(adapter);
        layoutViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled editor, leaves the list as it is; the reload is
        // also skipped if one is already running.
        if (resultCode == Activity.RESULT_OK) {
            loadCertificates();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_certificate_list, container, false);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DsLog.logInfo(logTag, "onRefresh");
                loadCertificates();
            }
        });
        noDataView = findViewById(R.id.no_data_container);

        recyclerView = (RecyclerView) findViewById(R.id.certificate_recyclerView);

        // The adapter outlives re-creation of this fragment's view and starts with no list, so it
        // counts zero rows until the first load succeeds.
        if(adapter == null) {
            adapter = new CertificateListAdapter(null);
            adapter.setItemClickListener(new CertificateListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position comes from CertificateListAdapter.onClick, which has already
                    // checked it against NO_POSITION.
                    CertificateListData item = adapter.getItems().get(position);
                    Bundle args = new Bundle();
                    args.putString("Title", item.getCategory());
                    args.putParcelable(CertificateListData.class.getSimpleName(), item);
                    openCertificateEdit(args);
                }
            });
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // A swipe's delete callback only calls confirmDelete with the row position, so nothing is
        // removed until the user confirms.
        swipeController = new SwipeController(getContext(), new SwipeListener() {
            @Override
            public void onDelete(int position) {
                DsLog.logInfo(logTag,"onRightClicked = " + position);
                confirmDelete(position);
            }
        }, getString(R.string.delete), 4);

        // ItemTouchHelper passes touch and swipe events on the list to swipeController.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Runs on each draw of the list, before the rows are drawn, so swipeController can
                // paint on the same canvas beneath them.
                swipeController.onDraw(c);
            }
        });

        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecorator);

        // A kept adapter that already has rows shows them without a request; only an empty list
        // triggers a load.
        if (adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            loadCertificates();
        } else {
            noDataView.setVisibility(View.GONE);
        }
        setTitleBar(true, getArguments().getString("Title"), null);
        layoutViews();
        return rootView;
    }
}
