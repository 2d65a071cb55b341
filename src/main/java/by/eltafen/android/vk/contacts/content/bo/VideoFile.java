package by.eltafen.android.vk.contacts.content.bo;

/**
 * One file of a video: its quality ("mp4_360", or "external" for a page to open) and URL.
 */
public class VideoFile {

    private final String quality;

    private final String url;

    public VideoFile(String quality, String url) {
        this.quality = quality;
        this.url = url;
    }

    public String getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }
}
