/*
 * init fills each recycled row from its UserItem through the subclass's view ids, and getView then
 * sets the section header by comparing a row's section with the row above it. The filter always
 * searches the copy of the users taken at construction and writes its matches back into the
 * adapter's live list, so a later, shorter search text can widen the list again. Action state
 * lives on each UserItem, so callers change it there and redraw to switch a row between button and
 * spinner.
 */
package by.eltafen.android.vk.contacts.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of users: photo, name, online mark and a section header (the group name with isGroup, else
 * the first letter) over the first row of each section. isGroup adds an add-to-friend button,
 * isRemove a delete-member button, each tagged with its user, with a spinner while its action
 * runs. Its filter narrows the rows to the users whose name contains the text (online ones only
 * with Filter.ONLINE). The app gives the ids of its row layout.
 */
public abstract class ContactsAbstractAdapter extends AbstractAdapterWithViewHolder<UserItem> {

    /**
     * Selects group-name sections and shows the add-to-friend button.
     */
    private final boolean isGroup;

    /**
     * Shows the delete-member button and hides every section header.
     */
    private final boolean isRemove;

    /**
     * Null from the isRemove constructor, which therefore never limits rows to online users.
     */
    private final ContactsAbstractListView.Filter contactFilter;

    /**
     * Kept apart from the list the adapter shows; it is empty when no list was given, so filtering
     * then finds nothing.
     */
    private final List<UserItem> allUsers;

    private Filter nameFilter;

    public ContactsAbstractAdapter(int layoutResId, Context context, List<UserItem> list, boolean isGroup, ContactsAbstractListView.Filter contactFilter) {
        this(layoutResId, context, list, isGroup, false, contactFilter);
    }

    public ContactsAbstractAdapter(int layoutResId, Context context, List<UserItem> list, boolean isGroup, boolean isRemove) {
        this(layoutResId, context, list, isGroup, isRemove, null);
    }

    private ContactsAbstractAdapter(int layoutResId, Context context, List<UserItem> list, boolean isGroup, boolean isRemove, ContactsAbstractListView.Filter contactFilter) {
        super(context, layoutResId, list);
        this.isGroup = isGroup;
        this.isRemove = isRemove;
        this.contactFilter = contactFilter;
        allUsers = list == null ? new ArrayList<UserItem>() : new ArrayList<UserItem>(list);
    }

    public abstract int getDeleteMemberResourceId();

    public abstract int getAddToFriendLoadingId();

    public abstract int getAddToFriendResourceId();

    public abstract int getFirstCharacterResourceId();

    public abstract int getOnlineResourceId();

    public abstract int getLabelResourceId();

    public abstract int getPlaceHolderDrawableId();

    public abstract int getIconResourceId();

    @Override
    public void init(ViewHolder holder, UserItem item) {
        if (item == null) {
            return;
        }
        ImageView icon = (ImageView) holder.findViewById(getIconResourceId());
        // Any bind result other than OK leaves the placeholder in the icon.
        if (ImageLoader.get(getContext()).bind(this, icon, item.getPhoto()) != ImageLoader.BindResult.OK) {
            icon.setImageResource(getPlaceHolderDrawableId());
        }
        ((TextView) holder.findViewById(getLabelResourceId())).setText(item.getName());
        // INVISIBLE rather than GONE keeps the mark's space, so online and offline rows share one
        // layout.
        holder.findViewById(getOnlineResourceId()).setVisibility(item.getOnline() ? View.VISIBLE : View.INVISIBLE);
        // Idle means no action started and none finished; e.g. a user with start_to_action set and
        // isGroup true gets an invisible button and a visible spinner.
        boolean idle = !item.isStartToAction() && !item.isCompleteAction();
        bindAction(holder.findViewById(getAddToFriendResourceId()), isGroup, idle, item);
        bindAction(holder.findViewById(getDeleteMemberResourceId()), isRemove, idle, item);
        holder.findViewById(getAddToFriendLoadingId()).setVisibility((isGroup || isRemove) && item.isStartToAction() ? View.VISIBLE : View.GONE);
    }

    private static void bindAction(View button, boolean shown, boolean idle, UserItem item) {
        // The tag is set even on a hidden button, so a click handler can read the row's user from
        // the view.
        button.setTag(item);
        // Not shown gives GONE; shown and idle gives VISIBLE; shown but started or done gives
        // INVISIBLE, keeping its space.
        button.setVisibility(!shown ? View.GONE : idle ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        String section = sectionOf(getItem(position));
        TextView header = (TextView) view.findViewById(getFirstCharacterResourceId());
        // For sections A, A, B the header shows at positions 0 and 2 only, since position 1
        // matches the row above.
        boolean first = position == 0 || !section.equals(sectionOf(getItem(position - 1)));
        header.setText(section);
        header.setVisibility(!isRemove && section.length() > 0 && first ? View.VISIBLE : View.GONE);
        return view;
    }

    private String sectionOf(UserItem item) {
        // A null item or null section becomes the empty string, which never shows a header.
        String section = item == null ? null : isGroup ? item.getGroupName() : item.getFirstCharacter();
        return section == null ? "" : section;
    }

    @Override
    public Filter getFilter() {
        if (nameFilter == null) {
            nameFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null or empty constraint becomes "", which every name contains, so
                    // clearing the text brings back all users (online ones only with ONLINE).
                    String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                    List<UserItem> found = new ArrayList<UserItem>();
                    for (UserItem user : allUsers) {
                        if ((contactFilter != ContactsAbstractListView.Filter.ONLINE || user.getOnline()) && user.getName().toLowerCase().contains(text)) {
                            found.add(user);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter delivers results on the UI thread, where replacing the shown list and
                    // notifying is allowed.
                    getList().clear();
                    getList().addAll((List<UserItem>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return nameFilter;
    }
}
