package com.belvivo.dataschool;

import androidx.fragment.app.Fragment;

/**
 * Hosts TeacherPickFragment: picks a teacher (extras: the TeacherData list, the AttendanceData to fill, and
 * for a course slot its position and date); the pick comes back as the AttendanceData extra.
 */
public class TeacherPickActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new TeacherPickFragment();
    }
}
