/*
 * Hosts the homework reply-check screen in the shared fragment-only layout. Its click and response
 * callbacks are empty, so clicks and API responses sent to the activity itself are ignored.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;

public class HomeworkCheckReplyActivity extends CommonActivity {

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResponse(Message msg, HttpResponse result) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_only);
    }
}
