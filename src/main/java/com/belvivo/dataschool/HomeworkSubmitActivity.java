/*
 * Hosts the homework submission screens in a single content container. On first creation the
 * intent action picks the screen: the detail fragment gets the notice id, a mode and, in mode 1, a
 * feedback object, and the history fragment gets only the notice id. Clicks and HTTP responses are
 * not handled at this level.
 */
package com.belvivo.dataschool;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.common.CommonActivity;
import com.belvivo.dataschool.common.HttpResponse;
import com.belvivo.dataschool.data.HomeworkFeedback;

public class HomeworkSubmitActivity extends CommonActivity {
    public void showHistoryFragment(Bundle args) {
        Fragment fragment = new HomeworkSubmitHistoryFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever is in the container without a back-stack entry, so back does not
        // return to the earlier fragment.
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
    }

    public void showDetailFragment(Bundle args, boolean addToBackStack) {
        Fragment fragment = new HomeworkSubmitDetailFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only when addToBackStack is true does back return to the replaced fragment; onCreate
        // passes false.
        if (addToBackStack)
            transaction.addToBackStack(null);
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
        // When the activity is recreated with saved state, it returns here and adds no new
        // fragment.
        if (savedInstanceState != null)
            return;

        // An action that names neither fragment class leaves the container empty.
        String show = getIntent().getAction();
        if (HomeworkSubmitDetailFragment.class.getSimpleName().equals(show)) {
            Bundle args = new Bundle();
            args.putString("notice_id", getIntent().getStringExtra("notice_id"));
            // A missing "MODE" extra counts as mode 1, so the feedback object is also forwarded in
            // that case, if present.
            int mode = getIntent().getIntExtra("MODE", 1);
            args.putInt("MODE", mode);
            // 模式为1时将反馈对象传递进去
            if (mode == 1) {
                HomeworkFeedback data = getIntent().getParcelableExtra(HomeworkFeedback.class.getSimpleName());
                if (data != null) {
                    args.putParcelable(HomeworkFeedback.class.getSimpleName(), data);
                }
            }
            showDetailFragment(args, false);
        }
        else if (HomeworkSubmitHistoryFragment.class.getSimpleName().equals(show)) {
            Bundle args = new Bundle();
            args.putString("notice_id", getIntent().getStringExtra("notice_id"));
            showHistoryFragment(args);
        }
    }
}
