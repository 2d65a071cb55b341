/*
 * Stand-in for the image loader library's ImageLoader (com.google.android.imageloader), which
 * this project does not ship: a small working loader with a memory cache, built from its callers.
 */
package com.google.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Loads images into ImageViews. A bind answers from the memory cache at once, or starts a load on
 * a background thread: the image is then set on the view if it is still bound to that URL, or,
 * for an adapter's bind, the adapter is told to redraw. A URL that failed is not loaded again.
 * Call on the UI thread; the application serves the instance (see get).
 */
public class ImageLoader {

    public static final String IMAGE_LOADER_SERVICE = "com.google.android.imageloader";

    public enum BindResult {
        OK, LOADING, ERROR
    }

    public interface Callback {

        void onImageLoaded(ImageView view, String url);

        void onImageError(ImageView view, String url, Throwable error);

    }

    private final BitmapContentHandler bitmapHandler;

    private final URLStreamHandlerFactory streamHandlerFactory;

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }
    };

    private final Map<String, Throwable> errors = new HashMap<String, Throwable>();

    private final Map<String, List<Request>> pending = new HashMap<String, List<Request>>();

    private final Map<ImageView, String> boundViews = new WeakHashMap<ImageView, String>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param streamHandlerFactory gives the URLStreamHandler of a protocol; null uses the default
     */
    public ImageLoader(BitmapContentHandler bitmapHandler, URLStreamHandlerFactory streamHandlerFactory) {
        this.bitmapHandler = bitmapHandler;
        this.streamHandlerFactory = streamHandlerFactory;
    }

    public static ImageLoader get(Context context) {
        return (ImageLoader) context.getApplicationContext().getSystemService(IMAGE_LOADER_SERVICE);
    }

    public static String getProtocol(String url) {
        int colon = url.indexOf(':');
        return colon > 0 ? url.substring(0, colon) : null;
    }

    public URLStreamHandler getURLStreamHandler(String protocol) {
        return streamHandlerFactory == null ? null : streamHandlerFactory.createURLStreamHandler(protocol);
    }

    /**
     * Frees a bitmap no longer used.
     */
    public static void clear(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public BindResult bind(ImageView view, String url, Callback callback) {
        return bind(new Request(url, null, view, callback), urlSource(url), true);
    }

    public BindResult bind(BaseAdapter adapter, ImageView view, String url) {
        return bind(new Request(url, adapter, view, null), urlSource(url), true);
    }

    /**
     * Binds the thumbnail of a local image or video (file or content Uri), decoded at
     * 1/sampleSize of its size. async decodes it in the background; then with useCache it is kept
     * in the memory cache and the adapter redraws, else it is set on the view still bound to it.
     */
    public BindResult bind(BaseAdapter adapter, ImageView view, final Uri uri, final double sampleSize, boolean useCache, boolean async) {
        final Context context = view.getContext();
        Callable<Bitmap> source = new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = (int) sampleSize;
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    if (bitmap == null && "file".equals(uri.getScheme())) {
                        bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    }
                    if (bitmap == null) {
                        throw new IOException("No thumbnail: " + uri);
                    }
                    return bitmap;
                } finally {
                    in.close();
                }
            }
        };
        Request request = new Request(uri.toString(), useCache ? adapter : null, view, null);
        if (async) {
            return bind(request, source, useCache);
        }
        try {
            view.setImageBitmap(source.call());
            return BindResult.OK;
        } catch (Exception e) {
            return BindResult.ERROR;
        }
    }

    /**
     * The cached image of the URL; null while it loads (the adapter then redraws when it is in).
     */
    public Bitmap getBitmap(BaseAdapter adapter, String url) {
        Bitmap bitmap = cache.get(url);
        if (bitmap == null && !errors.containsKey(url)) {
            load(new Request(url, adapter, null, null), urlSource(url), true);
        }
        return bitmap;
    }

    private BindResult bind(Request request, Callable<Bitmap> source, boolean useCache) {
        ImageView view = request.view;
        boundViews.remove(view);
        if (request.url == null) {
            return BindResult.ERROR;
        }
        Bitmap bitmap = cache.get(request.url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            if (request.callback != null) {
                request.callback.onImageLoaded(view, request.url);
            }
            return BindResult.OK;
        }
        if (errors.containsKey(request.url)) {
            if (request.callback != null) {
                request.callback.onImageError(view, request.url, errors.get(request.url));
            }
            return BindResult.ERROR;
        }
        if (request.adapter == null) {
            boundViews.put(view, request.url);
        }
        load(request, source, useCache);
        return BindResult.LOADING;
    }

    private void load(Request request, final Callable<Bitmap> source, final boolean useCache) {
        final String url = request.url;
        List<Request> requests = pending.get(url);
        if (requests != null) {
            requests.add(request);
            return;
        }
        requests = new ArrayList<Request>();
        requests.add(request);
        pending.put(url, requests);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = source.call();
                } catch (Throwable t) {
                    error = t;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(url, result, failure, useCache);
                    }
                });
            }
        });
    }

    private void deliver(String url, Bitmap bitmap, Throwable error, boolean useCache) {
        if (bitmap == null) {
            errors.put(url, error);
        } else if (useCache) {
            cache.put(url, bitmap);
        }
        List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();
        for (Request request : pending.remove(url)) {
            if (request.adapter != null) {
                if (!adapters.contains(request.adapter)) {
                    adapters.add(request.adapter);
                }
            } else if (request.view != null && url.equals(boundViews.get(request.view))) {
                boundViews.remove(request.view);
                if (bitmap != null) {
                    request.view.setImageBitmap(bitmap);
                    if (request.callback != null) {
                        request.callback.onImageLoaded(request.view, url);
                    }
                } else if (request.callback != null) {
                    request.callback.onImageError(request.view, url, error);
                }
            }
        }
        for (BaseAdapter adapter : adapters) {
            adapter.notifyDataSetChanged();
        }
    }

    private Callable<Bitmap> urlSource(final String url) {
        return new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                URL u = new URL(null, url, getURLStreamHandler(getProtocol(url)));
                return bitmapHandler.getContent(u.openConnection());
            }
        };
    }

    private static class Request {

        final String url;

        final BaseAdapter adapter;

        final ImageView view;

        final Callback callback;

        Request(String url, BaseAdapter adapter, ImageView view, Callback callback) {
            this.url = url;
            this.adapter = adapter;
            this.view = view;
            this.callback = callback;
        }

    }

}
