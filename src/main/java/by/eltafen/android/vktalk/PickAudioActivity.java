/*
 * Two-tab picker for .mp3 files: the left tab lists files and the right tab browses folders, and
 * each fragment gets the extension through an "ext" argument. While the right tab is showing, back
 * presses go to the folder fragment first, and only fall through to the default behaviour when it
 * does not handle them.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import by.eltafen.android.vktalk.fragments.PickFileFragment;
import by.eltafen.android.vktalk.fragments.PickFileFromFolderFragment;

public class PickAudioActivity extends AbstractPickMultiActivity {

    /**
     * Cached so that getRightFragment returns one folder fragment per activity instance.
     */
    private PickFileFromFolderFragment pickFileFragment;

    @Override
    public Fragment getLeftFragment() {
        // This local shadows the field, and the left fragment is created anew on every call.
        PickFileFragment pickFileFragment = new PickFileFragment();
        Bundle pArgs = new Bundle();
        pArgs.putString("ext", ".mp3");
        pickFileFragment.setArguments(pArgs);
        return pickFileFragment;
    }

    @Override
    public Fragment getRightFragment() {
        if (pickFileFragment != null) {
            return pickFileFragment;
        }
        pickFileFragment = new PickFileFromFolderFragment();

        Bundle pArgs = new Bundle();
        pArgs.putString("ext", ".mp3");
        pickFileFragment.setArguments(pArgs);
        return pickFileFragment;
    }

    @Override
    public int getRightTab() {
        return R.string.folders;
    }

    @Override
    public int getLeftTab() {
        return R.string.tab_files;
    }

    @Override
    public int getABTitle() {
        return R.string.select_audio;
    }

    @Override
    public void onBackPressed() {
        ViewPager pager = getPager();
        if (pager != null && pager.getCurrentItem() != 0) {
            // Assumes the adapter's position 1 holds the folder fragment.
            PickFileFromFolderFragment fragment = (PickFileFromFolderFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
            // An empty branch means the fragment handled the back press, so the activity stays
            // open.
            if (fragment != null && fragment.onBackPressed()) {
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
