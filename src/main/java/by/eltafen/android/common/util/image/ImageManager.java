package by.eltafen.android.common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import by.eltafen.android.common.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Image files: a cache of plain files named from the URL (its MD5) in a folder, saved pictures and
 * drawables by name.
 */
public class ImageManager {

    /**
     * The cached image of the URL, or null when it is not in dirPath.
     */
    public static Bitmap loadFromFile(String dirPath, String url) {
        File file = new File(dirPath, fileName(url));
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Caches the image of the URL in dirPath; a failed write is only logged.
     */
    public static void saveImageToFile(String dirPath, Bitmap bitmap, String url) {
        try {
            save(new File(dirPath, fileName(url)), bitmap, Bitmap.CompressFormat.PNG);
        } catch (IOException e) {
            Log.xe("ImageManager", url, e);
        }
    }

    /**
     * Saves the image as a picture file ("jpg" or "png") in dirPath; returns its path, or null
     * when the image could not be written.
     */
    public static String saveImageToFile(String dirPath, Bitmap bitmap, String url, String ext) throws IOException {
        File file = new File(dirPath, fileName(url) + "." + ext);
        boolean jpeg = "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext);
        return save(file, bitmap, jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG) ? file.getPath() : null;
    }

    /**
     * Makes the saved picture known to the gallery; a null path does nothing.
     */
    public static void shareImageToGallery(Context context, String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    /**
     * Decodes the app's drawable of that name; null when there is none.
     */
    public static Bitmap loadFromResource(Context context, String drawableName) {
        int id = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }

    private static boolean save(File file, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            return bitmap.compress(format, 90, out);
        } finally {
            out.close();
        }
    }

    private static String fileName(String url) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
