/*
 * Image screen that goes straight to the content picker instead of offering a choice of source.
 */
package by.eltafen.android.vktalk;

public class TakeImageFromGalleryActivity extends TakeImageActivity {

	/* (non-Javadoc)
	 * @see by.eltafen.android.vktalk.TakeImageActivity#openActivity()
	 */
	@Override
	public void openActivity() {
		getFromGallery();
	}

}
