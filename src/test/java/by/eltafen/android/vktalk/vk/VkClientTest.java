/*
 * Exercises VkClient after StandIn.login and checks three things: what reaches the callbacks, what
 * lands in ModelCacheManager, and what the delegate records. Each request is given a method
 * reference that appends to a local list, and the test reads that list only after StandIn.waitFor
 * has been given the condition that it is filled. The captcha test swaps in a delegate that
 * records task creators instead of running them, so that it can drive VkErrorHandler and the
 * dialog by hand.
 */
package by.eltafen.android.vktalk.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.StandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VkClientTest {

    /**
     * JUnit builds a new instance for each test, so this delegate and its errors list start empty
     * every time; the first two tests end by asserting that nothing was reported to it.
     */
    private final StandIn delegate = new StandIn();

    @Before
    public void login() throws Exception {
        // Runs before each test, so every request below is made after StandIn.login.
        StandIn.login();
    }

    /** script_dialogs and script_messages answers become models with their users; the viewer is saved. */
    @Test
    public void dialogsAndMessages() throws Exception {
        final List<List<Dialog>> dialogs = new ArrayList<List<Dialog>>();
        VkClient.getInstance().getDialogs(0, false, delegate, dialogs::add);
        StandIn.waitFor(() -> !dialogs.isEmpty());
        Dialog chat = null;
        for (Dialog dialog : dialogs.get(0)) {
            // Comparing from Long.valueOf(1) gives false for a dialog whose chat id is null
            // instead of throwing; the last match wins, and if none matches, chat stays null and
            // the next assert fails with a NullPointerException.
            if (Long.valueOf(1).equals(dialog.getChatId())) {
                chat = dialog;
            }
        }
        assertTrue(chat.getChatActiveUsers().get(0).getName().length() > 0);
        assertNotNull(chat.getDateString());
        assertEquals("Ivan Petrov", VkOAuthHelper.getUserItem().getName());

        final List<List<Message>> messages = new ArrayList<List<Message>>();
        // The chat comes from the dialogs answer above, so this half depends on the first one
        // having found chat 1.
        VkClient.getInstance().getMessagesScript(false, 0, chat, 20, true, delegate, messages::add);
        StandIn.waitFor(() -> !messages.isEmpty());
        List<Message> list = messages.get(0);
        boolean forwarded = false;
        for (int i = 0; i < list.size(); i++) {
            Message message = list.get(i);
            // The cache key joins chat id and uid with an underscore, with null for the absent
            // one: chat 1 gives 1_null here, and uid 2 gives null_2 in messageSend.
            assertEquals("1_null", message.getCacheChat());
            assertNotNull(message.getUser());
            // Dates must not decrease along the list; the first message has no predecessor and is
            // skipped by the i == 0 case.
            assertTrue(i == 0 || list.get(i - 1).getDate() <= message.getDate());
            // The flag accumulates with |=, so one message carrying a forwarded message with a
            // named user is enough.
            forwarded |= message.getFwdMessages() != null && message.getFwdMessages().get(0).getUser().getName().length() > 0;
        }
        assertTrue(forwarded);
        // Every message delivered must also be stored under the same cache key, so the row count
        // must equal the list size.
        assertEquals(list.size(), ModelCacheManager.get(RuntimeEnvironment.getApplication())
                .getModelList(Message.MODEL_CREATOR, "getCacheChat = ?", new String[]{"1_null"}, null, null, null).size());
        assertTrue(delegate.errors.isEmpty());
    }

    /** messageSend sends body (quotes escaped), place and forwarded mids; a failed send answers null. */
    @Test
    public void messageSend() throws Exception {
        Dialog dialog = new Dialog();
        dialog.setUid(2L);
        Message message = new Message();
        // The quotes and backslash test the escaping; nanoTime makes the body unique, so the
        // equality below can only match this send.
        String body = "Say \"hi\" \\ " + System.nanoTime();
        message.setBody(body);
        Geo geo = new Geo();
        geo.setCoordinates(53.9, 27.56);
        message.setGeo(geo);
        Message forwarded = new Message();
        forwarded.setMid(1L);
        message.setFwdMessages(Arrays.asList(forwarded));
        final List<List<Message>> results = new ArrayList<List<Message>>();
        VkClient.getInstance().messageSend(false, dialog, message, delegate, results::add);
        StandIn.waitFor(() -> !results.isEmpty());
        Message sent = results.get(0).get(0);
        assertTrue(sent.isSent());
        assertEquals(body, sent.getBody());
        assertEquals("null_2", sent.getCacheChat());
        // Coordinates come back as strings, so the latitude 53.9 is compared as the text "53.9".
        assertEquals("53.9", sent.getGeo().getCoordinates()[0]);
        assertEquals(1, sent.getFwdMessages().size());

        // The same message is reused with uid 999, which is expected to name no user, so this send
        // must fail.
        dialog.setUid(999L);
        VkClient.getInstance().messageSend(false, dialog, message, delegate, results::add);
        StandIn.waitFor(() -> results.size() == 2);
        // A failed send reaches the callback as null, and the next line shows that the failure is
        // not added to the delegate's errors.
        assertNull(results.get(1));
        assertTrue(delegate.errors.isEmpty());
    }

    /** A captcha answer shows captcha_layout; OK repeats the call with captcha_sid and captcha_key. */
    @Test
    public void captcha() throws Exception {
        // getContext below returns this activity, so the captcha dialog has a live activity to be
        // shown in.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<AbstractTaskCreator> started = new ArrayList<AbstractTaskCreator>();
        // executeTask only records the creator, so no request runs; started counts each time a
        // task would have been executed.
        StandIn recorder = new StandIn() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void executeTask(AbstractTaskCreator taskCreator) {
                started.add(taskCreator);
            }
        };
        // started.get(0) relies on setOnline handing exactly one task to executeTask.
        VkClient.getInstance().setOnline(recorder, null);
        AbstractTaskCreator creator = started.get(0);
        // A captcha error answer is fed to the handler by hand, with sid 77.
        VkErrorHandler.get().onCapthaHadle(recorder, creator, new JSONObject("{\"captcha_sid\":\"77\",\"captcha_img\":\"http://vk.com/photos/u1.png\"}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("k7 x");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the OK click posted before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, started.size());
        // The retry reuses the same creator rather than building a new one, so its URL now carries
        // the captcha answer.
        assertSame(creator, started.get(1));
        String url = creator.create().getUrl();
        // The URL is also the assertion message, so a failure shows what was actually built.
        assertTrue(url, url.startsWith(VkClient.HOST + "account.setOnline?captcha_sid=77&captcha_key=k7+x&access_token="));
    }
}
