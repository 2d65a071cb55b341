/*
 * Drives the app's background work end to end under Robolectric: it signs in through StandIn, has
 * the annaToken account send messages to the signed-in user, then triggers the work by hand and
 * checks the model cache, the tab counters, the broadcasts and the notification manager. record
 * registers a receiver that appends to received, and count and message read copies of that list,
 * so a test must call record before the work it wants to observe. fire runs the IntentService that
 * a scheduled alarm names and blocks until the service stops itself. push plays a C2DM delivery,
 * waits for the NotifyMessage to be cached, then fires NotifyService.
 */
package by.eltafen.android.vktalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static by.eltafen.android.vktalk.StandIn.annaToken;
import static by.eltafen.android.vktalk.StandIn.fromAnna;
import static by.eltafen.android.vktalk.StandIn.get;
import static by.eltafen.android.vktalk.StandIn.login;
import static by.eltafen.android.vktalk.StandIn.serverLog;
import static by.eltafen.android.vktalk.StandIn.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.json.JSONConverterUtil;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.fragments.DialogsFragment;
import by.eltafen.android.vktalk.receivers.C2DMReceiver;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.vk.LongPollController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The background work against the VK API stand-in: the periodic update, the long poll and the
 * notifications. The test plays the alarms (it runs the service a scheduled PendingIntent names)
 * and Google's C2DM service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * One application instance for the whole test; receivers, system services and the cache all
     * hang off it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Synchronized because receivers add to it while waitFor polls from the test thread; count and
     * message copy it first, and the copy constructor reads it through toArray, which the wrapper
     * locks.
     */
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

    /**
     * Each call registers one more receiver for all the given actions, and none is ever
     * unregistered.
     */
    private void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : new ArrayList<Intent>(received)) {
            // Intents without an action never count, since equals(null) is false.
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    /** The new message of this text in a NEW_MESSAGE broadcast's extra ("item" or "items"), or null. */
    private Message message(String extra, String text) {
        for (Intent intent : new ArrayList<Intent>(received)) {
            // For "item", a present extra holds one Message, which is wrapped as a one-element
            // list; otherwise the extra is read as a list, and a missing one gives null, which the
            // loop guard skips.
            List<Message> items = "item".equals(extra) && intent.hasExtra(extra)
                    ? Collections.singletonList((Message) intent.getParcelableExtra(extra)) : intent.<Message>getParcelableArrayListExtra(extra);
            for (int i = 0; items != null && i < items.size(); i++) {
                if (text.equals(items.get(i).getBody())) {
                    return items.get(i);
                }
            }
        }
        return null;
    }

    /** Plays the alarm: runs the service its scheduled PendingIntent names, until it is done. */
    private void fire(Class<? extends IntentService> type) throws Exception {
        // Only the first alarm whose saved intent names the service class is played; if none is
        // scheduled, the test fails, so the app must have set the alarm beforehand.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (type.getName().equals(intent.getComponent().getClassName())) {
                // startCommand(0, 1) passes no flags and start id 1; the IntentService handles the
                // intent off the test thread, hence the wait for stopSelf.
                IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                waitFor(() -> shadowOf(service).isStoppedBySelf());
                return;
            }
        }
        fail("no alarm for " + type);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void update() throws Exception {
        login();
        // The nanoTime suffix makes the body unique, so message() finds this message and not an
        // older one with the same text on the server.
        String text = "Update " + System.nanoTime();
        fromAnna(annaToken(), text, "");
        String token = "&access_token=" + VkOAuthHelper.getAccessToken();
        // The first element of the response is taken as the unread count the messages tab should
        // show.
        int unread = get("https://api.vkontakte.ru/method/messages.get?filters=1&count=1" + token).getJSONArray("response").getInt(0);
        int requests = get("https://api.vkontakte.ru/method/friends.getRequests?" + token).getJSONArray("response").length();
        JSONArray friends = get("https://api.vkontakte.ru/method/friends.get?fields=online" + token).getJSONArray("response");
        List<UserItem> users = JSONConverterUtil.convertArrayToList(friends, UserItem.MODEL_CREATOR);
        // The cache is seeded out of step with the server: the first friend has its online flag
        // flipped and uid 999 is a friend the server does not list; a refresh must undo both.
        UserItem changed = users.get(0);
        boolean online = changed.getOnline();
        changed.setOnline(!online);
        users.add(new UserItem(new JSONObject("{\"uid\":999,\"first_name\":\"Former\",\"last_name\":\"Friend\",\"online\":0}")));
        ModelCacheManager cache = ModelCacheManager.get(app);
        cache.putModelList(users);
        StandIn.bindUploadService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered before the first fire so the update's broadcasts are recorded.
        record(app.getPackageName() + ".NEW_MESSAGE", UpdateReceiver.RECEIVE_CONTACTS_UPDATED);
        // As SearchFragment leaves it after a friend request: the updates also ask for the friends.
        PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_REFRESH_OF_PERIOD);
        PreferencesUtil.setUsersUpdateWaitingTime(System.currentTimeMillis() + 60000L);

        fire(SendReceiverService.class);
        View messages = main.findViewById(R.id.tab_messages);
        // Broadcast counts add up over the whole test, hence at least 2 here and at least 3 after
        // the next fire.
        waitFor(() -> messages.findViewById(R.id.counter).getVisibility() == View.VISIBLE && count(UpdateReceiver.RECEIVE_CONTACTS_UPDATED) >= 2);
        // The counter caps at "9+": 12 unread shows "9+", 3 shows "3".
        assertEquals(unread > 9 ? "9+" : String.valueOf(unread), text(messages, R.id.counter));
        assertEquals(String.valueOf(requests), text(main.findViewById(R.id.tab_search), R.id.counter));
        // The message broadcast in the "items" list must also be in the cache under its mid.
        assertNotNull(cache.getModelById(Message.MODEL_CREATOR, message("items", text).getMid()));
        assertEquals(online, ((UserItem) cache.getModelById(UserItem.MODEL_CREATOR, changed.getUid())).getOnline());
        assertNull(cache.getModelById(UserItem.MODEL_CREATOR, 999L));

        // With the refresh type still set, the next update asks for the friends again and puts the
        // removed friend back.
        cache.remove(changed);
        fire(SendReceiverService.class);
        waitFor(() -> count(UpdateReceiver.RECEIVE_CONTACTS_UPDATED) >= 3);
        assertNotNull(cache.getModelById(UserItem.MODEL_CREATOR, changed.getUid()));

        // An update that only waits (as after a start) is followed by one that asks for the friends.
        PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_UPDATE_AND_WAIT);
        cache.remove(changed);
        // Two fires: the first only waits, the second asks for the friends, and the wait below
        // polls until the friend is back.
        fire(SendReceiverService.class);
        fire(SendReceiverService.class);
        waitFor(() -> cache.getModelById(UserItem.MODEL_CREATOR, changed.getUid()) != null);
    }

    @Test
    public void longPoll() throws Exception {
        login();
        String anna = annaToken();
        record(app.getPackageName() + ".NEW_MESSAGE", LongPollController.ON_USER_TYPED);
        StandIn.bindUploadService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The private ts field is read by reflection; waiting for it to be set and for the dialogs
        // list to load means the poll is running before any message is sent.
        Field ts = LongPollController.class.getDeclaredField("ts");
        ts.setAccessible(true);
        DialogsFragment dialogs = (DialogsFragment) main.get().getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MESSAGES);
        waitFor(() -> ts.get(LongPollController.getInstance()) != null && dialogs.getList() != null);
        // A new message that VK no longer gives (deleted before the fetch) is passed over.
        LongPollController.getInstance().handle(new JSONObject("{\"updates\":[[4,999999999,1,2,0,\" ... \",\"Gone\",{}]]}"));
        get("https://api.vkontakte.ru/method/messages.setActivity?uid=1&type=typing&access_token=" + anna);
        String text = "Long poll " + System.nanoTime();
        long mid = fromAnna(anna, text, "");
        // The newest dialog sits at the top of the list, so its body is the message just sent.
        waitFor(() -> text.equals(dialogs.getList().get(0).getBody()) && message("item", text) != null);
        assertEquals("Anna Sidorova", message("item", text).getUser().getName());
        assertNotNull(ModelCacheManager.get(app).getModelById(Message.MODEL_CREATOR, mid));
        assertEquals(LongPollController.ON_USER_TYPED, received.get(0).getAction());
        assertEquals(2L, received.get(0).getLongExtra("uid", 0));

        // After the activity is destroyed, the message still arrives as a NEW_MESSAGE broadcast,
        // yet the number of poll requests in the server log stays the same, so the long poll ended
        // with the activity.
        main.pause().stop().destroy();
        // Splitting on the request prefix gives one more piece than there are requests, so
        // comparing the two lengths compares request counts.
        int polls = serverLog().split("GET api.vk.com/im").length;
        String last = "Left " + System.nanoTime();
        fromAnna(anna, last, "");
        waitFor(() -> message("item", last) != null);
        assertEquals(polls, serverLog().split("GET api.vk.com/im").length);
    }

    private void push(long mid) throws Exception {
        // The mid travels as a String extra; the wait for the cached NotifyMessage makes sure
        // NotifyService sees it when fired.
        app.sendBroadcast(new Intent(C2DMReceiver.RECEIVE).putExtra("mid", String.valueOf(mid)));
        waitFor(() -> ModelCacheManager.get(app).getModelById(NotifyMessage.MODEL_CREATOR, mid) != null);
        fire(NotifyService.class);
    }

    @Test
    public void notifications() throws Exception {
        login();
        String anna = annaToken();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = "Text " + System.nanoTime();
        push(fromAnna(anna, text, ""));
        // Exactly one notification, built from a custom RemoteViews that is inflated below to read
        // its texts.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        View content = notification.contentView.apply(app, null);
        assertEquals("Anna Sidorova", text(content, R.id.title));
        assertEquals(text, text(content, R.id.text));
        // With the preferences left at their defaults, the notification carries the ringtone, this
        // vibrate pattern and the default lights.
        assertEquals(Uri.parse(PreferenceHelper.getRingtone(R.raw.sound)), notification.sound);
        assertArrayEquals(new long[] {0, 100, 200, 300}, notification.vibrate);
        assertEquals(Notification.DEFAULT_LIGHTS, notification.defaults);
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping opens the dialog screen for the sender, user 2.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DialogDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2L, (long) ((Dialog) open.getParcelableExtra("DIALOG")).getUid());

        PreferenceHelper.setSound(false);
        PreferenceHelper.setVibro(false);
        PreferenceHelper.setLed(false);
        // The third argument gives the message an attachment; the notification then carries a
        // picture.
        push(fromAnna(anna, "Photo " + System.nanoTime(), "photo2_1"));
        // The second message replaces the first notification rather than adding one, and its text
        // counts both messages.
        assertEquals(1, shadowOf(manager).size());
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New messages: 2", text(notification.contentView.apply(app, null), R.id.text));
        assertNull(notification.sound);
        assertNull(notification.vibrate);
        assertEquals(0, notification.defaults);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        PreferenceHelper.setUsePush(false);
        push(fromAnna(anna, "Third " + System.nanoTime(), ""));
        // With push off, the third message leaves the notification object unchanged.
        assertEquals(notification, shadowOf(manager).getAllNotifications().get(0));

        // Muted: push back on shows nothing until the time, then what waited.
        PreferenceHelper.setUsePush(true);
        PreferenceHelper.setMuteUntil(System.currentTimeMillis() + 3600000L);
        fire(NotifyService.class);
        assertEquals(notification, shadowOf(manager).getAllNotifications().get(0));
        PreferenceHelper.setMuteUntil(System.currentTimeMillis() - 1);
        fire(NotifyService.class);
        // The message that arrived while push was off is counted once mute has passed.
        assertEquals("New messages: 3", text(shadowOf(manager).getAllNotifications().get(0).contentView.apply(app, null), R.id.text));
    }
}
