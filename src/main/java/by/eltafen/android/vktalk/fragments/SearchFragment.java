/*
 * Shows a list of suggested users from a search-screen load, with a header text box that runs a
 * user search on every edit and writes the results into the same adapter. Clearing the box puts
 * the suggestions from the last load back. A counter broadcast removes the leading requests group
 * from the list once the "tab_search" count drops to zero. Tapping a row opens ProfileActivity
 * with request code 0, and onActivityResult then marks that user as added or removes it. The
 * receiver is registered in onActivityCreated and unregistered in onDestroy.
 */
package by.eltafen.android.vktalk.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.ProfileActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XLoadArrayListFragment;
import by.eltafen.android.vktalk.adapter.ContactsAdapter;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SearchFragment extends XLoadArrayListFragment<UserItem> {

    /**
     * Shared by applyUI, the search callbacks, the counter receiver and the friend-add callback;
     * applyUI replaces it on every non-empty load.
     */
    private ContactsAdapter adapter;
    private View headerView;
    private IntentFilter mCounterFilter = new IntentFilter(UpdateReceiver.RECEIVE_COUNTER);
    /**
     * A separate copy of the last loaded list, kept apart from the list given to the adapter, so
     * it can be restored when the filter text is emptied.
     */
    private List<UserItem> suggestionsList;
    /**
     * Reused across searches: the first non-null result list is adopted as is, and later results
     * are copied into it after a clear.
     */
    private List<UserItem> searchList;
    /**
     * The user whose profile was opened last; onActivityResult reads it and then resets it to
     * null.
     */
    private UserItem currentItem;

    public SearchFragment(){
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.search_list;
    }

    /**
     * Runs on the main thread for each RECEIVE_COUNTER broadcast while registered, and only acts
     * when the pending-request count is zero.
     */
    private BroadcastReceiver mCounterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDetached()){
                return;
            }
            // A missing extra reads as 0, so it is handled the same as "no pending requests".
            int requestCounter = intent.getIntExtra("tab_search", 0);
            if (requestCounter == 0){
                if (adapter == null){
                    return;
                }
                // no pending requests left: drop the requests group and its ungrouped items
                List<UserItem> list = adapter.getList();
                // Only a leading run is removed. Items in the requests group go first, then the
                // null-group items after them; the walk stops at the first item with another
                // group. Example: [requests, requests, null, "Friends"] loses its first three
                // items and stops at "Friends". If the first item has another group, or is a
                // null-group item seen before any request, nothing is removed and no refresh
                // happens.
                boolean newRequest = false;
                String groupRequst = getString(R.string.requests);
                Iterator<UserItem> iterator = list.iterator();
                while (iterator.hasNext()){
                    UserItem userItem = iterator.next();
                    if (groupRequst.equals(userItem.getGroupName())){
                        newRequest = true;
                        iterator.remove();
                    } else {
                        if (userItem.getGroupName() != null || !newRequest){
                            break;
                        }
                        iterator.remove();
                    }
                }
                if (newRequest) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void load() {
        VkClient.getInstance().getSearchScreen(this, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getContext() != null){
            // Registration is skipped when no context is attached, so no broadcasts arrive in that
            // case.
            getContext().registerReceiver(mCounterReceiver, mCounterFilter);
        }
    }

    @Override
    public void applyUI(List<UserItem> list) {
        // A null or empty load leaves the previous suggestions, header and adapter untouched.
        if (list == null || list.isEmpty()){
            return;
        }
        suggestionsList = new ArrayList<UserItem>();
        suggestionsList.addAll(list);
        final ListView listView = (ListView) getView().findViewById(android.R.id.list);
        // The header and its listeners are created once per list view; later loads only replace
        // the adapter. The header is added before setAdapter because older ListView versions
        // reject headers added after an adapter is set.
        if (listView.getHeaderViewsCount() == 0){
            headerView = View.inflate(getContext(), R.layout.search_screen_header, null);
            listView.addHeaderView(headerView);
            final EditText editText = (EditText) headerView.findViewById(R.id.searchFilter);
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter key-down presses are consumed here and only logged, so Enter does not
                    // reach the EditText; searching happens from text changes alone.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        Log.i("event", "captured");
                        return true;
                    }
                    return false;
                }
            });
            editText.addTextChangedListener(new TextWatcher() {

                // Holds the latest text so that responses for older queries can be recognised and
                // dropped.
                private String currentValue;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String value = s.toString();
                    currentValue = value;
                    if (!StringUtil.isEmpty(value)) {
                        // Asks for 10 results starting at offset 0. SearchSuccess carries the
                        // query it was created with and hands it back as searchValue.
                        VkClient.getInstance().getUserSearch(currentValue, 10, 0, true, SearchFragment.this, new VkClient.SearchSuccess<List<UserItem>>(value) {
                            @Override
                            public void success(String searchValue, List<UserItem> result) {
                                // Example: typing "an" then "ann" sends two requests. If the reply
                                // for "an" arrives last, it is ignored because currentValue is
                                // already "ann".
                                if (searchValue.equals(currentValue)){
                                    if (searchList == null){
                                        if (result == null){
                                            searchList = new ArrayList<UserItem>();
                                        } else {
                                            searchList = result;
                                        }
                                    } else {
                                        searchList.clear();
                                        if (result != null) {
                                            searchList.addAll(result);
                                        }
                                    }
                                    if (SearchFragment.this.adapter == null) {
                                        SearchFragment.this.adapter = new ContactsAdapter(getContext(), searchList, true, null);
                                    } else {
                                        // The adapter's own list is refilled in place rather than
                                        // being replaced, and is then redrawn once below.
                                        SearchFragment.this.adapter.clear();
                                        SearchFragment.this.adapter.getList().addAll(searchList);
                                    }
                                    SearchFragment.this.adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else if (SearchFragment.this.adapter != null){
                        SearchFragment.this.adapter.clear();
                        List<UserItem> list = SearchFragment.this.adapter.getList();
                        if (list != null){
                            list.addAll(suggestionsList);
                        }
                        SearchFragment.this.adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // Each load builds a new adapter around the loaded list, so any search results on screen
        // are replaced by the suggestions.
        adapter = new ContactsAdapter(getContext(), list, true, null);
        listView.setAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The ListView is asked for the item rather than the adapter, so the header row's offset
        // in position is taken into account.
        final UserItem user = (UserItem) l.getItemAtPosition(position);
        currentItem = user;
        user.setSearchResult(true);
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("USER", user);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(intent, 0);

    }

    /**
     * The click target's tag must hold the UserItem. Setting startToAction before the request lets
     * the adapter show the row as in progress until the callback clears it.
     */
    public void onAddToFriend(View view){
        final UserItem userItem = (UserItem) view.getTag();
        userItem.setStartToAction(true);
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
        VkClient.getInstance().friendAdd(userItem, this, new ISuccess<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                userItem.setAddedToFriend(true);
                userItem.setStartToAction(false);
                adapter.notifyDataSetChanged();
                // After a successful add, the users update is switched to a periodic refresh due
                // PERIOD_TO_UPDATE from now, and then rescheduled.
                PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_REFRESH_OF_PERIOD);
                PreferencesUtil.setUsersUpdateWaitingTime(System.currentTimeMillis() + UpdateReceiver.PERIOD_TO_UPDATE);
                UpdateReceiver.schedule();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0){
            if (currentItem != null){
                // RESULT_OK marks the user as added, RESULT_CANCELED leaves the item as it was,
                // and any other result code removes it from the list.
                if (resultCode == Activity.RESULT_OK){
                    currentItem.setAddedToFriend(true);
                    currentItem.setStartToAction(false);
                } else if (resultCode != Activity.RESULT_CANCELED){
                    getList().remove(currentItem);
                }
                currentItem = null;
                adapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(mCounterReceiver);
    }
}
