/*
 * Lets the user get one video from the camera or from a content picker, and returns it to the
 * caller as a file Uri built from the video's stored path. onCreate restores a pending videoUri
 * and mTempFile, or calls openActivity, which reads the "video" and "gallery" extras.
 * onActivityResult then resolves the answer by request code. Both successful paths go through
 * getRealPathFromURI, so a video whose provider gives no file path is refused with a toast.
 */
package by.eltafen.android.vktalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakeVideoActivity extends Activity {

    /**
     * The request codes tell the camera answer apart from the picker answer in onActivityResult.
     */
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 12312;
    private static final int VIDEO_PICK = 0;
	
	/**
	 * MediaStore video row made by takeVideo for the camera to record into; it is null before a
	 * capture or when the insert gives no Uri.
	 */
	private Uri videoUri;
    private File mTempFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen waits for the answer of the camera or gallery it started.
        if (savedInstanceState != null && savedInstanceState.containsKey("videoUri")) {
            videoUri = savedInstanceState.getParcelable("videoUri");
            mTempFile = (File) savedInstanceState.getSerializable("tempFile");
        } else {
            openActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a request is pending; the presence of the "videoUri" key is what
        // makes onCreate skip reopening the chooser.
        if (videoUri != null || mTempFile != null) {
            outState.putParcelable("videoUri", videoUri);
            outState.putSerializable("tempFile", mTempFile);
        }
    }

	/**
	 * If exactly one of "video" and "gallery" is true, that source starts directly; if both or
	 * neither are set, a two-item dialog appears that only a choice or Cancel can close.
	 */
	public void openActivity() {
        boolean isVideo = getIntent().getBooleanExtra("video", false);
        boolean isGallery = getIntent().getBooleanExtra("gallery", false);
		if ((isGallery && isVideo) || (!isGallery && !isVideo)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] items = { "Camera", "Gallery" };
			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Index 0 is the camera, and any other index goes to the picker.
					if (which == 0) {
						takeVideo();
					} else {
						getFromGallery();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		} else if (isGallery) {
			getFromGallery();
		} else if (isVideo) {
			takeVideo();
		}
	}
	
	
	/**
	 * Requests any video from a content picker, and offers mTempFile as the output location in
	 * case the picker honors EXTRA_OUTPUT.
	 */
	public void getFromGallery() {
        mTempFile = getFileStreamPath("temp_video.mp4");
        mTempFile.getParentFile().mkdirs();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("video/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
        startActivityForResult(intent, VIDEO_PICK);
    }

    /**
     * Inserts an empty MediaStore video row titled VD_ plus a timestamp plus .mp4, and asks the
     * camera to record into it; no exception from the insert is caught here.
     */
    public void takeVideo() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		String videoName = "VD_" + sdf.format(new Date()) + ".mp4";
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Video.Media.TITLE, videoName);
	    values.put(MediaStore.Video.Media.DESCRIPTION,"Video capture by camera");
	    this.videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (this.videoUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        }
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent videoReturnedIntent) {
    	super.onActivityResult(requestCode, resultCode, videoReturnedIntent);
    	if (resultCode == RESULT_CANCELED) {
    		// The row takeVideo made for the camera's video goes with the video.
    		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE && videoUri != null) {
    			getContentResolver().delete(videoUri, null, null);
    		}
    		setResult(RESULT_CANCELED);
    		finish();
    	} else {
	    	switch(requestCode) { 
	    	case VIDEO_PICK: 
	    		if (resultCode == RESULT_OK) {
	    			// This local variable shadows the field, so the picker path ignores any row
	    			// from takeVideo. An empty data Uri falls back to the file Uri of mTempFile,
	    			// which is then looked up like any other Uri.
	    			Uri videoUri = videoReturnedIntent.getData();
                    if (videoUri == null || videoUri.toString().length() == 0) {
                        videoUri = Uri.fromFile(mTempFile);
                    }
                    Intent intent = new Intent();
                    // The caller receives a file Uri built from the path rather than the content
                    // Uri, so a Uri with no path ends the screen with a toast and no result.
                    String realPath = getRealPathFromURI(videoUri);
                    if (realPath == null) {
                        Toast.makeText(this, "Sorry, this video is not supported", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
	    			intent.setData(Uri.fromFile(new File(realPath)));
	    			setResult(RESULT_OK, intent);
	    			finish();
		        }
	    		break; 
	    	case CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE: 
	        	if (resultCode == RESULT_OK) {
	        		Intent intent = new Intent();
	        		if (videoReturnedIntent != null) {
	        			Log.d("VA", videoReturnedIntent.getData() + "");
	        		}
	        		// A row made by takeVideo is used first, then the camera's returned data Uri;
	        		// with neither, a toast appears and no result is set.
	        		if (videoUri == null) {
	        			if (videoReturnedIntent != null) {
                            videoUri = videoReturnedIntent.getData();
	        			}
	        			if (videoUri == null) {
	                        Toast.makeText(this, "Sorry, your device not supported this action", Toast.LENGTH_SHORT).show();
	                        finish();
	        				break;
	        			}
	        		}
                    String realPath = getRealPathFromURI(videoUri);
                    if (realPath == null) {
                        Toast.makeText(this, "Sorry, this video is not supported", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    intent.setData(Uri.fromFile(new File(realPath)));
	    			setResult(RESULT_OK, intent);
	        		finish();
		        }
	        	break;
	    	} 
    	}
    }


    /**
     * Queries the one DATA column for the given Uri and returns the first row's value, or null if
     * there is no cursor, no such column or no row. The images DATA constant is the shared
     * MediaColumns path column, so it also matches video rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result = null;
        // managedQuery hands the cursor's lifecycle to the activity, so it is not closed here.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        // A provider without the file path column, or no row, gives no path.
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst()) {
            return null;
        }
        result = cursor.getString(column_index);
        return result;
    }
	
}
