/*
 * Base for VK message-like JSON models. Scalar fields read and write straight through BaseModel's
 * getters and put. Nested objects and arrays are wrapped into model instances on first access and
 * remembered in a per-instance map keyed by JSON key. Nested setters write the JSON form and
 * record that same instance, so later getters return the object that was set rather than a fresh
 * wrapper. setJO drops the map, so wrappers are rebuilt from the new JSON.
 */
package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields a VK message and a dialog (a conversation's last message) share. Nested models and
 * lists (user, chat_active_users, attachments, fwd_messages, geo) live inside the JSON; each is
 * handed out as one instance until the JSON is replaced, so changes made through it stay.
 */
abstract class VkMessageModel extends BaseModel {

    /**
     * Created lazily on the first get or put. A key mapped to null still counts as present
     * (containsKey), so an absent field is not parsed again on every call.
     */
    private Map<String, Object> nested;

    VkMessageModel() {
    }

    VkMessageModel(JSONObject jo) {
        super(jo);
    }

    @Override
    public void setJO(JSONObject jo) {
        super.setJO(jo);
        // Clearing the map stops wrappers built from the old JSON from being returned once the
        // object is replaced.
        nested = null;
    }

    @SuppressWarnings("unchecked")
    <T> T getModel(String key, Function<JSONObject, T> factory) {
        if (nested != null && nested.containsKey(key)) {
            return (T) nested.get(key);
        }
        // optJSONObject yields null when the key is missing or not an object. That null is
        // remembered too, so the factory runs at most once per key until setJO.
        JSONObject object = jo.optJSONObject(key);
        T model = object == null ? null : factory.apply(object);
        keep(key, model);
        return model;
    }

    @SuppressWarnings("unchecked")
    <T> List<T> getModels(String key, Function<JSONObject, T> factory) {
        if (nested != null && nested.containsKey(key)) {
            return (List<T>) nested.get(key);
        }
        JSONArray array = jo.optJSONArray(key);
        List<T> list = null;
        if (array != null) {
            list = new ArrayList<T>();
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array: [{…}, 5, {…}] gives two models.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    list.add(factory.apply(object));
                }
            }
        }
        keep(key, list);
        return list;
    }

    void putModel(String key, BaseModel model) {
        // Both the JSON and the map are updated, so a later getModel for this key returns this
        // same instance instead of wrapping the stored JSON again.
        put(key, model == null ? null : model.getJSONObject());
        keep(key, model);
    }

    void putModels(String key, List<? extends BaseModel> models) {
        JSONArray array = null;
        if (models != null) {
            array = new JSONArray();
            for (BaseModel model : models) {
                array.put(model.getJSONObject());
            }
        }
        // A null list stores null under the key and remembers null, so getModels then returns
        // null, not an empty list.
        put(key, array);
        keep(key, models);
    }

    private void keep(String key, Object value) {
        if (nested == null) {
            nested = new HashMap<String, Object>();
        }
        nested.put(key, value);
    }

    public Long getUid() {
        return getLong("uid");
    }

    public void setUid(Long uid) {
        put("uid", uid);
    }

    public Long getChatId() {
        return getLong("chat_id");
    }

    public void setChatId(Long chatId) {
        put("chat_id", chatId);
    }

    public UserItem getUser() {
        return getModel("user", UserItem::new);
    }

    public void setUser(UserItem user) {
        putModel("user", user);
    }

    /** Comma-separated uids of a chat's members, null for a private conversation. */
    public String getChatActive() {
        return getString("chat_active");
    }

    public void setChatActive(String chatActive) {
        put("chat_active", chatActive);
    }

    public List<UserItem> getChatActiveUsers() {
        return getModels("chat_active_users", UserItem::new);
    }

    public void setChatActiveUsers(List<UserItem> users) {
        putModels("chat_active_users", users);
    }

    public String getTitle() {
        return getString("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public String getBody() {
        return getString("body");
    }

    public void setBody(String body) {
        put("body", body);
    }

    /** Unix seconds. */
    public Long getDate() {
        return getLong("date");
    }

    public void setDate(Long date) {
        put("date", date);
    }

    public String getDateString() {
        return getString("date_string");
    }

    public void setDateString(String dateString) {
        put("date_string", dateString);
    }

    public boolean isOut() {
        return getBoolean("out");
    }

    public void setOut(int out) {
        put("out", out);
    }

    public void setReadState(int readState) {
        put("read_state", readState);
    }

    public boolean isEmoji() {
        return getBoolean("emoji");
    }

    public List<Attachment> getAttachments() {
        return getModels("attachments", Attachment::new);
    }

    public void setAttachments(List<Attachment> attachments) {
        putModels("attachments", attachments);
    }

    /**
     * Each JSON object in fwd_messages is wrapped with Message::new, giving one Message per
     * forwarded entry.
     */
    public List<Message> getFwdMessages() {
        return getModels("fwd_messages", Message::new);
    }

    public void setFwdMessages(List<Message> fwdMessages) {
        putModels("fwd_messages", fwdMessages);
    }

    public Geo getGeo() {
        return getModel("geo", Geo::new);
    }

    public void setGeo(Geo geo) {
        putModel("geo", geo);
    }
}
