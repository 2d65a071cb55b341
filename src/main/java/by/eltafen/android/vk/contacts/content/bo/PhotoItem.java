/*
 * Read-only wrapper over a photo attachment's JSON, as Attachment.getPhoto builds it, giving its
 * id and its two image URLs, src and src_big.
 */
package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.http.json.BaseModel;

import org.json.JSONObject;

/**
 * An attached VK photo: pid, owner_id, src, src_big.
 */
public class PhotoItem extends BaseModel {

    public PhotoItem(JSONObject jo) {
        super(jo);
    }

    public Long getPid() {
        return getLong("pid");
    }

    public String getSrc() {
        return getString("src");
    }

    public String getSrcBig() {
        return getString("src_big");
    }
}
