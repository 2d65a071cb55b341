package by.eltafen.android.common;

import android.content.Context;

/**
 * Holds the application context for code that has none at hand; the library's CoreApplication
 * fills it.
 */
public class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private volatile Context context;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
