package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * An attached VK audio: aid, owner_id, artist, title, duration, url.
 */
public class VkAudio extends BaseModel {

    public VkAudio(JSONObject jo) {
        super(jo);
    }

    public String getArtist() {
        return getString("artist");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getUrl() {
        return getString("url");
    }
}
