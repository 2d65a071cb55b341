/*
 * Keeps one long-poll loop running while at least one Context is registered. listen adds the
 * Context and, when no key, server and ts are held and no fetch is underway, calls connect.
 * connect fetches those three values, and ping then sends a GET built from them. handle passes
 * each returned update to a handler, most of which send a broadcast limited to this app's package,
 * and ping calls itself again with the new ts. The fields key, server, ts, isConnect and isStop
 * are shared by all these steps and by the task error callbacks; unlisten of the last Context
 * clears them so the loop ends at its next ping.
 */
package by.eltafen.android.vktalk.vk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.task.VkJsonTask;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.ITaskCreatorNames;
import by.eltafen.android.vktalk.receivers.BaseReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for every task it starts, so the error callbacks below receive its own
 * long-poll, poll and set-online tasks and tell them apart by getName.
 */
public class LongPollController implements ICommonTaskDelegate {

    /**
     * Receivers must register for these exact action strings; note that ON_NEW_MESSAGE uses the
     * suffix "NEW_MESSAGE", without the "ON_" the other names carry.
     */
    public static final String BASE_PACKAGE = "by.eltafen.android.vktalk.";

    public static final String ON_NEW_MESSAGE = BASE_PACKAGE + "NEW_MESSAGE";

    public static final String ON_CHAT_USER_TYPED = BASE_PACKAGE + "ON_CHAT_USER_TYPED";
    public static final String ON_USER_TYPED = BASE_PACKAGE + "ON_USER_TYPED";

    public static final String ON_MESSAGE_FLAGS_CHANGED = BASE_PACKAGE + "ON_MESSAGE_FLAGS_CHANGED";
    public static final String ON_MESSAGE_FLAGS_SETS = BASE_PACKAGE + "ON_MESSAGE_FLAGS_SETS";
    public static final String ON_USER_OFFLINE = BASE_PACKAGE + "ON_USER_OFFLINE";
    public static final String ON_USER_ONLINE = BASE_PACKAGE + "ON_USER_ONLINE";
    public static final String ON_CHAT_THEME_OR_USERS_CHANGED = BASE_PACKAGE + "ON_CHAT_THEME_OR_USERS_CHANGED";
    public static final String ON_MESSAGE_REMOVE = BASE_PACKAGE + "ON_MESSAGE_REMOVE";
    public static final String ON_MESSAGE_READED = BASE_PACKAGE + "ON_MESSAGE_READED";

    public static final String LONG_POLL_TEMPLATE = "https://%s?act=a_check&key=%s&ts=%d&wait=25&mode=2";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static LongPollController instance;

    private String key;

    private String server;

    /**
     * Boxed so that null can mark a missing session; advanced after each successful poll that
     * returns a ts.
     */
    private Long ts;

    /**
     * Taken from ContextHolder when the singleton is built; every broadcast goes through this
     * Context, never through the Contexts passed to listen.
     */
    private Context context = ContextHolder.getInstance().getContext();

    /**
     * Only whether this list is empty matters: it decides whether failed requests are retried and
     * whether unlisten stops the loop.
     */
    private List<Context> listeners = new ArrayList<Context>();

    /**
     * True while connect's parameter fetch is underway, so listen and ping do not start a second
     * fetch.
     */
    private boolean isConnect = false;

    /**
     * Set when the last listener leaves; ping checks it first and returns without a request, and
     * listen clears it.
     */
    private boolean isStop = false;

    private LongPollController() {

    }

    public static LongPollController getInstance() {
        if (instance == null) {
            instance = new LongPollController();
        }
        return instance;
    }

    /**
     * A Context already in the list is not added twice. connect runs only when no session is held
     * and no fetch is in progress; isStop is cleared afterwards, which works because connect's
     * reply arrives later through the task.
     */
    public void listen(final Context context) {
        if (!listeners.contains(context)) {
            listeners.add(context);
        }
        if (!isConnected()) {
            if (!isConnect) {
                connect();
            }
        }
        isStop = false;
    }

    /**
     * A poll URL can be built only when all three values are present.
     */
    private boolean isConnected() {
        return key != null && server != null && ts != null;
    }

