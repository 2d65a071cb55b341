package by.eltafen.android.vk.contacts.content.bo;

import by.eltafen.android.common.http.json.BaseModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A VK video: vid, owner_id, title, duration (seconds), image; a video.get item adds "files"
 * ({"mp4_240":URL,...} or {"external":URL}).
 */
public class VkVideo extends BaseModel {

    public VkVideo(JSONObject jo) {
        super(jo);
    }

    public Long getOwnerId() {
        return getLong("owner_id");
    }

    public Long getVid() {
        return getLong("vid");
    }

    public Integer getDuration() {
        return getInt("duration");
    }

    public String getImage() {
        return getString("image");
    }

    /** The playable files by quality, null when the answer names none. */
    public List<VideoFile> getFiles() {
        JSONObject files = jo.optJSONObject("files");
        if (files == null) {
            return null;
        }
        List<VideoFile> list = new ArrayList<VideoFile>();
        for (Iterator<String> keys = files.keys(); keys.hasNext(); ) {
            String quality = keys.next();
            list.add(new VideoFile(quality, files.optString(quality)));
        }
        return list;
    }
}
