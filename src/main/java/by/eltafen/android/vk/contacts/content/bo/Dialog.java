package by.eltafen.android.vk.contacts.content.bo;

import android.content.ContentValues;
import android.os.Parcelable;

import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A conversation, backed by its last message's VK JSON (messages.getDialogs); admin_id and
 * users_count describe a chat. Client-side keys: message_icon. Equal to another of the same
 * conversation; ordered newest first; cached with the column getDate.
 */
public class Dialog extends VkMessageModel implements ICacheModel, Comparable<Dialog> {

    public static final BaseModel.ICreator<Dialog> MODEL_CREATOR = new BaseModel.Creator<Dialog>() {
        @Override
        public Dialog create(JSONObject json) {
            return new Dialog(json);
        }

        @Override
        public String getTableName() {
            return "Dialog";
        }

        @Override
        public String[] getColumns() {
            return new String[]{"getDate INTEGER"};
        }

        @Override
        public void putColumns(Dialog model, ContentValues values) {
            values.put("getDate", model.getDate());
        }
    };

    public static final Parcelable.Creator<Dialog> CREATOR = MODEL_CREATOR;

    /** The conversation key of a chat is this plus its chat_id, as in the long poll's from_id. */
    public static final long CHAT_OFFSET = 2000000000L;

    public Dialog() {
    }

    public Dialog(JSONObject jo) {
        super(jo);
    }

    /** The conversation's key: 2000000000 + chat_id for a chat, the uid otherwise. */
    @Override
    public long getID() {
        Long chatId = getChatId();
        Long uid = getUid();
        return chatId != null ? CHAT_OFFSET + chatId : uid != null ? uid : 0;
    }

    /** The key MessagesUtils gives a conversation's messages: "5_null" for chat 5, "null_7" for user 7. */
    public String getCacheChat() {
        Long chatId = getChatId();
        return chatId != null ? chatId + "_null" : "null_" + getUid();
    }

    public Long getAdminId() {
        return getLong("admin_id");
    }

    /** The members known, or users_count while they are not. */
    public int getUserCount() {
        List<UserItem> users = getChatActiveUsers();
        if (users != null) {
            return users.size();
        }
        Integer count = getInt("users_count");
        return count == null ? 0 : count;
    }

    /** The photos of up to four chat members joined by "====/====", which the image loader tiles. */
    public String getMultiThumbnailURI() {
        List<UserItem> users = getChatActiveUsers();
        if (users == null || users.isEmpty()) {
            return null;
        }
        StringBuilder uri = new StringBuilder();
        for (int i = 0; i < users.size() && i < 4; i++) {
            if (i > 0) {
                uri.append("====/====");
            }
            uri.append(users.get(i).getPhoto());
        }
        return uri.toString();
    }

    public Integer getReadState() {
        return getInt("read_state");
    }

    public Date getLastDate() {
        Long date = getDate();
        return new Date(date == null ? 0 : date * 1000L);
    }

    public Attachment getAttachment() {
        List<Attachment> attachments = getAttachments();
        return attachments == null || attachments.isEmpty() ? null : attachments.get(0);
    }

    public Integer getMessageIcon() {
        return getInt("message_icon");
    }

    public void setMessageIcon(int drawableId) {
        put("message_icon", drawableId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dialog && ((Dialog) o).getID() == getID();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getID()).hashCode();
    }

    @Override
    public int compareTo(Dialog another) {
        return Long.compare(time(another.getDate()), time(getDate()));
    }

    static long time(Long date) {
        return date == null ? 0 : date;
    }
}
