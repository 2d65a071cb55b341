package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * An attached VK document: did, owner_id, title, size, ext, url.
 */
public class Doc extends BaseModel {

    public Doc(JSONObject jo) {
        super(jo);
    }

    public String getTitle() {
        return getString("title");
    }

    public String getUrl() {
        return getString("url");
    }

    /** True for an image (jpg, jpeg, png or gif). */
    public boolean isPhoto() {
        String ext = getString("ext");
        return ext != null && ext.toLowerCase().matches("jpe?g|png|gif");
    }
}
