/*
 * Stand-in for the image loader library's BitmapContentHandler (com.google.android.imageloader),
 * which this project does not ship: decodes the image a URLConnection delivers.
 */
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Reads a URLConnection into a Bitmap. The connection's IOExceptions (FileNotFoundException for
 * a missing image) pass through; content that is no image is an IOException too.
 */
public class BitmapContentHandler extends ContentHandler {

    @Override
    public Bitmap getContent(URLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + connection.getURL());
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

}
