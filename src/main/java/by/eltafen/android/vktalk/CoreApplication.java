/*
 * Customizes the application object for the VK client. On start it wires a VK error handler, a
 * throttling rule for VK API HTTP calls, update scheduling, push registration and the model cache,
 * and it may clear cached photos. Every image loaded through ImageLoader goes through the custom
 * BitmapContentHandler. That handler serves emoji from assets, reads and writes a file cache under
 * getCacheDir, tiles up to four images, loads device contact photos, falls back to a placeholder
 * resource and rounds corners. getSystemService exposes the cache manager and error handler by
 * service name, so other code fetches them through a Context.
 */
package by.eltafen.android.vktalk;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.IHttpRule;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.image.ImageManager;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.C2DMUtils;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.vk.VkClient;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class CoreApplication extends by.eltafen.android.common.CoreApplication {

    /**
     * Maps an image URL to fallback URLs, tried in order when loading that URL throws an
     * IOException; it is only read here, keyed by the exact URL string.
     */
    private HashMap<String, String[]> mapResizer = new HashMap<String, String[]>();

    /**
     * Wires the loader to createBitmapContentHandler, so every bitmap fetched through ImageLoader
     * passes through the asset, cache, tiling and rounding steps below.
     */
    @Override
    protected ImageLoader createImageLoader( Context context) {
        return new ImageLoader(createBitmapContentHandler(context), null);
    }

    /**
     * URLs beginning with this prefix are never downloaded; the rest of the URL is opened as an
     * asset name, e.g. the prefix plus "x.png" reads asset "x.png".
     */
    public static final String VK_SMILES = "http://vk.com/images/emoji/";

    /**
     * Private service name that getSystemService maps to the platform location service, because
     * the plain "location" name returns null there.
     */
    public static final String LOCATION_SERVICE = "++LOCATION_SERVICE++";

    /**
     * Returned by getSystemService for ModelCacheManager.SERVICE; it is created in onCreate, so a
     * lookup before onCreate gets null.
     */
    private ModelCacheManager modelCacheManager;

    /**
     * Returned by getSystemService for VkErrorHandler.SERVICE; it is built in onCreate.
     */
    private VkErrorHandler mVkErrorHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mVkErrorHandler = new VkErrorHandler() {
            @Override
            public void onCapthaHadle( ICommonTaskDelegate commonTaskDelegate, AbstractTaskCreator taskCreator, JSONObject element) {
                // Only a VkClient.CapthaTaskCreator can answer a captcha; captcha errors from any
                // other task creator are dropped.
                if (taskCreator instanceof VkClient.CapthaTaskCreator) {
                    ((VkClient.CapthaTaskCreator) taskCreator).onVkCaptchaError(commonTaskDelegate, taskCreator, element);
                }
            }

            @Override
            public void onLogoutInBackground( Context ctx) {
                // Stops push delivery and the periodic update schedule, so a logged-out session
                // receives no further updates.
                C2DMUtils.unregister();
                UpdateReceiver.unschedule();
            }

            @Override
            public void onLogoutFinished( Context ctx) {
                if (ctx != null) {
                    Intent intent = new Intent(ctx, StartActivity.class);
                    // NEW_TASK is required when ctx is not an Activity, such as this application;
                    // SINGLE_TOP reuses StartActivity if it is already on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(intent);
                    // Finishing the calling screen leaves StartActivity as the only entry point
                    // after logout.
                    if (ctx instanceof Activity) {
                        ((Activity) ctx).finish();
                    }
                }
            }
        };

        // The rule couples execute and response through vkRequestTime: execute stamps the time a
        // request is admitted, and response sets it back to -1.
        HttpClient.getInstance().addRule(new IHttpRule() {
            // -1 means no VK API request is in flight; otherwise it holds the time in ms when the
            // last request was admitted. It is volatile because execute and response may run on
            // different threads.
            private volatile long vkRequestTime = -1;

            @Override
            public boolean matches(HttpUriRequest request) {
                // Only VK API method calls are throttled; requests to other hosts or paths bypass
                // this rule.
                return request.getURI().toString().startsWith("https://api.vkontakte.ru/method/");
            }

            @Override
            public String id() {
                return "vk_api";
            }

            @Override
            public synchronized void execute(HttpUriRequest request) {
                // throttle, one request at a time: wait while another vk api request is in flight for
                // less than 2 seconds
                while (vkRequestTime != -1 && System.currentTimeMillis() - vkRequestTime < 2000) {
                    for (int i = 0; i < 500; i++) {
                    }
                }
                // The stamp is taken after waiting, so the next caller waits up to 2000 ms from
                // this moment unless response resets it sooner.
                vkRequestTime = System.currentTimeMillis();
            }

            @Override
            public String encoding() {
                return "UTF-8";
            }

            @Override
            public void response(String response) {
                // Each request holds the slot for at least 1000 ms: a reply that arrives 300 ms
                // after execute spins about 700 ms more before releasing it.
                while (System.currentTimeMillis() - vkRequestTime < 1000) {
                    for (int i = 0; i < 500; i++) {
                    }
                }
                // Releasing the slot lets a waiting execute proceed at once.
                vkRequestTime = -1;
            }
        });

        // The update type is stored before UpdateReceiver.schedule runs, so scheduling happens
        // with TYPE_UPDATE_AND_WAIT already in place.
        PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_UPDATE_AND_WAIT);

        UpdateReceiver.schedule();

        modelCacheManager = new ModelCacheManager(this);

        HttpClient.getInstance().setGzipEnabled(true);

        C2DMUtils.register();

        // Photo cache type 0 wipes the cached photo files on every start; type 2 is checked in the
        // content handler to bypass the file cache.
        int photoCacheType = PreferenceHelper.getPhotoCache();
        if (photoCacheType == 0) {
            clearPhotoCache();
        }

    }

    /**
     * Deletes the plain files directly under getCacheDir on a new thread so start-up is not
     * blocked. Subdirectories are left alone, and any exception ends the pass silently.
     */
    public void clearPhotoCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = getCacheDir();
                    File[] files = dir.listFiles();
                    // listFiles returns null when the directory can't be read; a null or empty
                    // listing ends the pass.
                    if (files == null || !(files.length > 0)) {
                        return;
                    }
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    @Override
    protected BitmapContentHandler createBitmapContentHandler(final Context context) {
        BitmapContentHandler bitmapContentHandler = new BitmapContentHandler() {
            @Override
            public Bitmap getContent(URLConnection connection) throws IOException {
                String absolutePath = getCacheDir().getAbsolutePath();
                Log.d("task_tracker", "image start " + absolutePath);
                Bitmap bitmap = null;
                String url = connection.getURL().toString();
                // Emoji skip the file cache and rounding and are returned exactly as decoded from
                // assets.
                if (url.startsWith(VK_SMILES)) {
                    bitmap = getBitmapFromAsset(url.substring(VK_SMILES.length()));
                } else {
                    int photoCacheType = PreferenceHelper.getPhotoCache();
                    // Type 2 turns off both reading from and writing to the file cache.
                    if (photoCacheType != 2) {
                        bitmap = ImageManager.loadFromFile(absolutePath, url);
                    }
                    // A cache hit skips downloading, rounding and saving, because the file cache
                    // holds the already processed bitmap saved below.
                    if (bitmap == null) {
                        try {
                            // Several URLs joined by the separator make a group picture. Only the
                            // first four are loaded and tiled by bindBitmaps, e.g. six URLs give a
                            // 2x2 tile of the first four.
                            if (url.contains("====/====")) {
                                String[] urls = url.split("====/====");
                                List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                                for (String oneUrl : urls) {
                                    if (bitmaps.size() == 4) {
                                        break;
                                    }
                                    String protocol = ImageLoader.getProtocol(oneUrl);
                                    // Each part gets the stream handler ImageLoader holds for its
                                    // protocol, so it resolves the same way a single image URL
                                    // would.
                                    URLStreamHandler streamHandler = ImageLoader.get(CoreApplication.this).getURLStreamHandler(protocol);
                                    URL anURL = new URL(null, oneUrl, streamHandler);
                                    Bitmap copyBitmap = null;
                                    try {
                                        URLConnection anotherConnection = anURL.openConnection();
                                        anotherConnection.setConnectTimeout(10000);
                                        copyBitmap = super.getContent(anotherConnection);
                                    } catch (FileNotFoundException e) {
                                        copyBitmap = ImageManager.loadFromResource(CoreApplication.this, "ph");
                                    }
                                    bitmaps.add(copyBitmap);
                                }
                                bitmap = bindBitmaps(bitmaps);
                            } else {
                                // A device contact photo is requested through a pseudo URL whose
                                // id query parameter is the contact id.
                                if (url.startsWith("http://contact.photo.com/?id=")) {
                                    Long contactId = Long.valueOf(Uri.parse(url).getQueryParameter("id"));
                                    Log.d("ContactPhoto", contactId);
                                    bitmap = openPhoto(contactId);
                                    // When no photo is stored, the placeholder is returned at
                                    // once, skipping rounding and the file cache.
                                    if (bitmap == null) {
                                        bitmap = ImageManager.loadFromResource(CoreApplication.this, "ph");
                                        return bitmap;
                                    }
                                } else {
                                    bitmap = super.getContent(connection);
                                }
                            }
                        } catch (IOException e) {
                            // Fallback URLs from mapResizer are tried in order until one decodes;
                            // a FileNotFoundException just moves on to the next.
                            if (bitmap == null && mapResizer.containsKey(url)) {
                                String[] urls = mapResizer.get(url);
                                for (int i = 0; bitmap == null && i < urls.length; i++) {
                                    String anotherUrl = urls[i];
                                    Log.xd(CoreApplication.this, "load another " + anotherUrl);
                                    {
                                        String protocol = ImageLoader.getProtocol(anotherUrl);
                                        URLStreamHandler streamHandler = ImageLoader.get(CoreApplication.this).getURLStreamHandler(protocol);
                                        URL anURL1 = new URL(null, urls[i], streamHandler);
                                        URLConnection anotherConnection = anURL1.openConnection();
                                        anotherConnection.setConnectTimeout(10000);
                                        try {
                                            bitmap = super.getContent(anotherConnection);
                                        } catch (FileNotFoundException ex) {

                                        }
                                    }
                                }
                            }
                            // If every source failed, the placeholder is returned unrounded and is
                            // not cached, so the next request tries the network again.
                            if (bitmap == null) {
                                bitmap = ImageManager.loadFromResource(CoreApplication.this, "ph");
                                return bitmap;
                            }
                        }
                        Log.xd(CoreApplication.this, url);
                        Uri imageUri = Uri.parse(url);
                        // The w query parameter sets the side of the square to scale to, e.g.
                        // ?w=50 turns a 100x80 image into 50x50. A missing or non-numeric value
                        // leaves border at -1 and the size unchanged.
                        String size = imageUri.getQueryParameter("w");
                        int border = -1;
                        if (size != null) {
                            try {
                                border = Integer.valueOf(size);
                            } catch (Exception e) {

                            }
                        }
                        // Images flagged with profile=true in the URL keep square corners.
                        if (!url.contains("profile=true")) {
                            bitmap = getRoundedCornerBitmap(bitmap, border);
                        }
                        // The processed bitmap is saved under its URL, the same key that
                        // loadFromFile looks up above.
                        if (photoCacheType != 2) {
                            ImageManager.saveImageToFile(absolutePath, bitmap, url);
                        }
                    }
                    Log.d("task_tracker", "image end " + absolutePath);
                }
                return bitmap;
            }
        };
        return bitmapContentHandler;
    }

    /**
     * Reads the photo row from the contact's photo directory and decodes its PHOTO blob. A null
     * cursor, no row or a null blob each give null, and the cursor is closed in finally.
     */
    public Bitmap openPhoto(long contactId) {
        Bitmap bitmap = null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = getContentResolver().
                query(photoUri,
                        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        if (cursor == null) {
            return bitmap;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return bitmap;
    }

    /**
     * Draws up to four bitmaps into a 66 dp square as a 2x2 grid with a 3 dp gap. At density 1,
     * size is 66 and border is 3, so each tile is 33 - 1 = 32 px and the second column and row
     * start at 33 + 1 = 34, ending at 66. With fewer than four images the remaining quadrants stay
     * transparent; indexes past 3 are scaled but never drawn.
     */
    public Bitmap bindBitmaps(List<Bitmap> bitmaps) {
        int size = UiUtil.getDp(this, 66);
        int borderSize = UiUtil.getDp(this, 3);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap b = bitmaps.get(i);
            b = scaleBitmap(b, size / 2 - borderSize / 2);
            switch (i) {
                case 0:
                    canvas.drawBitmap(b, 0, 0, null);
                    break;
                case 1:
                    canvas.drawBitmap(b, size / 2 + borderSize / 2, 0, null);
                    break;
                case 2:
                    canvas.drawBitmap(b, 0, size / 2 + borderSize / 2, null);
                    break;
                case 3:
                    canvas.drawBitmap(b, size / 2 + borderSize / 2, size / 2 + borderSize / 2, null);
                    break;
            }
            ImageLoader.clear(b);
        }

        return bitmap;
    }

    /**
     * Optionally scales the image to a border-by-border square, then clips it to a rectangle with
     * a 2 dp corner radius. The rounded rect is painted opaque, and SRC_IN keeps source pixels
     * only inside that shape, leaving the corners transparent. The source bitmap is passed to
     * ImageLoader.clear once it has been copied.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int border) {
        if (border != -1) {
            bitmap = scaleBitmap(bitmap, border);
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = UiUtil.getDp(this, 2);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        ImageLoader.clear(bitmap);

        // output already has this width, so scaleBitmap returns it unchanged here.
        return scaleBitmap(output, output.getWidth());
    }

    /**
     * Scales to a w-by-w square only when the width differs, ignoring the aspect ratio: 100x80
     * with w 50 gives 50x50, while 50x80 with w 50 is returned as is. The replaced input is passed
     * to ImageLoader.clear.
     */
    public static Bitmap scaleBitmap(Bitmap b, int w) {
        if (b.getWidth() != w) {
            Bitmap tempBitmap = Bitmap.createScaledBitmap(b, w, w, true);
            ImageLoader.clear(b);
            b = tempBitmap;
        }
        return b;
    }

    @Override
    public Object getSystemService(String name) {
        // Custom names are checked before delegating, so anything holding a Context can reach the
        // cache manager and error handler through getSystemService.
        if (ModelCacheManager.SERVICE.equals(name)) {
            return modelCacheManager;
        } else if (VkErrorHandler.SERVICE.equals(name)) {
            return mVkErrorHandler;
        } else if ("location".equals(name)) {
            return null;
        } else if (LOCATION_SERVICE.equals(name)) {
            return super.getSystemService(Context.LOCATION_SERVICE);
        } else {
            return super.getSystemService(name);
        }
    }

    @Override
    public boolean usePullTaskExecutor() {
        return true;
    }

    /**
     * Decodes the named asset; for an unknown name, open throws an IOException that propagates out
     * of getContent.
     */
    private Bitmap getBitmapFromAsset(String strName) throws IOException {
        AssetManager assetManager = getContext().getAssets();
        InputStream istr = assetManager.open(strName);
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        istr.close();
        return bitmap;
    }

}
