package by.eltafen.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Blocking image download, for worker threads.
 */
public class ImageLoader {

    /**
     * The decoded image, or null when it cannot be had.
     */
    public static Bitmap loadFromUrl(String url) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.xe("ImageLoader", url, e);
            return null;
        }
    }

}
