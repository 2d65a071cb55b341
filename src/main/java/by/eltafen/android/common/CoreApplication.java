/*
 * Base Application that registers itself in ContextHolder when created and lazily builds one
 * ImageLoader, which getSystemService returns under IMAGE_LOADER_SERVICE. Subclasses replace the
 * loader or its bitmap handler by overriding the two factory methods.
 */
package by.eltafen.android.common;

import android.app.Application;
import android.content.Context;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;

/**
 * Base Application: fills ContextHolder and serves the image loader through getSystemService.
 */
public class CoreApplication extends Application {

    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so anything reached from it, or from a subclass's onCreate
        // after its super call, already finds the context.
        ContextHolder.getInstance().setContext(this);
        super.onCreate();
    }

    protected ImageLoader createImageLoader(Context context) {
        return new ImageLoader(createBitmapContentHandler(context), null);
    }

    protected BitmapContentHandler createBitmapContentHandler(Context context) {
        return new BitmapContentHandler();
    }

    /**
     * True runs tasks on the thread pool instead of one after another.
     */
    public boolean usePullTaskExecutor() {
        return false;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Object getSystemService(String name) {
        if (ImageLoader.IMAGE_LOADER_SERVICE.equals(name)) {
            // Locked on the application, so two threads asking at once build only one loader, and
            // every later call gets that same one.
            synchronized (this) {
                if (imageLoader == null) {
                    imageLoader = createImageLoader(this);
                }
                return imageLoader;
            }
        }
        // Every other name goes to the platform's services.
        return super.getSystemService(name);
    }

}
