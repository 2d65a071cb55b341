/*
 * Binds contact rows with contact_item_layout by giving the shared contacts adapter this app's
 * layout, view ids and placeholder drawable. Every getter returns a fixed resource, so the
 * superclass owns all binding logic and reads its views through these ids.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;

import by.eltafen.android.vk.contacts.adapter.ContactsAbstractAdapter;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.R;

import java.util.List;

public class ContactsAdapter extends ContactsAbstractAdapter {

    /**
     * Variant that passes a contact filter to the superclass. The other constructor passes a
     * removal flag in its place.
     */
    public ContactsAdapter(Context c, List<UserItem> pList, boolean isGroup, ContactsAbstractListView.Filter contactFilter) {
        super(R.layout.contact_item_layout, c, pList, isGroup, contactFilter);
    }

    public ContactsAdapter(Context c, List<UserItem> pList, boolean isGroup, boolean isRemove) {
        super(R.layout.contact_item_layout, c, pList, isGroup, isRemove);
    }

    @Override
    public int getDeleteMemberResourceId() {
        return R.id.deleteMember;
    }

    @Override
    public int getAddToFriendLoadingId() {
        return R.id.addToFriendLoading;
    }

    @Override
    public int getAddToFriendResourceId() {
        return R.id.addToFriend;
    }

    @Override
    public int getFirstCharacterResourceId() {
        return R.id.firstCharacter;
    }

    @Override
    public int getOnlineResourceId() {
        return R.id.isOnline;
    }

    @Override
    public int getLabelResourceId() {
        return R.id.label;
    }

    @Override
    public int getPlaceHolderDrawableId() {
        // Drawable the superclass can show when a contact has no loaded photo.
        return R.drawable.ph;
    }

    @Override
    public int getIconResourceId() {
        return R.id.icon;
    }

}
