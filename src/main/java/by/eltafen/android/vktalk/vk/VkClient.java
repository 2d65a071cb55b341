/*
 * Builds VK API requests and turns their JSON answers into the app's models. Each public call
 * forms a URL, either a plain method through url or an execute call whose code comes from a string
 * resource filled by script. It wraps that URL in a CapthaTaskCreator and hands it to the caller's
 * delegate, whose executeTask runs it. The answer passes through a private converter (users,
 * messages, dialogs, group) that builds models and enriches them through MessagesUtils or
 * DialogUtils, then reaches the caller's ISuccess. On a captcha error the same creator can append
 * the captcha answer to its URL and run again.
 */
package by.eltafen.android.vktalk.vk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.task.VkJsonTask;
import by.eltafen.android.vk.common.task.VkListTask;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkVideo;
import by.eltafen.android.vktalk.ITaskCreatorNames;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.utils.DialogUtils;
import by.eltafen.android.vktalk.utils.MessagesUtils;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's VK API calls. Each one runs as a named task of the delegate; the calls the script_*
 * strings serve go through VK's execute method and come back as models.
 */
public class VkClient {

    public static final String HOST = "https://api.vkontakte.ru/method/";

    public static final String MESSAGES_GET_LONG_POLL = HOST + "messages.getLongPollServer";

    /**
     * Profile fields requested for every user that users.search returns.
     */
    private static final String USER_FIELDS = "photo,photo_big,photo_medium_rec,online";

    /**
     * Dialogs asked per page, the step DialogsFragment moves its offset by.
     */
    private static final int DIALOGS_COUNT = 25;

    private static VkClient instance;

    private VkClient() {
    }

    /**
     * Created on the first call and reused after that; the null check has no locking.
     */
    public static VkClient getInstance() {
        if (instance == null) {
            instance = new VkClient();
        }
        return instance;
    }

    /**
     * Answers success(value, result) with the search text it was made for.
     */
    public static abstract class SearchSuccess<T> implements ISuccess<T> {

        /**
         * Kept with the callback so the receiver can tell which query a result belongs to when
         * several searches are in flight.
         */
        private final String searchValue;

        public SearchSuccess(String searchValue) {
            this.searchValue = searchValue;
        }

        @Override
        public void success(T result) {
            success(searchValue, result);
        }

        public abstract void success(String value, T result);
    }

    /**
     * Makes the task of one URL. On a captcha answer it shows the captcha and, on OK, repeats the
     * call with captcha_sid and the typed captcha_key added to the URL.
     */
    public static abstract class CapthaTaskCreator extends AbstractTaskCreator {

        private final String name;

        /**
         * Not final: onVkCaptchaError rewrites it, and create reads it again, so a rerun carries
         * the captcha parameters.
         */
        private String url;

