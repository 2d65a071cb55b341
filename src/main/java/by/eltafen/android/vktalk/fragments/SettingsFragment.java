/*
 * Builds a settings screen from fixed row views in the layout: the signed-in user, notification
 * toggles, photo cache choice, mute periods, feedback, logout and profile photo change.
 * initPreference fills each row with an optional icon, a label, an optional sub-label and a
 * checked, unchecked or options marker, and routes every click to onClick. Toggle handlers flip a
 * PreferenceHelper value and redraw their row from the stored value. Request code 0 starts a
 * profile photo upload and request code 1 stores the ringtone picked in the system picker. Socket
 * timeouts during tasks are retried up to three times.
 */
package by.eltafen.android.vktalk.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.Intents;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.common.upload.task.VkUploadPhotoProfileTask;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.CoreApplication;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.StartActivity;
import by.eltafen.android.vktalk.TakeImageActivity;
import by.eltafen.android.vktalk.XLoadModelFragment;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.C2DMUtils;

import com.google.android.imageloader.ImageLoader;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SettingsFragment extends XLoadModelFragment<UserItem> implements View.OnClickListener {

    /**
     * Request code 0 is used separately for the photo picker in onSettingsChangePhotoClick and
     * onActivityResult.
     */
    private static final int CHANGE_SOUND_REQUEST_CODE = 1;

    /**
     * The bundled sound; it is the fallback when no ringtone is stored and is compared with the
     * stored value before the picker opens.
     */
    public static final int DEFAULT_RINGTONE_ID = R.raw.sound;
    /**
     * Counts retries over the fragment's lifetime; nothing shown here resets it, so all tasks
     * share the three retries.
     */
    private int socketErrorCount = 0;

    public SettingsFragment() {}

    @Override
    public int getFragmentLayout() {
        return R.layout.settings_layout;
    }

    @Override
    public void load() {
        // Makes no request: the stored user is passed straight to success, the same path a loaded
        // result would take.
        UserItem item = VkOAuthHelper.getUserItem();
        success(item);
    }

    @Override
    public void applyUI(UserItem userItem) {
        // With no user, the user rows are skipped but every other row is still drawn.
        if (userItem != null){
            initUserPreference(userItem);
        }
        initPreference(R.id.settingsWriteMe, R.string.write_me, null, null);
        initPreference(R.id.settingsOtherMyApplication, R.string.other_my_application, null, null);
        initPhotoCache();
        initPreference(R.id.settingsOnline, R.string.show_online, null, PreferenceHelper.isShowOnline());
        initPreference(R.id.settingsUsePush, R.string.use_push, null, PreferenceHelper.isUsePush());
        initPreference(R.id.settingsSound, R.string.sound, null, PreferenceHelper.isSound());
        initPreference(R.id.settingsChangeSound, R.string.change_sound, null, null);
        // The change-sound row is visible only while sound is on; onSettingsSoundClick keeps this
        // in step.
        getView().findViewById(R.id.settingsChangeSound).setVisibility(PreferenceHelper.isSound() ? View.VISIBLE : View.GONE);
        initPreference(R.id.settingsVibro, R.string.vibration, null, PreferenceHelper.isVibro());
        initPreference(R.id.settingsLed, R.string.led, null, PreferenceHelper.isLed());
        initPreference(R.id.settingsWaitHour, R.string.wait_hour, null, null);
        initPreference(R.id.settingsWait8Hours, R.string.wait_8_hour, null, null);
    }

    private void initUserPreference(UserItem userItem) {
        if (userItem != null){
            ImageView imageView = (ImageView) getView().findViewById(R.id.icon);
            // Fills the screen's top icon and label directly, separately from the settingsUser row
            // below.
            ImageLoader.get(getContext()).bind(imageView, userItem.getPhoto(), null);
            TextView labelTextView = (TextView) getView().findViewById(R.id.label);
            labelTextView.setText(userItem.getName());
            initPreference(R.id.settingsUser, userItem.getPhoto(), userItem.getName(), null, null, null);
            initPreference(R.id.settingsChangePhoto, R.string.change_photo, null, null);
            initPreference(R.id.settingsExit, R.string.sing_off, null, null);
        }
    }

    private void initPhotoCache() {
        String stringArray[] = getResources().getStringArray(R.array.cache_photo_options);
        int photoCache = PreferenceHelper.getPhotoCache();
        // The stored preference is an index into the options array, the same index the choice
        // dialog returns. For example, a stored 1 shows the second option's text as the sub-label.
        String value = stringArray[photoCache];
        initPreference(R.id.settingsPhotoCache, null, getString(R.string.photo_cache), value, null, true);
    }

    protected void initPreference(int viewId, int label, Integer subLabel, Boolean isChecked, Boolean options) {
        // Resolves the string resources; a null subLabel stays null, so the sub-label is hidden.
        initPreference(viewId, null, getString(label), subLabel != null ? getString(subLabel) : null, isChecked, options);
    }

    protected void initPreference(int viewId, int label, Integer subLabel, Boolean isChecked) {
        initPreference(viewId, null, getString(label), subLabel != null ? getString(subLabel) : null, isChecked, null);
    }

    protected void initPreference(int viewId, String url, String label, String subLabel, Boolean isChecked, Boolean isOptions) {
        // Returns without doing anything once the fragment's view is gone, such as when a callback
        // arrives late.
        View root = getView();
        if (root != null){
            View view = root.findViewById(viewId);
            // An empty URL leaves the icon as the layout defines it.
            if (!StringUtil.isEmpty(url)){
                ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.get(getContext()).bind(imageView, url, null);
            }
            TextView labelTextView = (TextView) view.findViewById(R.id.label);
            labelTextView.setText(label);
            TextView subLabelTextView = (TextView) view.findViewById(R.id.subLabel);
            if (!StringUtil.isEmpty(subLabel)){
                subLabelTextView.setText(subLabel);
                subLabelTextView.setVisibility(View.VISIBLE);
            } else {
                subLabelTextView.setVisibility(View.GONE);
            }
            // isChecked takes priority over isOptions; when both are null the marker image is left
            // unchanged.
            if (isChecked != null){
                ImageView checkedView = (ImageView) view.findViewById(R.id.checked);
                checkedView.setImageResource(isChecked ? R.drawable.ic_checked : R.drawable.ic_unchecked);
            } else if (isOptions != null){
                ImageView checkedView = (ImageView) view.findViewById(R.id.checked);
                checkedView.setImageResource(R.drawable.ic_options);
            }
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids not listed here are ignored.
        switch (id){
            case R.id.settingsUser:
                onSettingsUserClick(id);
                break;
            case R.id.settingsChangePhoto:
                onSettingsChangePhotoClick(id);
                break;
            case R.id.settingsExit:
                onSettingsExitClick(id);
                break;
            case R.id.settingsOnline:
                onSettingsOnlineClick(id);
                break;
            case R.id.settingsUsePush:
                onSettingsUsePushClick(id);
                break;
            case R.id.settingsSound:
                onSettingsSoundClick(id);
                break;
            case R.id.settingsChangeSound:
                onSettingsChangeSoundClick(id);
                break;
            case R.id.settingsVibro:
                onSettingsVibroClick(id);
                break;
            case R.id.settingsLed:
                onSettingsLedClick(id);
                break;
            case R.id.settingsWaitHour:
                onSettingsWaitHourClick(id);
                break;
            case R.id.settingsWait8Hours:
                onSettingsWait8HourClick(id);
                break;
            case R.id.settingsWriteMe:
                onSettingsWriteMeClick(id);
                break;
            case R.id.settingsOtherMyApplication:
                onSettingsOtherMyApplication(id);
                break;
            case R.id.settingsPhotoCache:
                onSettingsPhotoCacheClick(id);
                break;
        }
    }

    private void onSettingsVibroClick(int id) {
        // The new value is read back from PreferenceHelper for the redraw, so the row shows what
        // was stored.
        PreferenceHelper.setVibro(!PreferenceHelper.isVibro());
        initPreference(R.id.settingsVibro, R.string.vibration, null, PreferenceHelper.isVibro());
    }

    private void onSettingsLedClick(int id) {
        PreferenceHelper.setLed(!PreferenceHelper.isLed());
        initPreference(R.id.settingsLed, R.string.led, null, PreferenceHelper.isLed());
    }

    private void onSettingsWaitHourClick(int id) {
        mute(1);
    }

    private void onSettingsWait8HourClick(int id) {
        mute(8);
    }

    /**
     * Holds notifications back for the given hours; NotifyService shows the waiting ones after
     * that.
     */
    private void mute(int hours) {
        // HOUR_IN_MILLIS is a long, so the product is computed in long arithmetic. For example, 8
        // hours adds 28,800,000 ms to the current time.
        long until = System.currentTimeMillis() + hours * DateUtils.HOUR_IN_MILLIS;
        PreferenceHelper.setMuteUntil(until);
        // The end time is formatted with the device's 12- or 24-hour time format.
        Toast.makeText(getContext(), getString(R.string.muted_until, DateFormat.getTimeFormat(getContext()).format(new Date(until))), Toast.LENGTH_SHORT).show();
    }

    private void onSettingsSoundClick(int id) {
        boolean isSound = PreferenceHelper.isSound() ? false : true;
        PreferenceHelper.setSound(isSound);
        initPreference(R.id.settingsSound, R.string.sound, null, PreferenceHelper.isSound());
        if (isSound){
            getView().findViewById(R.id.settingsChangeSound).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.settingsChangeSound).setVisibility(View.GONE);
        }
    }

    private void onSettingsChangeSoundClick(int id) {
        final Intent changeRingtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        changeRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_ALL);
        // Falls back to the bundled sound's resource string when no ringtone is stored.
        String selectedRingtone = PreferenceHelper.getRingtone(DEFAULT_RINGTONE_ID);
        changeRingtoneIntent
                .putExtra(
                        RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        Uri.parse(PreferenceHelper.getRawResource(DEFAULT_RINGTONE_ID)));
        // When the stored value is the bundled sound, the picker is given the value from
        // getDefaultForRingtoneManager instead of the raw resource string.
        if (selectedRingtone.equals(PreferenceHelper.getRawResource(DEFAULT_RINGTONE_ID))) {
            selectedRingtone = PreferenceHelper.getDefaultForRingtoneManager();
        }
        changeRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, selectedRingtone);
        changeRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                Uri.parse(selectedRingtone));
        // The silent entry is hidden, so the user must choose an actual sound.
        changeRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        startActivityForResult(changeRingtoneIntent, CHANGE_SOUND_REQUEST_CODE);
    }

    private void onSettingsUsePushClick(int id) {
        PreferenceHelper.setUsePush(!PreferenceHelper.isUsePush());
        initPreference(R.id.settingsUsePush, R.string.use_push, null, PreferenceHelper.isUsePush());
    }


    private void onSettingsOnlineClick(int id) {
        PreferenceHelper.setShowOnline(!PreferenceHelper.isShowOnline());
        initPreference(R.id.settingsOnline, R.string.show_online, null, PreferenceHelper.isShowOnline());
    }

    private void onSettingsPhotoCacheClick(int id) {
        int current = PreferenceHelper.getPhotoCache();
        // Opens a single-choice dialog with the current index preselected.
        DialogBuilder.singleChooseOption(getContext(), R.string.cache_photo_title, R.array.cache_photo_options, current, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Choosing index 2 also clears the application's photo cache before the choice is
                // saved.
                if (i == 2){
                    CoreApplication application = (CoreApplication) getActivity().getApplication();
                    application.clearPhotoCache();
                }
                // The chosen index is saved and the row's sub-label is redrawn from it.
                PreferenceHelper.setPhotoCache(i);
                initPhotoCache();
            }
        });
    }

    private void onSettingsWriteMeClick(int id) {
        // The message/rfc822 type limits the chooser to email apps; if none is installed,
        // startActivity throws and a toast is shown instead.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private void onSettingsOtherMyApplication(int id) {
        Intents.openBrowser(getContext(), "https://play.google.com/store/apps/developer?id=@VK");
    }

    private void onSettingsExitClick(int id) {
        // Logout work runs off the main thread: it ends the OAuth session, clears preferences,
        // clears the cached users, contacts, dialogs, notifications and messages, unregisters push
        // and cancels scheduled updates.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids) {
                VkOAuthHelper.exit();
                PreferenceHelper.clear();
                ModelCacheManager.get(getContext()).clearData(UserItem.MODEL_CREATOR, ContactUserItem.MODEL_CREATOR,
                        Dialog.MODEL_CREATOR, NotifyMessage.MODEL_CREATOR, Message.MODEL_CREATOR);
                C2DMUtils.unregister();
                UpdateReceiver.unschedule();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the fragment has detached while the work ran, it does not navigate.
                if (getContext() == null){
                    return;
                }
                // Returns to StartActivity and finishes the current activity.
                startActivity(new Intent(getContext(), StartActivity.class));
                getActivity().finish();
            }
        }.execute();

    }

    private void onSettingsChangePhotoClick(int id) {
        Intent intent = new Intent(getContext(), TakeImageActivity.class);
        // Asks the picker to allow only one photo; request code 0 sends the result to the upload
        // branch of onActivityResult.
        intent.putExtra("select_only_one_photo", true);
        startActivityForResult(intent, 0);
    }

    private void onSettingsUserClick(int id) {

    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only an OK result starts an upload. The change-photo row stays disabled until the upload
        // callback runs.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK){
            getView().findViewById(R.id.settingsChangePhoto).setEnabled(false);
            executeTask(new AbstractTaskCreator() {
                @Override
                public CommonAsynkTask create() {
                    // When the result has no data URI, the first entry of the VK photo list extra
                    // is used instead.
                    Uri photoUri = data.getData();
                    if (photoUri == null){
                        List<VkUploadEntity> vkUploadEntities = data.getParcelableArrayListExtra("select_from_vk_photo_exta");
                        if (vkUploadEntities != null){
                            photoUri = vkUploadEntities.get(0).getUri();
                        }
                    }
                    return new VkUploadPhotoProfileTask(photoUri, new ISuccess<JSONObject>() {
                        @Override
                        public void success(JSONObject object) {
                            Log.d("uploda_profile_photo", object);
                            if (getView() != null){
                                // The row is enabled again only if the view still exists.
                                getView().findViewById(R.id.settingsChangePhoto).setEnabled(true);
                            }
                            if (object != null){
                                // The returned JSON becomes the new saved user, and the user rows
                                // are redrawn from it.
                                UserItem item = new UserItem(object);
                                VkOAuthHelper.saveUserItem(item);
                                initUserPreference(item);
                            }
                        }
                    }, SettingsFragment.this);
                }
            });
        } else if (requestCode == CHANGE_SOUND_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final Uri pickedRingtone = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The picked URI is stored as a string.
            PreferenceHelper.setRingtone(pickedRingtone.toString());
        }
        // The base class sees every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onOtherError(AbstractTaskCreator taskCreator, Throwable mOtherError) {
        // Timeouts restart the same task creator, and the counter is increased after the restart.
        // Errors of other types, and timeouts after three retries, go to the base handling.
        if (mOtherError instanceof SocketTimeoutException && socketErrorCount < 3){
            taskCreator.start();
            socketErrorCount++;
        } else {
            super.onOtherError(taskCreator, mOtherError);
        }
    }
}
