/*
 * Holds string names for VK task creators, grouped by feature: marking as read, long polling,
 * dialogs, message scripts, dialog search, online status and last activity; each value equals its
 * constant's name.
 */
package by.eltafen.android.vktalk;

public interface ITaskCreatorNames {

    public static final String MARK_AS_READ = "MARK_AS_READ";

    public static final String PING_LONG_POLL = "PING_LONG_POLL";
    public static final String GET_LONG_POLL = "GET_LONG_POLL";

    public static final String GET_DIALOGS = "GET_DIALOGS";

    public static final String GET_MESSAGES_SCRIPT = "GET_MESSAGES_SCRIPT";

    public static final String DIALOG_SEARCH = "DIALOG_SEARCH";

    public static final String SET_ONLINE = "SET_ONLINE";

    public static final String SET_LAST_ACTIVITY = "SET_LAST_ACTIVITY";
    public static final String GET_LAST_ACTIVITY = "GET_LAST_ACTIVITY";

}
