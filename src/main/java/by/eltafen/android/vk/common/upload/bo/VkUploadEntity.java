package by.eltafen.android.vk.common.upload.bo;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcelable;

import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;

import org.json.JSONObject;

/**
 * A file to upload and attach to a message: its Uri, the dialog and message it belongs to, the VK
 * methods that give its upload server and save it (none for a message photo), and the state,
 * progress, error and resulting attachment id ("photo2_5") of its upload. Stamped with a unique
 * DATE (milliseconds), which is also its cache id; cached with the column DATE.
 */
public class VkUploadEntity extends BaseModel implements ICacheModel {

    public enum StateUpload {
        NOT_STARTED, IN_PROGRESS, UPLOADED, ERROR
    }

    public static final BaseModel.ICreator<VkUploadEntity> MODEL_CREATOR = new BaseModel.Creator<VkUploadEntity>() {
        @Override
        public VkUploadEntity create(JSONObject json) {
            return new VkUploadEntity(json);
        }

        @Override
        public String getTableName() {
            return "VkUploadEntity";
        }

        @Override
        public String[] getColumns() {
            return new String[]{"DATE INTEGER"};
        }

        @Override
        public void putColumns(VkUploadEntity model, ContentValues values) {
            values.put("DATE", model.getID());
        }
    };

    public static final Parcelable.Creator<VkUploadEntity> CREATOR = MODEL_CREATOR;

    private static long lastDate;

    public VkUploadEntity() {
        this(null);
    }

    /** An entity that comes without a DATE (e.g. from another app) is stamped too. */
    public VkUploadEntity(JSONObject jo) {
        super(jo);
        if (getLong("date") == null) {
            put("date", nextDate());
        }
    }

    private static synchronized long nextDate() {
        lastDate = Math.max(lastDate + 1, System.currentTimeMillis());
        return lastDate;
    }

    @Override
    public long getID() {
        Long date = getLong("date");
        return date == null ? 0 : date;
    }

    public Uri getUri() {
        String uri = getString("uri");
        return uri == null ? null : Uri.parse(uri);
    }

    public void setUri(Uri uri) {
        put("uri", uri == null ? null : uri.toString());
    }

    public Dialog getDialog() {
        JSONObject dialog = jo.optJSONObject("dialog");
        return dialog == null ? null : new Dialog(dialog);
    }

    public void setDialog(Dialog dialog) {
        put("dialog", dialog == null ? null : dialog.getJSONObject());
    }

    public Message getMessage() {
        JSONObject message = jo.optJSONObject("message");
        return message == null ? null : new Message(message);
    }

    /**
     * Also gives a message not yet sent its local id ("guid", see Message.getGuid()), so the
     * uploads of one message can be told apart from another's.
     */
    public void setMessage(Message message) {
        if (message != null && message.getGuid() == null) {
            message.setGuid(getID());
        }
        put("message", message == null ? null : message.getJSONObject());
    }

    /** The VK method URL that names the upload server; null for a message photo. */
    public String getUrlGetUploadServer() {
        return getString("url_get_upload_server");
    }

    public void setUrlGetUploadServer(String url) {
        put("url_get_upload_server", url);
    }

    public String getUrlSave() {
        return getString("url_save");
    }

    public void setUrlSave(String url) {
        put("url_save", url);
    }

    /** "audio", "doc" or "video"; null for a photo. */
    public String getSaveType() {
        return getString("save_type");
    }

    public void setSaveType(String saveType) {
        put("save_type", saveType);
    }

    public StateUpload getStateUpload() {
        String state = getString("state");
        return state == null ? StateUpload.NOT_STARTED : StateUpload.valueOf(state);
    }

    public void setStateUpload(StateUpload state) {
        put("state", state == null ? null : state.name());
    }

    /** Percent sent. */
    public int getProgress() {
        Integer progress = getInt("progress");
        return progress == null ? 0 : progress;
    }

    public void setProgress(int progress) {
        put("progress", progress);
    }

    public String getErrorMessage() {
        return getString("error_message");
    }

    public void setErrorMessage(String errorMessage) {
        put("error_message", errorMessage);
    }

    /** What messages.send takes in "attachment", e.g. "photo2_5"; null until uploaded. */
    public String getAttachmentId() {
        return getString("attachment_id");
    }

    public void setAttachmentId(String attachmentId) {
        put("attachment_id", attachmentId);
    }
}
