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
 * Hosts CourseAgentFragment: edits the course agents of a leave (extras: the TeacherData and
 * CourseAgentData lists); saving returns the sorted CourseAgentData list.
 */
public class CourseAgentPickerActivity extends CommonActivity {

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
            Fragment fragment = new CourseAgentFragment();
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_main, fragment);
            transaction.commit();
        }
    }
}
