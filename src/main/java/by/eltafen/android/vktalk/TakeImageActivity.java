/*
 * Lets the user get one image from the camera, from a content picker, or from an external photo
 * picker, and returns the outcome to the caller through setResult. onCreate either restores a
 * pending imageUri and mTempFile from saved state or calls openActivity. openActivity reads the
 * "photo" and "gallery" extras and then starts one source directly or shows a chooser. Each source
 * starts a child activity with its own request code, and onActivityResult maps that code back to
 * the source to build the result Intent. takePhoto sets imageUri to a new MediaStore row for the
 * camera to write into, and onActivityResult later either returns that row or deletes it.
 */
package by.eltafen.android.vktalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import by.eltafen.android.common.util.Intents;
import by.eltafen.android.vktalk.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakeImageActivity extends Activity {

    /**
     * The request codes tell onActivityResult which child activity answered, and the three values
     * differ, so each switch case is reached only by its own source.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 12312;
    private static final int IMAGE_PICK = 0;

    private static final int SELECT_FROM_VK_PHOTO_REQUEST_CODE = 12313;

    /**
     * SELECT_ONLY_ONE_PHOTO is copied from the caller's Intent to the external picker, and
     * SELECT_FROM_VK_PHOTO_EXTA carries the picker's photo list back to the caller.
     */
    public static final String SELECT_ONLY_ONE_PHOTO = "select_only_one_photo";
	public static final String SELECT_FROM_VK_PHOTO_EXTA = "select_from_vk_photo_exta";

	/**
	 * Content Uri of the MediaStore row made by takePhoto; it is null until a capture starts, or
	 * when the insert returns null.
	 */
	private Uri imageUri;
    /**
     * File in app-private storage, offered to the picker as output and used as the answer when the
     * picker returns an empty data Uri.
     */
    private File mTempFile;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        // A recreated screen waits for the answer of the camera or gallery it started.
        if (savedInstanceState != null && savedInstanceState.containsKey("imageUri")) {
            imageUri = savedInstanceState.getParcelable("imageUri");
            mTempFile = (File) savedInstanceState.getSerializable("tempFile");
        } else {
            openActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving only while a request is pending keeps the "imageUri" key absent otherwise, so a
        // fresh start reopens the chooser; a null Uri next to a non-null file still writes the
        // key, so containsKey sees it.
        if (imageUri != null || mTempFile != null) {
            outState.putParcelable("imageUri", imageUri);
            outState.putSerializable("tempFile", mTempFile);
        }
    }

	/**
	 * If exactly one of "photo" and "gallery" is true, that source starts at once; if both or
	 * neither are set, a chooser is shown. For example, photo=true and gallery=false goes straight
	 * to takePhoto. Subclasses override this method to skip the choice.
	 */
	public void openActivity() {
        boolean isPhoto = getIntent().getBooleanExtra("photo", false);
        boolean isGallery = getIntent().getBooleanExtra("gallery", false);
		if ((isGallery && isPhoto) || (!isGallery && !isPhoto)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String[] items = { "Camera", "Gallery", "VK Photo" };
			builder.setItems(items, new DialogInterface.OnClickListener() {

				// which is the item index: 0 is the camera, 1 is the gallery, and any other value
				// is the external picker.
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						takePhoto();
					} else if (which == 1) {
						getFromGallery();
					} else {
						getFromVkPhoto();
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
			// Back and outside taps cannot close the dialog, so the only ways out are choosing a
			// source or Cancel, which finishes without setting a result.
			alertDialog.setCancelable(false);
			alertDialog.show();
		} else if (isGallery) {
			getFromGallery();
		} else if (isPhoto) {
			takePhoto();
		}
	}
	
	
	/**
	 * Asks any content picker for an image. The EXTRA_OUTPUT and outputFormat extras ask it to
	 * write a PNG to mTempFile, but a picker may ignore them, so onActivityResult prefers the
	 * returned data Uri.
	 */
	public void getFromGallery() {
        mTempFile = getFileStreamPath("temp_image.png");
        // Creates the app's files directory if it is not there yet, so the picker has a folder to
        // write into.
        mTempFile.getParentFile().mkdirs();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        startActivityForResult(intent, IMAGE_PICK);
    }

    /**
     * Inserts an empty MediaStore image row titled IMG_ plus a timestamp plus .jpg, and asks the
     * camera to store its shot at that row's Uri, so a successful capture can be returned without
     * reading the camera's Intent.
     */
    public void takePhoto() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		String imageName = "IMG_" + sdf.format(new Date()) + ".jpg";
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, imageName);
	    values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
	    // If the insert throws IllegalStateException, its message is shown as a toast and the
	    // activity ends before any camera starts.
	    try {
			imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When the insert gives no Uri, no output location is requested, and onActivityResult
        // falls back to what the camera returns.
        if (imageUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Starts the external picker by its action string and forwards the caller's one-photo flag. If
     * no activity handles that action, a store page for the picker opens instead, and this
     * activity stays open.
     */
    private void getFromVkPhoto() {
        try {
            Intent intent = new Intent("by.eltafen.android.vkinlens.SELECT_PHOTO");
            intent.putExtra(SELECT_ONLY_ONE_PHOTO, getIntent().getBooleanExtra(SELECT_ONLY_ONE_PHOTO, false));
            startActivityForResult(intent, SELECT_FROM_VK_PHOTO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Intents.openBrowser(this, "market://details?id=by.eltafen.android.vkinlens");
        }

    }
	
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent imageReturnedIntent) {
    	// Any cancellation, from any source, ends with RESULT_CANCELED; for other result codes,
    	// the request code selects how the result is found.
    	super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    	if (resultCode == RESULT_CANCELED) {
    		// The row takePhoto made for the camera's shot goes with the shot.
    		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && imageUri != null) {
    			getContentResolver().delete(imageUri, null, null);
    		}
    		setResult(RESULT_CANCELED);
    		finish();
    	} else {
	    	switch(requestCode) { 
	    	case IMAGE_PICK: 
	    		if (resultCode == RESULT_OK) {
	    			// This local variable shadows the field, so the gallery path never touches the
	    			// camera row. An absent or empty data Uri falls back to the file Uri of
	    			// mTempFile.
	    			Uri imageUri = imageReturnedIntent.getData();
                    if (imageUri == null || imageUri.toString().length() == 0) {
                        imageUri = Uri.fromFile(mTempFile);
                    }
	    			Intent intent = new Intent();
	    			intent.setData(imageUri);
	    			setResult(RESULT_OK, intent);
	    			finish();
		        }
	    		break; 
	    	case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: 
	        	if (resultCode == RESULT_OK) {
	        		Intent intent = new Intent();
	        		if (imageReturnedIntent != null) {
	        			Log.d("VA", imageReturnedIntent.getData() + "");
	        		}
	        		// A non-null field means the camera wrote into the row from takePhoto, and
	        		// that Uri is returned. Otherwise the code tries, in order, the returned
	        		// Intent's data and then MediaUtils.tryGetImageFromBadDevice, logging its
	        		// exceptions as no Uri. If all fail, a toast appears and no result is set.
	        		if (imageUri == null) {
	        			if (imageReturnedIntent != null) {
	        				imageUri = imageReturnedIntent.getData();
	        			}
	        			if (imageUri == null) {
	        				try {
	        					imageUri = MediaUtils.tryGetImageFromBadDevice(getContentResolver());
	        				} catch (Exception e) {
	        					Log.e("VA", "error get image uri",e);
	        				}
	        			}
	        			if (imageUri == null) {
	                        Toast.makeText(this, "Sorry, your device not supported this action", Toast.LENGTH_SHORT).show();
	                        finish();
	        				break;
	        			}
	        		}
	        		intent.setData(imageUri);
	    			setResult(RESULT_OK, intent);
	        		finish();
		        }
	        	break;
            case SELECT_FROM_VK_PHOTO_REQUEST_CODE:
                Intent intent = new Intent();
                // Passes the picker's "SELECT_PHOTO" list on under SELECT_FROM_VK_PHOTO_EXTA, and
                // sets RESULT_OK for any result code that is not a cancellation.
                intent.putExtra(SELECT_FROM_VK_PHOTO_EXTA, imageReturnedIntent.getParcelableArrayListExtra("SELECT_PHOTO"));
                setResult(RESULT_OK, intent);
                finish();
	    	} 
    	}
    }

    @Override
    protected void onPause() {
        // Plays the reverse of the slide started in onCreate; it runs on every pause, not only
        // when the activity finishes.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        super.onPause();
    }
    
}
