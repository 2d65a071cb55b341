/*
 * Shows the cached upload entities that belong to a dialog in a list, and lets the user retry or
 * drop them. onCreateView inflates the layout, wires the repeat and cancel buttons and registers a
 * receiver for VkUploadTask.UPDATE. onActivityCreated binds the ListView and makes the first
 * refreshArray call, and every later update broadcast repeats that call. refreshArray loads the
 * entities off the main thread, then either builds the adapter or refills the existing adapter's
 * list in place. It also shows the error buttons when any entity carries an error message.
 * onDestroyView unregisters the receiver that onCreateView registered.
 */
package by.eltafen.android.vktalk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.task.VkUploadTask;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XFragment;
import by.eltafen.android.vktalk.adapter.UploadEntityAdapter;
import by.eltafen.android.vktalk.vk.upload.UploadService;

import java.util.Iterator;
import java.util.List;

public class UploadsViewerFragment extends XFragment {

	/**
	 * Null until the first refresh completes. Whether it is null decides if refreshArray shows the
	 * loading dialog and if it creates the adapter or refills it.
	 */
	private UploadEntityAdapter adapter;

	/**
	 * Set in onActivityCreated. onPostExecute sets the adapter on it, so the first refresh has to
	 * run after this assignment.
	 */
	private ListView listView;

	/**
	 * Each VkUploadTask.UPDATE broadcast reloads the list from the cache.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshArray();
		}
	};

	/**
	 * Shows the btnContainer view for true and removes it from the layout for false. It does
	 * nothing when the fragment has no view, for example when a refresh finishes after the view is
	 * destroyed.
	 */
	public void checkForAttachError(boolean isError) {
		View view = getView();
		if (view != null) {
			View btn = view.findViewById(R.id.btnContainer);
			if (isError) {
				btn.setVisibility(android.view.View.VISIBLE);
			} else {
				btn.setVisibility(android.view.View.GONE);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container no view is built, so neither the buttons nor the receiver are set
		// up.
		if (container == null) {
			Log.xd(this, "onCreateView container null");
			return null;
		}
		Log.xd(this, "onCreateView container");
		View view = inflater.inflate(R.layout.search_list_view, null);
		Button btnRepeat = (Button) view.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field once, so the null check and the loop use the same adapter.
                UploadEntityAdapter uploadEntityAdapter = adapter;
                if (uploadEntityAdapter != null) {
                    List<VkUploadEntity> list = uploadEntityAdapter.getList();
                    // Every listed entity is reset, including those that did not fail. The whole
                    // list is written back to the cache before the upload service is started.
                    for (VkUploadEntity vkUploadEntity : list) {
                        vkUploadEntity.setErrorMessage(null);
                        vkUploadEntity.setStateUpload(VkUploadEntity.StateUpload.NOT_STARTED);
                    }
                    ModelCacheManager.get(getContext()).putModelList(list);
                    uploadEntityAdapter.notifyDataSetChanged();
                }
                // Starts UploadService with the start action even when no adapter exists yet, then
                // hides the error buttons.
                Intent intent = new Intent(getContext(), UploadService.class);
                intent.setAction("by.eltafen.android.vk.ACTION_UPLOAD_START");
                getContext().startService(intent);
                checkForAttachError(false);
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Deletes every cached upload entity, not only the shown ones, then closes the
                // hosting activity.
                ModelCacheManager.get(getContext()).clearData(VkUploadEntity.MODEL_CREATOR);
                getActivity().finish();
            }
        });
		view.setVisibility(android.view.View.VISIBLE);
        View filter = view.findViewById(R.id.searchFilter);
        filter.setVisibility(View.GONE);
		getContext().registerReceiver(receiver, new IntentFilter(VkUploadTask.UPDATE));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The item click listener has an empty body, so tapping a row does nothing.
        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            }
        });
		refreshArray();
	}

	/**
	 * Reloads upload entities from the cache on a background task and pushes them into the list.
	 * It is called both from onActivityCreated and from the update receiver.
	 */
	private void refreshArray() {
        AsyncTask<String, Void, List<VkUploadEntity>> task = new AsyncTask<String, Void, List<VkUploadEntity>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Only the first load, before an adapter exists, shows the loading dialog. Later
                // refreshes update without it.
                if (adapter == null) {
                    showLoadingDialog();
                }
            }

            @Override
            protected List<VkUploadEntity> doInBackground(String... params) {
                ModelCacheManager dataBase = ModelCacheManager.get(getContext());
                // Entities are loaded in ascending DATE order, and those without a dialog are
                // dropped from the list. A null or empty result is returned unchanged.
                List<VkUploadEntity> modelList = (List<VkUploadEntity>) dataBase.getModelList(VkUploadEntity.MODEL_CREATOR, "DATE ASC", null, null);
                if (modelList != null && !modelList.isEmpty()) {
                    Iterator<VkUploadEntity> iterator = modelList.iterator();
                    while (iterator.hasNext()) {
                        VkUploadEntity vkUploadEntity = iterator.next();
                        if (vkUploadEntity.getDialog() == null) {
                            iterator.remove();
                        }
                    }
                    return modelList;
                }
                return modelList;
            }

            @Override
            protected void onPostExecute(List<VkUploadEntity> result) {
                super.onPostExecute(result);
                dismissLoadingDialog();
                Context context = getContext();
                // A fragment that is no longer attached has no context, so the result is dropped.
                // The dialog is dismissed before this check either way.
                if (context == null) {
                    return;
                }
                if (result != null) {
                    // One entity with a non-empty error message is enough to show btnContainer,
                    // and the loop stops at the first one. Nothing here hides the container when
                    // no entity has an error.
                    for (VkUploadEntity vkUploadEntity : result) {
                        if (!StringUtil.isEmpty(vkUploadEntity.getErrorMessage())) {
                            checkForAttachError(true);
                            break;
                        }
                    }
                    // On the first load the list is filtered again and wrapped in a new adapter.
                    // Later loads keep the adapter, replace the contents of the list that getList
                    // returns, and notify the adapter.
                    if (adapter == null) {
                        Iterator<VkUploadEntity> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            VkUploadEntity vkUploadEntity = iterator.next();
                            if (vkUploadEntity.getDialog() == null) {
                                iterator.remove();
                            }
                        }
                        adapter = new UploadEntityAdapter(getContext(), result);
                        listView.setAdapter(adapter);
                    } else {
                        List<VkUploadEntity> list = adapter.getList();
                        list.clear();
                        list.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A null list from the cache closes the activity, while an empty list still
                    // builds an empty adapter.
                    getActivity().finish();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // the executor is loaded by name so that API 11+ execution code stays out of older builds
            try {
                // If the executor class cannot be found or created, the stack trace is printed and
                // this refresh does not run. The single empty string parameter is ignored by
                // doInBackground.
                Class<?> aClass = Class.forName("by.eltafen.android.vk.support.TaskStringExecute");
                IExecute<String> executorInterface = (IExecute<String>) aClass.newInstance();
                if (executorInterface != null) {
                    executorInterface.execute(task, new String[]{""});
                }
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            task.execute("");
        }
	}
	
	/**
	 * Removes the entity from the cache and, once an adapter is attached, from the shown list.
	 */
	public void onDelete(VkUploadEntity entity) {
		ModelCacheManager.get(getContext()).remove(entity);
		if (listView != null && listView.getAdapter() != null) {
			((UploadEntityAdapter) listView.getAdapter()).remove(entity);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with onCreateView's registration, on the same context. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered. Any exception is
		// ignored here.
		try {
			getContext().unregisterReceiver(receiver);
		} catch (Exception e) {
			
		}
	}
}
