package com.belvivo.dataschool;

import androidx.fragment.app.Fragment;

/**
 * Hosts NoticeTemplateListFragment; the picked Template comes back as a parcelable extra.
 */
public class NoticeTemplateListActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // Built only on a fresh start; re-creation restores the existing fragment.
        return new NoticeTemplateListFragment();
    }
}
