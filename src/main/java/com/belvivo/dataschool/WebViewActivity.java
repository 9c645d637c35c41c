/*
 * Opens a web page from a JPush notification. The notification's extra JSON supplies the page URL,
 * and the notification title becomes the page title; both are handed to a WebViewFragment that
 * fills the screen. If the extra is missing or cannot be parsed, the activity closes at once.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.jpush.android.api.JPushInterface;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.util.DsLog;

import org.json.JSONObject;

public class WebViewActivity extends CommonActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    @Override
    public void onResponse(Message msg, HttpResponse httpResponse) {

    }

    private void loadFragment(Bundle bundle) {
        WebViewFragment fragment = new WebViewFragment();
        if (bundle != null)
            fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_main, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_only);
        // On recreation the fragment manager restores the fragment that was already added, so
        // adding another one is skipped.
        if (savedInstanceState != null)
            return;

        Bundle parentExtras = getIntent().getExtras();
        String extra = parentExtras.getString(JPushInterface.EXTRA_EXTRA);
        try {
            JSONObject jsonObject = new JSONObject(extra);
            // optString yields an empty string when the JSON has no URL key. The whole extras
            // bundle, now with url and title added, becomes the fragment's arguments.
            parentExtras.putString("url",jsonObject.optString("URL"));
            parentExtras.putString("title",parentExtras.getString(JPushInterface.EXTRA_NOTIFICATION_CONTENT_TITLE));
            loadFragment(parentExtras);
        } catch (Exception e) {
            DsLog.logWarning(TAG, "Unexpected: extras is not a valid json", e);
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
