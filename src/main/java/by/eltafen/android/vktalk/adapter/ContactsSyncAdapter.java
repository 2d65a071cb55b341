/*
 * Binds address-book contacts matched to user accounts into contact_item_layout rows. Each row
 * shows a photo, names, an online mark and an optional section header. The isGroup and isRemove
 * flags, fixed at construction, add an add-to-friend or delete-member button. Both buttons share
 * one progress view that follows each item's action state. getFilter builds one name filter on
 * first use that sorts by contact name.
 */
package by.eltafen.android.vktalk.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.adapter.NameAdapterFilter;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vktalk.R;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

public class ContactsSyncAdapter extends AbstractAdapterWithViewHolder<ContactUserItem> {

    /**
     * When true, rows show the add-to-friend button tagged with their item.
     */
    private boolean isGroup = false;

    /**
     * When true, rows show the delete-member button and never show the section header.
     */
    private boolean isRemove = false;

    public ContactsSyncAdapter(Context c, List<ContactUserItem> pList, boolean isGroup) {
        this(c, pList, isGroup, false);
    }

    public ContactsSyncAdapter(Context c, List<ContactUserItem> pList, boolean isGroup, boolean isRemove) {
        super(c, R.layout.contact_item_layout, pList);
        this.isGroup = isGroup;
        this.isRemove = isRemove;
    }

    @Override
    public void init(ViewHolder convertView, ContactUserItem item) {
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        String photo = item.getPhoto();
        ImageLoader.BindResult bind;
        // The account photo is preferred. The address-book photo is used only when the account
        // photo is empty.
        if (StringUtil.isEmpty(photo)) {
            bind = ImageLoader.get(getContext()).bind(this, imageView, item.getContactPhoto());
        } else {
            bind = ImageLoader.get(getContext()).bind(this, imageView, photo);
        }
        // Any result other than OK gets the placeholder at once, so a recycled row never keeps
        // another contact's picture.
        if (bind != ImageLoader.BindResult.OK) {
            imageView.setImageResource(R.drawable.ph);
        }
        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(item.getContactName());
        TextView subLabel = (TextView) convertView.findViewById(R.id.subLabel);
        // A positive uid marks a contact linked to an account, so the account name is shown under
        // the contact name. Other contacts hide the sub-label.
        if (item.getUid() > 0) {
            subLabel.setText(item.getName());
            subLabel.setVisibility(View.VISIBLE);
        } else {
            subLabel.setVisibility(View.GONE);
        }
        convertView.findViewById(R.id.isOnline).setVisibility(item.getOnline() ? View.VISIBLE : View.INVISIBLE);
        Boolean first = item.getFirst();
        TextView firstCharacter = ((TextView) convertView.findViewById(R.id.firstCharacter));
        if (isRemove) {
            firstCharacter.setVisibility(View.GONE);
        } else {
            firstCharacter.setVisibility(first ? View.VISIBLE : View.GONE);
        }
        // Header text is set whenever the item starts a section, even in remove mode where the
        // header stays hidden. The group name wins, and the first character is used when it is
        // null.
        if (first) {
            String groupName = item.getGroupName();
            if (groupName == null) {
                groupName = item.getFirstCharacter();
            }
            firstCharacter.setText(groupName);
        }
        if (isGroup) {
            View addToFriendButton = convertView.findViewById(R.id.addToFriend);
            addToFriendButton.setTag(item);
            // Three states: no action yet shows the button and hides the spinner; action started
            // shows only the spinner; action complete hides both.
            if (!item.isCompleteAction() && !item.isStartToAction()) {
                addToFriendButton.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.addToFriendLoading).setVisibility(View.INVISIBLE);
            } else {
                if (item.isStartToAction()) {
                    convertView.findViewById(R.id.addToFriendLoading).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.addToFriendLoading).setVisibility(View.INVISIBLE);
                }
                addToFriendButton.setVisibility(View.INVISIBLE);
            }
        }
        // Same three-state rule as the friend button, and it drives the same addToFriendLoading
        // view. If both flags are set, this block runs last and decides that view's visibility.
        if (isRemove) {
            View view = convertView.findViewById(R.id.deleteMember);
            view.setTag(item);
            if (!item.isCompleteAction() && !item.isStartToAction()) {
                view.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.addToFriendLoading).setVisibility(View.INVISIBLE);
            } else {
                if (item.isStartToAction()) {
                    convertView.findViewById(R.id.addToFriendLoading).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.addToFriendLoading).setVisibility(View.INVISIBLE);
                }
                view.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Created lazily and reused for the adapter's lifetime.
     */
    private Filter filter;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NameAdapterFilter(this) {

                @Override
                public String getSortMethod() {
                    // Sort string naming the getter and order the name filter sorts by.
                    return "getContactName asc"; 
                }

                @Override
                protected BaseModel.ICreator<ContactUserItem> getModelCreator() {
                    return ContactUserItem.MODEL_CREATOR;
                }

            };
        }
        return filter;
    }
}
