/*
 * Prepares and merges chat message lists. convertMessages fills in each message's sender, readable
 * date, cache chat key and active chat members, recursing into forwarded messages, then sorts the
 * list and can write it to the model cache. addAll and add merge incoming messages into an
 * existing list while holding that list's lock: check updates an equal message in place or appends
 * a new one, the list is re-sorted, and each incoming message is cached on its own background
 * thread before the success callback runs. updateTime only refreshes the date strings, forwarded
 * messages included.
 */
package by.eltafen.android.vktalk.utils;

import android.content.Context;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesUtils {
	
	public static void convertMessages(
			final Context ctx,
			final Dialog dialog,
            List<Message> list,
            List<UserItem> users,
            boolean isCached
    ) {
		
		if (list != null) {
			for (Message mess: list) {
				for (UserItem userItem: users) {
					// A user matches on either the sender id or the message uid, and later matches
					// overwrite earlier ones, so the last matching user in users wins. users is
					// iterated without a null check, so it must be non-null whenever list is.
					if (userItem.getUid().equals(mess.getFromId()) || userItem.getUid().equals(mess.getUid())) {
						mess.setUser(userItem);
					}
				}
				// getDate is in seconds and Date takes milliseconds; the long literal makes the
				// multiplication run in long arithmetic, e.g. 1,000,000 s becomes 1,000,000,000
				// ms.
				mess.setDateString(HumanTimeUtil.humanFriendlyDateVkStyle(new Date(mess.getDate()*1000L)));
				if (dialog != null) {
					mess.setCacheChat(dialog.getCacheChat());
				} else {
					Long chatId = mess.getChatId();
					// Without a dialog the key comes from the message itself: chat id 42 gives
					// "42_null", and no chat id with uid 7 gives "null_7".
					mess.setCacheChat(chatId != null ? chatId + "_null": "null_" + mess.getUid());
				}

				List<Message> fwdMessages = mess.getFwdMessages();
				if (fwdMessages != null) {
					// Forwarded messages are sorted and converted with a null context and dialog
					// and isCached false, so they get keys from their own ids and are never cached
					// on their own; the null context is reached only when isCached is true.
					Collections.sort(fwdMessages);
					MessagesUtils.convertMessages(null, null, fwdMessages, users, false);
				}
				
				
				MessagesUtils.setUsers(mess, users);
                if(mess.isEmoji()){
                    String body = mess.getBody();
                    body = EmojiUtils.convert(body);
                    mess.setBody(body);
                }
			}
			// Sorting uses Message's natural order; ctx must be non-null when isCached is true,
			// since it is handed to ModelCacheManager.get.
			Collections.sort(list);
			if (isCached) {
				ModelCacheManager.get(ctx).putModelList(list);
			}
		}		
	}
	
	
	/**
	 * chatActive is a comma-separated uid list. For "3,5" the result is the users with uid 3 and
	 * 5, in that order; ids without a match are skipped, and the break adds at most one user per
	 * id. The split is on "," alone, so an entry such as " 5" keeps its space.
	 */
	public static void setUsers(Message msg, List<UserItem> users) {
		String chatActive = msg.getChatActive();
		if (chatActive != null) {
			String[] ids = chatActive.split(",");
			List<UserItem> listUsers = new ArrayList<UserItem>();
			for (String uid: ids) {
				for (UserItem userItem: users) {
					if (uid.equals(userItem.getUid().toString())) {
						listUsers.add(userItem);
						break;
					}
				}
			}
			msg.setChatActiveUsers(listUsers);
		}
	}
	
	/**
	 * update time of all messages
	 */
	public static void updateTime(List<Message> listToUpdate) {
		if (listToUpdate != null) {
			for (Message mess: listToUpdate) {
				mess.setDateString(HumanTimeUtil.humanFriendlyDateVkStyle(new Date(mess.getDate()*1000L)));
				List<Message> fwdMessages = mess.getFwdMessages();
				if (fwdMessages != null) {
					MessagesUtils.updateTime(fwdMessages);
				}
			}
		}
	}
	
	/**
	 * Finding the existing entry relies on Message.equals. The matched old object keeps its
	 * identity and gets the new JSON through setJO, and the address read before that call is
	 * written onto whatever geo the message has afterwards. An unread message that is new to the
	 * list is flagged to animate. The incoming message, not the old one, is cached on a new
	 * thread.
	 */
	private static void check(List<Message> oldList, final Message message) {
		if (oldList.contains(message)) {
			int indexOf = oldList.indexOf(message);
			Message oldMessage = oldList.get(indexOf);
			synchronized (oldMessage) {
				Geo oldGeo = oldMessage.getGeo();
				oldMessage.setJO(message.getJSONObject());
				if (oldGeo != null && oldGeo.getAddress() != null) {
					oldMessage.getGeo().setAddress(oldGeo.getAddress());
				}	
			}
		} else {
			if (!message.isReadState()) {
				message.setNeedAnimate(true); 
			}
			oldList.add(message);
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				ModelCacheManager.get(ContextHolder.getInstance().getContext()).putModel(message);
			}
		}).start();
	}


	/**
	 * A null oldList does nothing and skips the callback; a null newList still runs it. The list
	 * is sorted once, after every message has been checked.
	 */
	public static void addAll(List<Message> oldList, List<Message> newList, Runnable success) {
		if (oldList != null) {
			if (newList != null) {
				synchronized (oldList) {
	
					for (Message message: newList) {
						synchronized (message) {
							check(oldList, message);
						}
					}
					Collections.sort(oldList);
				}
			}
			if (success != null) {
				success.run();
			}
		}
	}


	/**
	 * Same contract as addAll for a single message, which may be null.
	 */
	public static void add(List<Message> oldList, Message message, Runnable success) {
		if (oldList != null) {
			if (message != null) {
				synchronized (oldList) {
	
					check(oldList, message);
	
					Collections.sort(oldList);
				}
			}
			if (success != null) {
				success.run();
			}
		}		
	}

}
