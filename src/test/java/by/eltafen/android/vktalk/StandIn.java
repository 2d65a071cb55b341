package by.eltafen.android.vktalk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.vk.LongPollController;
import by.eltafen.android.vktalk.vk.VkClient;
import by.eltafen.android.vktalk.vk.upload.UploadService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers for runs against the VK API stand-in: signing in as user 1, waiting while the main
 * looper runs, and a task delegate that records the errors it gets.
 */
public class StandIn implements ICommonTaskDelegate {

    public final List<Object> errors = new ArrayList<Object>();

    /**
     * Saves the credentials of user 1 (Ivan Petrov) got from the stand-in's oauth/token, after
     * {@link #freshProcess()}.
     */
    public static void login() throws Exception {
        freshProcess();
        JSONObject token = get("https://api.vk.com/oauth/token?grant_type=password&username=%2B375291234567&password=secret1");
        VkOAuthHelper.saveCredentials(token.getString("access_token"), token.getLong("user_id"));
    }

    /** The token of user 2 (Anna Sidorova), who plays the other side. */
    public static String annaToken() throws Exception {
        return get("https://api.vk.com/oauth/token?grant_type=password&username=anna%40example.com&password=secret2").getString("access_token");
    }

    /** A message from user 2 to user 1 with Anna's token, as her phone would send it; its mid. */
    public static long fromAnna(String anna, String text, String attachment) throws Exception {
        return get("https://api.vkontakte.ru/method/messages.send?uid=1&message=" + URLEncoder.encode(text, "UTF-8")
                + "&attachment=" + attachment + "&access_token=" + anna).getLong("response");
    }

    /** The stand-in's log: each request, its errors, sign-up SMS codes and pushes. */
    public static String serverLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("target/vk-api/server.log")), "UTF-8");
    }

    /** A GET straight to the stand-in, as another phone would make it. */
    public static JSONObject get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Robolectric keeps static state between tests, where a phone starts each process afresh: the
     * long-poll controller made in an earlier test's application is stopped, silenced (its poll in
     * flight still ends with the next event) and dropped, and the HTTP rules of earlier
     * applications with it (the current application's rule is the last one). Late answers to
     * earlier tests' calls are let in first (up to 3 s), and what they cached is dropped.
     */
    public static void freshProcess() throws Exception {
        Field instance = LongPollController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        if (old != null) {
            Field stop = LongPollController.class.getDeclaredField("isStop");
            stop.setAccessible(true);
            stop.set(old, true);
            Field context = LongPollController.class.getDeclaredField("context");
            context.setAccessible(true);
            context.set(old, new ContextWrapper((Context) context.get(old)) {
                @Override
                public void sendBroadcast(Intent intent) {
                }
            });
        }
        instance.set(null, null);
        Field rules = HttpClient.class.getDeclaredField("rules");
        rules.setAccessible(true);
        List<?> list = (List<?>) rules.get(HttpClient.getInstance());
        list.subList(0, list.size() - 1).clear();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 60 && pool.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ModelCacheManager.get(RuntimeEnvironment.getApplication()).clearData(UserItem.MODEL_CREATOR, ContactUserItem.MODEL_CREATOR,
                Dialog.MODEL_CREATOR, NotifyMessage.MODEL_CREATOR, Message.MODEL_CREATOR, VkUploadEntity.MODEL_CREATOR);
    }

    /**
     * Makes a bind to UploadService (MainActivity binds it) answer with the service's own binder,
     * as the system would; Robolectric answers null otherwise.
     */
    public static void bindUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                Robolectric.buildService(UploadService.class).create().get().onBind(null));
    }

    /** An upload of a document, as ViewAttachController.buildVkUploadEntity makes it. */
    public static VkUploadEntity docUpload(Dialog dialog, Message message, File file) {
        VkUploadEntity entity = new VkUploadEntity();
        entity.setUrlGetUploadServer(VkClient.HOST + "docs.getUploadServer");
        entity.setUrlSave(VkClient.HOST + "docs.save");
        entity.setSaveType("doc");
        entity.setUri(Uri.fromFile(file));
        entity.setDialog(dialog);
        entity.setMessage(message);
        return entity;
    }

    /** Runs the main looper until the condition holds; the tasks run on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void dismissLoadingDialog() {
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
        errors.add(otherError);
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
        errors.add("no connection");
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
        errors.add(parseContentException);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public Context getContext() {
        return RuntimeEnvironment.getApplication();
    }
}
