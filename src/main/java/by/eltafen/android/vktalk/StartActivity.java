/*
 * Entry screen that routes to MainActivity when a login exists and to LoginActivity otherwise,
 * passing the launch intent's action along. First it compares the stored app version with the
 * installed one. For the single version case it handles, it logs out and wipes prefs, cached
 * models, the C2DM registration and the update schedule.
 */
package by.eltafen.android.vktalk;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.C2DMUtils;

public class StartActivity extends XActivity {
	
	/**
	 * Preference key for the versionName recorded at the last launch.
	 */
	private static final String PREF_VERSION = "version";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before isLogged, because it may log the user out.
		checkVersionForLoginRequired();
		if (VkOAuthHelper.isLogged()) {
			final Intent intent = new Intent(this, MainActivity.class);
			if (getIntent() != null) {
				// Copies the launch intent's action so MainActivity sees how the app was opened.
				intent.setAction(getIntent().getAction());
			}
			startActivity(intent);
			finish();
		} else {
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
		}
	}
	
	private void checkVersionForLoginRequired() {
		String version = PreferenceHelper.getString(PREF_VERSION, null);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersion = pInfo.versionName;
			// Wipes only when the installed versionName is exactly "1.1.0" and no version was
			// recorded; storing the version afterwards makes the wipe happen once.
			if (currentVersion.equals("1.1.0") && version == null) {
				VkOAuthHelper.exit();
				PreferenceHelper.clear();
				ModelCacheManager.get(getContext()).clearData(UserItem.MODEL_CREATOR, ContactUserItem.MODEL_CREATOR, Dialog.MODEL_CREATOR, NotifyMessage.MODEL_CREATOR, Message.MODEL_CREATOR);
				C2DMUtils.unregister();
				UpdateReceiver.unschedule();
			}
			// Written after clear(), which would otherwise erase it again.
			PreferenceHelper.set(PREF_VERSION, currentVersion);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, no version is stored, so the check repeats on the next launch.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 0 is the request code used for LoginActivity in onCreate; any result other than
		// RESULT_OK closes this screen too.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, MainActivity.class);
				if (getIntent() != null) {
					intent.setAction(getIntent().getAction());
				}
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
