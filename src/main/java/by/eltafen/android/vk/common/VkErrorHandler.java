package by.eltafen.android.vk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import org.json.JSONObject;

/**
 * What the app does on VK errors; the Application serves its instance under
 * getSystemService("VkErrorHandler_service"). The static part routes a task's VK error answer:
 * a captcha (14) to onCapthaHadle, a failed authorization (5) to a logout, others to the
 * delegate's onOtherError with a VkApiException.
 */
public abstract class VkErrorHandler {

    public static final String SERVICE = "VkErrorHandler_service";

    public static final int ERROR_AUTHORIZATION = 5;

    public static final int ERROR_CAPTCHA = 14;

    /** Called on the UI thread with the answer's "error" object (captcha_sid, captcha_img). */
    public abstract void onCapthaHadle(ICommonTaskDelegate delegate, AbstractTaskCreator taskCreator, JSONObject error);

    /** Called off the UI thread once the account, settings and cache are cleared. */
    public abstract void onLogoutInBackground(Context ctx);

    /** Called on the UI thread after onLogoutInBackground with the delegate's context (may be null). */
    public abstract void onLogoutFinished(Context ctx);

    /** A VK error answer: {"error":{"error_code":N,"error_msg":".."}}. */
    public static class VkApiException extends Exception {

        private final JSONObject error;

        public VkApiException(JSONObject answer) {
            super(answer.optJSONObject("error") != null ? answer.optJSONObject("error").optString("error_msg") : answer.optString("error"));
            JSONObject error = answer.optJSONObject("error");
            this.error = error != null ? error : new JSONObject();
        }

        public int getErrorCode() {
            return error.optInt("error_code");
        }

        public JSONObject getError() {
            return error;
        }
    }

    public static boolean isError(JSONObject json) {
        return json != null && json.has("error");
    }

    /**
     * Shows the text for a sign-up error (1004 phone_already_used, 1000 phone_incorrect, 1112
     * phone_already_invited, else unknown_error), then runs onError.
     */
    public static void handleSignUpError(Context ctx, JSONObject json, Runnable onError) {
        int code = new VkApiException(json).getErrorCode();
        String name = code == 1004 ? "phone_already_used" : code == 1000 ? "phone_incorrect" : code == 1112 ? "phone_already_invited" : "unknown_error";
        Toast.makeText(ctx, StringUtil.getStringResource(name), Toast.LENGTH_LONG).show();
        if (onError != null) {
            onError.run();
        }
    }

    /** The handler the Application serves, or null. */
    public static VkErrorHandler get() {
        Context ctx = ContextHolder.getInstance().getContext();
        Object handler = ctx == null ? null : ctx.getApplicationContext().getSystemService(SERVICE);
        return handler instanceof VkErrorHandler ? (VkErrorHandler) handler : null;
    }

    /** Routes the VK error of a task (on the UI thread); the task's own success is not called. */
    public static void handleError(CommonAsynkTask<?> task, VkApiException error) {
        ICommonTaskDelegate delegate = task.getDelegate();
        VkErrorHandler handler = get();
        Log.d("VkErrorHandler", error.getError());
        if (error.getErrorCode() == ERROR_CAPTCHA && handler != null) {
            handler.onCapthaHadle(delegate, task.getTaskCreator(), error.getError());
        } else if (error.getErrorCode() == ERROR_AUTHORIZATION) {
            // Only a refusal of the token in use signs out, not a late answer to a call made with
            // an earlier one.
            if (String.valueOf(task.getUrl()).contains("access_token=" + VkOAuthHelper.getAccessToken())) {
                logout(handler, delegate);
            }
        } else if (delegate != null) {
            delegate.onOtherError(task.getTaskCreator(), error);
        }
    }

    /**
     * Signs out once (later calls while signed out do nothing): forgets the account, clears the
     * settings and the cached users, contacts, dialogs and messages off the UI thread, then tells
     * the handler.
     */
    private static void logout(final VkErrorHandler handler, final ICommonTaskDelegate delegate) {
        if (!VkOAuthHelper.isLogged()) {
            return;
        }
        VkOAuthHelper.exit();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context ctx = ContextHolder.getInstance().getContext();
                PreferenceHelper.clear();
                ModelCacheManager.get(ctx).clearData(UserItem.MODEL_CREATOR, ContactUserItem.MODEL_CREATOR,
                        Dialog.MODEL_CREATOR, NotifyMessage.MODEL_CREATOR, Message.MODEL_CREATOR);
                if (handler != null) {
                    handler.onLogoutInBackground(ctx);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (handler != null) {
                    handler.onLogoutFinished(delegate == null ? null : delegate.getContext());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
