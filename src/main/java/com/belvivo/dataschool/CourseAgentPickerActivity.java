package com.belvivo.dataschool;

import androidx.fragment.app.Fragment;

/**
 * Hosts CourseAgentFragment: edits the course agents of a leave (extras: the TeacherData and
 * CourseAgentData lists); saving returns the sorted CourseAgentData list.
 */
public class CourseAgentPickerActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // Built only on a fresh start; after re-creation the restored fragment is kept.
        return new CourseAgentFragment();
    }
}
