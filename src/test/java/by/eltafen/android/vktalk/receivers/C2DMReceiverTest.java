/*
 * Exercises the push receiver from start to end against the test server: a registration broadcast
 * must register the device with VK, and a receive broadcast must turn a message id into a
 * NEW_MESSAGE broadcast carrying the full message. After sign-out, an "unregistered" broadcast
 * must unregister the device, so the server stops pushing to it. Progress is read from the server
 * log, each time from an offset taken just before the step.
 */
package by.eltafen.android.vktalk.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static by.eltafen.android.vktalk.StandIn.fromAnna;
import static by.eltafen.android.vktalk.StandIn.serverLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    /**
     * REGISTRATION stores the id and registers it with VK; RECEIVE hands the pushed message on;
     * "unregistered" after a sign-out unregisters the device with VK.
     */
    @Test
    public void registrationAndPush() throws Exception {
        StandIn.login();
        Context app = RuntimeEnvironment.getApplication();
        // nanoTime makes the id unique, so log lines left from earlier runs cannot match.
        String id = "reg" + System.nanoTime();
        // Only log text after this offset counts, which keeps earlier registrations from
        // satisfying the wait.
        int from = serverLog().length();
        app.sendBroadcast(new Intent(C2DMReceiver.REGISTRATION).putExtra("registration_id", id));
        StandIn.waitFor(() -> serverLog().indexOf("/method/account.registerDevice", from) > 0);
        assertTrue(C2DMReceiver.isRegistered());

        final List<Message> received = new ArrayList<Message>();
        // Collects the message parcel each NEW_MESSAGE broadcast of this package carries in its
        // "item" extra.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getParcelableExtra("item"));
            }
        }, new IntentFilter(app.getPackageName() + ".NEW_MESSAGE"));
        String anna = StandIn.annaToken();
        String body = "Push " + System.nanoTime();
        long mid = fromAnna(anna, body, "");
        // The server logs a PUSH line for a registered id when the message is sent; the test then
        // delivers that push itself by passing the mid as a string.
        assertTrue(serverLog().contains("PUSH " + id + " " + mid));
        app.sendBroadcast(new Intent(C2DMReceiver.RECEIVE).putExtra("mid", String.valueOf(mid)));
        StandIn.waitFor(() -> !received.isEmpty());
        assertEquals(body, received.get(0).getBody());
        assertEquals("Anna Sidorova", received.get(0).getUser().getName());
        assertEquals("null_2", received.get(0).getCacheChat());

        // Signing out drops the token before Google answers.
        VkOAuthHelper.exit();
        int out = serverLog().length();
        // Sign-out is done first, so the receiver has to unregister with VK while no token is
        // saved.
        app.sendBroadcast(new Intent(C2DMReceiver.REGISTRATION).putExtra("unregistered", "by.eltafen.android.vktalk"));
        StandIn.waitFor(() -> serverLog().indexOf("/method/account.unregisterDevice", out) > 0);
        assertFalse(C2DMReceiver.isRegistered());
        mid = fromAnna(anna, "After " + System.nanoTime(), "");
        // Once unregistered, a new message from user 2 must produce no PUSH line for the old id.
        assertFalse(serverLog().contains("PUSH " + id + " " + mid));
    }
}
