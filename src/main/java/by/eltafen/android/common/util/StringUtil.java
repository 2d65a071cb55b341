package by.eltafen.android.common.util;

import android.content.Context;

import by.eltafen.android.common.ContextHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String helpers.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * UTF-8 URL encoding; null gives "".
     */
    public static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's string resource of that name, or the name itself when there is none.
     */
    public static String getStringResource(String name) {
        Context context = ContextHolder.getInstance().getContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

}
