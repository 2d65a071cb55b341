package by.eltafen.android.vk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account: its access token, uid and user, kept in SharedPreferences. Reads the
 * OAuth redirect https://oauth.vk.com/blank.html#access_token=..&expires_in=0&user_id=.. and
 * signs VK method URLs with the token.
 */
public class VkOAuthHelper {

    private static final String PREFERENCES = "vk_oauth";

    private static final String REDIRECT = "^https?://oauth\\.vk\\.com/blank\\.html.*";

    private static final Pattern METHOD_URL = Pattern.compile("^https?://api\\.(vkontakte\\.ru|vk\\.com)(:\\d+)?/method/.*");

    private static SharedPreferences preferences() {
        return ContextHolder.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void saveCredentials(String accessToken, long userId) {
        preferences().edit().putString("access_token", accessToken).putLong("user_id", userId).commit();
    }

    public static String getAccessToken() {
        return preferences().getString("access_token", null);
    }

    public static boolean isLogged() {
        return getAccessToken() != null;
    }

    public static Long getUid() {
        SharedPreferences preferences = preferences();
        return preferences.contains("user_id") ? preferences.getLong("user_id", 0) : null;
    }

    /** Forgets the token, uid and user. */
    public static void exit() {
        preferences().edit().clear().commit();
    }

    public static UserItem getUserItem() {
        String user = preferences().getString("user", null);
        try {
            return user == null ? null : new UserItem(new JSONObject(user));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveUserItem(UserItem userItem) {
        preferences().edit().putString("user", userItem.getJSONObject().toString()).commit();
    }

    public static boolean isRedirect(String url) {
        return url != null && url.matches(REDIRECT);
    }

    /**
     * Saves the token and uid of an OAuth redirect and runs success; false (nothing saved) for any
     * other URL or a redirect without them, e.g. an error.
     */
    public static boolean proceedRedirectURL(String url, Runnable success) {
        if (!isRedirect(url) || url.indexOf('#') < 0) {
            return false;
        }
        Uri fragment = Uri.parse("http://x/?" + url.substring(url.indexOf('#') + 1));
        String token = fragment.getQueryParameter("access_token");
        String userId = fragment.getQueryParameter("user_id");
        if (token == null || userId == null) {
            return false;
        }
        try {
            saveCredentials(token, Long.parseLong(userId));
        } catch (NumberFormatException e) {
            return false;
        }
        if (success != null) {
            success.run();
        }
        return true;
    }

    /** Adds the saved access_token to a VK method URL (api.vkontakte.ru or api.vk.com /method/). */
    public static String addToken(String url) {
        String token = getAccessToken();
        if (url == null || token == null || !METHOD_URL.matcher(url).matches() || url.contains("access_token=")) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "access_token=" + Uri.encode(token);
    }
}
