/*
 * Shows the uploads in an UploadsViewerFragment and binds to UploadService so the fragment can be
 * told whether the service reports an error. The fragment is added once under TAG_FRAGMENT and
 * found again by that tag in each callback. mService is set only in onServiceConnected, which also
 * makes the first error check; onResume repeats the check only once the binding exists. The
 * binding made in onCreate is released in onDestroy.
 */
package by.eltafen.android.vktalk;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import by.eltafen.android.vk.common.upload.ServiceBinder;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vktalk.fragments.UploadsViewerFragment;
import by.eltafen.android.vktalk.vk.upload.UploadService;

public class UploadsViewerActivity extends XActivity {

	private static final String TAG_FRAGMENT = "upload_viewer_fragment";

    /**
     * Null until onServiceConnected stores the service taken from the binder.
     */
    private UploadService mService;

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
        		IBinder service) {
            // Bound to UploadService, take its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            mService = (UploadService) binder.getService();
            UploadsViewerFragment fragment = (UploadsViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (fragment != null) {
            	fragment.checkForAttachError(mService.isError());
			}
        };

        public void onServiceDisconnected(ComponentName arg0) {
        };
    };



    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout);
        // When the screen is opened with "is_error" set, it removes the service's notification,
        // identified by UploadService.NOTIFICATION_ID.
        boolean isError = getIntent().getBooleanExtra("is_error", false);
        if (isError) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(UploadService.NOTIFICATION_ID);
        }
        ((TextView) findViewById(R.id.abTitle)).setText(R.string.ab_uploading);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.container, new UploadsViewerFragment(), TAG_FRAGMENT);
			fragmentTransaction.commit();
		}

        Intent mServiceIntent = new Intent(this, UploadService.class);
        bindService(mServiceIntent, mConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Takes a View so it can serve as a click handler; the view's tag must hold the VkUploadEntity
	 * to delete, and the call does nothing if the fragment is absent.
	 */
	public void onDelete(View view) {
		UploadsViewerFragment fragment = (UploadsViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		if (fragment != null) {
			fragment.onDelete((VkUploadEntity)view.getTag());
		}
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made by bindService in onCreate.
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mService != null) {
            UploadsViewerFragment fragment = (UploadsViewerFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            if (fragment != null) {
                fragment.checkForAttachError(mService.isError());
            }
        }
    }
}
