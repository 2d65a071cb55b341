/*
 * Single-screen file picker that hosts one folder-browsing fragment under a fixed tag. Back
 * presses go to that fragment first and close the activity only when it does not handle them.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import by.eltafen.android.vktalk.fragments.PickFileFromFolderFragment;

public class PickFileActivity extends XActivity {

    public static final String INTENT_FILE = "FILE";

    private static final String FRAGMENT_TAG = "fragment_tag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);

        setContentView(R.layout.fragment_layout);

        ((TextView)findViewById(R.id.abTitle)).setText(R.string.select_file);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            PickFileFromFolderFragment fragment = new PickFileFromFolderFragment();
            // The tag lets onBackPressed find the fragment again, including after the activity is
            // recreated.
            fragmentTransaction.add(R.id.container, fragment, FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        PickFileFromFolderFragment fileFromFolderFragment = (PickFileFromFolderFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // A null fragment, or one that returns false, falls through to the default back handling.
        if (fileFromFolderFragment != null && fileFromFolderFragment.onBackPressed()) {
        } else {
            super.onBackPressed();
        }
    }
}