    /**
     * Marks a fetch as running, fires set-online with a callback that ignores its result, then
     * requests key, server and ts under the GET_LONG_POLL name that the error callbacks match on.
     */
    private void connect() {
        isConnect = true;

        VkClient.getInstance().setOnline(this, new ISuccess<JSONObject>() {

            @Override
            public void success(JSONObject object) {

            }

        });

        executeTask(new AbstractTaskCreator() {

            @Override
            public CommonAsynkTask create() {
                return new VkJsonTask(VkClient.getInstance().MESSAGES_GET_LONG_POLL, new ISuccess<JSONObject>() {
                    @Override
                    public void success(JSONObject object) {
                        try {
                            // The values sit under "response"; isConnect is cleared only after
                            // ping has been started from them.
                            JSONObject jsonObject = object.getJSONObject("response");
                            key = jsonObject.getString("key");
                            server = jsonObject.getString("server");
                            ts = jsonObject.getLong("ts");
                            if (key != null && server != null && ts != null) {
                                ping();
                                isConnect = false;
                            } else {
                                isConnect = false;
                                key = null;
                                server = null;
                                ts = null;
                            }

                        } catch (JSONException e) {
                        }

                    }
                }, false, LongPollController.this, false);
            }

            @Override
            public String getName() {
                return ITaskCreatorNames.GET_LONG_POLL;
            }
        });

    }

