/*
 * Browses folders one level at a time to pick a file, starting at "/mnt". history is a stack of
 * directories whose last entry is the one listed; tapping a directory pushes it, while the "up"
 * entry or the back key pops one level, and each change reruns refreshArray to list the new top in
 * the background. Tapping a file sets its URI as the activity's OK result and finishes the
 * activity. Below the root the listing starts with a null "up" item.
 */
package by.eltafen.android.vktalk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import by.eltafen.android.common.util.FileFinder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XFragment;
import by.eltafen.android.vktalk.adapter.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickFileFromFolderFragment extends XFragment {

    private ListView listView;
    private FileAdapter fileAdapter;

    /**
     * Argument key for an optional extension filter; missing arguments mean no filter is passed.
     */
    public static final String EXT = "ext";

    /**
     * Directory stack; it holds at least one entry after the view is created, since refreshArray
     * reads the last entry and neither popping path goes below one.
     */
    private List<File> history = new ArrayList<File>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container == null) {
            // We have different layouts, and in one of them this fragment's containing frame doesn't exist.  The fragment may still be created from its saved state, but there is no reason to try to create its view hierarchy because it won't be displayed.  Note this is not needed -- we could just run the code below, where we would create and return the view hierarchy; it would just never be used.
            Log.xd(this, "onCreateView container null");
        } else {
            Log.xd(this, "onCreateView container");
            view = inflater.inflate(R.layout.search_list_view, null);
            view.findViewById(R.id.searchFilter).setVisibility(View.GONE);
            // The root is pushed only when a view is actually created.
            history.add(new File("/mnt"));
        }
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = ((ListView) getView().findViewById(android.R.id.list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                File file = (File) parent.getItemAtPosition(position);
                // a null item is the "up" entry
                if (file == null) {
                    // Pops one level, e.g. [/mnt, /mnt/sdcard] becomes [/mnt]; the up item only
                    // exists when history holds more than one entry, so this never empties the
                    // stack.
                    history.remove(history.size() - 1);
                    refreshArray();
                    return;
                }
                if (!file.isDirectory()) {
                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(file));
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                } else {
                    // Entering a directory pushes it and lists its contents.
                    history.add(file);
                    refreshArray();
                }
            }
        });

        refreshArray();
    }

    private void refreshArray() {
        // The task runs with the absolute path of the top of history as its only parameter.
        new AsyncTask<String, Void, File[]>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog();
            }

            @Override
            protected File[] doInBackground(String... params) {
                // With a null callback FileFinder's returned array is used as the listing.
                return FileFinder.getInstance().getAllDirectoriesWithFiles(params[0], getArguments() != null ? getArguments().getString(EXT) : null, null);
            }

            @Override
            protected void onPostExecute(File[] result) {
                super.onPostExecute(result);
                // A detached fragment skips all UI work, including dismissing the loading dialog.
                if (isDetached()) {
                    return;
                }
                dismissLoadingDialog();
                // A null result keeps the current listing on screen.
                if (result == null) {
                    return;
                }
                List<File> list = new ArrayList<File>();
                Collections.addAll(list, result);
                // The first listing creates the adapter without an up item; later listings refill
                // the same adapter in place.
                if (fileAdapter == null) {
                    if (getContext() == null) {
                        return;
                    }
                    fileAdapter = new FileAdapter(getContext(), list);
                    listView.setAdapter(fileAdapter);
                } else {
                    List<File> listAdapter = fileAdapter.getList();
                    listAdapter.clear();
                    // The null up item goes first only below the root, e.g. with history of size 2
                    // the list is null followed by the directory's entries.
                    if (history.size() > 1)
                        listAdapter.add(null);
                    listAdapter.addAll(list);
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }.execute(history.get(history.size() - 1).getAbsolutePath());
    }

    /**
     * Returns true when back was handled by going up one level, and false at the root so the
     * caller can apply its default back behaviour.
     */
    public boolean onBackPressed() {
        if (history.size() == 1) {
            return false;
        } else {
            history.remove(history.size() - 1);
            refreshArray();
            return true;
        }
    }
}
