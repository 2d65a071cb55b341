/*
 * Uploads the stored VkUploadEntity rows in the background, then sends the messages they belong
 * to. A start intent calls upload(), which runs one VkUploadTask. When that task finishes,
 * sendMessages() groups the stored rows by message guid, and send() posts each fully uploaded
 * group through VkClient. The counter running counts the upload task plus each send still out, and
 * each finished unit calls done() once. The call that brings the count to zero shows any error
 * notification and then either starts a queued run or stops the service.
 */
package by.eltafen.android.vktalk.vk.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.upload.ServiceBinder;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity.StateUpload;
import by.eltafen.android.vk.common.upload.task.VkUploadTask;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.UploadsViewerActivity;
import by.eltafen.android.vktalk.receivers.BaseReceiver;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Uploads the stored VkUploadEntity rows, then sends each message whose rows are all uploaded with
 * their attachment ids and hands the sent message on as a new message. A failure shows a
 * notification that opens the uploads viewer.
 */
public class UploadService extends Service implements ICommonTaskDelegate {

    /**
     * Only start intents with this action begin a run; any other or null intent starts nothing.
     */
    public static final String ACTION_UPLOAD_START = "by.eltafen.android.vk.ACTION_UPLOAD_START";

    /**
     * Used both as the notification id and as the PendingIntent request code, so a new error
     * notification replaces the previous one and reuses its pending intent.
     */
    public static final int NOTIFICATION_ID = 42;

    /**
     * onBind returns this same instance to every client.
     */
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Cleared when a run starts and set from the upload task's result. A send whose callback gets
     * no messages back also sets it. Read by done() and isError().
     */
    private boolean isError;

    /**
     * The upload run and the sends still going on.
     */
    private int running;

