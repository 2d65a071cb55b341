package by.eltafen.android.common.util;

/**
 * Logging with any object as the message; the x* forms take the tag from the owner's class.
 */
public class Log {

    public static void d(String tag, Object message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void xd(Object owner, Object message) {
        android.util.Log.d(owner.getClass().getSimpleName(), String.valueOf(message));
    }

    public static void xe(String tag, String message, Throwable error) {
        android.util.Log.e(tag, message, error);
    }

}
