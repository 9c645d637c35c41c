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
 * Hosts DocResourceDraftEditFragment for a new draft or, with APPDocResourceDraftRefId and Tag, an
 * existing one; RESULT_OK tells the draft list to reload.
 */
public class DocResourceDraftEditActivity extends CommonActivity {

    @Override
    public void onResponse(Message msg, HttpResponse response) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_only);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // The caller's extras become the fragment's arguments; the fragment sets the result
            // on this activity and finishes it.
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            Fragment fragment = new DocResourceDraftEditFragment();
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, fragment);
            transaction.commit();
        }
    }
}
