/*
 * Exercises the VK layer inside Robolectric, covering OAuth redirect parsing, Dialog keys and
 * ordering, parcel and cache round trips, token handling on request URLs, error routing and a
 * document upload. A local HttpServer answers by path suffix with fixed VK-style JSON and records
 * each request's method, URI and body in requests. App supplies the cache and a recording
 * VkErrorHandler through getSystemService, and the shared delegate puts errors into results. Each
 * test waits on one of those lists with await() before checking it.
 */
package by.eltafen.android.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import by.eltafen.android.common.CoreApplication;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.task.VkJsonTask;
import by.eltafen.android.vk.common.task.VkListTask;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.task.VkUploadTask;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = VkLibraryTest.App.class)
public class VkLibraryTest {

    /** Serves the cache and an error handler that records its calls, as the app's Application does. */
    public static class App extends CoreApplication {

        /**
         * Synchronized because handler callbacks can come from background threads, as the logout
         * one does in routesVkErrors.
         */
        final List<String> handled = Collections.synchronizedList(new ArrayList<String>());

        private ModelCacheManager cache;

        private final VkErrorHandler handler = new VkErrorHandler() {
            @Override
            public void onCapthaHadle(ICommonTaskDelegate delegate, AbstractTaskCreator taskCreator, JSONObject error) {
                handled.add("captcha " + error.optString("captcha_sid"));
            }

            @Override
            public void onLogoutInBackground(Context ctx) {
                handled.add("background, main thread " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onLogoutFinished(Context ctx) {
                handled.add("finished " + (ctx == RuntimeEnvironment.getApplication()));
            }
        };

        @Override
        public void onCreate() {
            super.onCreate();
            cache = new ModelCacheManager(this);
        }

        @Override
        public Object getSystemService(String name) {
            // Lookups by the two service names return this test's cache and handler; any other
            // name goes to the platform.
            return ModelCacheManager.SERVICE.equals(name) ? cache : VkErrorHandler.SERVICE.equals(name) ? handler : super.getSystemService(name);
        }

        @Override
        public boolean usePullTaskExecutor() {
            return true;
        }
    }

    private final List<Object> results = Collections.synchronizedList(new ArrayList<Object>());

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer server;

    private String base;

    private App app;

    /**
     * Errors are added to results, the same list that successes go to, so a test counts every
     * outcome in one place; runOnUiThread does nothing here.
     */
    private final ICommonTaskDelegate delegate = new ICommonTaskDelegate() {
        public void showLoadingDialog() {
        }

        public void dismissLoadingDialog() {
        }

        public void onOtherError(AbstractTaskCreator taskCreator, Throwable error) {
            results.add(error);
        }

        public void onNoConnection(AbstractTaskCreator taskCreator) {
            results.add("no connection");
        }

        public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException e) {
            results.add(e);
        }

        public void runOnUiThread(Runnable runnable) {
        }

        public void executeTask(AbstractTaskCreator taskCreator) {
            taskCreator.start();
        }

        public Context getContext() {
            return app;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read in full even for GET, so a request with no body is recorded with a
            // trailing space after the URI, which the expected strings include.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // The answer is chosen by path suffix. users.get and docs.save succeed, /im returns a
            // ts with empty updates, captcha and auth return VK error codes 14 and 5, and the
            // upload server's upload_url points back here. Anything else gets error 100.
            String answer = path.endsWith("users.get") ? "{\"response\":[{\"uid\":1,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}"
                    : path.endsWith("/im") ? "{\"ts\":2,\"updates\":[]}"
                    : path.endsWith("captcha") ? "{\"error\":{\"error_code\":14,\"error_msg\":\"Captcha needed\",\"captcha_sid\":\"77\"}}"
                    : path.endsWith("auth") ? "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}"
                    : path.endsWith("docs.getUploadServer") ? "{\"response\":{\"upload_url\":\"" + base + "/upload\"}}"
                    : path.endsWith("upload") ? "{\"file\":\"f 1\"}"
                    : path.endsWith("docs.save") ? "{\"response\":[{\"did\":7,\"owner_id\":1}]}"
                    : "{\"error\":{\"error_code\":100,\"error_msg\":\"One of the parameters specified was missing or invalid\"}}";
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Requests go to the api.vk.com host name on this server's port.
        base = "http://api.vk.com:" + server.getAddress().getPort();
        // Saves the token tok3n for uid 1, which the method URLs below are expected to carry.
        VkOAuthHelper.saveCredentials("tok3n", 1);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls for up to ten seconds, idling the main looper so posted callbacks run, then asserts
     * the exact size with the list's contents as the message; a list that grows past size fails
     * too.
     */
    private void await(List<?> list, int size) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; list.size() < size && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(list.toString(), size, list.size());
    }

    /**
     * Starts a VkJsonTask directly, without going through the delegate's executeTask, and adds any
     * parsed object to results.
     */
    private void runJson(final String url) {
        new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkJsonTask(url, new ISuccess<JSONObject>() {
                    @Override
                    public void success(JSONObject object) {
                        results.add(object);
                    }
                }, false, delegate, false);
            }
        }.start();
    }

