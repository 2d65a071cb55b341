/*
 * Extends Message with the is_notify flag, kept both in the JSON and in its own cache column, and
 * derives one notification id per conversation so that messages of the same chat or user share a
 * notification.
 */
package by.eltafen.android.vk.contacts.content.bo;

import android.content.ContentValues;
import android.os.Parcelable;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * A received message waiting for (or done with) its notification. Client-side key: is_notify,
 * also cached in the column isNotify (0/1).
 */
public class NotifyMessage extends Message {

    public static final BaseModel.ICreator<NotifyMessage> MODEL_CREATOR = new BaseModel.Creator<NotifyMessage>() {
        @Override
        public NotifyMessage create(JSONObject json) {
            return new NotifyMessage(json);
        }

        @Override
        public String getTableName() {
            return "NotifyMessage";
        }

        @Override
        public String[] getColumns() {
            return new String[]{"isNotify INTEGER"};
        }

        @Override
        public void putColumns(NotifyMessage model, ContentValues values) {
            // ContentValues gets the int 1 or 0 rather than a boolean, matching the INTEGER
            // column.
            values.put("isNotify", model.isNotify() ? 1 : 0);
        }
    };

    public static final Parcelable.Creator<NotifyMessage> CREATOR = MODEL_CREATOR;

    public NotifyMessage(JSONObject jo) {
        super(jo);
    }

    public boolean isNotify() {
        return getBoolean("is_notify");
    }

    public void setNotify(boolean notify) {
        put("is_notify", notify);
    }

    /** One notification per conversation: its key (see Dialog.getID()). */
    public Integer getNotificationId() {
        Long chatId = getChatId();
        Long uid = getUid();
        // Same rule as Dialog.getID: chat 5 gives 2000000005, user 7 gives 7, neither gives 0; the
        // long is then cast to int.
        return (int) (chatId != null ? Dialog.CHAT_OFFSET + chatId : uid != null ? uid : 0);
    }
}
