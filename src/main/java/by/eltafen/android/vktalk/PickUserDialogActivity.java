/*
 * Two-tab user picker: the left tab lists friends and the right tab lists dialogs. Both fragments
 * get a "pick" flag set to true, and each call creates a new fragment.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import by.eltafen.android.vktalk.fragments.DialogsFragment;
import by.eltafen.android.vktalk.fragments.PickUserFragment;

public class PickUserDialogActivity extends AbstractPickMultiActivity {

    @Override
    public Fragment getRightFragment() {
        DialogsFragment rightFragment = new DialogsFragment();
        Bundle rightArgs = new Bundle();
        // Passes the same "pick" flag key as the left fragment, so both tabs receive identical
        // arguments.
        rightArgs.putBoolean("pick", true);
        rightFragment.setArguments(rightArgs);
        return rightFragment;
    }

    @Override
    public Fragment getLeftFragment() {
        PickUserFragment pickUserFragment = new PickUserFragment();
        Bundle pArgs = new Bundle();
        pArgs.putBoolean("pick", true);
        pickUserFragment.setArguments(pArgs);
        return pickUserFragment;
    }

    @Override
    public int getRightTab() {
        return R.string.dialogs;
    }

    @Override
    public int getLeftTab() {
        return R.string.friends;
    }

    @Override
    public int getABTitle() {
        return R.string.select_user;
    }

}
