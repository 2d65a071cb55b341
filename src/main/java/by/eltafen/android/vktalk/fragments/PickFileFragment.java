/*
 * Lets the user pick one file from a flat list of everything found under "/mnt". A background task
 * collects each file FileFinder reports for the extension given in the "ext" argument, showing a
 * loading dialog before the scan and dismissing it once the list is filled. Tapping an entry sets
 * its file URI as the activity's OK result and finishes the activity.
 */
package by.eltafen.android.vktalk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.FileFinder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XFragment;
import by.eltafen.android.vktalk.adapter.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickFileFragment extends XFragment {

    private ListView listView;
    private FileAdapter fileAdapter;

    /**
     * Argument key for the extension filter; the background task reads it with no null check on
     * getArguments, so arguments must be set before the fragment loads.
     */
    public static final String EXT = "ext";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container == null) {
            // We have different layouts, and in one of them this fragment's containing frame doesn't exist.  The fragment may still be created from its saved state, but there is no reason to try to create its view hierarchy because it won't be displayed.  Note this is not needed -- we could just run the code below, where we would create and return the view hierarchy; it would just never be used.
            Log.xd(this, "onCreateView container null");
        } else {
            Log.xd(this, "onCreateView container");
            view = inflater.inflate(R.layout.search_list_view, null);
            // The search field of the shared layout is hidden because this list is not filtered.
            view.findViewById(R.id.searchFilter).setVisibility(View.GONE);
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
                Intent intent = new Intent();
                // The chosen file travels back as a file URI in the result intent's data.
                intent.setData(Uri.fromFile(file));
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        // The click listener is set before the scan starts, so it is in place once results appear.
        refreshArray();
    }

    private void refreshArray() {
        AsyncTask<String, File, List<File>> task = new AsyncTask<String, File, List<File>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoadingDialog();
            }

            @Override
            protected List<File> doInBackground(String... params) {
                final List<File> list = new ArrayList<File>();
                // The callback adds each found file to a list local to this call, which is read
                // only after the scan returns.
                FileFinder.getInstance().getAllDirectoriesWithFiles(params[0], getArguments().getString(EXT), new ISuccess<File>() {
                    @Override
                    public void success(File object) {
                        list.add(object);
                    }
                });
                return list;
            }

            @Override
            protected void onPostExecute(List<File> result) {
                super.onPostExecute(result);
                // The first result creates the adapter and attaches it; later results are appended
                // to the existing adapter list.
                if (fileAdapter == null) {
                    if (getContext() == null) {
                        // Without a context the fragment is detached, so no adapter is built.
                        cancel(true);
                        return;
                    }
                    fileAdapter = new FileAdapter(getContext(), result);
                    listView.setAdapter(fileAdapter);
                } else {
                    List<File> listAdapter = fileAdapter.getList();
                    listAdapter.addAll(result);
                    fileAdapter.notifyDataSetChanged();
                }
                dismissLoadingDialog();
            }
        };
        // On Honeycomb and later the task is run through an IExecute loaded by class name; if that
        // class cannot be found or instantiated the exception is printed and the task does not
        // start. Older versions call execute directly, and both paths pass "/mnt" as the start
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                IExecute<String> executorInterface = (IExecute) Class.forName("by.eltafen.android.vk.support.TaskStringExecute").newInstance();
                if (executorInterface != null) {
                    executorInterface.execute(task, new String[]{"/mnt"});
                }
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            task.execute("/mnt");
        }
    }
}