        public CapthaTaskCreator(String name, String url) {
            this.name = name;
            this.url = url;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public CommonAsynkTask create() {
            return create(url);
        }

        protected abstract CommonAsynkTask create(String url);

        public void onVkCaptchaError(final ICommonTaskDelegate delegate, AbstractTaskCreator creator, JSONObject error) {
            // The captcha dialog needs an Activity; with any other context, or no delegate, the
            // error is dropped and the call is not repeated.
            Context context = delegate == null ? null : delegate.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            final View view = View.inflate(context, R.layout.captcha_layout, null);
            ImageLoader.get(context).bind((ImageView) view.findViewById(R.id.captha), error.optString("captcha_img"), null);
            // optString gives an empty string when the error has no captcha_sid.
            final String sid = error.optString("captcha_sid");
            new AlertDialog.Builder(context).setView(view).setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String key = ((EditText) view.findViewById(R.id.editText)).getText().toString();
                            // Removes everything from the first ?captcha_sid= or &captcha_sid= to
                            // the end, so a second captcha replaces the earlier pair instead of
                            // adding another. For example,
                            // "...execute?code=X&captcha_sid=5&captcha_key=ab" becomes
                            // "...execute?code=X", and then "&captcha_sid=7&captcha_key=cd" is
                            // appended.
                            url = url.replaceFirst("[?&]captcha_sid=.*", "");
                            // A '?' is used only when the URL has no query yet; every URL built by
                            // url or execute already has one, so '&' is the usual case.
                            url += (url.indexOf('?') < 0 ? "?" : "&") + "captcha_sid=" + StringUtil.encode(sid)
                                    + "&captcha_key=" + StringUtil.encode(key);
                            // The same creator is run again, and its create builds a fresh task
                            // from the updated url.
                            delegate.executeTask(CapthaTaskCreator.this);
                        }
                    }).show();
        }
    }

    /**
     * The application context from ContextHolder, used here for string resources and the model
     * cache.
     */
    private static Context getContext() {
        return ContextHolder.getInstance().getContext();
    }

    /**
     * HOST + method with the parameters given as name, value pairs.
     */
    private static String url(String method, Object... params) {
        // Parameters come in pairs, with a name at each even index and its value at the next
        // index. An odd count runs past the array. Values go through String.valueOf and are
        // encoded, so null becomes "null"; names are not encoded. For example, url("friends.add",
        // "uid", 5) gives HOST + "friends.add?uid=5".
        StringBuilder url = new StringBuilder(HOST).append(method);
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(StringUtil.encode(String.valueOf(params[i + 1])));
        }
        return url.toString();
    }

    /**
     * The script with its arguments; string arguments have \ and " escaped.
     */
    private static String script(int scriptId, Object... args) {
        // Strings are escaped in place in the varargs array. Backslashes are doubled before quotes
        // are escaped, so the backslashes added for quotes are not doubled again; for example,
        // a"b\ becomes a\"b\\. Numbers and other objects are passed through unchanged.
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String) {
                args[i] = ((String) args[i]).replace("\\", "\\\\").replace("\"", "\\\"");
            }
        }
        // getString formats the resource with these arguments by String.format rules, so their
        // order must match the resource's placeholders.
        return getContext().getString(scriptId, args);
    }

    private static String execute(String code) {
        // The whole script becomes the single code parameter, which url encodes.
        return url("execute", "code", code);
    }

    private static String peer(Dialog dialog) {
        // A dialog with a chat id is addressed by chat_id, otherwise by uid. peerId tests the same
        // field, so the name and value always match.
        return dialog.getChatId() != null ? "chat_id" : "uid";
    }

    private static Long peerId(Dialog dialog) {
        return dialog.getChatId() != null ? dialog.getChatId() : dialog.getUid();
    }

    /**
     * Every JSON call that uses the default handling goes through here. The same showLoading flag
     * fills both loading arguments of VkJsonTask.
     */
    private void start(final ICommonTaskDelegate delegate, String name, String url, final boolean showLoading, final ISuccess<JSONObject> success) {
        delegate.executeTask(new CapthaTaskCreator(name, url) {
            @Override
            protected CommonAsynkTask create(String url) {
                return new VkJsonTask(url, success, showLoading, delegate, showLoading);
            }
        });
    }

    /**
     * The answer's users; the signed-in user, when among them, is saved.
     */
    private static List<UserItem> users(JSONObject response) {
        // A missing users array yields an empty list, so the callers can iterate without a null
        // check.
        List<UserItem> users = JSONConverterUtil.convertArrayToList(response.optJSONArray("users"), UserItem.MODEL_CREATOR);
        if (users == null) {
            users = new ArrayList<UserItem>();
        }
        for (UserItem user : users) {
            // Whenever the signed-in user appears in an answer, that record is saved through
            // VkOAuthHelper.
            if (user.getUid().equals(VkOAuthHelper.getUid())) {
                VkOAuthHelper.saveUserItem(user);
            }
        }
        return users;
    }

    private static List<Message> messages(JSONObject answer, Dialog dialog, boolean isCached) {
        JSONObject response = answer.optJSONObject("response");
        List<Message> list = JSONConverterUtil.convertArrayToList(1, response.optJSONArray("messages"), Message.MODEL_CREATOR);
        // The users of the same answer are passed in so each message can be matched to its user.
        // The dialog is null when called from messageGet.
        MessagesUtils.convertMessages(getContext(), dialog, list, users(response), isCached);
        return list;
    }

    private static List<Dialog> dialogs(JSONObject answer) {
        JSONObject response = answer.optJSONObject("response");
        List<Dialog> list = JSONConverterUtil.convertArrayToList(1, response.optJSONArray("dialogs"), Dialog.MODEL_CREATOR);
        List<UserItem> users = users(response);
        // Users are attached to each dialog before convertDialog runs on it.
        for (Dialog dialog : list) {
            DialogUtils.setUsers(dialog, users);
            DialogUtils.convertDialog(dialog, getContext());
        }
        return list;
    }

    private static List<UserItem> group(JSONObject response, String key, int groupName) {
        List<UserItem> users = JSONConverterUtil.convertArrayToList(response.optJSONArray(key), UserItem.MODEL_CREATOR);
        for (UserItem user : users) {
            // Every user gets the resource text as its group name; only the requests group is
            // flagged as requests.
            user.setGroupName(getContext().getString(groupName));
            user.setRequest(groupName == R.string.requests);
        }
        return users;
    }

    /**
     * A conversation's messages, oldest first; isCached stores them under its key.
     */
    public void getMessagesScript(boolean showLoading, int offset, final Dialog dialog, int count, final boolean isCached,
                                  ICommonTaskDelegate delegate, final ISuccess<List<Message>> success) {
        // The arguments are peer name, peer id, count and offset, in the order the script resource
        // expects them.
        start(delegate, ITaskCreatorNames.GET_MESSAGES_SCRIPT, execute(script(R.string.script_messages, peer(dialog), peerId(dialog), count, offset)),
                showLoading, new ISuccess<JSONObject>() {
                    @Override
                    public void success(JSONObject answer) {
                        success.success(messages(answer, dialog, isCached));
                    }
                });
    }

    /**
     * A page of dialogs, newest first; isCached (the first load, shown with the loading view) stores them.
     */
    public void getDialogs(int offset, final boolean isCached, ICommonTaskDelegate delegate, final ISuccess<List<Dialog>> success) {
        // isCached also decides whether the loading view is shown, so only a cached load shows it.
        // Each page asks for DIALOGS_COUNT dialogs starting at offset.
        start(delegate, ITaskCreatorNames.GET_DIALOGS, execute(script(R.string.script_dialogs, DIALOGS_COUNT, offset)), isCached,
                new ISuccess<JSONObject>() {
                    @Override
                    public void success(JSONObject answer) {
                        List<Dialog> list = dialogs(answer);
                        if (isCached) {
                            // Only a cached load is written to the model cache, and it is written
                            // before the callback runs.
                            ModelCacheManager.get(getContext()).putModelList(list);
                        }
                        success.success(list);
                    }
                });
    }

    /**
     * The query text is escaped by script before it goes into the search script.
     */
    public void getSearchDialogs(String q, boolean showLoading, ICommonTaskDelegate delegate, final SearchSuccess<List<Dialog>> success) {
        start(delegate, ITaskCreatorNames.DIALOG_SEARCH, execute(script(R.string.script_search_dialogs, q)), showLoading,
                new ISuccess<JSONObject>() {
                    @Override
                    public void success(JSONObject answer) {
                        success.success(dialogs(answer));
                    }
                });
    }

    public void deleteDialog(Dialog dialog, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        // The peer name and id form one parameter pair; for example, a chat with id 7 gives
        // messages.deleteDialog?chat_id=7.
        start(delegate, null, url("messages.deleteDialog", peer(dialog), peerId(dialog)), true, success);
    }

    /**
     * Friend requests (group R.string.requests), then suggestions (group R.string.suggestions).
     */
    public void getSearchScreen(ICommonTaskDelegate delegate, final ISuccess<List<UserItem>> success) {
        // Shows the loading view and runs the search script with no arguments.
        start(delegate, null, execute(script(R.string.script_search)), true, new ISuccess<JSONObject>() {
            @Override
            public void success(JSONObject answer) {
                JSONObject response = answer.optJSONObject("response");
                // Requests come first, and suggestions are appended to the same list, so they
                // follow the requests in the result.
                List<UserItem> list = group(response, "requests", R.string.requests);
                list.addAll(group(response, "suggestions", R.string.suggestions));
                success.success(list);
            }
        });
    }

    /**
     * Found users; those in the friends' cache are marked added to friends.
     */
    public void getUserSearch(String q, int count, int offset, final boolean showLoading, ICommonTaskDelegate delegate,
                              final SearchSuccess<List<UserItem>> success) {
        // The URL is built once, and a captcha rerun appends to this value inside the creator.
        final String url = url("users.search", "q", q, "count", count, "offset", offset, "fields", USER_FIELDS);
        final ICommonTaskDelegate taskDelegate = delegate;
        delegate.executeTask(new CapthaTaskCreator(null, url) {
            @Override
            protected CommonAsynkTask create(String url) {
                // A list task is used here instead of start, so the users come back through the
                // model creator and convertResultList.
                return new VkListTask<UserItem>(url, taskDelegate, success) {
                    @Override
                    public BaseModel.ICreator<UserItem> getModelCreator() {
                        return UserItem.MODEL_CREATOR;
                    }

                    @Override
                    public List<UserItem> convertResultList(List<UserItem> resultList) {
                        // Each found user is looked up by uid in the model cache, with one lookup
                        // per user; a hit marks the user as already added to friends.
                        if (resultList != null) {
                            ModelCacheManager cache = ModelCacheManager.get(getContext());
                            for (UserItem user : resultList) {
                                if (cache.getModelById(UserItem.MODEL_CREATOR, user.getUid()) != null) {
                                    user.setAddedToFriend(true);
                                }
                            }
                        }
                        return resultList;
                    }

                    @Override
                    protected boolean isShowLoading() {
                        return showLoading;
                    }

                    @Override
                    protected boolean isDismissLoading() {
                        return showLoading;
                    }
                };
            }
        });
    }

    public void friendAdd(UserItem user, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        start(delegate, null, url("friends.add", "uid", user.getUid()), false, success);
    }

    public void friendDelete(UserItem user, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        start(delegate, null, url("friends.delete", "uid", user.getUid()), false, success);
    }

    /**
     * Creates a chat of the users with the title and sends it the text; success gets its dialog.
     */
    public void createDialog(List<UserItem> users, String theme, String text, ICommonTaskDelegate delegate, final ISuccess<Dialog> success) {
        // The user ids are joined with commas, so users 1, 2 and 3 give "1,2,3"; an empty list
        // gives "".
        StringBuilder uids = new StringBuilder();
        for (UserItem user : users) {
            uids.append(uids.length() > 0 ? "," : "").append(user.getUid());
        }
        start(delegate, null, execute(script(R.string.script_create_dialog, uids.toString(), theme, text)), true, new ISuccess<JSONObject>() {
            @Override
            public void success(JSONObject answer) {
                List<Dialog> list = dialogs(answer);
                // The first dialog the script returns, or null when it returns none.
                success.success(list.isEmpty() ? null : list.get(0));
            }
        });
    }

    /**
     * Sends the message's body, forwarded messages (forward_messages), place (lat, long) and the
     * attachment ids kept under its JSON key "attachment" (comma-separated). success gets a list
     * with the sent message, marked sent, or null when the send fails.
     */
    public void messageSend(final boolean showLoading, final Dialog dialog, Message message, ICommonTaskDelegate delegate,
                            final ISuccess<List<Message>> success) {
        // The forwarded message ids are joined with commas, the same way as the ids in
        // createDialog.
        StringBuilder fwd = new StringBuilder();
        if (message.getFwdMessages() != null) {
            for (Message fwdMessage : message.getFwdMessages()) {
                fwd.append(fwd.length() > 0 ? "," : "").append(fwdMessage.getMid());
            }
        }
        // Without geo, both coordinates are empty strings in the script.
        String[] coordinates = message.getGeo() == null ? new String[]{"", ""} : message.getGeo().getCoordinates();
        String body = message.getBody() == null ? "" : message.getBody();
        String code = script(R.string.script_post_message, peer(dialog), peerId(dialog), body,
                message.getJSONObject().optString("attachment"), fwd.toString(), coordinates[0], coordinates[1]);
        final ICommonTaskDelegate taskDelegate = delegate;
        delegate.executeTask(new CapthaTaskCreator(null, execute(code)) {
            @Override
            protected CommonAsynkTask create(String url) {
                return new VkJsonTask(url, null, showLoading, taskDelegate, showLoading) {
                    @Override
                    protected JSONObject doTask() throws InternetConnectionException {
                        // A connection failure yields a null answer instead of an exception, so
                        // success below runs and reports null to the caller.
                        try {
                            return super.doTask();
                        } catch (InternetConnectionException e) {
                            return null;
                        }
                    }

                    @Override
                    public void setParseContentException(Exception e) {
                    }

                    @Override
                    public void setOtherError(Throwable t) {
                    }

                    @Override
                    public void success(JSONObject answer) {
                        // Only a captcha error goes to the base class's handling; any other error,
                        // or a null answer, is reported as success(null).
                        if (VkErrorHandler.isError(answer) && new VkErrorHandler.VkApiException(answer).getErrorCode() == VkErrorHandler.ERROR_CAPTCHA) {
                            super.success(answer);
                        } else if (answer == null || VkErrorHandler.isError(answer)) {
                            success.success(null);
                        } else {
                            List<Message> list = messages(answer, dialog, false);
                            for (Message sent : list) {
                                // Every message the script returns is marked sent before the list
                                // is handed on.
                                sent.setSent(true);
                            }
                            success.success(list);
                        }
                    }
                };
            }
        });
    }

    /**
     * The whole message of a partial one (its mid), with its user and conversation key; nothing
     * when VK no longer gives it (deleted).
     */
    public void messageGet(Message message, ICommonTaskDelegate delegate, final ISuccess<Message> success) {
        // Runs without the loading view, since it is also used from the push receiver.
        start(delegate, null, execute(script(R.string.script_get_message, message.getMid())), false, new ISuccess<JSONObject>() {
            @Override
            public void success(JSONObject answer) {
                List<Message> list = messages(answer, null, false);
                // On an empty list the callback is not called at all, rather than called with
                // null.
                if (!list.isEmpty()) {
                    success.success(list.get(0));
                }
            }
        });
    }

    public void messagesEditChat(Dialog dialog, String title, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        start(delegate, null, url("messages.editChat", "chat_id", dialog.getChatId(), "title", title), false, success);
    }

    public void messagesRemoveChatUser(Dialog dialog, UserItem user, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        start(delegate, null, url("messages.removeChatUser", "chat_id", dialog.getChatId(), "uid", user.getUid()), false, success);
    }

    public void messagesAddChatUser(Dialog dialog, UserItem user, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        start(delegate, null, url("messages.addChatUser", "chat_id", dialog.getChatId(), "uid", user.getUid()), false, success);
    }

    /**
     * The video with its files, or null when VK does not give it.
     */
    public void videoGet(ICommonTaskDelegate delegate, Long ownerId, Long vid, final ISuccess<VkVideo> success) {
        // The video is addressed as owner id, an underscore and video id; for example, owner 5 and
        // video 9 give videos=5_9.
        start(delegate, null, url("video.get", "videos", ownerId + "_" + vid), true, new ISuccess<JSONObject>() {
            @Override
            public void success(JSONObject answer) {
                JSONArray response = answer.optJSONArray("response");
                // The video is read from index 1 of the response array; a missing array or element
                // gives null.
                JSONObject video = response == null ? null : response.optJSONObject(1);
                success.success(video == null ? null : new VkVideo(video));
            }
        });
    }

    public void postToWall(String text, ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        start(delegate, null, url("wall.post", "message", text), true, success);
    }

    public void vkExecute(ICommonTaskDelegate delegate, boolean showLoading, String code, ISuccess<JSONObject> success) {
        // The caller's code is URL-encoded but not escaped, unlike the script-based calls.
        start(delegate, null, execute(code), showLoading, success);
    }

    /**
     * Sends nothing while the user has "Show me online" off.
     */
    public void setOnline(ICommonTaskDelegate delegate, ISuccess<JSONObject> success) {
        // The check comes before any task is made, so when online display is off, neither the
        // request nor the callback happens.
        if (!PreferenceHelper.isShowOnline()) {
            return;
        }
        // The URL has no query parameters, so a captcha rerun would start its query with '?'.
        start(delegate, ITaskCreatorNames.SET_ONLINE, HOST + "account.setOnline", false, success);
    }

}
