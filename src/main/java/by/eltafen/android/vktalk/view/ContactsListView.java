/*
 * Binds the shared ContactsAbstractListView to this app: it returns the app's layout, view ids and
 * empty-state strings, and builds a ContactsAdapter over the contacts using the view's current
 * filter. Tapping a contact opens DialogDetailActivity for a new dialog with that user. Every
 * constructor only passes its arguments to the base class.
 */
package by.eltafen.android.vktalk.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import by.eltafen.android.vk.contacts.adapter.ContactsAbstractAdapter;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.DialogDetailActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.adapter.ContactsAdapter;

import java.util.List;

public class ContactsListView extends ContactsAbstractListView {

    public ContactsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsListView(Context context) {
        super(context);
    }

    public ContactsListView(Context context, Filter filter, boolean isForCall) {
        super(context, filter, isForCall);
    }
    
    public ContactsListView(Context context, Filter filter, boolean isForCall, EditText searchEditText, ViewGroup root) {
        super(context, filter, isForCall, searchEditText, root);
    }

    /**
     * These overrides return this app's resources for the hooks the base class declares.
     */
    @Override
    public int getLoadingId() {
    	return R.id.loading; 

    }
    
    @Override
    public int getSearchFilterId() {
    	return R.id.searchFilter;
    }

    @Override
    public int getLayoutId() {
    	return R.layout.pull_to_refresh_list_view;
    }
    
    @Override
    public int getEmptyViewId() {
    	return R.id.emptyView;
    }
    
    @Override
    public void onUserItemClick(final UserItem userItem) {
        // The dialog is new and has only the user and its uid set.
        final Dialog dialog = new Dialog();
        dialog.setUser(userItem);
        dialog.setUid(userItem.getUid());
        Intent intent = new Intent(getContext(), DialogDetailActivity.class);
        // DialogDetailActivity has to read the dialog back under the same "DIALOG" key.
        intent.putExtra("DIALOG", dialog);
        getContext().startActivity(intent);
    }

	@Override
	public int getEmptyContactsOnlineStringResource() {
		return R.string.empty_contacts_online;
	}

	@Override
	public int getEmptyContactStringResource() {
		return R.string.empty_contacts;
	}

	@Override
	public ContactsAbstractAdapter createAdapter(List<UserItem> contacts) {
		// Each call builds a new adapter over the given contacts with the filter the view holds at
		// that moment, passing false as ContactsAutoComplete does.
		return new ContactsAdapter(getContext(), contacts, false, getFilter());
	}
}
