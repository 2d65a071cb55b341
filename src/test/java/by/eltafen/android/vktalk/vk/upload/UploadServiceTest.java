/*
 * Runs UploadService once over two queued document uploads, one whose file exists and one whose
 * file was never written, and checks both outcomes. The good upload's message comes back through a
 * NEW_MESSAGE broadcast with a doc attachment, while the failed one's row stays in the cache and
 * an error notification opens UploadsViewerActivity. The receiver is registered before the service
 * starts, so the broadcast cannot arrive unheard.
 */
package by.eltafen.android.vktalk.vk.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.StandIn;
import by.eltafen.android.vktalk.UploadsViewerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    /**
     * A message whose uploads all succeed is sent with them and handed on as a new message; one
     * whose upload fails stays stored and raises the error notification.
     */
    @Test
    public void uploadAndSend() throws Exception {
        StandIn.login();
        Context app = RuntimeEnvironment.getApplication();
        final List<Message> received = new ArrayList<Message>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the item extra of each broadcast is kept, read back as a Message.
                received.add(intent.getParcelableExtra("item"));
            }
        }, new IntentFilter(app.getPackageName() + ".NEW_MESSAGE"));
        Dialog dialog = new Dialog();
        dialog.setUid(2L);
        Message sent = new Message();
        // nanoTime keeps this body distinct from messages left by earlier runs.
        sent.setBody("With notes " + System.nanoTime());
        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "notes".getBytes("UTF-8"));
        // Its upload points at missing.txt, which is never written, so this one is the upload
        // meant to fail.
        Message failed = new Message();
        failed.setBody("Lost file");
        ModelCacheManager cache = ModelCacheManager.get(app);
        // Both rows are stored before the service starts, so the single start command finds both.
        cache.putModelList(Arrays.asList(StandIn.docUpload(dialog, sent, file), StandIn.docUpload(dialog, failed, new File(app.getCacheDir(), "missing.txt"))));

        // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as onStartCommand
        // would receive it.
        UploadService service = Robolectric.buildService(UploadService.class,
                new Intent(app, UploadService.class).setAction(UploadService.ACTION_UPLOAD_START)).create().startCommand(0, 1).get();
        StandIn.waitFor(() -> !received.isEmpty());
        Message message = received.get(0);
        assertEquals(sent.getBody(), message.getBody());
        assertEquals(sent.getGuid(), message.getGuid());
        assertEquals("doc", message.getAttachments().get(0).getType());
        // The notification gets its own wait instead of being assumed present once the broadcast
        // has arrived.
        StandIn.waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(UploadService.NOTIFICATION_ID) != null);
        assertTrue(service.isError());
        List<?> rows = cache.getModelList(VkUploadEntity.MODEL_CREATOR);
        // Only the failed row is left, so the successful upload's row must have been removed.
        assertEquals(1, rows.size());
        assertEquals(failed.getGuid(), ((VkUploadEntity) rows.get(0)).getMessage().getGuid());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(UploadService.NOTIFICATION_ID);
        // getSavedIntent reads the Intent inside the notification's PendingIntent, the one a tap
        // would start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UploadsViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("is_error", false));
    }
}
