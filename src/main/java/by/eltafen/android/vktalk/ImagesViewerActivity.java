/*
 * Shows a swipeable gallery of images whose URLs and starting position arrive in the launching
 * intent under "photos" and "index". ViewPagerAdapter inflates one zoomable page per URL and binds
 * it through ImageLoader. The page change listener keeps mCurrentIndex and the "n of total" title
 * in step, while setPrimaryItem records the page view that the save action reads. Once any image
 * finishes loading on Froyo or later, the options button appears. Choosing its first entry writes
 * the current bitmap to the public Pictures directory on a worker thread and reports back with a
 * toast on the UI thread.
 */
package by.eltafen.android.vktalk;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.image.ImageManager;

import com.google.android.imageloader.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImagesViewerActivity extends XActivity {

    private static final String TAG = ImagesViewerActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Image URLs from the intent; the page count, the title total and the saved file's name all
     * read it, so the extra must be present.
     */
    private List<String> mPhotos;
    /**
     * Zero-based position of the visible page; the title shows it plus one.
     */
    private int mCurrentIndex;
    private Button abOptions;
    private TextView abTitle;

    ImageViewTouch mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.images_viewer);
        Intent intent = getIntent();
        // Defaults to the first page when no index is passed.
        mCurrentIndex = intent.getIntExtra("index", 0);
        mPhotos = intent.getStringArrayListExtra("photos");
        mImage = (ImageViewTouch) findViewById(R.id.image);
        abTitle = (TextView) findViewById(R.id.abTitle);
        // For example, index 2 with 5 photos puts the numbers 3 and 5 into the title.
        abTitle.setText(getString(R.string.photos_viewer_title, String.valueOf(mCurrentIndex + 1), String.valueOf(mPhotos.size())));
        mViewPager = (ViewPager) findViewById(R.id.tabPager);
        // Keeps up to three pages on each side of the current one attached, so neighbouring images
        // stay loaded while swiping instead of being rebuilt.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                mCurrentIndex = i;
                abTitle.setText(getString(R.string.photos_viewer_title, String.valueOf(mCurrentIndex + 1), String.valueOf(mPhotos.size())));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        viewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(viewPagerAdapter);
        // Must follow setAdapter, since the pager can only move to a position its adapter already
        // reports.
        mViewPager.setCurrentItem(mCurrentIndex);

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    /**
     * Called after every successful image load, so the click listener is set again each time; the
     * button stays hidden until at least one image has arrived.
     */
    private void initOptions() {
        abOptions = (Button) findViewById(R.id.abOptions);
        abOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogBuilder.options(ImagesViewerActivity.this, R.string.menu, getResources().getStringArray(R.array.options_image_menu), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the first menu entry, the save action, is handled; other choices do
                        // nothing.
                        if (i == 0) {
                            onDialogSaveClick();
                        }
                    }
                });
            }
        });
        abOptions.setVisibility(View.VISIBLE);
    }

    private void onDialogSaveClick() {
        // mCurrentView is the page the adapter last made primary, so the bitmap saved is the one
        // on screen.
        ImageView imageView = (ImageView)mCurrentView.findViewById(R.id.image);
        // A page still loading (or failed) has no bitmap to save.
        if (!(imageView.getDrawable() instanceof FastBitmapDrawable)) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        FastBitmapDrawable drawable = (FastBitmapDrawable) imageView.getDrawable();
        final Bitmap bitmap  = drawable.getBitmap();
        // Resolved here on the UI thread; the worker thread below only uses the captured directory
        // and bitmap.
        final File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.e("test", mPhotos.get(mViewPager.getCurrentItem()));
                String message;
                try {
                    // The current photo URL is passed along with the bitmap, the target directory
                    // and the "jpg" extension; a null result selects the error message.
                    String result = ImageManager.saveImageToFile(pictureDirectory.getAbsolutePath(), bitmap, mPhotos.get(mViewPager.getCurrentItem()), "jpg");
                    ImageManager.shareImageToGallery(ImagesViewerActivity.this, result);
                    if (result != null) {
                        message = getString(R.string.saved);
                    } else {
                        message = getString(R.string.error);
                    }
                    Log.e("test", String.valueOf(result));
                } catch (IOException e) {
                    Log.e(TAG, "error when save image", e);
                    message = getString(R.string.error);
                }
                // Posted back through runOnUiThread because this code runs on the worker thread.
                showToastMessageOnThread(message);
            }
        };
        // Saving runs on a separate thread so writing the file does not block the UI.
        Thread thread = new Thread(task);
        thread.start();
    }

    private void showToastMessageOnThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ImagesViewerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPause() {
        // Plays the mirror image of the entry slide when the activity is left.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        super.onPause();
    }

    /**
     * Set by setPrimaryItem; holds the whole inflated page, not the ImageView inside it.
     */
    private View mCurrentView;

    /**
     * Each page is a freshly inflated view that is returned as its own key object, which is why
     * isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object instantiateItem(View collection, final int position) {
            // ECLAIR_MR1 is API 7, so that level and below get the separate image_view_touch_api7
            // layout.
            final View v = View.inflate(ImagesViewerActivity.this, Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? R.layout.image_view_touch : R.layout.image_view_touch_api7, null);
            // The loading indicator stays until one of the callbacks below hides it, on success or
            // on error.
            v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            final ImageView imageView = (ImageView)v.findViewById(R.id.image);
            ImageLoader.get(ImagesViewerActivity.this).bind(imageView, mPhotos.get(position), new ImageLoader.Callback() {
                @Override
                public void onImageLoaded(ImageView view, String url) {
                    v.findViewById(R.id.loading).setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    // Below Froyo the options button is never set up, so saving is not offered
                    // there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        initOptions();
                    }
                }

                @Override
                public void onImageError(ImageView view, String url, Throwable error) {
                    // On error only the indicator is hidden; the image view is not made visible.
                    v.findViewById(R.id.loading).setVisibility(View.GONE);
                }
            });
            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returning null means the pager keeps no adapter state across recreation, and
         * restoreState ignores whatever it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this for the page it settles on, which keeps mCurrentView in step
            // with the visible page.
            mCurrentView = (View) object;
        }
    }
}