    @Test
    public void readsTheOAuthRedirect() {
        // Logs out first, so the refused redirect is checked from a logged-out state.
        VkOAuthHelper.exit();
        final List<String> ran = new ArrayList<String>();
        Runnable success = () -> ran.add("success");
        // An authorize URL that only mentions blank.html inside its redirect_uri parameter is not
        // itself a redirect.
        assertFalse(VkOAuthHelper.isRedirect("http://oauth.vk.com/authorize?client_id=1&redirect_uri=http://oauth.vk.com/blank.html"));
        // An error fragment is refused and the success runnable is not run, as the single entry in
        // ran later shows.
        assertFalse(VkOAuthHelper.proceedRedirectURL("http://oauth.vk.com/blank.html#error=access_denied", success));
        assertFalse(VkOAuthHelper.isLogged());

        // The token, user id and expires_in come from the fragment after #; expires_in=0 still
        // leaves the user logged in right after.
        String redirect = "http://oauth.vk.com/blank.html#access_token=abc123&expires_in=0&user_id=42";
        assertTrue(VkOAuthHelper.isRedirect(redirect));
        assertTrue(VkOAuthHelper.proceedRedirectURL(redirect, success));
        assertEquals(Arrays.asList("success"), ran);
        assertTrue(VkOAuthHelper.isLogged());
        assertEquals(Long.valueOf(42), VkOAuthHelper.getUid());
        assertEquals("abc123", VkOAuthHelper.getAccessToken());
    }

    @Test
    public void dialogIsKeyedEqualAndOrderedByConversation() throws Exception {
        Dialog chat = new Dialog(new JSONObject("{\"chat_id\":5,\"uid\":7,\"date\":100}"));
        Dialog sameChat = new Dialog(new JSONObject("{\"chat_id\":5,\"uid\":8,\"date\":300}"));
        Dialog user = new Dialog(new JSONObject("{\"uid\":7,\"date\":200}"));
        Dialog userFive = new Dialog(new JSONObject("{\"uid\":5,\"date\":50}"));
        // A chat key fills only the chat half and a user key only the user half.
        assertEquals("5_null", chat.getCacheChat());
        assertEquals("null_7", user.getCacheChat());
        // Chat ids are offset by 2000000000, so chat 5 and user 5 get different ids.
        assertEquals(2000000005L, chat.getID());
        assertEquals(7L, user.getID());

        // Equality and hash follow the chat id alone, even though uid and date differ here.
        assertEquals(chat, sameChat);
        assertEquals(chat.hashCode(), sameChat.hashCode());
        assertNotEquals(chat, user);
        assertNotEquals(chat, userFive);

        List<Dialog> dialogs = new ArrayList<Dialog>(Arrays.asList(chat, userFive, sameChat, user));
        // Sorting is by date, newest first: 300, 200, 100, 50.
        Collections.sort(dialogs);
        assertEquals(Arrays.asList(300L, 200L, 100L, 50L), Arrays.asList(dialogs.get(0).getDate(), dialogs.get(1).getDate(), dialogs.get(2).getDate(), dialogs.get(3).getDate()));
    }

    @Test
    public void dialogKeepsItsUserThroughParcelAndCache() throws Exception {
        Dialog dialog = new Dialog();
        dialog.setUid(1L);
        dialog.setDate(100L);
        dialog.setUser(new UserItem(new JSONObject("{\"uid\":1,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}")));
        // Online is set after construction, so the parcel round trip has to carry it.
        dialog.getUser().setOnline(true);
        ContactUserItem contact = new ContactUserItem();
        contact.setUid(-3L);
        contact.setContactName("Bob");

        // Both objects share one parcel and are read back in write order; the contact comes back
        // as a ContactUserItem even through a UserItem read.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(dialog, 0);
        parcel.writeParcelable(contact, 0);
        parcel.setDataPosition(0);
        Dialog parcelled = parcel.readParcelable(Dialog.class.getClassLoader());
        UserItem contactBack = parcel.readParcelable(UserItem.class.getClassLoader());
        parcel.recycle();
        assertEquals("Ann Lee", parcelled.getUser().getName());
        assertTrue(parcelled.getUser().getOnline());
        assertTrue(contactBack instanceof ContactUserItem);
        assertEquals("Bob", ((ContactUserItem) contactBack).getContactName());

        // The cached copy must keep the nested user as well as the dialog.
        ModelCacheManager.get(app).putModel(dialog);
        List<?> cached = ModelCacheManager.get(app).getModelList(Dialog.MODEL_CREATOR, "getDate desc", null, null);
        assertEquals(dialog, cached.get(0));
        assertEquals("Ann Lee", ((Dialog) cached.get(0)).getUser().getName());
    }

