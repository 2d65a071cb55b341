/*
 * Turns a started intent into a broadcast on the IntentService worker thread: the action named in
 * the INTENT_RECEIVER extra is sent with no other data.
 */
package by.eltafen.android.vktalk;

import android.app.IntentService;
import android.content.Intent;

import by.eltafen.android.common.util.Log;

public class SendReceiverService extends IntentService {

	public static final String INTENT_RECEIVER = "INTENT_RECIEVER";
	
	public SendReceiverService() {
		super("SendReceiverService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("UpdateReceiver", "handle and redirect");
		sendBroadcast(new Intent(intent.getStringExtra(INTENT_RECEIVER)));
	}

}
