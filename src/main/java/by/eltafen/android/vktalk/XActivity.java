/*
 * Base activity that adds message broadcasts, crash-report and analytics sessions, a loading view,
 * and handling of VK authorization failures. onCreate registers two receivers for the package name
 * plus ".NEW_MESSAGE" or ".UPDATE_DIALOG", and they pass each payload to the empty hooks
 * onNewMessages, onNewMessage and onUpdateDialog for subclasses; onDestroy unregisters them. The
 * BugSense session starts in onCreate and closes in onStop, and the Flurry session runs from
 * onStart to onStop. A parse error caused by an HTTP 401 logs the user out and opens LoginActivity
 * instead of getting the inherited handling.
 */
package by.eltafen.android.vktalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import by.eltafen.android.common.XFragmentActivity;
import by.eltafen.android.common.http.exception.InvalidStatusException;
import by.eltafen.android.common.http.exception.ParseContentException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class XActivity extends XFragmentActivity {
	
	/**
	 * A list under "items" wins over a single Message under "item"; with neither present,
	 * onNewMessage receives null.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = intent.getParcelableExtra("item");
			List<Message> messages = intent.getParcelableArrayListExtra("items");
			if (messages != null) {
				onNewMessages(messages);
			} else {
				onNewMessage(message);
			}
		}
	};
	
	private BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Passes the "dialog" extra on unchanged, even when it is null.
			Dialog dialog = intent.getParcelableExtra("dialog");
			onUpdateDialog(dialog);
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Prefixing the action names with the package name keeps them from colliding with other
        // apps' actions.
        registerReceiver(receiver, new IntentFilter(getPackageName() + ".NEW_MESSAGE"));
        registerReceiver(dialogReceiver, new IntentFilter(getPackageName() + ".UPDATE_DIALOG"));
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		BugSenseHandler.setLocalizedNotification(getString(R.string.app_name), getString(R.string.error_title), getString(R.string.error_description));

    }
    
    /**
     * Shows the view with id loading if the current layout has one; without it, this method and
     * dismissLoadingDialog do nothing.
     */
    @Override
    public void showLoadingDialog() {
		View view = findViewById(R.id.loading);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    public void dismissLoadingDialog() {
		View view = findViewById(R.id.loading);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
    }
     
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
		// The BugSense session opened in onCreate is closed here, on every stop.
		BugSenseHandler.closeSession(this);
    }
    
    /**
     * Only a cause of type InvalidStatusException with status 401 counts as an authorization
     * failure. A null exception, a null cause, another cause type, or another status such as 500
     * goes to the inherited handler.
     */
    @Override
    public void onParseContentException(AbstractTaskCreator taskCreator, ParseContentException parseContentException) {
    	boolean isHandled = false;
    	if (parseContentException != null && parseContentException.getCause() != null) {
    		Throwable throwable = parseContentException.getCause();
    		if (throwable instanceof InvalidStatusException) {
    			InvalidStatusException invalidStatusException = ((InvalidStatusException)throwable);
    			int statusCode = invalidStatusException.getStatusCode();
    			if (statusCode == 401) {
    				isHandled = true;
    				onVkAuthorizationError(invalidStatusException.getEntityValue());
    			}
    		}
    	}
    	if (!isHandled) {
    	    super.onParseContentException(taskCreator, parseContentException);
    	}
    }

	
    /**
     * Clears the stored VK session through VkOAuthHelper.exit, opens LoginActivity, and closes
     * this screen.
     */
    public void onVkAuthorizationError(String entity) {
    	VkOAuthHelper.exit();
    	startActivity(new Intent(this, LoginActivity.class));
    	finish();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered; catching it keeps that case from breaking onDestroy.
    	if (receiver != null) {
        	try {
        		unregisterReceiver(receiver);
        	} catch (IllegalArgumentException e) {
        	}
    	}
    	if (dialogReceiver != null) {
        	try {
        		unregisterReceiver(dialogReceiver);
        	} catch (IllegalArgumentException e) {
        	}
    	}
    }

    /**
     * Empty hooks for subclasses, called on the main thread by the receivers above.
     */
    public void onNewMessages(List<Message> messages) {}

	public void onNewMessage(Message item) {}

	public void onUpdateDialog(Dialog dialog) {}

    /**
     * Takes a View so it can serve as a click handler; all it does is finish the activity.
     */
    public void onAbBackClick(View view) {
        finish();
    }

}
