package com.belvivo.dataschool;

import androidx.fragment.app.Fragment;

/**
 * Fragment host that picks its screen from the intent action, using the fragment's simple class
 * name: CertificateEditFragment (submit or edit one certificate) or CertificateListFragment (the
 * upload history). The caller's extras become the fragment's arguments; the edit screen sets
 * RESULT_OK on this activity after a successful submit.
 */
public class CertificateSubmitActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // The action holds a fragment's simple class name, so renaming either fragment class
        // changes which action string opens it.
        String show = getIntent().getAction();
        if (CertificateEditFragment.class.getSimpleName().equals(show)) {
            return new CertificateEditFragment();
        } else if (CertificateListFragment.class.getSimpleName().equals(show)) {
            return new CertificateListFragment();
        }
        // Any other or missing action gives null, and the host then shows an empty screen.
        return null;
    }
}
