/*
 * Each getter wraps one nested object of the attachment JSON in its model, or returns null when
 * that key is missing or not an object.
 */
package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * A message attachment: {"type":"photo","photo":{...}}, and likewise video, audio and doc.
 */
public class Attachment extends BaseModel {

    public Attachment(JSONObject jo) {
        super(jo);
    }

    public String getType() {
        return getString("type");
    }

    /** The title of the attached video, audio or doc; null for a photo. */
    public String getTitle() {
        // The nested object is found under the key named by type, so type "doc" reads the title
        // from the doc object.
        JSONObject object = jo.optJSONObject(getType());
        // The isNull check keeps a JSON null title as null instead of the string "null" that
        // optString returns for it.
        return object == null || object.isNull("title") ? null : object.optString("title");
    }

    public PhotoItem getPhoto() {
        JSONObject object = jo.optJSONObject("photo");
        return object == null ? null : new PhotoItem(object);
    }

    public Doc getDoc() {
        JSONObject object = jo.optJSONObject("doc");
        return object == null ? null : new Doc(object);
    }

    public VkVideo getVideo() {
        JSONObject object = jo.optJSONObject("video");
        return object == null ? null : new VkVideo(object);
    }

    public VkAudio getAudio() {
        JSONObject object = jo.optJSONObject("audio");
        return object == null ? null : new VkAudio(object);
    }
}
