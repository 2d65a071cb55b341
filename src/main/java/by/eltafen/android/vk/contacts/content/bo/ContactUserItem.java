package by.eltafen.android.vk.contacts.content.bo;

import android.content.ContentValues;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * A phone-book contact joined with the VK user found by its phone (friends.getByPhones adds
 * "phone"); a contact VK doesn't know keeps uid = -(its contact row id). Client-side keys:
 * contact_name, contact_phones (comma-joined). Cached with the column getContactName.
 */
public class ContactUserItem extends UserItem {

    public static final BaseModel.ICreator<ContactUserItem> MODEL_CREATOR = new BaseModel.Creator<ContactUserItem>() {
        @Override
        public ContactUserItem create(JSONObject json) {
            return new ContactUserItem(json);
        }

        @Override
        public String getTableName() {
            return "ContactUserItem";
        }

        @Override
        public String[] getColumns() {
            return new String[]{"getContactName TEXT"};
        }

        @Override
        public void putColumns(ContactUserItem model, ContentValues values) {
            values.put("getContactName", model.getContactName());
        }
    };

    public static final Parcelable.Creator<ContactUserItem> CREATOR = MODEL_CREATOR;

    public ContactUserItem() {
    }

    public ContactUserItem(JSONObject jo) {
        super(jo);
    }

    public String getContactName() {
        return getString("contact_name");
    }

    public void setContactName(String contactName) {
        put("contact_name", contactName);
    }

    public String getContactPhones() {
        return getString("contact_phones");
    }

    public void setContactPhones(String contactPhones) {
        put("contact_phones", contactPhones);
    }

    /** The phone VK matched. */
    public String getPhone() {
        return getString("phone");
    }

    /** The local contact's photo URL that CoreApplication's loader reads, null for a VK user. */
    public String getContactPhoto() {
        Long uid = getUid();
        return uid != null && uid < 0 ? "http://contact.photo.com/?id=" + (-uid) : null;
    }

    @Override
    public String getFirstCharacter() {
        return firstCharacter(getContactName());
    }
}