    /**
     * Set by any start that arrives while running is above zero. done() consumes it to start
     * exactly one more run, however many starts came in.
     */
    private boolean restart;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPLOAD_START.equals(intent.getAction())) {
            upload();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service for
        // this start.
        return START_NOT_STICKY;
    }

    /**
     * The last run's failure, while a stored upload is still in error (Cancel in the uploads list
     * drops them).
     */
    @SuppressWarnings("unchecked")
    public boolean isError() {
        // The flag guards the database read, so after a run with no error the rows are not loaded.
        // A null list, which is what an empty table returns, counts as no error.
        List<VkUploadEntity> rows = isError ? (List<VkUploadEntity>) ModelCacheManager.get(this).getModelList(VkUploadEntity.MODEL_CREATOR) : null;
        if (rows != null) {
            for (VkUploadEntity row : rows) {
                if (row.getStateUpload() == StateUpload.ERROR) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A start during a run makes another run once this one is over.
     */
    private void upload() {
        if (running > 0) {
            restart = true;
            return;
        }
        isError = false;
        // Starts at 1 for the upload task itself, so the count stays above zero until the task and
        // every send it triggered have called done().
        running = 1;
        new VkUploadTask(this) {
            @Override
            protected void onPostExecute(Boolean allOk) {
                // sendMessages() must run before done(), because it raises running once per send.
                // Otherwise the task's own decrement could reach zero while sends are still out.
                // Example: two groups ready to send give running 3, and done() here leaves 2.
                isError = !allOk;
                sendMessages();
                done();
            }
        }.start();
    }

    /**
     * Each call stands for one finished unit, either the upload task or one send; only the call
     * that brings running to zero goes past this check.
     */
    private void done() {
        if (--running > 0) {
            return;
        }
        if (isError) {
            Intent intent = new Intent(this, UploadsViewerActivity.class);
            intent.putExtra("is_error", true);
            // FLAG_UPDATE_CURRENT keeps one pending intent for this request code and refreshes its
            // extras; auto-cancel removes the notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notify_2)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.uploading_error))
                    .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        }
        // A queued start runs only after the finished run's error notice has been shown, in place
        // of stopping the service.
        if (restart) {
            restart = false;
            upload();
        } else {
            stopSelf();
        }
    }

    /**
     * Groups the rows by their message's guid and sends each message whose rows are all uploaded.
     */
    @SuppressWarnings("unchecked")
    private void sendMessages() {
        // Rows are read ordered by the DATE column. The LinkedHashMap keeps each guid in the order
        // its first row appears, so messages are sent in that order. A null list sends nothing,
        // and rows with no message are never sent from here.
        List<VkUploadEntity> rows = (List<VkUploadEntity>) ModelCacheManager.get(this).getModelList(VkUploadEntity.MODEL_CREATOR, "DATE ASC", null, null);
        Map<Long, List<VkUploadEntity>> messages = new LinkedHashMap<Long, List<VkUploadEntity>>();
        if (rows != null) {
            for (VkUploadEntity row : rows) {
                Message message = row.getMessage();
                if (message != null) {
                    if (!messages.containsKey(message.getGuid())) {
                        messages.put(message.getGuid(), new ArrayList<VkUploadEntity>());
                    }
                    messages.get(message.getGuid()).add(row);
                }
            }
        }
        for (List<VkUploadEntity> group : messages.values()) {
            StringBuilder attachment = new StringBuilder();
            for (VkUploadEntity row : group) {
                // One row that is not yet uploaded holds back its whole message; the group is
                // checked again by the next run's sendMessages().
                if (row.getStateUpload() != StateUpload.UPLOADED) {
                    attachment = null;
                    break;
                }
                // Ids are joined with commas and no leading comma: rows with ids doc1_7 and doc1_8
                // give "doc1_7,doc1_8".
                attachment.append(attachment.length() > 0 ? "," : "").append(row.getAttachmentId());
            }
            if (attachment != null) {
                send(group, attachment.toString());
            }
        }
    }

    private void send(final List<VkUploadEntity> group, String attachment) {
        // A group always has at least one row, and all its rows share one guid, so the first row
        // supplies the message and dialog.
        final Message message = group.get(0).getMessage();
        try {
            // If this put fails, the message is still sent, just without the ids.
            message.getJSONObject().put("attachment", attachment);
        } catch (JSONException e) {
            Log.xe("UploadService", "attachment", e);
        }
        // Balanced by the done() at the end of the success callback below.
        running++;
        VkClient.getInstance().messageSend(false, group.get(0).getDialog(), message, this, new ISuccess<List<Message>>() {
            @Override
            public void success(List<Message> sent) {
                ModelCacheManager cache = ModelCacheManager.get(UploadService.this);
                for (VkUploadEntity row : group) {
                    // On a null result the rows stay in the cache, marked ERROR with a message, so
                    // isError() can find them. On any result they are removed.
                    if (sent == null) {
                        row.setStateUpload(StateUpload.ERROR);
                        row.setErrorMessage(getString(R.string.uploading_error));
                        cache.putModel(row);
                    } else {
                        cache.remove(row);
                    }
                }
                sendBroadcast(new Intent(VkUploadTask.UPDATE));
                if (sent == null) {
                    isError = true;
                } else {
                    // Only the first returned message is passed on, and it takes the guid the rows
                    // were grouped by.
                    sent.get(0).setGuid(message.getGuid());
                    BaseReceiver.newMessage(UploadService.this, sent.get(0));
                }
                done();
            }
        });
    }

    /**
     * The service has no UI, so the loading and error callbacks are left empty.
     */
    @Override
    public void showLoadingDialog() {
    }

    @Override
    public void dismissLoadingDialog() {
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable otherError) {
    }

    @Override
    public void onNoConnection(AbstractTaskCreator taskCreator) {
    }

    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
    }

    @Override
    public void executeTask(AbstractTaskCreator taskCreator) {
        taskCreator.start();
    }

    @Override
    public Context getContext() {
        return this;
    }

}
