package by.eltafen.android.vktalk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.view.ContactsListView;

/**
 * Hosts a ContactsListView. With no container, no view is created.
 */
public class PickUserFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        if (container == null) {
            // We have different layouts, and in one of them this fragment's containing frame doesn't exist.  The fragment may still be created from its saved state, but there is no reason to try to create its view hierarchy because it won't be displayed.  Note this is not needed -- we could just run the code below, where we would create and return the view hierarchy; it would just never be used.
            Log.xd(this, "onCreateView container null");
            view = null;
        } else {
            Log.xd(this, "onCreateView container");
            if (getArguments() != null) {
                // A missing "pick" key reads as false and gives the plain contacts list. A true
                // value builds the list with Filter.ALL and the extra flag instead.
                Boolean pick = getArguments().getBoolean("pick");
                if (pick != null  && pick) {
                    return new ContactsListView(getActivity(), ContactsAbstractListView.Filter.ALL, true);
                }
            }
            view = new ContactsListView(getActivity());
        }
        return view;
    }
}
