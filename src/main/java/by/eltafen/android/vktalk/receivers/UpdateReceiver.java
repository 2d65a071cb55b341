/*
 * Polls the server on an alarm. Each broadcast it receives while logged in runs the update script
 * and passes the response on to the cache and to broadcasts. Incoming messages go through
 * BaseReceiver.newMessages, and unread message and request counts go out as RECEIVE_COUNTER. The
 * online and users arrays are applied to cached contacts on separate threads, which send
 * RECEIVE_CONTACTS_UPDATED when something changes. The receiver acts as its own task delegate with
 * no UI, so its loading and error callbacks do nothing, and schedule and unschedule set and cancel
 * the repeating alarm that fires SendReceiverService with RECEIVE_UPDATE.
 */
package by.eltafen.android.vktalk.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkContactsProvider;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.SendReceiverService;
import by.eltafen.android.vktalk.utils.MessagesUtils;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateReceiver extends BaseReceiver implements ICommonTaskDelegate {

	/**
	 * Action name that schedule and unschedule put in the INTENT_RECIEVER extra for
	 * SendReceiverService.
	 */
	public static final String RECEIVE_UPDATE = "by.eltafen.android.vktalk.RECEIVE_UPDATE";
	/**
	 * Broadcast after each successful update with tab_messages and tab_search counts, which are
	 * zero when the response lacks them.
	 */
	public static final String RECEIVE_COUNTER = "by.eltafen.android.vktalk.RECEIVE_COUNTER";
	/**
	 * Sent when cached contacts are removed, reloaded or have their online flag changed.
	 */
	public static final String RECEIVE_CONTACTS_UPDATED = "by.eltafen.android.vktalk.RECEIVE_CONTACTS_UPDATED";

    /**
     * Negative sentinel values for the users update state that onReceive reads and writes.
     */
    public static final long TYPE_REFRESH_OF_PERIOD = -1l;
    public static final long TYPE_UPDATE_AND_WAIT = -2l;
	/**
	 * Context of the latest onReceive, returned by getContext to the tasks this receiver starts.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Log.xd(this, "update");
		// Nothing is requested when the user is not logged in.
		if (VkOAuthHelper.isLogged()) {
            // the stored users update time doubles as a state marker for the update script type
            int updateType = 1;
            Long usersUpdateTime = PreferencesUtil.getUsersUpdateTime();
            // TYPE_UPDATE_AND_WAIT keeps type 1 and turns to TYPE_REFRESH_OF_PERIOD with the
            // waiting time now + PERIOD_TO_UPDATE, for example now + 60000 ms.
            if (usersUpdateTime == TYPE_UPDATE_AND_WAIT) {
                PreferencesUtil.setUsersUpdateType(TYPE_REFRESH_OF_PERIOD);
                PreferencesUtil.setUsersUpdateWaitingTime(System.currentTimeMillis() + PERIOD_TO_UPDATE);
            } else if (usersUpdateTime == TYPE_REFRESH_OF_PERIOD) {
                // While waiting, the script runs with type 0. Once the current time is past the
                // waiting time, the state is set back to TYPE_UPDATE_AND_WAIT and the waiting time
                // to -1. For example, with waiting time 60000 a call at 30000 only runs type 0,
                // while a call at 70000 runs type 0 and also resets the state.
                updateType = 0;
                Long usersUpdateWaitingTime = PreferencesUtil.getUsersUpdateWaitingTime();
                if (System.currentTimeMillis() > usersUpdateWaitingTime) {
                    PreferencesUtil.setUsersUpdateType(TYPE_UPDATE_AND_WAIT);
                    PreferencesUtil.setUsersUpdateWaitingTime(TYPE_REFRESH_OF_PERIOD);
                }
            }
			// The script text is the script_update string resource with updateType filled in, and
			// the success callback receives the JSON reply.
			VkClient.getInstance().vkExecute(this, false, context.getString(R.string.script_update, updateType), new ISuccess<JSONObject>() {
		
				@Override
				public void success(JSONObject jsonObject) {
					Log.xd(UpdateReceiver.this, jsonObject);
					try {
						// Any JSONException from here on, such as a missing response key, silently
						// stops the rest of the callback.
						jsonObject = jsonObject.getJSONObject("response");
						int countRequests = 0;
						int countMessages = 0;
						if (!jsonObject.isNull("requests")) {
							JSONArray requests = jsonObject.getJSONArray("requests");
							countRequests = requests.length();
						}
						List<Message> mess = new ArrayList<Message>();
						// Messages are read only when both mess and musers are present, and the
						// users from musers are attached to each message.
						if (!jsonObject.isNull("mess") && !jsonObject.isNull("musers")) {
							JSONArray array = jsonObject.getJSONArray("mess");
							// the first element holds the unread count, messages follow it
							countMessages = array.getInt(0);
							// For example, mess [3, m1, m2] gives countMessages 3 and a list of m1
							// and m2.
							mess = JSONConverterUtil.convertArrayToList(1, array, Message.MODEL_CREATOR);
							if (mess != null && !mess.isEmpty()) {
								List<UserItem> listUser = JSONConverterUtil.convertArrayToList(jsonObject.getJSONArray("musers"), UserItem.MODEL_CREATOR);
								MessagesUtils.convertMessages(null, null, mess, listUser, true);
								for (Message item : mess) {
									MessagesUtils.setUsers(item, listUser);
								}
							}
						}
						// Stores the messages, creates their notify entries and broadcasts
						// NEW_MESSAGE as one batch.
						if (mess != null && !mess.isEmpty()) {
							newMessages(context, mess);
						}

                        // Sent on every successful response, with 0 for any count the response
                        // does not carry.
                        Intent intent = new Intent(RECEIVE_COUNTER);
                        intent.putExtra("tab_messages", countMessages);
                        intent.putExtra("tab_search", countRequests);
                        context.sendBroadcast(intent);

						if (!jsonObject.isNull("online")) {
                            final JSONArray array = jsonObject.getJSONArray("online");
                            // The cache work runs on a new thread, so the callback returns without
                            // waiting for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    List<UserItem> modelList = (List<UserItem>) ModelCacheManager.get(context).getModelList(UserItem.MODEL_CREATOR);
                                    try {
                                        if (modelList != null) {
                                            boolean changed = false;
                                            // Each cached user is marked online if its uid is in
                                            // the online array and offline otherwise. Only users
                                            // whose flag flips are written back, and the scan
                                            // costs cached users times online ids.
                                            for (UserItem item : modelList) {
                                                boolean find = false;
                                                for (int i = 0; i < array.length(); i++) {
                                                    if (item.getUid().equals(array.getLong(i))) {
                                                        find = true;
                                                        if (!item.getOnline()) {
                                                            changed = true;
                                                            item.setOnline(true);
                                                            ModelCacheManager.get(context).putModel(item);
                                                        }
                                                        break;
                                                    }
                                                }
                                                if (!find && item.getOnline()) {
                                                    changed = true;
                                                    item.setOnline(false);
                                                    ModelCacheManager.get(context).putModel(item);
                                                }
                                            }
                                            // At most one RECEIVE_CONTACTS_UPDATED is sent per
                                            // pass, and only when some flag changed.
                                            if (changed) {
                                                Intent intent = new Intent(RECEIVE_CONTACTS_UPDATED);
                                                context.sendBroadcast(intent);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

						}
						if (!jsonObject.isNull("users")) {
							final JSONArray array = jsonObject.getJSONArray("users");
                            // Syncs the cached friend list with the server's users ids on a
                            // separate thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        List<UserItem> items = (List<UserItem>) ModelCacheManager.get(context).getModelList(UserItem.MODEL_CREATOR);
                                        if (items == null) {
                                            items = new ArrayList<UserItem>();
                                        }
                                        boolean needUpdate = false;
                                        Long tempId;
                                        ArrayList<Long> newUserIds = null;
                                        // Matched users are taken out of the working list, so
                                        // after the loop it holds only cached users missing from
                                        // the server list, while unmatched ids are collected as
                                        // new. For example, cached users 1, 2, 3 and server ids 2,
                                        // 4 leave users 1 and 3 to delete and id 4 as new.
                                        for (int  i = 0; i < array.length(); i++) {
                                            tempId = array.getLong(i);
                                            boolean find = false;
                                            Iterator<UserItem> iterator = items.iterator();
                                            while (iterator.hasNext()) {
                                                UserItem userItem = iterator.next();
                                                if (userItem.getUid().equals(tempId)) {
                                                    iterator.remove();
                                                    find = true;
                                                    break;
                                                }
                                            }
                                            if (!find) {
                                                if (newUserIds == null) {
                                                    newUserIds = new ArrayList<Long>();
                                                }
                                                newUserIds.add(tempId);
                                            }
                                        }
                                        // cached users that are no longer in the server list
                                        for (UserItem userItem : items) {
                                            ModelCacheManager.get(context).remove(userItem);
                                            needUpdate = true;
                                        }
                                        // New ids only trigger a full getFriends reload; the ids
                                        // themselves are not passed. That reload's success sends
                                        // its own RECEIVE_CONTACTS_UPDATED.
                                        if (newUserIds != null && !newUserIds.isEmpty()) {
                                            VkContactsProvider.getInstance().getFriends(UpdateReceiver.this, new ISuccess<List<UserItem>>() {
                                                @Override
                                                public void success(List<UserItem> object) {
                                                    Intent intent = new Intent(RECEIVE_CONTACTS_UPDATED);
                                                    context.sendBroadcast(intent);
                                                }
                                            }, true);
                                        }
                                        // Removals send a separate broadcast, so one pass can send
                                        // two.
                                        if (needUpdate) {
                                            Intent intent = new Intent(RECEIVE_CONTACTS_UPDATED);
                                            context.sendBroadcast(intent);
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }).start();
						}
					} catch (JSONException e) {
					}
				}
		
			});
		}
	}

	/**
	 * This receiver shows no loading dialog, so both loading callbacks are empty.
	 */
	@Override
	public void showLoadingDialog() {
		
	}

	@Override
	public void dismissLoadingDialog() {
	
	}

	/**
	 * Task errors are ignored, and nothing is broadcast for a failed update.
	 */
	@Override
	public void onOtherError(AbstractTaskCreator creator, Throwable otherError) {
	}

	@Override
	public void onNoConnection(AbstractTaskCreator creator) {
	}

	@Override
	public void onParseContentException(AbstractTaskCreator creator, ParseContentException parseContentException) {
	}

	/**
	 * Runnables passed here are not run.
	 */
	@Override
	public void runOnUiThread(Runnable runnable) {
	}

	@Override
	public void executeTask(AbstractTaskCreator taskCreator) {
		// Task creators are started right away.
		taskCreator.start();
	}

	@Override
	public Context getContext() {
		// Returns the context saved by the latest onReceive, which is null before the first one.
		return context;
	}

    /**
     * One minute. It is the users update waiting window and, plus 30 s, the alarm interval.
     */
    public static final long PERIOD_TO_UPDATE = 60 * 1000;

    public static void schedule() {
        // The first fire comes two seconds from now.
        schedule(2);
    }

    public static void schedule(int secondToStart) {
        Intent intentToFire = new Intent(ContextHolder.getInstance().getContext(), SendReceiverService.class);
        intentToFire.putExtra("INTENT_RECIEVER", UpdateReceiver.RECEIVE_UPDATE);
        // Request code 0 and the same target service let unschedule rebuild a matching
        // PendingIntent. FLAG_UPDATE_CURRENT updates the extras of an existing one, and
        // setRepeating with a matching intent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getService(ContextHolder.getInstance().getContext(), 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
        long now = System.currentTimeMillis();
        // For example, schedule(5) at time T fires at T + 5000 ms and then every 90000 ms.
        now = now + secondToStart * 1000L;
        AlarmManager am = (AlarmManager) ContextHolder.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device; a fire missed while asleep is
        // delivered when the device wakes.
        am.setRepeating(AlarmManager.RTC, now, PERIOD_TO_UPDATE + 30 * 1000, pendingIntent);
    }

    public static void unschedule() {
        Intent intentToFire = new Intent(ContextHolder.getInstance().getContext(), SendReceiverService.class);
        intentToFire.putExtra("INTENT_RECIEVER", UpdateReceiver.RECEIVE_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getService(ContextHolder.getInstance().getContext(), 0, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ContextHolder.getInstance().getContext().getSystemService(Context.ALARM_SERVICE);
        // Extras are not compared when matching PendingIntents, so this cancels the alarm that
        // schedule set.
        am.cancel(pendingIntent);
    }

}