    @Test
    public void addsTheTokenToMethodUrlsOnly() throws Exception {
        new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                return new VkListTask<UserItem>(base + "/method/users.get?uids=1", delegate, new ISuccess<List<UserItem>>() {
                    @Override
                    public void success(List<UserItem> users) {
                        results.add(users.get(0).getName());
                    }
                }) {
                    @Override
                    public BaseModel.ICreator<UserItem> getModelCreator() {
                        return UserItem.MODEL_CREATOR;
                    }
                };
            }
        }.start();
        await(results, 1);
        // The token goes only onto /method/ URLs. The users.get request gains &access_token=tok3n,
        // while the /im request goes out exactly as given.
        runJson(base + "/im?act=a_check&ts=1");
        await(results, 2);

        assertEquals("Ann Lee", results.get(0));
        assertEquals("GET /method/users.get?uids=1&access_token=tok3n ", requests.get(0));
        assertEquals("GET /im?act=a_check&ts=1 ", requests.get(1));
    }

    @Test
    public void routesVkErrors() throws Exception {
        // A captcha error goes to the handler with its captcha_sid and adds nothing to results.
        runJson(base + "/method/captcha");
        await(app.handled, 1);
        assertEquals("captcha 77", app.handled.get(0));

        runJson(base + "/method/other");
        await(results, 1);
        // Any other VK error reaches results as a VkApiException carrying its error code.
        assertEquals(100, ((VkErrorHandler.VkApiException) results.get(0)).getErrorCode());

        // A cached user lets the test see that an auth error empties the cache.
        ModelCacheManager.get(app).putModel(new UserItem(new JSONObject("{\"uid\":2}")));
        runJson(base + "/method/auth");
        // Error 5 logs out. onLogoutInBackground runs off the main thread, then onLogoutFinished
        // runs with the application context. Afterwards credentials and cached users are gone, and
        // results gains no entry.
        await(app.handled, 3);
        assertEquals(Arrays.asList("captcha 77", "background, main thread false", "finished true"), app.handled);
        assertFalse(VkOAuthHelper.isLogged());
        assertNull(ModelCacheManager.get(app).getModelList(UserItem.MODEL_CREATOR));
        assertEquals(1, results.size());
    }

    @Test
    public void uploadsStoredFilesAndKeepsTheirAttachmentIds() throws Exception {
        File file = File.createTempFile("report", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("file body".getBytes("UTF-8"));
        }
        VkUploadEntity doc = new VkUploadEntity();
        doc.setUri(Uri.fromFile(file));
        doc.setSaveType("doc");
        doc.setUrlGetUploadServer(base + "/method/docs.getUploadServer");
        doc.setUrlSave(base + "/method/docs.save");
        // The task is given only a context and finds this upload through the cache.
        ModelCacheManager.get(app).putModel(doc);
        final List<Object> updates = Collections.synchronizedList(new ArrayList<Object>());
        // Counts the update broadcasts the task sends while uploading.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction());
            }
        }, new IntentFilter(VkUploadTask.UPDATE));

        new VkUploadTask(app) {
            @Override
            protected void onPostExecute(Boolean allOk) {
                results.add(allOk);
            }
        }.start();
        await(results, 1);

        assertEquals(true, results.get(0));
        VkUploadEntity stored = (VkUploadEntity) ModelCacheManager.get(app).getModelById(VkUploadEntity.MODEL_CREATOR, doc.getID());
        assertEquals(VkUploadEntity.StateUpload.UPLOADED, stored.getStateUpload());
        // docs.save answered with did 7 and owner_id 1, which are kept as the attachment id doc1_7
        // after the save type doc.
        assertEquals("doc1_7", stored.getAttachmentId());
        assertEquals(100, stored.getProgress());
        assertTrue(updates.size() >= 2);
        // Three requests in order: the upload server lookup with the token, a multipart POST of
        // the file to the returned upload_url, then docs.save. docs.save carries the returned file
        // value form-encoded, with the space as +, and the token last.
        assertEquals("GET /method/docs.getUploadServer?access_token=tok3n ", requests.get(0));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /upload --"));
        assertTrue(requests.get(1), requests.get(1).contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(requests.get(1), requests.get(1).contains("\r\n\r\nfile body\r\n"));
        assertEquals("GET /method/docs.save?file=f+1&access_token=tok3n ", requests.get(2));
    }
}
