/*
 * An abstract friends list. setUp connects a search field to the adapter's filter and starts load.
 * load reads friends from the model cache; when the cache returns null it falls back to a
 * friends.get request that also caches the result. show keeps everyone or only online users, sorts
 * them by name and builds the subclass's adapter. It then reapplies the current search, whose
 * completion toggles the empty text. Depending on isForCall, a tap goes to onUserItemClick, to a
 * picked-listener or back to the host Activity as a result.
 */
package by.eltafen.android.vk.contacts.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vk.common.view.DelegateListView;
import by.eltafen.android.vk.contacts.adapter.ContactsAbstractAdapter;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkContactsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The friends list: the cached friends (loaded from VK when none are cached), all or only those
 * online, sorted by name and narrowed by the search box, with an empty text. A tap picks the user
 * (isForCall: the picked-listener gets it, or the host Activity finishes with it as "USER") or
 * goes to onUserItemClick. notifyDataSetChanged() reloads from the cache.
 */
public abstract class ContactsAbstractListView extends DelegateListView implements DelegateListView.INotifyDataSetChanged {

    /** Which friends are listed. */
    public enum Filter {
        ALL, ONLINE
    }

    /**
     * Stays ALL, and isForCall stays false, for the three inflater constructors. Only the
     * five-argument constructor sets both.
     */
    private Filter filter = Filter.ALL;

    private boolean isForCall;

    /**
     * Either the caller's field or the layout's own search view. When neither exists, searches use
     * the empty string.
     */
    private EditText searchEditText;

    private ViewGroup container;

    private ISuccess<UserItem> userPickedListener;

    private ContactsAbstractAdapter adapter;

    public ContactsAbstractListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp();
    }

    public ContactsAbstractListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public ContactsAbstractListView(Context context) {
        super(context);
        setUp();
    }

    public ContactsAbstractListView(Context context, Filter filter, boolean isForCall) {
        this(context, filter, isForCall, null, null);
    }

    /**
     * With searchEditText the list is searched from that field instead of its own, and container
     * (if given) is shown when text is typed there.
     */
    public ContactsAbstractListView(Context context, Filter filter, boolean isForCall, EditText searchEditText, ViewGroup container) {
        // These fields must be set before setUp runs: setUp chooses between the given and the
        // layout's search field, and it starts the load that filter governs.
        super(context);
        this.filter = filter;
        this.isForCall = isForCall;
        this.searchEditText = searchEditText;
        this.container = container;
        setUp();
    }

    private void setUp() {
        // Looked up even when an external field is given, so the layout's own search box can be
        // hidden instead of showing two.
        View ownSearch = getRoot().findViewById(getSearchFilterId());
        if (searchEditText == null) {
            searchEditText = (EditText) ownSearch;
        } else if (ownSearch != null) {
            ownSearch.setVisibility(View.GONE);
        }
        if (searchEditText != null) {
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Nothing in this view hides the container again, so clearing the text leaves
                    // it visible.
                    if (container != null && s.length() > 0) {
                        container.setVisibility(View.VISIBLE);
                    }
                    applySearch();
                }
            });
        }
        load();
    }

    public abstract int getSearchFilterId();

    public abstract int getEmptyViewId();

    public abstract void onUserItemClick(UserItem userItem);

    public abstract int getEmptyContactsOnlineStringResource();

    public abstract int getEmptyContactStringResource();

    public abstract ContactsAbstractAdapter createAdapter(List<UserItem> contacts);

    public Filter getFilter() {
        return filter;
    }

    public void setUserPickedListener(ISuccess<UserItem> userPickedListener) {
        this.userPickedListener = userPickedListener;
    }

    @Override
    public void load() {
        // A null result counts as an empty cache. It triggers the network fetch with caching on,
        // so a later load can be served from the cache.
        new CachedListTask<UserItem>(this, UserItem.MODEL_CREATOR, true, 0, 0) {
            @Override
            public void success(List<UserItem> result) {
                if (result != null) {
                    show(result);
                } else {
                    VkContactsProvider.getInstance().getFriends(ContactsAbstractListView.this, new ISuccess<List<UserItem>>() {
                        @Override
                        public void success(List<UserItem> friends) {
                            show(friends);
                        }
                    }, true);
                }
            }
        }.start();
    }

    private void show(List<UserItem> friends) {
        List<UserItem> contacts = new ArrayList<UserItem>();
        if (friends != null) {
            for (UserItem user : friends) {
                // With ONLINE a user stays only when getOnline() is true; ALL keeps everyone. A
                // null friends list gives an empty list, which leads to the empty text.
                if (filter != Filter.ONLINE || user.getOnline()) {
                    contacts.add(user);
                }
            }
        }
        Collections.sort(contacts, new Comparator<UserItem>() {
            @Override
            public int compare(UserItem first, UserItem second) {
                // A case-insensitive comparison puts "anna" before "Boris", whereas a plain
                // compareTo would put her after, because 'a' sorts above 'B'.
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });
        // Every load builds a new adapter. The typed search lives only in searchEditText and is
        // reapplied on the next line.
        adapter = createAdapter(contacts);
        getListView().setAdapter(adapter);
        applySearch();
    }

    private void applySearch() {
        if (adapter != null) {
            // The adapter filter reports back asynchronously, and the empty view is updated in the
            // callback with the visible count. For example, a search matching 0 of 40 friends
            // shows it.
            adapter.getFilter().filter(searchEditText == null ? "" : searchEditText.getText().toString(), new android.widget.Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    TextView emptyView = (TextView) getRoot().findViewById(getEmptyViewId());
                    if (emptyView != null) {
                        emptyView.setText(filter == Filter.ONLINE ? getEmptyContactsOnlineStringResource() : getEmptyContactStringResource());
                        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /** Reloads the friends from the cache. */
    @Override
    public void notifyDataSetChanged() {
        load();
    }

    @Override
    public void onRefresh() {
        load();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserItem user = (UserItem) parent.getItemAtPosition(position);
        if (user == null) {
            return;
        }
        // A non-picking tap goes to the subclass. A picking tap goes to the listener when one is
        // set. Otherwise, when the host is an Activity, the user is returned as the "USER" extra
        // with RESULT_OK and the Activity closes. A picking tap with no listener outside an
        // Activity does nothing.
        if (!isForCall) {
            onUserItemClick(user);
        } else if (userPickedListener != null) {
            userPickedListener.success(user);
        } else if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("USER", user));
            activity.finish();
        }
    }
}
