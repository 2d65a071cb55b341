/*
 * Exercises the main screen's messages tab and the screens reached from it. Data is prepared by
 * calling VK API methods directly with the saved token, and both the views and the server's later
 * answers are checked. Helpers build the main screen and close it only after its loading indicator
 * hides. Other helpers find ListView rows by the text of a child view. Loading runs off the main
 * thread and some work is posted with a delay, so most waits call settle on every poll to move the
 * main looper's clock on. Screens started for a result are built from the started intent, and
 * their result is passed back with receiveResult.
 */
package by.eltafen.android.vktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static by.eltafen.android.vktalk.StandIn.get;
import static by.eltafen.android.vktalk.StandIn.login;
import static by.eltafen.android.vktalk.StandIn.waitFor;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkContactsProvider;
import by.eltafen.android.vktalk.fragments.DialogsFragment;
import by.eltafen.android.vktalk.fragments.PickUserFragment;
import by.eltafen.android.vktalk.receivers.C2DMReceiver;
import by.eltafen.android.vktalk.view.ContactsListView;
import by.eltafen.android.vktalk.vk.VkClient;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The messages tab, composing, group chats, forwarding, the new-message popup and
 * posting a status, run against the VK API stand-in as the user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Appends the saved token to the method call and returns the JSON answer as a string, which
     * callers either search with contains or parse again.
     */
    private static String call(String method, String params) throws Exception {
        return get("https://api.vk.com/method/" + method + "?" + params + "&access_token=" + VkOAuthHelper.getAccessToken()).toString();
    }

    /** Starts the main screen; clearCache drops what late answers of earlier tests left in the cache. */
    private static ActivityController<MainActivity> main(boolean clearCache) {
        // With false the cache is kept, which messagesTab relies on to see cached rows on a later
        // start.
        if (clearCache) {
            ModelCacheManager.get(RuntimeEnvironment.getApplication()).clearData(Dialog.MODEL_CREATOR);
        }
        StandIn.bindUploadService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Closes the main screen once its dialogs have loaded, which stops its long poll. */
    private static void close(ActivityController<MainActivity> controller) throws Exception {
        View loading = controller.get().findViewById(R.id.loading);
        // settle runs inside the wait, so delayed work keeps advancing while the dialogs load.
        waitFor(() -> { settle(); return loading.getVisibility() == View.GONE; });
        controller.pause().stop().destroy();
    }

    /** Idles the main looper, moving its clock past postDelayed work. */
    private static void settle() {
        // Advances the looper's clock by 300 ms per call. Repeated inside waitFor loops, this
        // keeps time moving on every poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The position of the first row showing text in the view with id, or -1. */
    private static int row(ListView list, int id, String text) {
        // Builds a fresh view for every position, so rows off screen are checked too. A null
        // adapter gives -1 and rows without the id view are skipped. Matching uses contains, so
        // the text may be part of a longer label.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView view = (TextView) adapter.getView(i, null, list).findViewById(id);
            if (view != null && view.getText().toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Signs up a new account through the stand-in and answers its token and uid. */
    private static JSONObject signUp(String name) throws Exception {
        // Uses the last seven decimal digits of nanoTime, zero-padded. For example, 123456789012
        // gives +375336789012.
        String phone = String.format("+37533%07d", System.nanoTime() % 10000000);
        get("https://api.vk.com/method/auth.signup?phone=" + URLEncoder.encode(phone, "UTF-8") + "&first_name=" + name + "&last_name=New");
        // The SMS code is read from the server log and confirmed with password secret9. The
        // password grant then answers the object the caller reads access_token and user_id from.
        Matcher code = Pattern.compile("SMS " + Pattern.quote(phone) + " (\\d+)").matcher(StandIn.serverLog());
        assertTrue(code.find());
        get("https://api.vk.com/method/auth.confirm?phone=" + URLEncoder.encode(phone, "UTF-8") + "&code=" + code.group(1) + "&password=secret9");
        return get("https://api.vk.com/oauth/token?grant_type=password&username=" + URLEncoder.encode(phone, "UTF-8") + "&password=secret9");
    }

    /** An account with no conversations sees dialogs_empty; with 26, the last comes on scrolling to the end. */
    @Test
    public void emptyThenPaged() throws Exception {
        StandIn.freshProcess();
        // Two new accounts are made, and the app signs in as the first, which has no conversations
        // yet.
        JSONObject me = signUp("Nina"), friend = signUp("Oleg");
        VkOAuthHelper.saveCredentials(me.getString("access_token"), me.getLong("user_id"));
        ActivityController<MainActivity> controller = main(true);
        TextView empty = (TextView) controller.get().findViewById(R.id.emptyView);
        waitFor(() -> { settle(); return empty.getVisibility() == View.VISIBLE; });
        assertEquals(controller.get().getString(R.string.dialogs_empty), empty.getText().toString());
        close(controller);

        // Each account adds the other as a friend. Then 26 chats with the friend are made, and
        // chat N receives the message TextN.
        call("friends.add", "uid=" + friend.getLong("user_id"));
        get("https://api.vk.com/method/friends.add?uid=" + me.getLong("user_id") + "&access_token=" + friend.getString("access_token"));
        for (int i = 0; i < 26; i++) {
            JSONObject chat = new JSONObject(call("messages.createChat", "uids=" + friend.getLong("user_id") + "&title=Chat" + i));
            call("messages.send", "chat_id=" + chat.getLong("response") + "&message=Text" + i);
        }
        controller = main(true);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        View loading = controller.get().findViewById(R.id.loading);
        // The first page must hold 25 dialogs, so Text0, sent first, is left out of it.
        waitFor(() -> { settle(); return loading.getVisibility() == View.GONE && list.getAdapter() != null && list.getAdapter().getCount() == 25; });
        settle();
        assertEquals(-1, row(list, R.id.message, "Text0"));
        // Selecting position 24, the last loaded row, must load the rest and put Text0 at position
        // 25.
        list.setSelection(24);
        waitFor(() -> { settle(); return row(list, R.id.message, "Text0") == 25; });
        close(controller);
    }

    @Test
    public void messagesTab() throws Exception {
        login();
        // Sergey (uid 7) is messaged before Elena (uid 6), so her dialog is the newer one and must
        // sit directly above his.
        String elena = "Hello Elena " + System.nanoTime(), sergey = "Hello Sergey " + System.nanoTime();
        call("messages.send", "uid=7&message=" + URLEncoder.encode(sergey, "UTF-8"));
        call("messages.send", "uid=6&message=" + URLEncoder.encode(elena, "UTF-8"));
        ActivityController<MainActivity> controller = main(true);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        waitFor(() -> { settle(); return row(list, R.id.message, elena) >= 0; });
        int first = row(list, R.id.message, elena);
        assertEquals("Elena Volkova", ((TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.label)).getText().toString());
        assertEquals(first + 1, row(list, R.id.message, sergey));
        View chat = list.getAdapter().getView(row(list, R.id.label, "Weekend trip"), null, list);
        // View.VISIBLE is 0, so the bitwise OR equals VISIBLE only when both multiChat and icon2
        // are visible. A GONE value of 8 in either would make the OR 8.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.multiChat).getVisibility() | chat.findViewById(R.id.icon2).getVisibility());
        assertTrue(((TextView) chat.findViewById(R.id.date)).getText().length() > 0);

        // Clicking Anna's row must start the conversation with a Dialog for uid 2 under the DIALOG
        // key.
        list.performItemClick(null, row(list, R.id.label, "Anna Sidorova"), 0);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(2L, (long) ((Dialog) opened.getParcelableExtra("DIALOG")).getUid());

        // a later start: the cache shows at once what the server no longer has, the server adds what is new
        close(controller);
        // Before the second start the uid 7 dialog is deleted on the server and a new message
        // comes from the other account. The screen is then started again with the cache kept.
        call("messages.deleteDialog", "uid=7");
        String anna = "From Anna " + System.nanoTime();
        StandIn.fromAnna(StandIn.annaToken(), anna, "");
        controller = main(false);
        ListView later = (ListView) controller.get().findViewById(android.R.id.list);
        waitFor(() -> { settle(); return row(later, R.id.message, anna) >= 0; });
        assertTrue(row(later, R.id.message, sergey) >= 0);

        // Filtering by Saturday must show the matching message and hide the newest one. Clearing
        // the filter must bring that message back at once, without a wait.
        EditText search = (EditText) controller.get().findViewById(R.id.searchFilter);
        search.setText("Saturday");
        waitFor(() -> { settle(); return row(later, R.id.message, "Who is coming on Saturday?") >= 0; });
        assertEquals(-1, row(later, R.id.message, anna));
        search.setText("");
        assertTrue(row(later, R.id.message, anna) >= 0);

        int position = row(later, R.id.message, elena);
        // The long click must be consumed and open a confirmation. Confirming removes the row,
        // removes the dialog on the server, and removes the cached Dialog for uid 6.
        assertTrue(later.getOnItemLongClickListener().onItemLongClick(later, null, position, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { settle(); return row(later, R.id.message, elena) < 0; });
        assertTrue(!call("messages.getDialogs", "count=50").contains(elena));
        assertNull(ModelCacheManager.get(RuntimeEnvironment.getApplication()).getModelById(Dialog.MODEL_CREATOR, 6L));
        close(controller);
    }

    /** In a compose screen, types the start of a name into the recipient field and picks the one contact left. */
    private static void pick(ComposeMessageActivity compose, String name) throws Exception {
        ((EditText) compose.findViewById(R.id.customSearchView)).setText(name.substring(0, 3));
        // The first three letters of the name go into the recipient field. The contacts list is
        // the first child of its container, and the wait expects exactly one match, at position 0,
        // before clicking it.
        View container = compose.findViewById(R.id.contactsListViewContainer);
        ListView contacts = ((ContactsListView) ((ViewGroup) container).getChildAt(0)).getListView();
        waitFor(() -> { settle(); return contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1; });
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(0, row(contacts, R.id.label, name));
        contacts.performItemClick(null, 0, 0);
    }

    /** Sends what the compose screen holds; its result goes to the main screen, which opens that conversation. */
    private static Dialog send(MainActivity main, ComposeMessageActivity compose, String text) throws Exception {
        ((EditText) compose.findViewById(R.id.input)).setText(text);
        // The compose screen must finish after sending. Its result goes to MainActivity, which
        // must then start DialogDetailActivity with the Dialog returned here.
        compose.findViewById(R.id.sendButton).performClick();
        waitFor(compose::isFinishing);
        shadowOf(main).receiveResult(new Intent(main, ComposeMessageActivity.class), shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogDetailActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getParcelableExtra("DIALOG");
    }

    @Test
    public void compose() throws Exception {
        login();
        ActivityController<MainActivity> controller = main(false);
        MainActivity main = controller.get();
        // onComposeMessage starts ComposeMessageActivity for a result, and that intent is reused
        // to build every compose screen in this test.
        main.onComposeMessage(null);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        // Sending with no recipient must leave the screen open with the send button visible.
        compose.findViewById(R.id.sendButton).performClick();
        assertTrue(!compose.isFinishing() && compose.findViewById(R.id.sendButton).getVisibility() == View.VISIBLE);
        pick(compose, "Anna Sidorova");
        String text = "Composed " + System.nanoTime();
        assertEquals(2L, (long) send(main, compose, text).getUid());
        assertTrue(call("messages.getHistory", "uid=2&count=3").contains(text));

        // Two recipients and a theme make a group chat. The server must hold the theme as its
        // title, with users 1, 2 and 3.
        compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        pick(compose, "Anna Sidorova");
        pick(compose, "Pavel Ivanov");
        String theme = "Theme " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.theme)).setText(theme);
        Dialog chat = send(main, compose, "Group text");
        JSONObject server = new JSONObject(call("messages.getChat", "chat_id=" + chat.getChatId())).getJSONObject("response");
        assertEquals(theme, server.getString("title"));
        assertEquals("[1,2,3]", server.getJSONArray("users").toString());

        // The screen is left before VK answers: the chat is made, and its answer finds no screen.
        ActivityController<ComposeMessageActivity> left = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup();
        pick(left.get(), "Anna Sidorova");
        pick(left.get(), "Pavel Ivanov");
        ((EditText) left.get().findViewById(R.id.input)).setText(theme + " left");
        left.get().findViewById(R.id.sendButton).performClick();
        left.pause().stop().destroy();
        // The dialogs list is polled until the message appears on the server. Thread.sleep then
        // gives background work real time, and settle runs what it posted before the main screen
        // closes.
        waitFor(() -> call("messages.getDialogs", "count=5").contains(theme + " left"));
        Thread.sleep(1500);
        settle();
        close(controller);
    }

    @Test
    public void groupChat() throws Exception {
        login();
        String title = "Edit" + System.nanoTime();
        // The chat is made on the server with users 2 and 3 and one message. It is then fetched
        // through VkClient.getDialogs, and the first dialog returned opens the conversation
        // screen.
        long id = new JSONObject(call("messages.createChat", "uids=2,3&title=" + title)).getLong("response");
        call("messages.send", "chat_id=" + id + "&message=Hi");
        List<Dialog> dialogs = new ArrayList<Dialog>();
        VkClient.getInstance().getDialogs(0, false, new StandIn(), dialogs::addAll);
        waitFor(() -> !dialogs.isEmpty());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDetailActivity.class).putExtra("DIALOG", dialogs.get(0));
        DialogDetailActivity detail = Robolectric.buildActivity(DialogDetailActivity.class, intent).setup().get();
        TextView header = (TextView) detail.findViewById(R.id.abTitle);
        assertEquals(title, header.getText().toString());

        ((View) header.getParent()).performClick();
        // Clicking the title's parent starts DialogEditActivity for a result.
        Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        DialogEditActivity edit = Robolectric.buildActivity(DialogEditActivity.class, editIntent).setup().get();
        EditText name = (EditText) edit.findViewById(R.id.editName);
        // The rename button is the third child beside the name field. An empty name must be
        // refused, leaving the button visible. A new name must finish the screen, update the
        // header through the result, and rename the chat on the server.
        View rename = ((ViewGroup) name.getParent()).getChildAt(2);
        name.setText("");
        rename.performClick();
        assertEquals(View.VISIBLE, rename.getVisibility());
        name.setText(title + " renamed");
        rename.performClick();
        waitFor(edit::isFinishing);
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(title + " renamed", header.getText().toString());
        assertTrue(call("messages.getChat", "chat_id=" + id).contains(title + " renamed"));

        ((View) header.getParent()).performClick();
        edit = Robolectric.buildActivity(DialogEditActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        // onAddUserClick starts PickUserActivity. Picking Dmitry and returning the result must add
        // him to the member list at once, and after a wait as user 5 on the server.
        edit.onAddUserClick(null);
        Intent pickIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        PickUserActivity pick = Robolectric.buildActivity(PickUserActivity.class, pickIntent).setup().get();
        ListView friends = (ListView) pick.findViewById(android.R.id.list);
        waitFor(() -> row(friends, R.id.label, "Dmitry Kozlov") >= 0);
        friends.performItemClick(null, row(friends, R.id.label, "Dmitry Kozlov"), 0);
        shadowOf(edit).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ListView members = (ListView) edit.findViewById(android.R.id.list);
        assertTrue(row(members, R.id.label, "Dmitry Kozlov") >= 0);
        waitFor(() -> call("messages.getChat", "chat_id=" + id).contains("[1,2,3,5]"));

        // Deleting Pavel's row must remove him. The remaining [1,2,5] shows that Pavel was user 3.
        members.getAdapter().getView(row(members, R.id.label, "Pavel Ivanov"), null, members).findViewById(R.id.deleteMember).performClick();
        waitFor(() -> row(members, R.id.label, "Pavel Ivanov") < 0);
        assertTrue(call("messages.getChat", "chat_id=" + id).contains("[1,2,5]"));
    }

    /** The list of a fragment of a PickUserDialogActivity, once it shows the row with text. */
    private static ListView pickList(PickUserDialogActivity pick, Class<?> fragment, String text) throws Exception {
        // Finds the first fragment of the given class, waits until its list shows the text, and
        // returns that list. It returns null when the manager holds no fragment of that class.
        for (Fragment f : pick.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                ListView list = (ListView) f.getView().findViewById(android.R.id.list);
                waitFor(() -> { settle(); return row(list, R.id.label, text) >= 0; });
                return list;
            }
        }
        return null;
    }

    /** The position of the message with body in a conversation's list, or -1. */
    private static int position(ListView list, String body) {
        // Unlike row, compares adapter items by body and skips any item that is not a Message,
        // including null items.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Message && body.equals(((Message) item).getBody())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void forwardAndDelete() throws Exception {
        login();
        String delete = "Delete me " + System.nanoTime();
        call("messages.send", "uid=2&message=" + URLEncoder.encode(delete, "UTF-8"));
        Dialog anna = new Dialog();
        anna.setUid(2L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDetailActivity.class).putExtra("DIALOG", anna);
        DialogDetailActivity detail = Robolectric.buildActivity(DialogDetailActivity.class, intent).setup().get();
        ListView list = (ListView) detail.findViewById(android.R.id.list);
        waitFor(() -> position(list, delete) >= 0);
        // Positions 1 to 6 are clicked, selecting six items and showing the edit bar. Position 0
        // is left out.
        for (int i = 1; i <= 6; i++) {
            list.performItemClick(null, i, 0);
        }
        assertEquals(View.VISIBLE, detail.findViewById(R.id.editAB).getVisibility());
        // Forwarding starts PickUserDialogActivity. Choosing Dmitry in its PickUserFragment must
        // hide the edit bar and open his conversation, whose input hint counts six forwards.
        detail.findViewById(R.id.btnEditFwd).performClick();
        Intent pickIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        PickUserDialogActivity pick = Robolectric.buildActivity(PickUserDialogActivity.class, pickIntent).setup().get();
        ListView friends = pickList(pick, PickUserFragment.class, "Dmitry Kozlov");
        friends.performItemClick(null, row(friends, R.id.label, "Dmitry Kozlov"), 0);
        shadowOf(detail).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals(View.GONE, detail.findViewById(R.id.editAB).getVisibility());
        DialogDetailActivity dmitry = Robolectric.buildActivity(DialogDetailActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals(dmitry.getString(R.string.fwd_count, "6"), ((EditText) dmitry.findViewById(R.id.input)).getHint().toString());
        // Sending with an empty input sends the forwards. The row is found by its fwd_count label
        // and must turn sent.
        dmitry.findViewById(R.id.sendButton).performClick();
        ListView sent = (ListView) dmitry.findViewById(android.R.id.list);
        String six = dmitry.getString(R.string.fwd_count, "6");
        Message forwarded = (Message) sent.getAdapter().getItem(row(sent, R.id.label, six));
        waitFor(forwarded::isSent);
        // Index 1 of the response array for uid 5 must carry six forwarded messages, the first
        // with body "Hi Ivan!".
        JSONArray fwd = new JSONObject(call("messages.getHistory", "uid=5&count=1")).getJSONArray("response").getJSONObject(1).getJSONArray("fwd_messages");
        assertEquals(6, fwd.length());
        assertEquals("Hi Ivan!", fwd.getJSONObject(0).getString("body"));
        // The row's btn opens MessageDetailActivity, which must stay open and list the forwarded
        // "Hi Ivan!".
        sent.getAdapter().getView(row(sent, R.id.label, six), null, sent).findViewById(R.id.btn).performClick();
        MessageDetailActivity more = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(dmitry).getNextStartedActivity()).setup().get();
        assertTrue(!more.isFinishing() && row((ListView) more.findViewById(android.R.id.list), R.id.message, "Hi Ivan!") >= 0);

        // The same pick intent is built again, and this time Anna is chosen on its
        // DialogsFragment, which must open the conversation with uid 2.
        pick = Robolectric.buildActivity(PickUserDialogActivity.class, pickIntent).setup().get();
        ListView conversations = pickList(pick, DialogsFragment.class, "Anna Sidorova");
        conversations.performItemClick(null, row(conversations, R.id.label, "Anna Sidorova"), 0);
        shadowOf(detail).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals(2L, (long) ((Dialog) shadowOf(detail).getNextStartedActivity().getParcelableExtra("DIALOG")).getUid());

        // Clicking the message selects it, and btnEditRemove must delete it from the list and from
        // the server's history.
        list.performItemClick(null, position(list, delete), 0);
        detail.findViewById(R.id.btnEditRemove).performClick();
        waitFor(() -> position(list, delete) < 0);
        assertTrue(!call("messages.getHistory", "uid=2&count=5").contains(delete));
    }

    /** A pushed message is notified by NotifyService (the alarm played here), which pops it up. */
    @Test
    public void newMessagePopup() throws Exception {
        login();
        Application app = RuntimeEnvironment.getApplication();
        // Friends are fetched, and the wait holds until user 2 is in the cache.
        VkContactsProvider.getInstance().getFriends(new StandIn(), friends -> { }, true);
        waitFor(() -> ModelCacheManager.get(app).getModelById(UserItem.MODEL_CREATOR, 2L) != null);
        String text = "Popup " + System.nanoTime();
        // fromAnna answers the message id, which the RECEIVE broadcast carries as the string extra
        // mid.
        long mid = StandIn.fromAnna(StandIn.annaToken(), text, "");
        app.sendBroadcast(new Intent(C2DMReceiver.RECEIVE).putExtra("mid", String.valueOf(mid)));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Returns the intent of the first scheduled alarm that targets NotifyService, or null. The
        // service is then run with that intent and must stop itself.
        Callable<Intent> notify = () -> shadowOf(alarms).getScheduledAlarms().stream().map(alarm -> shadowOf(alarm.operation).getSavedIntent())
                .filter(intent -> NotifyService.class.getName().equals(intent.getComponent().getClassName())).findFirst().orElse(null);
        waitFor(() -> notify.call() != null);
        NotifyService service = Robolectric.buildService(NotifyService.class, notify.call()).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The popup started by the service must show the text, and its icon must change from the
        // placeholder it started with.
        DialogMessageActivity popup = Robolectric.buildActivity(DialogMessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ImageView icon = (ImageView) popup.findViewById(R.id.icon);
        Drawable placeholder = icon.getDrawable();
        waitFor(() -> text.equals(((TextView) popup.findViewById(R.id.message)).getText().toString()));
        waitFor(() -> icon.getDrawable() != placeholder);
    }

    @Test
    public void postStatus() throws Exception {
        login();
        ActivityController<MainActivity> controller = main(false);
        MainActivity main = controller.get();
        // onPostMessage opens an input dialog whose view is the EditText. Confirming it must post
        // the status and show the status_posted toast.
        main.onPostMessage(null);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        String status = "Status " + System.nanoTime();
        ((EditText) shadowOf(input).getView()).setText(status);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.status_posted).equals(ShadowToast.getTextOfLatestToast()));
        close(controller);
    }
}
