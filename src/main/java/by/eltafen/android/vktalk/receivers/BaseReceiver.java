/*
 * Base for broadcast receivers, holding static helpers that store incoming messages in the cache
 * and create pending notify entries for new incoming ones. The helpers broadcast the messages
 * under the package's NEW_MESSAGE action. newMessage handles one message, and newMessages handles
 * a list with one batched write and a single scheduling call.
 */
package by.eltafen.android.vktalk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vktalk.NotifyService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseReceiver extends BroadcastReceiver {

	public static void newMessage(Context context, Message item) {
		// The action is the package name plus .NEW_MESSAGE, so for a package a.b it is
		// a.b.NEW_MESSAGE.
		Intent intent = new Intent(context.getPackageName() + ".NEW_MESSAGE");
        // A notify entry is made only for an incoming message whose mid has no entry yet, so a
        // message delivered twice gets one entry. The entry starts with notify set to false, and
        // NotifyService is scheduled.
        ICacheModel modelById = ModelCacheManager.get(context).getModelById(NotifyMessage.MODEL_CREATOR, item.getMid());
        if (modelById == null && !item.isOut()) {
            NotifyMessage notifyMessage = new NotifyMessage(item.getJSONObject());
            notifyMessage.setNotify(false);
            ModelCacheManager.get(context).putModel(notifyMessage);
            NotifyService.schedule(context);
        }
        // The message itself is stored whether it is outgoing or already known, then sent as the
        // item extra.
        ModelCacheManager.get(context).putModel(item);
		intent.putExtra("item", item);
		Log.d("c2dm", item.getChatId());
		context.sendBroadcast(intent);
	}

    /**
     * Batch form of newMessage. New notify entries are written in one call and the service is
     * scheduled once. Outgoing messages get no notification entry, as in newMessage.
     */
    public static void newMessages(Context context, List<Message> items) {
        Intent intent = new Intent(context.getPackageName() + ".NEW_MESSAGE");
        List<NotifyMessage> notifyMessages = new ArrayList<NotifyMessage>();
        for (Message item : items) {
            ICacheModel modelById = ModelCacheManager.get(context).getModelById(NotifyMessage.MODEL_CREATOR, item.getMid());
            if (modelById == null && !item.isOut()) {
                NotifyMessage notifyMessage = new NotifyMessage(item.getJSONObject());
                notifyMessage.setNotify(false);
                notifyMessages.add(notifyMessage);
            }
            Log.d("c2dm", item.getChatId());
        }
        if (!notifyMessages.isEmpty()) {
            ModelCacheManager.get(context).putModelList(notifyMessages);
            NotifyService.schedule(context);
        }
        ModelCacheManager.get(context).putModelList(items);
        // The cast needs items to be an ArrayList at run time; any other List type throws
        // ClassCastException.
        intent.putParcelableArrayListExtra("items", (ArrayList<? extends Parcelable>) items);
        context.sendBroadcast(intent);
    }

	
}
