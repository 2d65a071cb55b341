/*
 * Reads and writes app settings in one SharedPreferences file. Each call fetches the file again
 * through the ContextHolder context, so that context must be set first. Every write uses commit,
 * so it reaches disk before returning. clear() empties the file, and every getter then falls back
 * to its default.
 */
package by.eltafen.android.vk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import by.eltafen.android.common.ContextHolder;

/**
 * The settings the app keeps (notifications, photo cache, ringtone, contact sync state and plain
 * strings) in one SharedPreferences file.
 */
public class PreferenceHelper {

    /**
     * Holds every key used here, so clear() resets all of them together.
     */
    private static final String PREFERENCES = "vk_preferences";

    private static SharedPreferences preferences() {
        // No reference is cached; each call looks the file up again.
        return ContextHolder.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean getFlag(String key, boolean def) {
        return preferences().getBoolean(key, def);
    }

    private static void setFlag(String key, boolean value) {
        // commit blocks until the value is written to disk.
        preferences().edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String def) {
        return preferences().getString(key, def);
    }

    public static void set(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }

    public static void clear() {
        preferences().edit().clear().commit();
    }

    public static boolean isUsePush() {
        // Until first set, use_push, sound, vibro, led and show_online all read as true.
        return getFlag("use_push", true);
    }

    public static void setUsePush(boolean value) {
        setFlag("use_push", value);
    }

    public static boolean isSound() {
        return getFlag("sound", true);
    }

    public static void setSound(boolean value) {
        setFlag("sound", value);
    }

    public static boolean isVibro() {
        return getFlag("vibro", true);
    }

    public static void setVibro(boolean value) {
        setFlag("vibro", value);
    }

    public static boolean isLed() {
        return getFlag("led", true);
    }

    public static void setLed(boolean value) {
        setFlag("led", value);
    }

    public static boolean isShowOnline() {
        return getFlag("show_online", true);
    }

    public static void setShowOnline(boolean value) {
        setFlag("show_online", value);
    }

    /** Notifications are held back until this time (ms); 0: not muted. */
    public static long getMuteUntil() {
        return preferences().getLong("mute_until", 0);
    }

    public static void setMuteUntil(long time) {
        preferences().edit().putLong("mute_until", time).commit();
    }

    public static boolean isSync() {
        // Unlike the notification flags, sync reads as false until set.
        return getFlag("sync", false);
    }

    public static void setSync(boolean value) {
        setFlag("sync", value);
    }

    /** 0: clear the photo cache on each start, 1: keep it, 2: no photo cache. */
    public static int getPhotoCache() {
        // Unset means 1, so the photo cache is kept.
        return preferences().getInt("photo_cache", 1);
    }

    public static void setPhotoCache(int value) {
        preferences().edit().putInt("photo_cache", value).commit();
    }

    /** The chosen ringtone's URI, or the given raw sound's. */
    public static String getRingtone(int defaultRawId) {
        // A stored ringtone wins; otherwise the raw sound's URI is built on each call and not
        // stored.
        return getString("ringtone", getRawResource(defaultRawId));
    }

    public static void setRingtone(String uri) {
        set("ringtone", uri);
    }

    /** android.resource://package/rawId */
    public static String getRawResource(int rawId) {
        return "android.resource://" + ContextHolder.getInstance().getContext().getPackageName() + "/" + rawId;
    }

    public static String getDefaultForRingtoneManager() {
        // The system's default notification sound URI; this value is never stored in the file.
        return Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }
}
