/*
 * Drives the settings tab of a signed-in main screen through clicks and checks each effect on the
 * saved preferences, the toasts, the started intents and the test server. It runs as one ordered
 * test because each step leans on the state the earlier ones left. The switch loop leaves sound
 * off, which the ringtone step undoes, and the user row found early is the one whose icon the
 * photo upload later changes. Network work runs on real threads, so results that arrive later are
 * awaited by pumping the main looper in StandIn.waitFor.
 */
package by.eltafen.android.vktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static by.eltafen.android.vktalk.StandIn.get;
import static by.eltafen.android.vktalk.StandIn.login;
import static by.eltafen.android.vktalk.StandIn.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vktalk.vk.VkClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings tab against the VK API stand-in: the user's row, the switches, muting, the ringtone,
 * the photo cache, the mail and browser rows, and a new profile photo.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Reads which drawable resource the row's check mark was inflated from, so the state can be
     * compared by id, ic_checked against ic_unchecked.
     */
    private static int checked(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.checked)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Text of one labelled child of a settings row, such as the label or the subLabel.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void settings() throws Exception {
        login();
        StandIn.bindUploadService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user item loads in the background after setup; without this wait the user row could
        // be opened before the name is known.
        waitFor(() -> VkOAuthHelper.getUserItem() != null);
        activity.findViewById(R.id.tab_settings).performClick();
        // Lets the work posted by the tab click run before the rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View user = activity.findViewById(R.id.settingsUser);
        assertEquals("Ivan Petrov", text(user, R.id.label));

        // Each switch starts checked and one click turns it off, so after the loop all five
        // preferences are false.
        for (int id : new int[] {R.id.settingsOnline, R.id.settingsUsePush, R.id.settingsSound, R.id.settingsVibro, R.id.settingsLed}) {
            View row = activity.findViewById(id);
            assertEquals(R.drawable.ic_checked, checked(row));
            row.performClick();
            assertEquals(R.drawable.ic_unchecked, checked(row));
        }
        assertFalse(PreferenceHelper.isShowOnline() || PreferenceHelper.isUsePush() || PreferenceHelper.isSound()
                || PreferenceHelper.isVibro() || PreferenceHelper.isLed());
        List<AbstractTaskCreator> sent = new ArrayList<AbstractTaskCreator>();
        // A delegate that only records tasks shows whether setOnline would send anything; with the
        // online switch off, the list must stay empty.
        VkClient.getInstance().setOnline(new StandIn() {
            @Override
            public void executeTask(AbstractTaskCreator taskCreator) {
                sent.add(taskCreator);
            }
        }, null);
        assertTrue(sent.isEmpty());

        for (int hours : new int[] {1, 8}) {
            // Hours 1 clicks the one-hour row and hours 8 the eight-hour row.
            activity.findViewById(hours == 1 ? R.id.settingsWaitHour : R.id.settingsWait8Hours).performClick();
            long until = PreferenceHelper.getMuteUntil();
            // For 8 hours, the mute end must be within 5 s of now + 28,800,000 ms, which allows
            // for the time the click takes.
            assertTrue(Math.abs(System.currentTimeMillis() + hours * 3600000L - until) < 5000);
            assertEquals(activity.getString(R.string.muted_until, DateFormat.getTimeFormat(activity).format(new Date(until))), ShadowToast.getTextOfLatestToast());
        }
        // The change-sound row is hidden here because the loop above left sound off; the next
        // click turns sound back on.
        assertEquals(View.GONE, activity.findViewById(R.id.settingsChangeSound).getVisibility());
        activity.findViewById(R.id.settingsSound).performClick();
        assertTrue(PreferenceHelper.isSound());

        activity.findViewById(R.id.settingsChangeSound).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The activity result is delivered by hand as the ringtone picker would return it, and the
        // chosen URI should then replace the R.raw.sound default.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), PreferenceHelper.getRingtone(R.raw.sound));

        // A file in the cache directory shows that choosing the third option, "Do not cache",
        // empties the cache; deletion is asynchronous, hence the wait.
        File cached = new File(activity.getCacheDir(), "cached.png");
        assertTrue(cached.createNewFile());
        View cache = activity.findViewById(R.id.settingsPhotoCache);
        cache.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> !cached.exists());
        assertEquals("Do not cache", text(cache, R.id.subLabel));
        assertEquals(2, PreferenceHelper.getPhotoCache());

        activity.findViewById(R.id.settingsWriteMe).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        activity.findViewById(R.id.settingsOtherMyApplication).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://play.google.com/"));

        activity.findViewById(R.id.settingsChangePhoto).performClick();
        IntentForResult take = shadowOf(activity).getNextStartedActivityForResult();
        // The intent settings started is used to build TakeImageActivity, since Robolectric starts
        // no activity by itself.
        TakeImageActivity picture = Robolectric.buildActivity(TakeImageActivity.class, take.intent).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File png = new File(activity.getFilesDir(), "me.png");
        // The project's launcher icon serves as the picked image; REPLACE_EXISTING lets a rerun
        // overwrite the copy.
        Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(picture).receiveResult(shadowOf(picture).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        assertTrue(picture.isFinishing());
        // Passes the picture screen's result back to settings, as the system would on finish.
        shadowOf(activity).receiveResult(take.intent, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        ImageView photo = (ImageView) user.findViewById(R.id.icon);
        // The upload and the icon load are asynchronous, so this waits until the icon holds a
        // bitmap 48 pixels wide.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 48);
        // Asks the server itself whether user 1's photo now points to an upload, and checks that
        // the cached user item holds the same URL.
        String url = get("https://api.vk.com/method/users.get?uids=1&access_token=" + VkOAuthHelper.getAccessToken())
                .getJSONArray("response").getJSONObject(0).getString("photo");
        assertTrue(url.contains("/upload/"));
        assertEquals(url, VkOAuthHelper.getUserItem().getPhoto());
    }
}
