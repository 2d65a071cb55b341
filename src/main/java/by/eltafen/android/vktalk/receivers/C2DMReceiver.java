/*
 * Handles the two C2DM broadcasts. A registration result is stored in the private "c2dm"
 * preferences together with the current VK access token and reported to VK, or, when no id comes
 * back, the stored values are cleared and VK may be told to drop the old id. An incoming push
 * carries a message id, which is fetched through VkClient and passed to newMessage. The receiver
 * is its own task delegate: executeTask starts the task at once, getContext returns the context
 * saved by the latest onReceive, and the loading and error callbacks do nothing.
 */
package by.eltafen.android.vktalk.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.task.VkJsonTask;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.vk.VkClient;

/**
 * Push (C2DM) receiver. REGISTRATION stores or clears the registration id and registers it with VK
 * (account.registerDevice / unregisterDevice); RECEIVE fetches the pushed message (extra "mid") and
 * hands it on as a new message.
 */
public class C2DMReceiver extends BaseReceiver implements ICommonTaskDelegate {

    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String REGISTRATION_ID = "registration_id";

    /** The token the device was registered with VK under, to unregister it after a sign-out. */
    private static final String ACCESS_TOKEN = "access_token";

    /**
     * Set at the start of each onReceive, before any task is started, because tasks reach the
     * context only through getContext.
     */
    private Context context;

    private static SharedPreferences preferences() {
        return ContextHolder.getInstance().getContext().getSharedPreferences("c2dm", Context.MODE_PRIVATE);
    }

    /**
     * True from a successful registration broadcast until a broadcast without an id clears the
     * stored values.
     */
    public static boolean isRegistered() {
        return preferences().getString(REGISTRATION_ID, null) != null;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        if (REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(REGISTRATION_ID);
            // The old id and token are read before the preferences change, because the else branch
            // removes them and still needs them to unregister.
            String oldId = preferences().getString(REGISTRATION_ID, null);
            String oldToken = preferences().getString(ACCESS_TOKEN, null);
            Log.d("c2dm", "registration " + registrationId + " " + intent.getStringExtra("error"));
            if (registrationId != null) {
                String accessToken = VkOAuthHelper.getAccessToken();
                // The token is stored with the id so a later unregistration sends the token the
                // device was registered under, not whatever token is current then.
                preferences().edit().putString(REGISTRATION_ID, registrationId).putString(ACCESS_TOKEN, accessToken).commit();
                device("account.registerDevice", registrationId, accessToken);
            } else {
                preferences().edit().remove(REGISTRATION_ID).remove(ACCESS_TOKEN).commit();
                // VK is told only when an id had been stored and the broadcast has the
                // "unregistered" extra; an error broadcast without an id just clears the stored
                // values.
                if (oldId != null && intent.getStringExtra("unregistered") != null) {
                    device("account.unregisterDevice", oldId, oldToken);
                }
            }
        } else if (RECEIVE.equals(intent.getAction()) && intent.getStringExtra("mid") != null) {
            Message message = new Message();
            // The mid extra must be a decimal number; any other text makes Long.valueOf throw
            // NumberFormatException.
            message.setMid(Long.valueOf(intent.getStringExtra("mid")));
            // messageGet calls back only when VK returns the message, so nothing is posted for a
            // message that no longer exists.
            VkClient.getInstance().messageGet(message, this, new ISuccess<Message>() {
                @Override
                public void success(Message object) {
                    newMessage(context, object);
                }
            });
        }
    }

    private void device(String method, final String token, String accessToken) {
        // The registration id is URL-encoded and the access token is appended as given; the URL is
        // built once and captured by the task creator.
        final String url = VkClient.HOST + method + "?token=" + StringUtil.encode(token) + "&access_token=" + accessToken;
        executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                // No success callback is given, so VK's answer to register or unregister is not
                // acted on.
                return new VkJsonTask(url, null, false, C2DMReceiver.this, false);
            }
        });
    }

    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void dismissLoadingDialog() {
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        // The task starts immediately on the calling thread, with no queue and no loading dialog.
        taskCreator.start();
    }

    @Override
    public Context getContext() {
        return context;
    }

}
