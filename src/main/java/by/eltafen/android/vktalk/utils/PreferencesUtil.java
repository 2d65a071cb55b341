/*
 * Keeps user update settings in one private SharedPreferences file named by USERS_UPDATE, reached
 * through the Context from ContextHolder: the last users update time, a waiting time, and an
 * unread message counter per user id. The two time getters return -1 when no value was ever
 * stored, and the counters read as 0. Every write uses commit, which saves synchronously before
 * returning.
 */
package by.eltafen.android.vktalk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import by.eltafen.android.common.ContextHolder;

public class PreferencesUtil {
	
	private static final String USERS_UPDATE = "users_update";

	public static void setUsersUpdateType(Long updateTime) {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences settings = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		// Stores the key that getUsersUpdateTime reads; updateTime must not be null, because
		// putLong unboxes it.
		editor.putLong(USERS_UPDATE_TIME, updateTime);
		editor.commit();
	}

	private static final String USERS_UPDATE_TIME = "users_update_time";
	
	public static Long getUsersUpdateTime() {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences settings = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
		// -1 signals that no update time has been stored.
		return settings.getLong(USERS_UPDATE_TIME, -1L);
	}


	public static void setUsersUpdateWaitingTime(Long waitingTime) {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences settings = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putLong(USERS_UPDATE_WAITING_TIME, waitingTime);
		editor.commit();
	}

	private static final String USERS_UPDATE_WAITING_TIME = "users_update_waiting_time";
	
	public static Long getUsersUpdateWaitingTime() {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences settings = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
		return settings.getLong(USERS_UPDATE_WAITING_TIME, -1L);
	}

    public static int updateCountUnreadMessages(long userId){
        // Each user has its own key, the prefix followed by the id, e.g.
        // "user_unreaded_messages42"; a stored 2 becomes 3 and 3 is returned.
        int count = getCountUnreadMessages(userId) + 1;

        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences settings = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putInt(USER_UNREADED_MESSAGES + userId, count);
        editor.commit();
        return count;
    }

    public static void resetCountUnreadMessages(long userId){
        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences settings = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        // Writing 0 reads the same as a counter that was never set.
        editor.putInt(USER_UNREADED_MESSAGES + userId,0);
        editor.commit();
    }

    public static int getCountUnreadMessages(long userId){
        Context context = ContextHolder.getInstance().getContext();
        SharedPreferences savedSession = context.getSharedPreferences(USERS_UPDATE, Context.MODE_PRIVATE);
        return savedSession.getInt(USER_UNREADED_MESSAGES + userId, 0);
    }

    private static final String USER_UNREADED_MESSAGES = "user_unreaded_messages";

}
