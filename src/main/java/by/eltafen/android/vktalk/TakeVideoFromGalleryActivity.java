/*
 * Video screen that goes straight to the content picker instead of offering a choice of source.
 */
package by.eltafen.android.vktalk;

public class TakeVideoFromGalleryActivity extends TakeVideoActivity {

	/* (non-Javadoc)
	 * @see by.eltafen.android.vktalk.TakeVideoActivity#openActivity()
	 */
	@Override
	public void openActivity() {
		getFromGallery();
	}

}
