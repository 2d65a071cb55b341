/*
 * Robolectric tests that drive the messaging app's attachment flows end to end, with the test
 * acting as every outside app and device. attach clicks an attach button, builds the picker from
 * the intent the parent started and stores that intent in started and the controller in picker;
 * back then returns the child's result to the parent under that same stored intent, so each back
 * must follow the attach it answers. answer and shoot act as the gallery and the camera, and the
 * shadow geocoder gives every coordinate one fixed address. attachAndSend gathers attachments and
 * sends them through UploadService, uploadsList retries, deletes and cancels queued uploads, and
 * openAttachments opens each kind of attachment in a received message.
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
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Doc;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.VkAudio;
import by.eltafen.android.vktalk.adapter.MessagesAdapter;
import by.eltafen.android.vktalk.maps.GPSPointInfo;
import by.eltafen.android.vktalk.vk.upload.UploadService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Attachments against the VK API stand-in: attaching files and a place to a message and
 * sending it, the uploads list, and opening what a message carries. The test plays the camera,
 * gallery, file system, location providers, geocoder and player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AttachmentsTest.ShadowMinskGeocoder.class)
public class AttachmentsTest {

    /** The geocoder: every point is in Minsk. */
    @Implements(Geocoder.class)
    public static class ShadowMinskGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Nezavisimosti 4");
            return Collections.singletonList(address);
        }
    }

    /**
     * Dialog JSON for user 2, shared by conversation and uploadsList; its first and last names
     * make the "Anna Sidorova" label asserted in the uploads list.
     */
    private static final String ANNA = "{\"uid\":2,\"user\":{\"uid\":2,\"first_name\":\"Anna\",\"last_name\":\"Sidorova\"}}";

    /**
     * Overwritten by each attach call and read by back, so the parent gets the result for the
     * request it actually made; a second attach before back would pair the result with the wrong
     * request.
     */
    private Intent started;

    /** The picker attach built last. */
    private ActivityController<? extends Activity> picker;

    /** The conversation with user 2, opened as the dialogs list opens it. */
    private static DialogDetailActivity conversation(Application app) throws Exception {
        // The dialog goes in the "DIALOG" extra, and setup() takes the activity through create,
        // start and resume before it is returned.
        Dialog dialog = new Dialog(new JSONObject(ANNA));
        return Robolectric.buildActivity(DialogDetailActivity.class, new Intent(app, DialogDetailActivity.class).putExtra("DIALOG", dialog)).setup().get();
    }

    /** Clicks the attach button, builds the picker it starts and chooses the item (if >= 0) of its menu. */
    private <T extends Activity> T attach(Activity parent, int button, Class<T> type, int item) {
        parent.findViewById(button).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so later calls see
        // only activities started after this click.
        started = shadowOf(parent).getNextStartedActivity();
        // Building from the very intent the parent sent lets the picker read the same extras and
        // action the app chose.
        ActivityController<T> controller = Robolectric.buildActivity(type, started).setup();
        // Kept so a test can recreate the picker, as happens when the screen turns while the
        // camera is in front.
        picker = controller;
        // A negative item means the picker shows no menu (audio, file and map pickers), so no
        // dialog is clicked.
        if (item >= 0) {
            choose(item);
        }
        return controller.get();
    }

    private static void choose(int item) {
        // Acts on the most recent AlertDialog of the whole run, so a dialog must have been shown
        // just before; the view passed is null and item serves as both position and id.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
    }

    /** Hands the finished child's result to parent. */
    private void back(Activity parent, Activity child) {
        // The child must already have called finish(); otherwise its result code and intent mean
        // nothing yet.
        assertTrue(child.isFinishing());
        // receiveResult calls the parent's onActivityResult with the child's code and data.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Idling the main looper runs work the result handler posted, so asserts that follow see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the other app that activity started: it answers with data; returns what it was asked. */
    private static Intent answer(Activity activity, Intent data) {
        // Takes the outside app's request off the queue; the caller can check its action, as
        // attachAndSend does with ACTION_GET_CONTENT.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        // Always answers RESULT_OK; data may be null, as the camera answer in shoot passes.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked;
    }

    /** Plays the camera that activity started: it stores its shot where it was asked to. */
    private static void shoot(Activity activity, String action) throws Exception {
        // peek leaves the intent queued so answer can consume it afterwards.
        Intent camera = shadowOf(activity).peekNextStartedActivity();
        assertEquals(action, camera.getAction());
        // EXTRA_OUTPUT is the content URI the app asked the camera to write to.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The content is the action's own bytes, so a photo shot and a video shot hold different
        // data.
        byte[] content = action.getBytes("UTF-8");
        // The DATA column gives the file path behind the URI; the file and its parent folders are
        // created there as a camera would.
        try (Cursor cursor = activity.getContentResolver().query(shot, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
        }
        // Reads through the content resolver of that URI then return the same bytes as the file on
        // disk.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(shot, () -> new ByteArrayInputStream(content));
        // A camera returns no data, only RESULT_OK, since the shot is already at EXTRA_OUTPUT.
        answer(activity, null);
    }

    /** The point the map shows, once it is found. */
    private static GPSPointInfo point(MapsActivity map) throws Exception {
        // myPoint is private to MapsActivity, so it is read by reflection.
        Field point = MapsActivity.class.getDeclaredField("myPoint");
        point.setAccessible(true);
        // The point is set only after the location and address are found, so the helper waits
        // until the field is non-null.
        waitFor(() -> point.get(map) != null);
        return (GPSPointInfo) point.get(map);
    }

    /** The start of UploadService that the app asked for, among the services it started. */
    private static Intent uploadStarted(Application app) {
        // Other services the app started are taken off the queue and skipped until the one with
        // ACTION_UPLOAD_START turns up.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!UploadService.ACTION_UPLOAD_START.equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private static String counter(Activity activity, int container) {
        TextView counter = (TextView) activity.findViewById(container).findViewById(R.id.counter);
        // A hidden badge reads as an empty string, so a container with nothing attached compares
        // equal to "".
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void attachAndSend() throws Exception {
        // Each test logs in first so the API calls made through StandIn.get have a session.
        login();
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime makes a fresh folder each run; the finally block deletes the whole tree.
        File dir = new File("/mnt/vktalk-" + System.nanoTime());
        File song = new File(dir, "Band - Song.mp3");
        File notes = new File(new File(dir, "docs"), "plan.txt");
        // The picture lives in the cache dir, outside dir, so the cleanup walk does not touch it.
        File picture = new File(app.getCacheDir(), "picture.png");
        notes.getParentFile().mkdirs();
        try {
            for (File file : Arrays.asList(song, notes, picture)) {
                // Each file holds its own name as bytes, so they are non-empty and tell apart.
                Files.write(file.toPath(), file.getName().getBytes("UTF-8"));
            }
            DialogDetailActivity activity = conversation(app);
            // The attach button shows the panel of per-type containers that the attach calls
            // click.
            activity.findViewById(R.id.addAttachButton).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.attachPanel).getVisibility());

            // a photo from the gallery, one from the camera, and VK Photo, whose app is missing
            TakeImageActivity take = attach(activity, R.id.btnPhotoContainer, TakeImageActivity.class, 1);
            // Item 1 of the photo menu asks for gallery content; the answer hands back the
            // picture's file URI.
            assertEquals(Intent.ACTION_GET_CONTENT, answer(take, new Intent().setData(Uri.fromFile(picture))).getAction());
            back(activity, take);
            // Item 0 starts the camera; the returned picker is dropped because the next line
            // recreates it.
            attach(activity, R.id.btnPhotoContainer, TakeImageActivity.class, 0);
            // the phone turns while the camera is in front: the new screen takes its shot
            shoot(take = (TakeImageActivity) picker.recreate().get(), MediaStore.ACTION_IMAGE_CAPTURE);
            // back uses the recreated picker, since the first instance no longer produces the
            // result.
            back(activity, take);
            // Two photos so far: one from the gallery and one from the camera.
            assertEquals("2", counter(activity, R.id.btnPhotoContainer));
            // This intent is registered as resolvable, so it is the only one of the next starts
            // that can succeed.
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=by.eltafen.android.vkinlens"));
            ResolveInfo store = new ResolveInfo();
            store.activityInfo = new ActivityInfo();
            store.activityInfo.packageName = "com.android.vending";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
            // With checkActivities on, starting an intent nothing resolves throws, so the missing
            // app's intent fails and the picker falls back to the store intent.
            shadowOf(app).checkActivities(true);
            take = attach(activity, R.id.btnPhotoContainer, TakeImageActivity.class, 2);
            shadowOf(app).checkActivities(false);
            // The picker's next start carries the same data as the registered store intent.
            assertEquals(market.getData(), shadowOf(take).getNextStartedActivity().getData());

            // a video from the camera, an audio from the files tab, a document through the folders
            TakeVideoActivity video = attach(activity, R.id.btnVideoContainer, TakeVideoActivity.class, 0);
            // The video camera gets ACTION_VIDEO_CAPTURE, and shoot checks that action.
            shoot(video, MediaStore.ACTION_VIDEO_CAPTURE);
            back(activity, video);
            // a gallery video the media store has no row for is refused
            video = attach(activity, R.id.btnVideoContainer, TakeVideoActivity.class, 1);
            // The id 999999 has no row in the media store, so the picker shows the "not supported"
            // toast instead of attaching.
            answer(video, new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "999999")));
            assertEquals("Sorry, this video is not supported", ShadowToast.getTextOfLatestToast());
            PickAudioActivity audio = attach(activity, R.id.btnAudioContainer, PickAudioActivity.class, -1);
            // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives page 0, the
            // files tab.
            Fragment files = audio.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tabPager + ":0");
            ListView list = (ListView) files.getView().findViewById(android.R.id.list);
            // The list fills later, so the test waits until the song appears before clicking its
            // row.
            waitFor(() -> position(list, song) >= 0);
            list.performItemClick(null, position(list, song), 0);
            back(activity, audio);
            PickFileActivity pickFile = attach(activity, R.id.btnDocContainer, PickFileActivity.class, -1);
            // a turned file picker keeps one folder list
            assertEquals(1, Robolectric.buildActivity(PickFileActivity.class, started).setup().recreate().get().getSupportFragmentManager().getFragments().size());
            ListView folders = (ListView) pickFile.findViewById(android.R.id.list);
            // Clicks the folder, then its docs subfolder, then the file, waiting before each click
            // for the entry to show up.
            for (File file : Arrays.asList(dir, notes.getParentFile(), notes)) {
                waitFor(() -> position(folders, file) >= 0);
                folders.performItemClick(null, position(folders, file), 0);
            }
            assertEquals(null, folders.getItemAtPosition(0));
            back(activity, pickFile);
            // Five attachments: gallery photo, camera photo, camera video, audio, document; the
            // store fallback and the refused video add none.
            assertEquals("Attach (5)", ((TextView) activity.findViewById(R.id.addAttachButton)).getText().toString());

            // the remove button drops the camera's photo
            GridView photos = (GridView) activity.findViewById(R.id.attachPhotosGrid);
            // Idling lays out the grid so getChildAt returns its item views.
            shadowOf(Looper.getMainLooper()).idle();
            // Child 1 is the camera photo, the second photo added.
            photos.getChildAt(1).findViewById(R.id.delete).performClick();
            // Advancing the clock one second lets delayed removal work run before the badge is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Removing one of the two photos leaves "1".
            assertEquals("1", counter(activity, R.id.btnPhotoContainer));

            // the place: this phone's position, its address, then "select"
            LocationManager locations = (LocationManager) app.getSystemService(CoreApplication.LOCATION_SERVICE);
            // The device's fix is 53.9, 27.56, which the sent message's geo must match.
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(53.9);
            here.setLongitude(27.56);
            // Both providers are enabled; only GPS has a last known location.
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            MapsActivity map = attach(activity, R.id.btnLocationContainer, MapsActivity.class, -1);
            // The address comes from the shadow geocoder.
            assertEquals("Nezavisimosti 4", point(map).getAddress().getAddressLine(0));
            ((ViewGroup) map.findViewById(R.id.panel)).getChildAt(0).performClick();
            back(activity, map);

            // nanoTime makes the body unique, so the last message is recognised as the one just
            // sent.
            String text = "With everything " + System.nanoTime();
            ((EditText) activity.findViewById(R.id.input)).setText(text);
            activity.findViewById(R.id.sendButton).performClick();
            // Sending asks for UploadService; the test runs it by hand with that very intent and
            // start id 1.
            Robolectric.buildService(UploadService.class, uploadStarted(app)).create().startCommand(0, 1);
            List<Message> messages = messages(activity);
            // The last message must have a server id and the sent body before it can be fetched.
            waitFor(() -> messages.get(messages.size() - 1).getMid() != null && text.equals(messages.get(messages.size() - 1).getBody()));
            // Fetches the sent message back by id with the test account's token and takes element
            // 1 of the response.
            JSONObject sent = get("https://api.vkontakte.ru/method/messages.getById?mids=" + messages.get(messages.size() - 1).getMid()
                    + "&access_token=" + StandIn.annaToken()).getJSONArray("response").getJSONObject(1);
            // The coordinates match the GPS fix set above.
            assertEquals("53.9 27.56", sent.getJSONObject("geo").getString("coordinates"));
            String types = "";
            for (int i = 0; i < sent.getJSONArray("attachments").length(); i++) {
                types += sent.getJSONArray("attachments").getJSONObject(i).getString("type") + " ";
            }
            // Four attachments remain after the photo removal, reported in this order; the place
            // travels as geo, not as an attachment.
            assertEquals("photo audio doc video ", types);
        } finally {
            // Reverse order deletes children before their folders.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void uploadsList() throws Exception {
        login();
        Application app = RuntimeEnvironment.getApplication();
        Dialog anna = new Dialog(new JSONObject(ANNA));
        // A chat dialog, shown by its title rather than a user name.
        Dialog chat = new Dialog(new JSONObject("{\"uid\":1,\"chat_id\":1,\"title\":\"Weekend trip\",\"chat_active\":\"2,3,4\"}"));
        Message toAnna = new Message();
        toAnna.setBody("Two files " + System.nanoTime());
        Message toChat = new Message();
        toChat.setBody("Lost files");
        // ok.txt exists now; lost.txt is written only before the retry, so its first upload fails.
        File ok = new File(app.getCacheDir(), "ok.txt");
        File lost = new File(app.getCacheDir(), "lost.txt");
        Files.write(ok.toPath(), "ok".getBytes("UTF-8"));
        ModelCacheManager cache = ModelCacheManager.get(app);
        // Four queued uploads: ok and lost for Anna, gone and gone2 for the chat, the last two at
        // paths never created.
        cache.putModelList(Arrays.asList(StandIn.docUpload(anna, toAnna, ok), StandIn.docUpload(anna, toAnna, lost),
                StandIn.docUpload(chat, toChat, new File("/gone.txt")), StandIn.docUpload(chat, toChat, new File("/gone2.txt"))));
        Intent start = new Intent(app, UploadService.class).setAction(UploadService.ACTION_UPLOAD_START);
        // Start id 1 begins processing the queue right away.
        UploadService service = Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears once the service has run through the queue.
        waitFor(() -> shadowOf(notifications).getNotification(UploadService.NOTIFICATION_ID) != null);

        // Binding to UploadService now yields the live service's binder, so MainActivity sees its
        // state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), service.onBind(start));
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // With failed uploads queued, the main screen shows the error indicator.
        assertEquals(View.VISIBLE, main.findViewById(R.id.attachError).getVisibility());
        main.findViewById(R.id.attachError).performClick();
        assertEquals(UploadsViewerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The viewer is built from the notification's content intent and recreated to check that a
        // turn keeps one fragment.
        UploadsViewerActivity viewer = Robolectric.buildActivity(UploadsViewerActivity.class,
                shadowOf(shadowOf(notifications).getNotification(UploadService.NOTIFICATION_ID).contentIntent).getSavedIntent()).setup().recreate().get();
        // Opening the viewer removes the notification.
        assertEquals(null, shadowOf(notifications).getNotification(UploadService.NOTIFICATION_ID));
        assertEquals(1, viewer.getSupportFragmentManager().getFragments().size());
        ListView list = (ListView) viewer.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Every queued upload is listed, failed or not.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btnContainer).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Anna Sidorova ok.txt doc", text(row, R.id.label) + " " + text(row, R.id.fileName) + " " + text(row, R.id.fileType));
        // Row 0 is the ok.txt upload and shows the status icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.statusIcon).getVisibility());
        row = list.getAdapter().getView(1, null, list);
        // Row 1 (lost.txt, same dialog as row 0) hides the dialog part and shows an error message.
        assertEquals(View.GONE, row.findViewById(R.id.dialogContainer).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.errorMessage).getVisibility());
        row = list.getAdapter().getView(2, null, list);
        assertEquals("Weekend trip gone.txt", text(row, R.id.label) + " " + text(row, R.id.fileName));

        // Deleting row 2 drops gone.txt from both the list and the cache: 4 becomes 3.
        row.findViewById(R.id.delete).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, cache.getModelList(VkUploadEntity.MODEL_CREATOR).size());
        // lost.txt now exists, so its retry can succeed.
        Files.write(lost.toPath(), "found".getBytes("UTF-8"));
        // Repeat hides the buttons until the retry ends.
        viewer.findViewById(R.id.btnRepeat).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.btnContainer).getVisibility());
        // Repeat asked for another upload start; the running service handles it as start id 2.
        service.onStartCommand(uploadStarted(app), 0, 2);
        // ok and lost go through and gone2 still fails, so one row is left and the buttons return.
        waitFor(() -> list.getAdapter().getCount() == 1 && viewer.findViewById(R.id.btnContainer).getVisibility() == View.VISIBLE);
        assertEquals("gone2.txt", text(list.getAdapter().getView(0, null, list), R.id.fileName));
        // Reads the newest message of the history with user 1 using the test account's token.
        JSONObject sent = get("https://api.vkontakte.ru/method/messages.getHistory?uid=1&count=1&access_token=" + StandIn.annaToken()).getJSONArray("response").getJSONObject(1);
        assertEquals(toAnna.getBody(), sent.getString("body"));
        // Both of Anna's files arrive on one message.
        assertEquals(2, sent.getJSONArray("attachments").length());

        viewer.findViewById(R.id.btnCancel).performClick();
        assertTrue(viewer.isFinishing());
        // Cancel clears the cached queue; the cache then returns null, not an empty list.
        assertEquals(null, cache.getModelList(VkUploadEntity.MODEL_CREATOR));
        // Pausing and resuming makes the main screen check the queue again, and the indicator
        // hides.
        mainController.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.attachError).getVisibility());
    }

    @Test
    public void openAttachments() throws Exception {
        login();
        Application app = RuntimeEnvironment.getApplication();
        // The body holds one emoji, written as a UTF-16 surrogate pair, that must become exactly
        // one image span.
        String body = "Look \uD83D\uDE0A " + System.nanoTime();
        // Six attachments plus a place; in the row's container child 0 is the place and children 1
        // to 6 follow this order.
        long mid = get("https://api.vkontakte.ru/method/messages.send?uid=1&message=" + URLEncoder.encode(body, "UTF-8")
                + "&attachment=photo2_1,photo2_2,doc2_1,doc1_1,audio3_1,video4_1&lat=53.9045&long=27.5615&access_token=" + StandIn.annaToken()).getLong("response");
        DialogDetailActivity activity = conversation(app);
        ListView listView = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> index(messages(activity), mid) >= 0);
        // Built anew on each call because rows are rebuilt; the +1 skips the header row the
        // wrapping adapter places before the messages.
        Callable<ViewGroup> row = () -> (ViewGroup) listView.getAdapter().getView(index(messages(activity), mid) + 1, null, listView);

        // the emoji and the place's address come in as they are found
        waitFor(() -> {
            Spanned text = (Spanned) ((TextView) row.call().findViewById(R.id.message)).getText();
            ImageSpan[] emoji = text.getSpans(0, text.length(), ImageSpan.class);
            // The emoji image must be 18 dp wide, and the address arrives later from the geocoder.
            return emoji.length == 1 && emoji[0].getDrawable().getBounds().width() == UiUtil.getDp(app, 18)
                    && "Nezavisimosti 4".equals(text(row.call(), R.id.address));
        });
        ViewGroup attachments = (ViewGroup) row.call().findViewById(R.id.container);

        // the second photo opens the viewer at it; the previous one; save
        attachments.getChildAt(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Child 2 is the second photo, so the viewer opens at index 1 with both photo URLs.
        assertEquals(1, started.getIntExtra("index", 0));
        assertEquals(Arrays.asList("http://vk.com/photos/p2_1_big.png", "http://vk.com/photos/p2_2_big.png"), started.getStringArrayListExtra("photos"));
        ImagesViewerActivity viewer = Robolectric.buildActivity(ImagesViewerActivity.class, started).setup().get();
        // The title counts from one: index 1 of 2 photos reads "2 of 2".
        assertEquals("2 of 2", text(viewer.findViewById(android.R.id.content), R.id.abTitle));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.tabPager);
        pager.setCurrentItem(0);
        assertEquals("1 of 2", text(viewer.findViewById(android.R.id.content), R.id.abTitle));
        // Both pager pages must show a drawable before saving.
        waitFor(() -> IntStream.range(0, 2).allMatch(i -> ((ImageView) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() != null));
        viewer.findViewById(R.id.abOptions).performClick();
        choose(0);
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // Saving writes one file into the public Pictures folder.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
        // the shown photo is still coming (its server holds the answer), the one beside it is in
        JSONObject poll = get("https://api.vk.com/method/messages.getLongPollServer?access_token=" + StandIn.annaToken()).getJSONObject("response");
        // A long-poll check with wait=5 keeps the request open, so this "photo" stays loading.
        String slow = "http://" + poll.getString("server") + "?act=a_check&wait=5&key=" + poll.getString("key") + "&ts=" + poll.getLong("ts");
        ArrayList<String> photos = new ArrayList<String>(Arrays.asList(started.getStringArrayListExtra("photos").get(0), slow));
        // A copy of the intent with index 1 now shows the slow URL beside the loaded first photo.
        ImagesViewerActivity loading = Robolectric.buildActivity(ImagesViewerActivity.class, new Intent(started).putStringArrayListExtra("photos", photos)).setup().get();
        waitFor(() -> loading.findViewById(R.id.abOptions).getVisibility() == View.VISIBLE);
        loading.findViewById(R.id.abOptions).performClick();
        choose(0);
        // Saving a photo still loading fails with "Error".
        assertEquals("Error", ShadowToast.getTextOfLatestToast());

        // a picture document opens the viewer, another the browser
        attachments.getChildAt(3).performClick();
        // Child 3, a picture document, opens the viewer with just its own URL.
        assertEquals(Arrays.asList(((Doc) attachments.getChildAt(3).getTag()).getUrl()), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("photos"));
        attachments.getChildAt(4).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Child 4, another document, opens a plain ACTION_VIEW for its file.
        assertTrue(browser.getDataString().endsWith("/notes.txt"));

        // the audio plays in the player bar: pause, seek, close
        VkAudio song = (VkAudio) attachments.getChildAt(5).getTag();
        // Duration 200000 ms and preparation delay 0, so playback can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        attachments.getChildAt(5).performClick();
        View player = activity.findViewById(R.id.audioPlayerContainer);
        assertEquals("The Band Sunny day", text(player, R.id.title) + " " + text(player, R.id.desc));
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.progress);
        // The seek bar's maximum equals the duration and is enabled once playing.
        waitFor(() -> seekBar.getMax() == 200000 && seekBar.isEnabled());
        // The player is a private field of BaseMessageActivity, read by reflection.
        Field field = BaseMessageActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        MediaPlayer mediaPlayer = (MediaPlayer) field.get(activity);
        assertTrue(mediaPlayer.isPlaying());
        // The play button toggles, so this tap pauses.
        player.findViewById(R.id.play).performClick();
        assertFalse(mediaPlayer.isPlaying());
        // Acts as a drag to 60000 ms followed by a release; the release seeks and playback resumes
        // from there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(mediaPlayer.getCurrentPosition() >= 60000);
        // Close is the third child of the player bar's first child.
        View close = ((ViewGroup) ((ViewGroup) player).getChildAt(0)).getChildAt(2);
        close.performClick();
        assertEquals(View.GONE, player.getVisibility());
        // Closing releases the player, which ends in state END.
        waitFor(() -> shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.END);
        // closed while it loads, it plays on the next tap
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(200000, -1));
        attachments.getChildAt(5).performClick();
        // A new tap creates a new player rather than reusing the released one.
        waitFor(() -> field.get(activity) != mediaPlayer);
        close.performClick();
        // Delay 0 again, so the tap after closing a loading player plays normally.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getUrl()), new ShadowMediaPlayer.MediaInfo(200000, 0));
        attachments.getChildAt(5).performClick();
        waitFor(() -> seekBar.isEnabled());
        close.performClick();

        // the video asks video.get, offers its qualities and plays the chosen file
        ShadowAlertDialog.reset();
        attachments.getChildAt(6).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        choose(1);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", video.getType());
        assertTrue(video.getDataString().endsWith("/trip.mp4"));

        // the place opens the map, which shows it with its address, with no fix of the device's own
        attachments.getChildAt(0).findViewById(R.id.photo).performClick();
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        GPSPointInfo shown = point(map);
        // The latitude is the lat sent with the message, not a device fix.
        assertEquals(53.9045, shown.getLocation().getLatitude(), 1e-6);
        assertEquals("Nezavisimosti 4", shown.getAddress().getAddressLine(0));
        // The panel stays hidden because no device fix was given here.
        assertEquals(View.GONE, map.findViewById(R.id.panel).getVisibility());
    }

    private static int index(List<Message> messages, long mid) {
        // Returns -1 when no message has that id; Long.valueOf(...).equals copes with messages
        // whose id is still null.
        return IntStream.range(0, messages.size()).filter(i -> Long.valueOf(mid).equals(messages.get(i).getMid())).findFirst().orElse(-1);
    }

    private static int position(ListView list, File file) {
        // Returns -1 until the list has an adapter, so waitFor can call it before the list loads.
        return list.getAdapter() == null ? -1 : IntStream.range(0, list.getCount()).filter(i -> file.equals(list.getItemAtPosition(i))).findFirst().orElse(-1);
    }

    private static List<Message> messages(DialogDetailActivity activity) {
        // The list's adapter is a HeaderViewListAdapter; unwrapping it gives the MessagesAdapter
        // and its message list.
        return ((MessagesAdapter) ((HeaderViewListAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter()).getList();
    }
}
