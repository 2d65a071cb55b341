package by.eltafen.android.vktalk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;

/**
 * Bitmap helpers for merging, scaling and cropping. Helpers that recycle their inputs leave those
 * bitmaps unusable, so callers must keep only the returned bitmap.
 */
public class MediaUtils {
	
	public static final int MIN_Q = 640;

	/**
	 * Null is ignored and an already recycled bitmap is not recycled twice. After this call the
	 * bitmap must not be drawn.
	 */
	public static void clear(Bitmap src) {
		if (src != null) {
			if (!src.isRecycled()) {
				src.recycle();
			}
			System.gc();
		}
	}

	/**
	 * Draws d on top of a copy of s, and the result is always the size of s. Both s and d are
	 * recycled, so neither can be used afterwards.
	 */
	public static Bitmap combineImages(Bitmap s, Bitmap d, boolean isResize) {
	    Bitmap cs = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888); 
	    Canvas comboImage = new Canvas(cs);
	   	comboImage.drawBitmap(s, 0f, 0f, null); 
	   	if (isResize) {
	   		Matrix matrix= new Matrix(); 
	   		// Stretches d to exactly fill s. For example, s at 200x100 and d at 100x100 give a
	   		// scale of 2 x 1.
	   		matrix.postScale((float)s.getWidth()/d.getWidth(), (float)s.getHeight()/d.getHeight());
	   		comboImage.drawBitmap(d, matrix, null); 
	   	} else {
	   		comboImage.drawBitmap(d, 0f, 0f, null); 
	   	}
	   // Recycling is safe only at this point, because both bitmaps have already been drawn into
	   // cs.
	   clear(s);
	   clear(d);
	   return cs;
	}
	/**
	 * Only the width is compared. A source that already has the target width is returned as is,
	 * even if its height differs. Otherwise the source is recycled and a new bitmap is returned.
	 */
	public static Bitmap scaleBitmap(Bitmap srcBmp, int dstWidth, int dstHeight) {
		Bitmap dstBmp = srcBmp;
		if (srcBmp.getWidth() != dstWidth) {
			dstBmp = Bitmap.createScaledBitmap(srcBmp, dstWidth, dstHeight, true);
			clear(srcBmp);
		}
	    return dstBmp;
	} 
	
	/**
	 * Square target: the width is used for both sides.
	 */
	public static Bitmap scaleBitmap(Bitmap srcBmp, int width) {
	    return scaleBitmap(srcBmp, width, width);
	}
	
	/**
	 * Finds the newest mini thumbnail and returns the content URI of the full image it belongs to.
	 * The result of moveToFirst is not checked, so at least one row is assumed in each query.
	 */
	public static Uri tryGetImageFromBadDevice(ContentResolver resolver) {
	    //The gallery thumbnails
	    String[] projection = new String[] {
    		MediaStore.Images.Thumbnails._ID,
			MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.KIND,
            MediaStore.Images.Thumbnails.DATA
		};
	    String selection = MediaStore.Images.Thumbnails.KIND + "=" +
	        MediaStore.Images.Thumbnails.MINI_KIND;
	    // With a descending _ID sort, the first row is the most recently inserted one.
	    String sort = MediaStore.Images.Thumbnails._ID + " DESC";
		Cursor myCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, sort);

		long imageId; 
		try {
		    myCursor.moveToFirst();
		    imageId = myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID));
		    long thumbnailId = myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID));
		    String thumbnailPath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
		} finally {
		    myCursor.close();
		}

		//Create new Cursor to obtain the file Path for the large image
		String[] largeFileProjection = {
		    MediaStore.Images.ImageColumns._ID,
		    MediaStore.Images.ImageColumns.DATA
		};

		String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
		myCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection, null, null, largeFileSort);
		String largeImagePath;

		try {
		    myCursor.moveToFirst();

		    //This gives the file path location of the image.
		    largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
		    Log.d("BD", "lmp" + largeImagePath);
		} finally {
		    myCursor.close();
		}
		//Content URI of the full image belonging to the latest thumbnail
		Uri uriLargeImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
		Log.d("BD", "uriLargeImage" + uriLargeImage);
		return uriLargeImage ;
	}

	/**
	 * Treats the argument as a dp value and returns its size in pixels for this display, truncated
	 * toward zero.
	 */
	public static int convertDipToPixel(Context context, int dip) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip,
				r.getDisplayMetrics());
	}

	/**
	 * Scales a Bitmap to fill a viewport of the given size, cropping its excess to maintain aspect ratio.
	 * The scaled image is automatically centered within the viewport.
	 * @param source input bitmap that needs to be scaled/cropped
	 * @param newHeight the viewport's height, in pixels
	 * @param newWidth the viewport's width, in pixels
	 * @param clearSource flag; if true, the source bitmap will be recycled and cleared
	 * @return the scaled Bitmap
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth, boolean clearSource) {
		if (source == null) {
			return null;
		}
		
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();
	
	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger 
	    // of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    // Using the larger factor makes the image cover the viewport. For example, a 100x50 source
	    // into 200x200 gives xScale 2 and yScale 4, so the scale is 4. The image becomes 400x200
	    // with left = -100, and 100 px is cropped on each side.
	    float scale = Math.max(xScale, yScale);
	
	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;
	
	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth) / 2;
	    float top = (newHeight - scaledHeight) / 2;
	
	    // The target rectangle for the new, scaled version of the source bitmap
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
	
	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    if (source == null) {
	    	return null;
	    }
	    
	    // The result keeps the source's pixel config. newWidth and newHeight must both be positive
	    // for createBitmap.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);
	    // The source is recycled only after it has been drawn into dest.
	    if (clearSource) {
	        clear(source);
	    }
		
	    return dest;
	}

}
