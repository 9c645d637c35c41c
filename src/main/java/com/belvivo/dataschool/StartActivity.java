/*
 * Shows a full-screen splash layout with the system bars hidden, posts a delayed message to the
 * inherited handler, and finishes when a response is delivered, swallowing the back key meanwhile.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;

public class StartActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // The layout flags keep content laid out as if the bars were absent, so it does not shift
        // when they hide.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_start);

        // Close the splash screen after a short delay
        handler.sendEmptyMessageDelayed(90000, 2500);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResponse(Message message, HttpResponse res) {
        // Finishes on any delivered response, whatever its code or content.
        finish();
    }

    /**
     * Consuming back on both key down and key up keeps the user from leaving the splash early.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
