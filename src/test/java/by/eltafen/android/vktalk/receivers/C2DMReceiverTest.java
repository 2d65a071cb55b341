package by.eltafen.android.vktalk.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.StandIn;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMReceiverTest {

    /** True once the stand-in answered the method without an error. */
    private static boolean called(String method) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("target/vk-api/server.log")), "UTF-8");
        return log.matches("(?s).*/method/" + method + "\n(?!  error).*");
    }

    /** REGISTRATION stores the id and registers it with VK; RECEIVE hands the pushed message on. */
    @Test
    public void registrationAndPush() throws Exception {
        StandIn.login();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(C2DMReceiver.REGISTRATION).putExtra("registration_id", "reg" + System.nanoTime()));
        StandIn.waitFor(() -> called("account.registerDevice"));
        assertTrue(C2DMReceiver.isRegistered());

        final List<Message> received = new ArrayList<Message>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((Message) intent.getParcelableExtra("item"));
            }
        }, new IntentFilter(app.getPackageName() + ".NEW_MESSAGE"));
        String anna = StandIn.annaToken();
        String body = "Push " + System.nanoTime();
        long mid = StandIn.get("https://api.vkontakte.ru/method/messages.send?uid=1&message=" + URLEncoder.encode(body, "UTF-8") + "&access_token=" + anna).getLong("response");
        app.sendBroadcast(new Intent(C2DMReceiver.RECEIVE).putExtra("mid", String.valueOf(mid)));
        StandIn.waitFor(() -> !received.isEmpty());
        assertEquals(body, received.get(0).getBody());
        assertEquals("Anna Sidorova", received.get(0).getUser().getName());
        assertEquals("null_2", received.get(0).getCacheChat());

        app.sendBroadcast(new Intent(C2DMReceiver.REGISTRATION).putExtra("unregistered", "by.eltafen.android.vktalk"));
        StandIn.waitFor(() -> called("account.unregisterDevice"));
        assertFalse(C2DMReceiver.isRegistered());
    }
}
