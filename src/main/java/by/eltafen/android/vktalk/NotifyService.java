/*
 * Turns cached messages that have not yet been announced into system notifications, and opens a
 * message activity for each one. schedule sets a one-shot alarm that starts this service about a
 * second later. onHandleIntent then runs only if push is enabled and the mute period has passed:
 * it loads every cached NotifyMessage with isNotify = 0, flags it, saves it back and passes it to
 * showNotification. showNotification copies the message into a Dialog and caches that too. It then
 * builds a custom notification with the sender's photo, the text and the unread count, and posts
 * it under the message's notification id.
 */
package by.eltafen.android.vktalk;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.util.ImageLoader;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.contacts.content.bo.Attachment;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.PhotoItem;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.utils.DialogUtils;
import by.eltafen.android.vktalk.utils.HumanTimeUtil;
import by.eltafen.android.vktalk.utils.MediaUtils;
import by.eltafen.android.vktalk.utils.PreferencesUtil;

import java.util.Date;
import java.util.List;

public class NotifyService extends IntentService {

    public static final String INTENT_NOTIFY = "INTENT_NOTIFY";

    private NotificationManager notificationManager;

    public NotifyService() {
        // The name given to IntentService labels the worker thread that runs onHandleIntent.
        super("NotifyService");
    }

    @Override
    protected void onHandleIntent(Intent arg0) {
        Log.d("NotifyService", "handle");
        // getMuteUntil is compared with currentTimeMillis, so it is read as epoch milliseconds;
        // any value at or before now lets notifications through.
        if (PreferenceHelper.isUsePush() && System.currentTimeMillis() >= PreferenceHelper.getMuteUntil()) {

            List<NotifyMessage> list = (List<NotifyMessage>) ModelCacheManager.get(this).getModelList(NotifyMessage.MODEL_CREATOR, "isNotify = 0", null, null, null, null);
            if (list != null && !list.isEmpty()) {
                for (NotifyMessage notifyMessage : list) {
                    // The flag is saved before the notification is built, so a later run's
                    // isNotify = 0 query skips this message even if showing it ends early.
                    notifyMessage.setNotify(true);
                    ModelCacheManager.get(this).putModel(notifyMessage);
                    showNotification(notifyMessage);
                }
            }
        }

    }

    private void showNotification(NotifyMessage mess) {
        Intent intent = new Intent(this, DialogDetailActivity.class);
        // A per-message action makes each Intent differ under Intent.filterEquals, so
        // PendingIntents for different messages do not merge into one.
        intent.setAction("message/" + mess.getMid());

        Dialog d = new Dialog();
        d.setChatId(mess.getChatId());
        UserItem userItem = mess.getUser();
        // Without a user nothing is shown at all, even though the caller has already flagged the
        // message as notified.
        if (userItem != null) {
            d.setUid(mess.getUid());
            d.setUser(userItem);
            d.setBody(mess.getBody());
            d.setDate(mess.getDate());
            d.setAttachments(mess.getAttachments());
            d.setGeo(mess.getGeo());
            d.setFwdMessages(mess.getFwdMessages());
            // The message date is in seconds; multiplying by the long 1000L gives milliseconds
            // without int overflow, e.g. 1,500,000,000 s becomes 1,500,000,000,000 ms.
            d.setDateString(HumanTimeUtil.humanFriendlyDateVkStyle(new Date(mess.getDate() * 1000L)));
            d.setChatActiveUsers(mess.getChatActiveUsers());
            d.setChatActive(mess.getChatActive());
            d.setReadState(0);
            d.setOut(0);
            d.setTitle(mess.getTitle());
            DialogUtils.convertDialog(d, this);
            ModelCacheManager.get(this).putModel(d);
            intent.putExtra("DIALOG", d);


            Integer notificationId = mess.getNotificationId();
            // The returned count drives both the notification text and setNumber below.
            int countUnreadMessages = PreferencesUtil.updateCountUnreadMessages(d.getUser().getID());

            // notificationId doubles as the request code; FLAG_UPDATE_CURRENT makes an existing
            // matching PendingIntent carry this intent's new DIALOG extra.
            PendingIntent pintent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);

            String photo = d.getUser().getPhotoBig();
            // On a null bitmap the layout keeps its default image, and setLargeIcon is skipped
            // further down.
            Bitmap largeIcon = ImageLoader.loadFromUrl(photo);
            if (largeIcon != null) {
                contentView.setImageViewBitmap(R.id.image, largeIcon);
            }

            contentView.setTextViewText(R.id.title, d.getUser().getName());
            // One unread message shows its body; otherwise a count is shown, e.g. 3 gives the
            // new_messages string followed by ": 3".
            if (countUnreadMessages == 1) {
                contentView.setTextViewText(R.id.text, d.getBody());
            } else {
                contentView.setTextViewText(R.id.text, getString(R.string.new_messages) + ": " + countUnreadMessages);
            }
            contentView.setTextViewText(R.id.when, d.getDateString());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentIntent(pintent);
            // Only GINGERBREAD itself and older use the launcher icon.
            int smallIcon = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD ? R.drawable.ic_notify_2 : R.drawable.ic_launcher;
            builder.setSmallIcon(smallIcon);
            builder.setTicker(getString(R.string.new_message));
            if (PreferenceHelper.isSound()) {
                builder.setSound(Uri.parse(PreferenceHelper.getRingtone(R.raw.sound)));
            }
            if (PreferenceHelper.isVibro()) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                // The pattern alternates off and on durations in milliseconds: no delay, vibrate
                // 100, pause 200, vibrate 300.
                builder.setVibrate(new long[]{0, 100, 200, 300});
            }
            if (PreferenceHelper.isLed()) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            builder.setAutoCancel(true);
            builder.setContent(contentView);

