/*
 * Shows one user or phone-book contact passed in the launching intent and offers actions on it.
 * onCreate picks the title and which of the invite, message, add-friend and revert buttons are
 * visible, adds a dial button for each stored phone number and binds a photo. The friend handlers
 * call VkClient, and on success set an activity result or an update type in PreferencesUtil, then
 * finish. The other handlers open an SMS invite, the dialer or a message screen. The slide-in
 * transition set in onCreate is reversed in onPause.
 */
package by.eltafen.android.vktalk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.vk.VkClient;

import com.google.android.imageloader.ImageLoader;

import org.json.JSONObject;

public class ProfileActivity extends XActivity {

    /**
     * Key of the UserItem parcelable extra; onCreate reads it once into mUserItem, which every
     * handler then uses.
     */
    public static final String INTENT_USER = "USER";
    /**
     * Key of a boolean extra; when it is set, the revert button reads remove-from-friends and a
     * successful delete schedules a refresh instead of returning a result.
     */
    public static final String INTENT_IS_PROFILE = "is_profile";

    private UserItem mUserItem;

    private boolean isProfile = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        setContentView(R.layout.profile);
        mUserItem = getIntent().getParcelableExtra(INTENT_USER);
        isProfile = getIntent().getBooleanExtra(INTENT_IS_PROFILE, false);
        // There are three cases: a phone-book contact, a user who is not a friend request, and a
        // request. The first two hide add-friend and show invite when the first name is empty, or
        // message otherwise; a request only gets a title.
        if (mUserItem instanceof ContactUserItem) {
        	final ContactUserItem contactUserItem = (ContactUserItem) mUserItem;
        	setText(R.id.abTitle, contactUserItem.getContactName());
        	findViewById(R.id.addToFriendButton).setVisibility(View.GONE);
        	if (StringUtil.isEmpty(contactUserItem.getFirstName())) {
        		findViewById(R.id.sendInvite).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.sendMessage).setVisibility(View.VISIBLE);
        	}
        	String contactPhones = contactUserItem.getContactPhones();
        	if (!StringUtil.isEmpty(contactPhones)) {
				// Numbers are stored comma-separated and empty pieces are skipped, so "123,,456"
				// yields two buttons, for 123 and 456.
				String[] phones = contactPhones.split(",");
				for (String phone : phones) {
					if (!StringUtil.isEmpty(phone)) {
						View view = View.inflate(this, R.layout.phone_button, null);
						Button btn = (Button) view.findViewById(R.id.btn);
						btn.setText(getString(R.string.call_to_friend, phone));
						// The tag carries the number through to onPhoneClick.
						btn.setTag(phone);
						((ViewGroup)findViewById(R.id.phones)).addView(view);
					}
				}
        	}
        } else if (!mUserItem.isRequest()) {
        	setText(R.id.abTitle, mUserItem.getName());
        	findViewById(R.id.addToFriendButton).setVisibility(View.GONE);
        	if (StringUtil.isEmpty(mUserItem.getFirstName())) {
        		findViewById(R.id.sendInvite).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.sendMessage).setVisibility(View.VISIBLE);
        	}
        } else {
        	setText(R.id.abTitle, mUserItem.getName());
        }
        
        // For a request the revert button keeps its layout state.
        if (!mUserItem.isRequest()) {
        	if (isProfile) {
        		((TextView)findViewById(R.id.revertButton)).setText(R.string.remove_from_friends);
        	} else {
        		findViewById(R.id.revertButton).setVisibility(View.GONE);
        	}
        }
        
        // This runs after the branches above, so a search result shows add-friend even where they
        // hid it.
        if (mUserItem.isSearchResult()) {
        	findViewById(R.id.addToFriendButton).setVisibility(View.VISIBLE);
        }
        
        // Photo fallback order is the medium photo, then the contact's own photo, then the small
        // photo; with none of them, the icon keeps its layout image.
        String photoBig = mUserItem.getPhotoMediumRec();
        if (StringUtil.isEmpty(photoBig) && mUserItem instanceof ContactUserItem) {
        	ContactUserItem contactUserItem = (ContactUserItem) mUserItem;
        	photoBig = contactUserItem.getContactPhoto();
        }
        if (StringUtil.isEmpty(photoBig)) {
        	photoBig = mUserItem.getPhoto();
            if (StringUtil.isEmpty(photoBig)) {
            	return;
            }
        }
        // Appends the flag with the right separator: "a.jpg" becomes "a.jpg?profile=true" and
        // "a.jpg?s=1" becomes "a.jpg?s=1&profile=true".
        if (photoBig.contains("?")) {
        	photoBig+="&profile=true";
        } else {
        	photoBig+="?profile=true";
        }
        ImageLoader.get(this).bind((ImageView) findViewById(R.id.icon), photoBig, null);
    }
    
    public void onAddToFriendClick(View view) {
    	findViewById(R.id.addToFriendLoading).setVisibility(View.VISIBLE);
    	// INVISIBLE, unlike GONE, keeps the button's space in the layout.
    	view.setVisibility(View.INVISIBLE);
		VkClient.getInstance().friendAdd(mUserItem, this, new ISuccess<JSONObject>() {
			
			@Override
			public void success(JSONObject object) {
	            setResult(RESULT_OK);
	            mUserItem.setAddedToFriend(true);
	            mUserItem.setStartToAction(false);
	            // The stored update type depends on whether the user was a pending request:
	            // TYPE_UPDATE_AND_WAIT for a request, TYPE_REFRESH_OF_PERIOD otherwise.
	            if (mUserItem.isRequest()) {
	            	PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_UPDATE_AND_WAIT);
	            } else {
	            	PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_REFRESH_OF_PERIOD);
	            }
	            finish();
			}
		});
    }
    
	/**
	 * Serves the revert button, both for declining a request and, in profile mode, for removing a
	 * friend.
	 */
	public void onDeleteRequest(View view) {
    	findViewById(R.id.revertFriendLoading).setVisibility(View.VISIBLE);
    	view.setVisibility(View.INVISIBLE);
    	VkClient.getInstance().friendDelete(mUserItem, this, new ISuccess<JSONObject>() {
				
				@Override
				public void success(JSONObject object) {
					if (isProfile) {
						// In profile mode this stores the refresh type and a waiting time 20000 ms
						// (20 s) from now, schedules UpdateReceiver and finishes without a result.
						PreferencesUtil.setUsersUpdateType(UpdateReceiver.TYPE_REFRESH_OF_PERIOD);
						PreferencesUtil.setUsersUpdateWaitingTime(System.currentTimeMillis() + 20000L);
						UpdateReceiver.schedule();
						finish();
					} else {
						// Elsewhere the caller gets RESULT_FIRST_USER, which tells a delete apart
						// from the RESULT_OK of onAddToFriendClick.
						setResult(RESULT_FIRST_USER);
			            mUserItem.setAddedToFriend(true);
			            mUserItem.setStartToAction(false);
		            	finish();
					}
				}
			});
	}

	public void onSendInviteClick(View v) {
		// All of the contact's phones go into one sms: URI, comma-separated as stored.
		// A VK user who is no phone contact has no numbers: the sms app asks for them.
		String phones = mUserItem instanceof ContactUserItem ? ((ContactUserItem) mUserItem).getContactPhones() : "";
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phones));
		sendIntent.putExtra("sms_body", getString(R.string.invite_message));
		try {
			startActivity(sendIntent);
		} catch (Exception e) {
			Toast.makeText(this, "activity not found", Toast.LENGTH_SHORT).show();
		}
	}

	public void onPhoneClick(View view) {
		// The number comes from the tag set on each phone button in onCreate.
		Intent sendIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + view.getTag()));
		try {
			startActivity(sendIntent);
		} catch (Exception e) {
			Toast.makeText(this, "activity not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onSendMessageClick(View v) {
		// A new Dialog keyed by the user's uid is handed to DialogDetailActivity under the
		// "DIALOG" extra.
		Dialog dialog = new Dialog();
		dialog.setUser(mUserItem);
		dialog.setUid(mUserItem.getUid());
		Intent intent = new Intent(getContext(), DialogDetailActivity.class);
		intent.putExtra("DIALOG", dialog);
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		// Plays the reverse of the onCreate slide; onPause runs whenever the screen leaves the
		// foreground, not only when it closes.
		overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
		super.onPause();
	}
}
