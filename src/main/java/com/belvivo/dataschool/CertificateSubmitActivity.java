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
 * Fragment host that picks its screen from the intent action, using the fragment's simple class
 * name: CertificateEditFragment (submit or edit one certificate) or CertificateListFragment (the
 * upload history). The caller's extras become the fragment's arguments; the edit screen sets
 * RESULT_OK on this activity after a successful submit.
 */
public class CertificateSubmitActivity extends CommonActivity {

    private void showFragment(Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }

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
            Bundle args = getIntent().getExtras();
            if (args == null) {
                args = new Bundle();
            }
            String show = getIntent().getAction();
            if (CertificateEditFragment.class.getSimpleName().equals(show)) {
                showFragment(new CertificateEditFragment(), args);
            } else if (CertificateListFragment.class.getSimpleName().equals(show)) {
                showFragment(new CertificateListFragment(), args);
            }
        }
    }
}
