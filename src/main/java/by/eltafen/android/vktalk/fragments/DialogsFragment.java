/*
 * Shows the user's VK dialog list, either to open a dialog or, in pick mode, to return one as the
 * activity result. load starts a cached-list task and falls back to the server when it yields
 * nothing, while fullRefresh pulls the first server page and merges it into the adapter. applyUI
 * builds the list and its click, delete and search handlers, then after a short delay attaches a
 * Paginator that advances offset by SIZE per page. A broadcast receiver registered in
 * onActivityCreated and removed in onDestroy updates dialogs in place when new messages arrive,
 * and onResume refreshes again every time the fragment returns.
 */
package by.eltafen.android.vktalk.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.ComposeMessageActivity;
import by.eltafen.android.vktalk.DialogDetailActivity;
import by.eltafen.android.vktalk.ITaskCreatorNames;
import by.eltafen.android.vktalk.MainActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XLoadArrayListFragment;
import by.eltafen.android.vktalk.adapter.DialogAdapter;
import by.eltafen.android.vktalk.utils.DialogUtils;
import by.eltafen.android.vktalk.utils.HumanTimeUtil;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DialogsFragment extends XLoadArrayListFragment<Dialog> {

    /**
     * Extra key under which the chosen Dialog is put into the result intent in pick mode.
     */
    public static String INTENT_PICK_DIALOG = "pick_dialog";

    /**
     * Adapter for the full dialog list; created by applyUI or handleNewDialog and reused by
     * fullRefresh, delete, search reset and new-message updates.
     */
    private DialogAdapter adapter;
    /**
     * Adapter for search results, created on the first result and then refilled in place; it
     * replaces adapter on the list while a query is entered.
     */
    private DialogAdapter searchAdapter;
    /**
     * Dialog most recently opened in DialogDetailActivity.
     */
    private Dialog currentDialog;

    /**
     * Set from the "pick" argument in load; makes an item click return the dialog to the caller
     * instead of opening it.
     */
    private boolean isPick = false;

    /**
     * Number of dialogs per page, passed to the cached-list task and used as the paging step.
     */
    private static final int SIZE = 25;

    /**
     * Start index of the current page; the Paginator raises it by SIZE before each next-page
     * fetch, while fullRefresh always requests index 0.
     */
    private int offset = 0;

    @Override
    public int getFragmentLayout() {
        return R.layout.dialogs_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The action is the package name plus ".NEW_MESSAGE", so only broadcasts with that exact
        // action reach the receiver; onDestroy unregisters it.
        getContext().registerReceiver(receiver, new IntentFilter(getContext().getPackageName() + ".NEW_MESSAGE"));
    }

    @Override
    public void load() {
        if (getArguments() != null) {
            Boolean pick = getArguments().getBoolean("pick");
            if (pick != null && pick) {
                isPick = true;
                // Pick mode hides the view with id ab.
                getView().findViewById(R.id.ab).setVisibility(View.GONE);
            }
        }
        // Starts a cached-list task for Dialog models with page size SIZE and the current offset.
        new CachedListTask<Dialog>(this, Dialog.MODEL_CREATOR, true, SIZE, offset) {

            @Override
            public void success(List<Dialog> result) {
                // An empty cache result means nothing can be shown yet, so the page at the current
                // offset is fetched from the server with this fragment as the result handler;
                // otherwise the cached list goes to the fragment's own success handler and
                // fullRefresh fetches server data to merge in.
                if (result == null || result.isEmpty()) {
                    VkClient.getInstance().getDialogs(DialogsFragment.this.offset, true, DialogsFragment.this, DialogsFragment.this);
                } else {
                    fullRefresh();
                    DialogsFragment.this.success(result);
                }
            }

            @Override
            protected void convertList(List<Dialog> modelList) {
                if (modelList != null) {
                    // Sorts by Dialog's natural ordering before the list is delivered.
                    Collections.sort(modelList);
                }
            }

            @Override
            public String getSortColumn() {
                return "getDate desc";
            }
        }.start();
    }

    /**
     * Fetches the first server page (offset 0). With an adapter already present, the dialogs are
     * merged into its list by DialogUtils.addAll and the callback redraws and hides the empty
     * view; without one, an empty result shows the empty message and a non-empty one builds the
     * list through applyUI.
     */
    private void fullRefresh() {
        VkClient.getInstance().getDialogs(0, false, DialogsFragment.this, new ISuccess<List<Dialog>>() {
            @Override
            public void success(final List<Dialog> dialogs) {
                if (adapter != null) {
                    DialogUtils.addAll(adapter.getList(), dialogs, new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            hideEmptyView();
                        }
                    });
                } else if (dialogs == null || dialogs.isEmpty()) {
                    showEmptyView(R.string.dialogs_empty);
                } else {
                    applyUI(dialogs);
                }
            }
        });
    }

    @Override
    public void applyUI(List<Dialog> list) {
        // Empty input shows the empty message and leaves the list untouched.
        if (list == null || list.isEmpty()) {
            showEmptyView(R.string.dialogs_empty);
            return;
        }
        hideEmptyView();
        // No context means the fragment is no longer attached, so no adapter or listeners are
        // built.
        if (getContext() == null) {
            return;
        }
        adapter = new DialogAdapter(getContext(), list);
        final ListView listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Dialog dialog = (Dialog) parent.getItemAtPosition(position);
                // In pick mode the dialog is set under INTENT_PICK_DIALOG as the host activity's
                // OK result and that activity finishes; otherwise it is opened in
                // DialogDetailActivity under the "DIALOG" extra.
                if (isPick) {
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_PICK_DIALOG, dialog);
                    ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
                    ((Activity) getContext()).finish();
                } else {
                    Intent intent = new Intent(getContext(),
                            DialogDetailActivity.class);
                    currentDialog = dialog;
                    intent.putExtra("DIALOG", currentDialog);
                    startActivity(intent);
                }

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing is removed locally until the server confirms the delete. Returning true
                // consumes the long press, so no item click follows.
                final Dialog d = (Dialog) parent.getItemAtPosition(position);
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle(R.string.confirm);
                alert.setMessage(R.string.dialog_remove_description);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        VkClient.getInstance().deleteDialog(d, DialogsFragment.this, new ISuccess<JSONObject>() {
                            @Override
                            public void success(JSONObject object) {
                                // Runs only after the server call succeeds; the dialog leaves the
                                // cache and the adapter, and an emptied list switches to the empty
                                // message.
                                ModelCacheManager.get(getContext()).remove(d);
                                adapter.remove(d);
                                adapter.notifyDataSetChanged();
                                List<Dialog> list = adapter.getList();
                                if (list == null || list.isEmpty()) {
                                    showEmptyView(R.string.dialogs_empty);
                                }
                            }
                        });
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                // An exception from showing the confirmation is swallowed, so the long press then
                // simply shows nothing.
                try {
                    alert.create().show();
                } catch (Exception e) {

                }
                return true;
            }
        });
        ((EditText) getView().findViewById(R.id.searchFilter)).addTextChangedListener(new TextWatcher() {

            // Latest text in the search box, used to drop responses for older queries.
            private String currentValue;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                currentValue = value;
                if (!StringUtil.isEmpty(value)) {
                    VkClient.getInstance().getSearchDialogs(value, true, DialogsFragment.this, new VkClient.SearchSuccess<List<Dialog>>(value) {

                        @Override
                        public void success(String value, List<Dialog> result) {
                            // Responses can arrive out of order: if "ab" is typed and then "abc",
                            // a late reply for "ab" finds currentValue equal to "abc" and is
                            // ignored, so only the newest query fills the list.
                            if (!value.equals(currentValue)) {
                                return;
                            }
                            // A null result becomes an empty list, so the search adapter is
                            // cleared rather than left showing old matches.
                            if (result == null) {
                                result = new ArrayList<Dialog>();
                            }
                            if (searchAdapter == null) {
                                if (getContext() == null) {
                                    return;
                                }
                                searchAdapter = new DialogAdapter(getContext(), result);
                            } else {
                                searchAdapter.getList().clear();
                                if (result != null) {
                                    searchAdapter.getList().addAll(result);
                                }
                            }
                            searchAdapter.notifyDataSetChanged();
                            try {
                                // The search adapter replaces the main adapter on the list;
                                // clearing the text puts the main adapter back.
                                getListView().setAdapter(searchAdapter);
                            } catch (IllegalStateException e) {
                            }
                        }

                    });
                } else {
                    // An empty query restores the full list, if one has been built.
                    if (adapter != null) {
                        getListView().setAdapter(adapter);
                    }
                }

            }
        });
        ((EditText) getView().findViewById(R.id.searchFilter)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter key-down is consumed and only logged, so it neither inserts a line nor
                // reaches any other handler.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    Log.i("event", "captured");
                    return true;
                }
                return false;
            }
        });
        // After 200 ms the adapter is attached to the list with a fade-in, and a Paginator is
        // created whose overrides below fetch later pages by offset.
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                Context context = getContext();
                listView.setAdapter(adapter);

                if (context != null) {
                    listView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
                }
                new Paginator<Dialog>(DialogsFragment.this, listView, adapter) {
                    @Override
                    public String nextPage() {
                        // Each next page moves offset forward by SIZE, for example 0 to 25 to 50;
                        // the returned page item is empty because load reads offset directly.
                        DialogsFragment.this.offset = DialogsFragment.this.offset + SIZE;
                        return "";
                    }

                    @Override
                    public BaseModel.ICreator<Dialog> getModelCreator() {
                        return Dialog.MODEL_CREATOR;
                    }

                    @Override
                    public void load(String pageItem) {

                        // Fetches the page at the updated offset and passes it to updateAdapter.
                        VkClient.getInstance().getDialogs(DialogsFragment.this.offset, false, DialogsFragment.this, new ISuccess<List<Dialog>>() {
                            @Override
                            public void success(List<Dialog> object) {
                                updateAdapter(object);
                            }
                        });
                    }

                    @Override
                    public void addToList(List<Dialog> list, List<Dialog> add) {
                        // New pages are merged with DialogUtils.addAll, with no callback.
                        DialogUtils.addAll(list, add, null);
                    }
                };
            }
        }, 200);


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered makes Android throw
        // IllegalArgumentException, which is ignored here.
        if (receiver != null) {
            try {
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment reloads the first page, so dialogs changed while away are
        // merged in.
        fullRefresh();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carrying an "items" list is handled as a batch; only when that list is
            // absent is the single "item" message used.
            Message message = intent.getParcelableExtra("item");
            List<Message> messages = intent.getParcelableArrayListExtra("items");
            if (messages != null) {
                onNewMessages(messages);
            } else {
                onNewMessage(message);
            }
        }

    };

    public void onNewMessages(List<Message> messages) {
        // Null or empty lists are ignored; each message otherwise goes through onNewMessage in
        // order.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        for (Message message : messages) {
            onNewMessage(message);
        }
    }

    public void onNewMessage(final Message message) {
        final Dialog d;
        // Finds the shown dialog whose getCacheChat equals the message's; the first match wins.
        List<Dialog> list = getList();
        Dialog temp = null;
        if (list != null) {
            for (Dialog dialog : list) {
                if (message.getCacheChat().equals(dialog.getCacheChat())) {
                    temp = dialog;
                    break;
                }
            }
        }
        // A message for a dialog not in the list triggers fullRefresh instead of a single-dialog
        // update.
        if (temp == null) {
            fullRefresh();
            return;
        } else {
            d = temp;
        }
        // Requests the newest message of the matched dialog and copies its body, date,
        // attachments, geo and forwarded messages into the dialog, setting read state 0 and out 0.
        VkClient.getInstance().getMessagesScript(false, 0, d, 1, false, this, new ISuccess<List<Message>>() {

            @Override
            public void success(List<Message> messages) {
                if (messages != null && !messages.isEmpty()) {
                    Message mess = messages.get(0);
                    UserItem userItem = mess.getUser();
                    // The sender is copied into the dialog only when getChatActiveUsers is not
                    // null.
                    if (d.getChatActiveUsers() != null) {
                        d.setUser(userItem);
                    }
                    d.setBody(mess.getBody());
                    d.setDate(mess.getDate());
                    d.setAttachments(mess.getAttachments());
                    d.setGeo(mess.getGeo());
                    d.setFwdMessages(mess.getFwdMessages());
                    // Message dates are in seconds and Date takes milliseconds, so 1,400,000,000
                    // becomes 1,400,000,000,000 ms.
                    d.setDateString(HumanTimeUtil.humanFriendlyDateVkStyle(new Date(mess.getDate() * 1000L)));
                    d.setReadState(0);
                    d.setOut(0);
                    DialogUtils.convertDialog(d, getContext());
                    // The updated dialog is saved to the cache, the list is re-sorted with its new
                    // data, and the adapter is redrawn if one exists.
                    ModelCacheManager.get(getContext()).putModel(d);
                    Collections.sort(getList());
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from message composition is handled here; anything else goes to the
        // base class.
        if (requestCode == MainActivity.REQUEST_CODE_COMPOSE_MESSAGE && resultCode == Activity.RESULT_OK) {
            Dialog dialog = data.getParcelableExtra(ComposeMessageActivity.INTENT_RESULT);
            handleNewDialog(dialog);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handleNewDialog(Dialog dialog) {
        if (adapter != null) {
            List<Dialog> list = adapter.getList();
            // A dialog equal to the new one is removed before it is added again, so the list holds
            // one entry for it, now carrying the new data.
            if (list.contains(dialog)) {
                list.remove(list.indexOf(dialog));
            }
            list.add(dialog);
            adapter.notifyDataSetChanged();
        } else {
            // With no adapter yet, a single-item list is built and attached directly.
            List<Dialog> list = new ArrayList<Dialog>();
            list.add(dialog);
            adapter = new DialogAdapter(getContext(), list);
            getListView().setAdapter(adapter);

        }
        // Sorting puts the new dialog in its place before DialogDetailActivity opens it with
        // request code 0.
        Collections.sort(adapter.getList());
        Intent intent = new Intent(getContext(), DialogDetailActivity.class);
        currentDialog = dialog;
        intent.putExtra("DIALOG", currentDialog);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        // With no connection, search tasks are restarted at once and dialog-list tasks are
        // restarted only if a list adapter already exists; every other case falls through to the
        // base handling.
        String taskName = taskCreator.getName();
        if (taskName != null) {
            if (taskName.equals(ITaskCreatorNames.DIALOG_SEARCH)) {
                taskCreator.start();
                return;
            } else if (taskName.equals(ITaskCreatorNames.GET_DIALOGS)) {
                if (adapter != null) {
                    taskCreator.start();
                    return;
                }
            }
        }
        super.onNoConnection(taskCreator);
    }

}
