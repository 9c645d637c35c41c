/*
 * Shows the per-card upload errors that CardActiveFragment passes in its arguments, as a list
 * under a sized header row. onCreateView reads the MoralQRCodeErrorData list, hands it to
 * ErrorCardAdapter, sets the error title and then sizes the header views. The fragment sends no
 * requests, and its onResponse is empty.
 */
package com.belvivo.dataschool.qrcodescanner;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.MoralQRCodeErrorData;
import com.belvivo.dataschool.util.ViewUtil;

import java.util.ArrayList;

public class MoralQRCodeErrorFragment extends CommonFragment {

    private ListView errorListView = null;

    private ErrorCardAdapter errorAdapter = null;

    @Override
    public void onInitViews() {

    }

    @Override
    public void onResponse(Message msg, HttpResponse response) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_scanned_error, container, false);

        // The key is the MoralQRCodeErrorData simple name, the same one CardActiveFragment uses
        // when it builds the bundle. Arguments must be set before the view is created.
        @SuppressWarnings("unchecked")
        ArrayList<MoralQRCodeErrorData> dataArrayList = getArguments()
                .getParcelableArrayList(MoralQRCodeErrorData.class.getSimpleName());

        errorListView = (ListView) findViewById(R.id.error_listView);
        errorAdapter = new ErrorCardAdapter(getActivity(), dataArrayList);
        errorListView.setAdapter(errorAdapter);

        setTitleBar(true, getString(R.string.error_message), null);

        setupLayout();

        return rootView;
    }

    /**
     * Sizes the header container and gives its three column labels the same text size, 28.
     */
    private void setupLayout() {
        layoutView(720, rootView, R.id.error_card_title_container, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0);
        ViewUtil.setTextViewText(720, rootView, R.id.error_card_number_textView, 28, null);
        ViewUtil.setTextViewText(720, rootView, R.id.error_card_teacher_textView, 28, null);
        ViewUtil.setTextViewText(720, rootView, R.id.error_card_type_textView, 28, null);
    }
}