            //big picture message support
            PhotoItem messagePhotoItem = null;
            // When several attachments carry photos, the last one wins, e.g. [photo A, audio,
            // photo B] picks B.
            if (mess.getAttachments() != null && mess.getAttachments().size() > 0) {
                for (Attachment attachment : mess.getAttachments()) {
                    if (attachment.getPhoto() != null) {
                        messagePhotoItem = attachment.getPhoto();
                    }
                }
            }

            if (messagePhotoItem != null) {
                // Constructing a style with the builder attaches it to that builder, which sets
                // the expanded layout; no separate setStyle call is needed.
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                bigPictureStyle.setBigContentTitle(d.getUser().getName());
                bigPictureStyle.setSummaryText(d.getBody());
                String attachedPictureUrl = messagePhotoItem.getSrcBig();
                Bitmap bitmapAttached = ImageLoader.loadFromUrl(attachedPictureUrl);
                bigPictureStyle.bigPicture(bitmapAttached);
            } else {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                bigTextStyle.setBigContentTitle(d.getUser().getName());
                bigTextStyle.bigText(d.getBody());
                bigTextStyle.setSummaryText(getString(R.string.new_messages));
            }

            builder.setNumber(countUnreadMessages);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (largeIcon != null) {
                    // 50 dp is converted to pixels for the device, e.g. 100 px at density 2.0, and
                    // the photo is center-cropped to that square.
                    int scaleFactor = MediaUtils.convertDipToPixel(getApplication(), 50);
                    largeIcon = MediaUtils.scaleCenterCrop(largeIcon, scaleFactor, scaleFactor, false);
                    builder.setLargeIcon(largeIcon);
                }
            }


            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            // Posting again with the same notificationId replaces the earlier notification instead
            // of adding a new one.
            notificationManager.notify(notificationId, builder.build());
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context, not from an activity.
            startActivity(new Intent(this, DialogMessageActivity.class).putExtra("item", mess).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));


        }
    }


    public static void schedule(Context context) {
        Intent intent = new Intent(context, NotifyService.class);
        // Request code 0 with the same intent always yields the same PendingIntent, so each call
        // replaces any alarm still pending and rapid calls collapse into one run.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long now = System.currentTimeMillis();
        // An RTC alarm does not wake the device; it fires when the device is next awake.
        long time = now + 1000;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, time, pendingIntent);
    }


}
