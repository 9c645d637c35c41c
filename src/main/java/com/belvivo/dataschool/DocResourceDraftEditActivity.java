package com.belvivo.dataschool;

import androidx.fragment.app.Fragment;

/**
 * Hosts DocResourceDraftEditFragment for a new draft or, with APPDocResourceDraftRefId and Tag, an
 * existing one; RESULT_OK tells the draft list to reload.
 */
public class DocResourceDraftEditActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        // The fragment tells a new draft from an existing one by its arguments.
        return new DocResourceDraftEditFragment();
    }
}
