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
 * Hosts TeacherPickFragment: picks a teacher (extras: the TeacherData list, the AttendanceData to fill, and
 * for a course slot its position and date); the pick comes back as the AttendanceData extra.
 */
public class TeacherPickActivity extends CommonActivity {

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
            Fragment fragment = new TeacherPickFragment();
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, fragment);
            transaction.commit();
        }
    }
}