    /**
     * Does nothing after unlisten. Without a session it starts a fetch instead of polling, unless
     * one is already running.
     */
    private void ping() {
        if (isStop) {
            return;
        }
        if (!isConnected() && !isConnect) {
            connect();
            return;
        }
        // The URL is fixed here from the current state, so a ts change made later affects only the
        // next ping.
        final String longPollUrl = String.format(LONG_POLL_TEMPLATE, server, key, ts);
        executeTask(new AbstractTaskCreator() {
            @Override
            public String getName() {
                return ITaskCreatorNames.PING_LONG_POLL;
            }

            @Override
            public CommonAsynkTask create() {
                return new VkJsonTask(longPollUrl, new ISuccess<JSONObject>() {

                    @Override
                    public void success(JSONObject jsonObject) {
                        // Any "failed" field drops the whole session and fetches fresh parameters.
                        // Otherwise the updates are handled, ts is advanced and the next poll
                        // starts from this callback, which keeps the loop going.
                        if (!jsonObject.isNull("failed")) {
                            key = null;
                            ts = null;
                            server = null;
                            connect();
                        } else {
                            try {
                                handle(jsonObject);
                            } catch (JSONException e) {
                                Log.xe("long_poll", "err", e);
                            }
                            // When the reply has no ts, the next poll reuses the previous one.
                            if (!jsonObject.isNull("ts")) {
                                try {
                                    ts = jsonObject.getLong("ts");
                                } catch (JSONException e) {
                                }
                            }

                            ping();
                        }
                    }
                }, false, LongPollController.this, false) {

                    // Replaces the shared HttpClient with loadJSON. A JSON error is recorded as a
                    // parse-content error, a protocol error as an other error, and any other IO
                    // error is thrown as InternetConnectionException; the first two return null.
                    @Override
                    public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
                        try {
                            return loadJSON(getUrl());
                        } catch (JSONException e) {
                            setParseContentException(e);
                        } catch (ClientProtocolException e) {
                            setOtherError(e);
                        } catch (IOException e) {
                            throw new InternetConnectionException(e);
                        }
                        return null;
                    }
                };
            }
        });

    }

    /**
     * Each update is a JSONArray whose element 0 selects the handler, and codes with no case are
     * skipped. A JSONException in one update ends the loop over the batch and reaches ping's
     * catch, so later updates in that reply are not handled.
     */
    public void handle(JSONObject jsonObject) throws JSONException {
        Log.d("long_poll", jsonObject);
        if (!jsonObject.isNull("updates")) {
            JSONArray updates = jsonObject.getJSONArray("updates");
            for (int i = 0; i < updates.length(); i++) {
                JSONArray array = updates.getJSONArray(i);
                int type = array.getInt(0);
                switch (type) {
                    case 0: {
                        onRemoveMessage(array.getLong(1));
                    } break;

                    case 1: {
                        onMessageFlagsChanged(array.getLong(1), array.getInt(2));
                    } break;

                    case 2:  {
                        // An optional fourth element is passed as uid: [2, 100, 1] gives uid null,
                        // and [2, 100, 1, 7] gives 7.
                        onMessageFlagsSets(array.getLong(1), array.getInt(2), array.length() == 4 ? array.getLong(3) : null);
                    } break;

                    case 3:  {
                        onMessageReaded(array.getLong(1), array.getInt(2), array.length() == 4 ? array.getLong(3) : null);
                    } break;

                    case 4: { // новое сообщение
                        // Element 7 is accepted as an array, or as a single object wrapped into a
                        // one-element array; if it is neither, an empty array is used.
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = array.getJSONArray(7);
                        } catch (Exception e) {
                        }
                        if (jsonArray == null) {
                            jsonArray = new JSONArray();
                            try {
                                jsonArray.put(array.getJSONObject(7));
                            } catch (Exception e) {
                            }
                        }
                        // Elements 1 to 6 become mid, flags, fromId, timestamp, subject and text;
                        // if any is missing, getLong or getString throws and the rest of the batch
                        // is dropped.
                        onNewMessage(array.getLong(1), array.getInt(2), array.getLong(3), array.getLong(4), array.getString(5), array.getString(6), jsonArray);
                    } break;

                    case 8: {
                        // The id arrives negated and is flipped back, so [8, -42] broadcasts uid
                        // 42.
                        onUserOnline(-array.getLong(1));
                    } break;

                    case 9: {
                        onUserOffline(-array.getLong(1));
                    } break;

                    case 51: {
                        onChatThemeOrUsersChanged(array.getLong(1));
                    } break;

                    case 61: {
                        onUserTyped(array.getLong(1));
                    } break;

                    case 62:  {
                        onChatUserTyped(array.getLong(1), array.getLong(2));
                    } break;

                }
            }
        }
    }

    /**
     * Sets only body, mid, sender and date, then asks messageGet for the full message; the
     * broadcast through BaseReceiver.newMessage happens only when that request succeeds.
     */
    private void onNewMessage(long mid, int flags, long fromId, long timestap, String subject, String text, JSONArray attachs) {
        Message message = new Message();
        message.setBody(text);
        message.setMid(mid);
        message.setFromId(fromId);
        message.setDate(timestap);
        Log.d("mess_long_poll", message.getJSONObject().toString());
        VkClient.getInstance().messageGet(message, this, new ISuccess<Message>() {
            @Override
            public void success(Message object) {
                BaseReceiver.newMessage(context, object);
            }
        });

    }

    /**
     * setPackage limits delivery to receivers in this app; uid and chat are sent as long extras,
     * which OnChatUserTypedReceiver reads.
     */
    private void onChatUserTyped(long uid, long chat) {
        Intent intent = new Intent(ON_CHAT_USER_TYPED);
        intent.putExtra("uid", uid);
        intent.putExtra("chat", chat);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

    }

    private void onUserTyped(long uid) {
        Intent intent = new Intent(ON_USER_TYPED);
        intent.putExtra("uid", uid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void onChatThemeOrUsersChanged(long chatId) {


    }

    private void onUserOffline(long uid) {
        Intent intent = new Intent(ON_USER_OFFLINE);
        intent.putExtra("uid", uid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void onUserOnline(long uid) {
        Intent intent = new Intent(ON_USER_ONLINE);
        intent.putExtra("uid", uid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    /**
     * The broadcast carries only mid; the uid argument is not sent.
     */
    private void onMessageReaded(long mid, int mask, Long uid) {
        // Only the reset of the unread flag (1) marks a message read.
        if ((mask & 1) == 0) {
            return;
        }
        Intent intent = new Intent(ON_MESSAGE_READED);
        intent.putExtra("mid", mid);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

    }



    private void onMessageFlagsSets(long mid, int flag, Long uid) {

    }

    private void onMessageFlagsChanged(long mid, int flag) {
    }

    /**
     * Because mid is a boxed Long, putExtra stores it through Intent's Serializable overload.
     */
    private void onRemoveMessage(Long mid) {
        Intent receireRemoveMessageIntent = new Intent(ON_MESSAGE_REMOVE);
        receireRemoveMessageIntent.putExtra("mid", mid);
        receireRemoveMessageIntent.setPackage(context.getPackageName());
        context.sendBroadcast(receireRemoveMessageIntent);
    }

    /**
     * Removing a Context that is not in the list changes nothing. When the list becomes empty,
     * isStop stops the next ping and the session is cleared, so a later listen fetches new
     * parameters. A request already in flight still finishes.
     */
    public void unlisten(Context context) {
        if (listeners.contains(context)) {
            listeners.remove(context);
        }
        if (listeners.isEmpty()) {
            isStop = true;
            ts = null;
            key = null;
            server = null;
        }
    }

    @Override
    public void showLoadingDialog() {

    }

    @Override
    public void dismissLoadingDialog() {

    }

    /**
     * Parameter-fetch failures restart the same task while anyone listens, and otherwise clear
     * isConnect so that a later listen can connect again. Poll failures go to reping, and
     * set-online is restarted however many listeners there are.
     */
    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
        if (taskCreator != null && ITaskCreatorNames.GET_LONG_POLL.equals(taskCreator.getName())) {
            if (!listeners.isEmpty()) {
                taskCreator.start();
            } else {
                isConnect = false;
            }
        } else if (taskCreator != null && ITaskCreatorNames.PING_LONG_POLL.equals(taskCreator.getName())) {
            reping();
        } else if (taskCreator != null && ITaskCreatorNames.SET_ONLINE.equals(taskCreator.getName())) {
            taskCreator.start();
        }
    }

    /**
     * Retries right away with the same key, server and ts while there are listeners; otherwise
     * resets everything, including isConnect.
     */
    private void reping() {
        if (!listeners.isEmpty()) {
            ping();
        } else {
            ts = null;
            server = null;
            key = null;
            isConnect = false;
        }
    }

    /**
     * Handled the same way as onOtherError, by task name.
     */
    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        if (taskCreator != null && ITaskCreatorNames.GET_LONG_POLL.equals(taskCreator.getName())) {
            if (!listeners.isEmpty()) {
                taskCreator.start();
            } else {
                isConnect = false;
            }
        } else if (taskCreator != null && ITaskCreatorNames.PING_LONG_POLL.equals(taskCreator.getName())) {
            reping();
        } else if (taskCreator != null && ITaskCreatorNames.SET_ONLINE.equals(taskCreator.getName())) {
            taskCreator.start();
        }
    }

    /**
     * Handled the same way as onOtherError, so a bad poll reply is followed by another poll at
     * once.
     */
    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
        if (taskCreator != null && ITaskCreatorNames.GET_LONG_POLL.equals(taskCreator.getName())) {
            if (!listeners.isEmpty()) {
                taskCreator.start();
            } else {
                isConnect = false;
            }
        } else if (taskCreator != null && ITaskCreatorNames.PING_LONG_POLL.equals(taskCreator.getName())) {
            reping();
        } else if (taskCreator != null && ITaskCreatorNames.SET_ONLINE.equals(taskCreator.getName())) {
            taskCreator.start();
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {

    }

    @Override
    public void executeTask(AbstractTaskCreator abstractTaskCreator) {
        abstractTaskCreator.start();
    }

    @Override
    public Context getContext() {
        return context;
    }

	/**
	 * A new DefaultHttpClient is built for each poll, with expect-continue turned off, and shut
	 * down after it. Lines of the body are joined without separators. Returns null when there is
	 * no entity, no stream, or memory runs out creating the reader.
	 */
	private JSONObject loadJSON(String url) throws IOException,
			ClientProtocolException, UnsupportedEncodingException, JSONException {
		JSONObject jSONObject = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		httpParams.setBooleanParameter("http.protocol.expect-continue", false);

		// Both the connect and the read timeout are 25000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
		HttpConnectionParams.setSoTimeout(httpParams, 25000);

		org.apache.http.client.HttpClient httpclient = new DefaultHttpClient(httpParams);
		try {
			Log.d("long_poll", "connected");
			// Prepare a request object

			HttpResponse resp = httpclient.execute(new HttpGet(url));
			Log.d("photo", "posted");
			HttpEntity entity = resp.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				if (instream != null) {
					BufferedReader reader;
					try {
						reader = new BufferedReader(new InputStreamReader(
								instream, "UTF-8"));
					} catch (OutOfMemoryError e) {
						System.gc();
						return jSONObject;
					}
					Log.d("photo", "response read");
					String response;
					String result = "";
					StringBuilder s = new StringBuilder();
					// readLine strips line breaks; the joined text still parses because JSON
					// allows line breaks only as whitespace between tokens.
					while ((response = reader.readLine()) != null) {
						s = s.append(response);
					}
					result = s.toString();
					return new JSONObject(result);
				}
			}
			return jSONObject;
		} finally {
			// Runs on every path, including the early returns and exceptions, so each poll's
			// client is shut down.
			httpclient.getConnectionManager().shutdown();
		}
	}

    /**
     * Passes only broadcasts whose uid equals the dialog's uid. The action is not checked, so the
     * IntentFilter used at registration decides which broadcasts arrive.
     */
    public static abstract class OnUserTypedReceiver extends BroadcastReceiver {

        private Dialog dialog;

        public OnUserTypedReceiver(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A dialog without a uid never fires; a missing uid extra reads as 0.
            Long uid = dialog.getUid();
            if (uid != null) {
                Long uid2 = intent.getLongExtra("uid",  0L);
                if (uid.equals(uid2)) {
                    onUserTyped(uid);
                }
            }

        }

        protected abstract void onUserTyped(Long uid);
    }

    /**
     * Matches the chat extra against the dialog's chat id and hands on the typing user's uid; as
     * in OnUserTypedReceiver, the action is left to the IntentFilter.
     */
    public static abstract class OnChatUserTypedReceiver extends BroadcastReceiver {

        private Dialog dialog;

        public OnChatUserTypedReceiver(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Long chatId = dialog.getChatId();
            if (chatId != null) {
                // A missing uid extra reads as 0 and is still passed on when the chat matches.
                Long uid = intent.getLongExtra("uid",  0L);
                Long chat = intent.getLongExtra("chat",  0L);
                if (chatId.equals(chat)) {
                    onChatUserTyped(uid);
                }
            }

        }

        protected abstract void onChatUserTyped(Long uid);
    }

}
