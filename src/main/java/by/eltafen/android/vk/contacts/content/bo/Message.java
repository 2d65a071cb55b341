package by.eltafen.android.vk.contacts.content.bo;

import android.content.ContentValues;
import android.os.Parcelable;
import android.text.Spanned;

import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * A VK message (mid, uid, from_id, chat_id, date, body, out, read_state, attachments,
 * fwd_messages, geo, ...). Client-side keys: cache_chat, need_animate, sent, error, selected,
 * removed, guid (the local id of a message not yet sent). Equal to another of the same mid;
 * ordered oldest first; cached by mid with the columns getCacheChat and getDate.
 */
public class Message extends VkMessageModel implements ICacheModel, Comparable<Message> {

    public static final BaseModel.ICreator<Message> MODEL_CREATOR = new BaseModel.Creator<Message>() {
        @Override
        public Message create(JSONObject json) {
            return new Message(json);
        }

        @Override
        public String getTableName() {
            return "Message";
        }

        @Override
        public String[] getColumns() {
            return new String[]{"getCacheChat TEXT", "getDate INTEGER"};
        }

        @Override
        public void putColumns(Message model, ContentValues values) {
            values.put("getCacheChat", model.getCacheChat());
            values.put("getDate", model.getDate());
        }
    };

    public static final Parcelable.Creator<Message> CREATOR = MODEL_CREATOR;

    private Spanned spanned;

    public Message() {
    }

    public Message(JSONObject jo) {
        super(jo);
    }

    @Override
    public long getID() {
        Long mid = getMid();
        return mid == null ? 0 : mid;
    }

    public Long getMid() {
        return getLong("mid");
    }

    public void setMid(Long mid) {
        put("mid", mid);
    }

    public Long getFromId() {
        return getLong("from_id");
    }

    public void setFromId(Long fromId) {
        put("from_id", fromId);
    }

    /** The key of the conversation the message is shown in (see Dialog.getCacheChat()). */
    public String getCacheChat() {
        return getString("cache_chat");
    }

    public void setCacheChat(String cacheChat) {
        put("cache_chat", cacheChat);
    }

    public boolean isReadState() {
        return getBoolean("read_state");
    }

    public void setNeedAnimate(boolean needAnimate) {
        put("need_animate", needAnimate);
    }

    /** The body as typed, kept with this instance only. */
    public void setSpanned(Spanned spanned) {
        this.spanned = spanned;
    }

    public Spanned getSpanned() {
        return spanned;
    }

    public boolean isSent() {
        return getBoolean("sent");
    }

    public void setSent(boolean sent) {
        put("sent", sent);
    }

    /** True when sending failed. */
    public boolean isError() {
        return getBoolean("error");
    }

    public void setError(boolean error) {
        put("error", error);
    }

    public boolean isSelected() {
        return getBoolean("selected");
    }

    public void setSelected(boolean selected) {
        put("selected", selected);
    }

    public boolean isRemoved() {
        return getBoolean("removed");
    }

    public void setRemoved(boolean removed) {
        put("removed", removed);
    }

    /** The local id VkUploadEntity.setMessage gives a message not yet sent, shared by its uploads. */
    public Long getGuid() {
        return getLong("guid");
    }

    public void setGuid(Long guid) {
        put("guid", guid);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        Long mid = getMid();
        return mid == null ? this == o : mid.equals(((Message) o).getMid());
    }

    @Override
    public int hashCode() {
        Long mid = getMid();
        return mid == null ? System.identityHashCode(this) : mid.hashCode();
    }

    @Override
    public int compareTo(Message another) {
        int byDate = Long.compare(Dialog.time(getDate()), Dialog.time(another.getDate()));
        return byDate != 0 ? byDate : Long.compare(getID(), another.getID());
    }
}
