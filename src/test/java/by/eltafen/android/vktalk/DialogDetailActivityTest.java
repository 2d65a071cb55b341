/*
 * Drives DialogDetailActivity under Robolectric and makes real network calls through StandIn's
 * static helpers. The checks cover the screen's list, views and started intents, and also what the
 * server returns afterwards. Each test builds the activity from an Intent that carries a Dialog
 * under the key "DIALOG". It then reaches the MessagesAdapter behind the ListView's header
 * wrapper. It polls that adapter's message list with waitFor, because loading, sending and
 * incoming updates finish off the test thread. Each test ends by taking the activity through
 * pause, stop and destroy on its controller.
 */
package by.eltafen.android.vktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static by.eltafen.android.vktalk.StandIn.annaToken;
import static by.eltafen.android.vktalk.StandIn.get;
import static by.eltafen.android.vktalk.StandIn.login;
import static by.eltafen.android.vktalk.StandIn.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.adapter.MessagesAdapter;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.vk.LongPollController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The conversation screen against the VK API stand-in: the conversation with user 2 opened as the
 * dialogs list opens it (its unread count reset), a text sent from it, a message of the other side
 * arriving and its typing shown, and earlier messages on asking.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogDetailActivityTest {

    /**
     * Linear search for the first message whose body equals the given text, returning -1 when none
     * matches. The comparison calls equals on the argument, so a message with a null body is
     * skipped rather than failing. With duplicate bodies only the first position is reported, and
     * the order checks below compare these positions.
     */
    private static int indexOf(List<Message> messages, String body) {
        for (int i = 0; i < messages.size(); i++) {
            if (body.equals(messages.get(i).getBody())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void conversation() throws Exception {
        // annaToken() gives the token used below for calls made as the other participant: reading
        // the history from that side, sending the reply, and reporting typing.
        login();
        String anna = annaToken();

        Dialog dialog = new Dialog();
        dialog.setUid(2L);
        // The user is built from JSON with first and last names, and received rows are later
        // checked for the full name "Anna Sidorova" taken from it.
        dialog.setUser(new UserItem(new JSONObject("{\"uid\":2,\"first_name\":\"Anna\",\"last_name\":\"Sidorova\"}")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDetailActivity.class).putExtra("DIALOG", dialog);
        // Unread state is written through PreferencesUtil before the activity exists, so the 0
        // read back right after setup can only come from opening the conversation.
        PreferencesUtil.updateCountUnreadMessages(2);
        ActivityController<DialogDetailActivity> controller = Robolectric.buildActivity(DialogDetailActivity.class, intent).setup();
        DialogDetailActivity activity = controller.get();
        assertEquals(0, PreferencesUtil.getCountUnreadMessages(2));
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        // The ListView has a header, so its adapter is a HeaderViewListAdapter and must be
        // unwrapped to reach the MessagesAdapter. The waits below poll this list object as it
        // fills.
        MessagesAdapter adapter = (MessagesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
        List<Message> messages = adapter.getList();

        // The arrival of the last known body marks the end of the history load. The five known
        // bodies must then sit in exactly this order, each position below the next.
        waitFor(() -> indexOf(messages, "Call me when you can") >= 0);
        int first = indexOf(messages, "Hi Ivan!");
        int second = indexOf(messages, "Hi Anna, how are you?");
        assertTrue(first >= 0 && first < second && second < indexOf(messages, "Look at this photo")
                && indexOf(messages, "Look at this photo") < indexOf(messages, "Here are the notes")
                && indexOf(messages, "Here are the notes") < indexOf(messages, "Call me when you can"));
        // The first message is incoming and carries its sender, and the second is outgoing. The
        // row built for the incoming one shows inContainer and hides outContainer.
        assertFalse(messages.get(first).isOut());
        assertEquals("Anna Sidorova", messages.get(first).getUser().getName());
        assertTrue(messages.get(second).isOut());
        View row = adapter.getView(first, null, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.inContainer).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.outContainer).getVisibility());

        // The System.nanoTime suffix makes the text unique per run, so neither the list nor the
        // server history can match a message left by an earlier run.
        String text = "From Ivan " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        // This is checked straight after the click, before any wait, so the message must join the
        // list at once. The wait then requires that same row to turn sent.
        assertTrue(indexOf(messages, text) >= 0);
        waitFor(() -> indexOf(messages, text) >= 0 && messages.get(indexOf(messages, text)).isSent());
        row = adapter.getView(indexOf(messages, text), null, listView);
        // The sent icon is looked up inside outContainer, so the row must be drawn as outgoing as
        // well as marked sent.
        assertEquals(View.VISIBLE, row.findViewById(R.id.outContainer).findViewById(R.id.icSent).getVisibility());
        // The history is read with the other account's token for uid 1, the receiving side. It
        // therefore shows the text reached the server, not only the local list.
        String history = get("https://api.vkontakte.ru/method/messages.getHistory?uid=1&count=5&access_token=" + anna).toString();
        assertTrue(history.contains(text));

        // LongPollController's private ts field is read by reflection. Waiting for it to be
        // non-null means the reply is sent only after the controller has set it, not while it is
        // still starting.
        Field ts = LongPollController.class.getDeclaredField("ts");
        ts.setAccessible(true);
        waitFor(() -> ts.get(LongPollController.getInstance()) != null);
        String reply = "From Anna " + System.nanoTime();
        // The reply is sent from the other account while the screen stays open, and it must then
        // appear in the same list as an incoming message.
        StandIn.fromAnna(anna, reply, "");
        waitFor(() -> indexOf(messages, reply) >= 0);
        assertFalse(messages.get(indexOf(messages, reply)).isOut());

        get("https://api.vkontakte.ru/method/messages.setActivity?uid=1&type=typing&access_token=" + anna);
        // After the other side reports typing through messages.setActivity, the title bar's
        // abOnline text must become the typed_one string.
        TextView online = (TextView) activity.findViewById(R.id.abOnline);
        waitFor(() -> activity.getString(R.string.typed_one).equals(online.getText().toString()));

        // The title opens her profile, as a friend's (remove from friends) once she is cached as one.
        for (boolean friend : new boolean[] {false, true}) {
            // The default passed to getBooleanExtra below is the opposite of the expected value,
            // so a missing extra fails each pass. The extra must be false on the first pass and
            // true once the user is cached.
            if (friend) {
                ModelCacheManager.get(activity).putModel(dialog.getUser());
            }
            activity.findViewById(R.id.abIcon).performClick();
            // getNextStartedActivity removes the intent it returns, so the second pass sees only
            // the start caused by its own click.
            Intent profile = shadowOf(activity).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(Long.valueOf(2), ((UserItem) profile.getParcelableExtra(ProfileActivity.INTENT_USER)).getUid());
            assertEquals(friend, profile.getBooleanExtra(ProfileActivity.INTENT_IS_PROFILE, !friend));
        }
        controller.pause().stop().destroy();
    }

    /** Earlier messages come on asking, and the asking row goes when there are no more. */
    @Test
    public void earlierOnAsking() throws Exception {
        login();
        // Twenty-two numbered messages are sent to uid 5 before the screen opens, so the
        // conversation holds more than the first load shows.
        String text = "Early " + System.nanoTime() + " ";
        for (int i = 0; i < 22; i++) {
            get("https://api.vkontakte.ru/method/messages.send?uid=5&message=" + URLEncoder.encode(text + i, "UTF-8") + "&access_token=" + VkOAuthHelper.getAccessToken());
        }
        Dialog dialog = new Dialog();
        dialog.setUid(5L);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDetailActivity.class).putExtra("DIALOG", dialog);
        ActivityController<DialogDetailActivity> controller = Robolectric.buildActivity(DialogDetailActivity.class, intent).setup();
        ListView listView = (ListView) controller.get().findViewById(android.R.id.list);
        List<Message> messages = ((MessagesAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).getList();
        // Once the newest body, number 21, is shown, body 1 must still be absent, which proves the
        // first load stops short of the oldest messages.
        waitFor(() -> indexOf(messages, text + 21) >= 0);
        assertEquals(-1, indexOf(messages, text + 1));
        // Position 0 of the wrapping adapter is the header row. Clicking its view loads the
        // earlier messages, after which body 0 must come before body 2 and no header may remain.
        listView.getAdapter().getView(0, null, listView).performClick();
        waitFor(() -> indexOf(messages, text + 1) >= 0);
        assertTrue(indexOf(messages, text + 0) < indexOf(messages, text + 2));
        assertEquals(0, listView.getHeaderViewsCount());
        controller.pause().stop().destroy();
    }
}
