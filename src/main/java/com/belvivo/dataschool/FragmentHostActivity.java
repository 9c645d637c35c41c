package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;

/**
 * Hosts one fragment in content_main. The caller's extras become the fragment's arguments; the
 * fragment sets the result on this activity and finishes it.
 */
public abstract class FragmentHostActivity extends CommonActivity {

    /** The fragment for this intent, or null to show nothing. */
    protected abstract Fragment createFragment();

    @Override
    public void onResponse(Message msg, HttpResponse response) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain content_main before the transaction below targets it.
        setContentView(R.layout.activity_fragment_only);

        // On a re-creation the fragment manager restores the fragment itself.
        Fragment fragment = savedInstanceState == null ? createFragment() : null;
        if (fragment != null) {
            Bundle args = getIntent().getExtras();
            // The fragment always gets a non-null Bundle, so it can read its arguments even when
            // the intent has no extras.
            fragment.setArguments(args == null ? new Bundle() : args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Using replace means content_main never holds more than this one fragment.
            transaction.replace(R.id.content_main, fragment);
            transaction.commit();
        }
    }
}
