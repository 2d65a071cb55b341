package by.eltafen.android.vk.contacts.content.bo;

import android.os.Parcelable;

import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * A VK user (uid, first_name, last_name, photo, photo_big, photo_medium_rec, online), cached by
 * uid. Client-side keys: group_name, first, request, search_result, added_to_friend,
 * start_to_action.
 */
public class UserItem extends BaseModel implements ICacheModel {

    public static final BaseModel.ICreator<UserItem> MODEL_CREATOR = new BaseModel.Creator<UserItem>() {
        @Override
        public UserItem create(JSONObject json) {
            return new UserItem(json);
        }

        @Override
        public String getTableName() {
            return "UserItem";
        }
    };

    public static final Parcelable.Creator<UserItem> CREATOR = MODEL_CREATOR;

    public UserItem() {
    }

    public UserItem(JSONObject jo) {
        super(jo);
    }

    @Override
    public long getID() {
        Long uid = getUid();
        return uid == null ? 0 : uid;
    }

    public Long getUid() {
        return getLong("uid");
    }

    public void setUid(Long uid) {
        put("uid", uid);
    }

    public String getFirstName() {
        return getString("first_name");
    }

    /** First and last name, e.g. "Ann Lee". */
    public String getName() {
        String first = getFirstName();
        String last = getString("last_name");
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    public String getPhoto() {
        return getString("photo");
    }

    public String getPhotoBig() {
        return getString("photo_big");
    }

    public String getPhotoMediumRec() {
        return getString("photo_medium_rec");
    }

    public boolean getOnline() {
        return getBoolean("online");
    }

    public void setOnline(boolean online) {
        put("online", online ? 1 : 0);
    }

    /** True for a user who asked to be a friend. */
    public boolean isRequest() {
        return getBoolean("request");
    }

    public void setRequest(boolean request) {
        put("request", request);
    }

    public boolean isSearchResult() {
        return getBoolean("search_result");
    }

    public void setSearchResult(boolean searchResult) {
        put("search_result", searchResult);
    }

    public void setAddedToFriend(boolean added) {
        put("added_to_friend", added);
    }

    /** True once the row's action (adding to friends) is done. */
    public boolean isCompleteAction() {
        return getBoolean("added_to_friend");
    }

    public boolean isStartToAction() {
        return getBoolean("start_to_action");
    }

    public void setStartToAction(boolean started) {
        put("start_to_action", started);
    }

    /** The section a list shows the user under (e.g. friend requests), null for none. */
    public String getGroupName() {
        return getString("group_name");
    }

    public void setGroupName(String groupName) {
        put("group_name", groupName);
    }

    /** The upper-cased first letter of the name the user is listed under. */
    public String getFirstCharacter() {
        return firstCharacter(getName());
    }

    static String firstCharacter(String name) {
        return name == null || name.length() == 0 ? "" : name.substring(0, 1).toUpperCase();
    }

    /** True for the first user of a section. */
    public Boolean getFirst() {
        return getBoolean("first");
    }

    public void setFirst(boolean first) {
        put("first", first);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserItem)) {
            return false;
        }
        Long uid = getUid();
        return uid == null ? this == o : uid.equals(((UserItem) o).getUid());
    }

    @Override
    public int hashCode() {
        Long uid = getUid();
        return uid == null ? System.identityHashCode(this) : uid.hashCode();
    }
}
