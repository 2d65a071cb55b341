/*
 * Keeps four lists of picked attachment URIs (photo, video, audio, document), each bound to an
 * adapter on a grid or list in the host activity, and shows their sizes as counter badges inside
 * the root view. Each add*Attach call creates its list and adapter on first use, appends the URI
 * and refreshes the badge. Each on*RemoveClick plays a disappear animation and only afterwards
 * removes the tagged URI. buildVkUploadEntity turns every pending URI into an upload entity bound
 * to a dialog and message, then drops all four lists and refreshes the badges, so a second call
 * returns null until something new is added.
 */
package by.eltafen.android.vktalk.view;

import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.DialogDetailActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.adapter.AudioAdapter;
import by.eltafen.android.vktalk.adapter.DocAdapter;
import by.eltafen.android.vktalk.adapter.PhotoAdapter;
import by.eltafen.android.vktalk.adapter.VideoAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no locking and every path touches views, so all calls belong on the UI thread, as Android
 * requires for view access.
 */
public class ViewAttachController {

    /**
     * Counters are looked up under this view, while the grids and lists are looked up through the
     * activity.
     */
    private View root;

    /**
     * Each list stays null until its first add; removing its last item or calling
     * buildVkUploadEntity sets it back to null, and both null and empty count as having no
     * attachments.
     */
    private List<Uri> mPhotoAttachs;
    private List<Uri> mVideoAttachs;
    private List<Uri> mAudioAttachs;
    private List<Uri> mDocAttachs;

    /**
     * Each adapter is built around the list created next to it, so a later add that recreates the
     * list also replaces the adapter on the view, keeping the two paired.
     */
    private PhotoAdapter photoAdapter;
    
    private VideoAdapter videoAdapter;
    
    private AudioAdapter audioAdapter;
    
    private DocAdapter docAdapter;

    private DialogDetailActivity activity;

    public ViewAttachController(DialogDetailActivity activity, View root) {
        this.root = root;
        this.activity = activity;
    }

    /**
     * The activity layout must contain the photo grid, otherwise the lookup returns null and
     * setAdapter throws. Duplicates are kept: adding the same URI twice stores it twice and the
     * badge shows 2.
     */
    public void addPhotoAttach(Uri uri) {
        if (mPhotoAttachs == null) {
            mPhotoAttachs = new ArrayList<Uri>();
            GridView gridView = (GridView)activity.findViewById(R.id.attachPhotosGrid);
            photoAdapter = new PhotoAdapter(activity, mPhotoAttachs);
            gridView.setAdapter(photoAdapter);
        }
        mPhotoAttachs.add(uri);
        // The adapter reads the list directly, so it must be told the data changed before the grid
        // will show the new item.
        photoAdapter.notifyDataSetChanged();
        updatePhotoCounter();
    }
    
    public void addVideoAttach(Uri uri) {
        if (mVideoAttachs == null) {
        	mVideoAttachs = new ArrayList<Uri>();
            GridView gridView = (GridView)activity.findViewById(R.id.attachVideoGrid);
            videoAdapter = new VideoAdapter(activity, mVideoAttachs);
            gridView.setAdapter(videoAdapter);
        }
        mVideoAttachs.add(uri);
        videoAdapter.notifyDataSetChanged();
        updateVideoCounter();
    }
    
    /**
     * Null and empty lists both hide the badge; with 3 photos the badge shows "3" and is visible.
     * Every add, remove and build reaches this method, so it also asks the activity to refresh its
     * attach button each time.
     */
    private void updatePhotoCounter() {
        // Every button container has a child with the same counter id, so the search starts at the
        // photo container to get that container's own badge.
        TextView photoCounter = (TextView)root.findViewById(R.id.btnPhotoContainer).findViewById(R.id.counter);
        if (mPhotoAttachs == null) {
            photoCounter.setText("0");
            photoCounter.setVisibility(View.INVISIBLE);
        } else {
        	int size = mPhotoAttachs.size();
            photoCounter.setText(String.valueOf(size));
            if (size == 0) {
                photoCounter.setVisibility(View.INVISIBLE);
            } else {
                photoCounter.setVisibility(View.VISIBLE);
            }
        }
        activity.updateAttachButton();
    }
    
    /**
     * Adds the sizes of the lists that exist, with a null list counting as zero; for example 2
     * photos and 1 document give 3.
     */
    public int getCount() {
    	int count = 0;
    	if (mAudioAttachs != null) {
    		count+=mAudioAttachs.size();
    	}
    	if (mDocAttachs != null) {
    		count+=mDocAttachs.size();
    	}
    	if (mPhotoAttachs != null) {
    		count+=mPhotoAttachs.size();
    	}
    	if (mVideoAttachs != null) {
    		count+=mVideoAttachs.size();
    	}
    	return count;
    }
    
    /**
     * Works like the photo counter but reads the video list and the badge inside the video button
     * container.
     */
    private void updateVideoCounter() {
        TextView videoCounter = (TextView)root.findViewById(R.id.btnVideoContainer).findViewById(R.id.counter);
        if (mVideoAttachs == null) {
        	videoCounter.setText("0");
        	videoCounter.setVisibility(View.INVISIBLE);
        } else {
        	int size = mVideoAttachs.size();
        	videoCounter.setText(String.valueOf(size));
            if (size == 0) {
            	videoCounter.setVisibility(View.INVISIBLE);
            } else {
            	videoCounter.setVisibility(View.VISIBLE);
            }
        }
        activity.updateAttachButton();
    }
    
 /**
  * Same badge logic as the photo counter, applied to the audio list and the audio button
  * container.
  */
 private void updateAudioCounter() {
        
        TextView counter = (TextView)root.findViewById(R.id.btnAudioContainer).findViewById(R.id.counter);
        if (mAudioAttachs == null) {
        	counter.setText("0");
        	counter.setVisibility(View.INVISIBLE);
        } else {
        	int size = mAudioAttachs.size();
        	counter.setText(String.valueOf(size));
            if (size == 0) {
            	counter.setVisibility(View.INVISIBLE);
            } else {
            	counter.setVisibility(View.VISIBLE);
            }
        }
        activity.updateAttachButton();
    }
    
 /**
  * Same badge logic as the photo counter, applied to the document list and the document button
  * container.
  */
 private void updateDocCounter() {
        
        TextView counter = (TextView)root.findViewById(R.id.btnDocContainer).findViewById(R.id.counter);
        if (mDocAttachs == null) {
        	counter.setText("0");
        	counter.setVisibility(View.INVISIBLE);
        } else {
        	int size = mDocAttachs.size();
        	counter.setText(String.valueOf(size));
            if (size == 0) {
            	counter.setVisibility(View.INVISIBLE);
            } else {
            	counter.setVisibility(View.VISIBLE);
            }
        }
        activity.updateAttachButton();
    }
    
    /**
     * Audio and documents are shown in a ListView rather than a grid; the first add needs the
     * audio list view to be in the activity layout.
     */
    public void addAudioAttach(Uri uri) {
        if (mAudioAttachs == null) {
        	mAudioAttachs = new ArrayList<Uri>();
            ListView listView = (ListView)activity.findViewById(R.id.attachAudioList);
            audioAdapter = new AudioAdapter(activity, mAudioAttachs);
            listView.setAdapter(audioAdapter);
        }
        mAudioAttachs.add(uri);
        audioAdapter.notifyDataSetChanged();
        updateAudioCounter();
    }
    
    public void addDocAttach(Uri uri) {
        if (mDocAttachs == null) {
        	mDocAttachs = new ArrayList<Uri>();
            ListView listView = (ListView)activity.findViewById(R.id.attachDocList);
            docAdapter = new DocAdapter(activity, mDocAttachs);
            listView.setAdapter(docAdapter);
        }
        mDocAttachs.add(uri);
        docAdapter.notifyDataSetChanged();
        updateDocCounter();
    }

    /**
     * True as soon as any one of the four lists exists and is non-empty.
     */
    public boolean isHaveAttaches() {
        return isHaveAudioAttach() || isHavePhotoAttach() || isHaveVideoAttach() || isHaveDocAttach();
    }

    public boolean isHavePhotoAttach() {
        return mPhotoAttachs != null && !mPhotoAttachs.isEmpty();
    }
    
    public boolean isHaveVideoAttach() {
        return mVideoAttachs != null && !mVideoAttachs.isEmpty();
    }
    
    public boolean isHaveAudioAttach() {
        return mAudioAttachs != null && !mAudioAttachs.isEmpty();
    }
    
    public boolean isHaveDocAttach() {
        return mDocAttachs != null && !mDocAttachs.isEmpty();
    }

    /**
     * The clicked view's tag must hold the URI to remove; the RelativeLayout two levels above it
     * is the grid cell that gets animated out.
     */
    public void onPhotoRemoveClick(final DialogDetailActivity dialogDetailActivity, final View v) {
        final RelativeLayout parent = ((RelativeLayout) v.getParent().getParent());
        Animation disappearAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.pull_out_with_scale);
        final GridView parent1 = (GridView) parent.getParent();
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal is posted, so it runs after the animation callback has returned and
                // not inside it.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPhotoAttachs != null) {
                            // List.remove(Object) drops only the first equal URI, so with
                            // duplicates one copy remains; a tag not in the list removes nothing,
                            // but the badge is still refreshed.
                            mPhotoAttachs.remove(v.getTag());
                            if (mPhotoAttachs.isEmpty()) {
                                // Nulling the emptied list makes the next add build a fresh list
                                // and adapter instead of reusing the old pair.
                                mPhotoAttachs = null;
                            }
                        }
                        if (!isHavePhotoAttach()) {
                            // The cell is hidden only when no photos remain, and the activity then
                            // hides the whole photo section.
                            parent.setVisibility(View.GONE);
                            dialogDetailActivity.hidePhotosAttach();
                        }
                        // photoAdapter still holds the list that was just emptied, so this refresh
                        // clears the grid even after the field was set to null.
                        photoAdapter.notifyDataSetChanged();
                        updatePhotoCounter();
                    }
                });
            }
        });
        parent.startAnimation(disappearAnimation);
    }
    
    /**
     * Same flow as photo removal: the tagged URI is removed from the video list once the grid cell
     * two levels above the view has animated out.
     */
    public void onVideoRemoveClick(final DialogDetailActivity dialogDetailActivity, final View v) {
        final RelativeLayout parent = ((RelativeLayout) v.getParent().getParent());
        Animation disappearAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.pull_out_with_scale);
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoAttachs != null) {
                            mVideoAttachs.remove(v.getTag());
                            if (mVideoAttachs.isEmpty()) {
                            	mVideoAttachs = null;
                            }
                        }
                        if (!isHaveVideoAttach()) {
                            parent.setVisibility(View.GONE);
                            dialogDetailActivity.hideVideoAttach();
                        }
                        videoAdapter.notifyDataSetChanged();
                        updateVideoCounter();
                    }
                });
            }
        });
        parent.startAnimation(disappearAnimation);
    }
    
    /**
     * For audio rows the animated container is the clicked view's direct LinearLayout parent, not
     * a cell two levels up.
     */
    public void onAudioRemoveClick(final DialogDetailActivity dialogDetailActivity, final View v) {
        final LinearLayout parent = ((LinearLayout) v.getParent());
        Animation disappearAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.pull_out_with_scale);
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAudioAttachs != null) {
                            mAudioAttachs.remove(v.getTag());
                            if (mAudioAttachs.isEmpty()) {
                            	mAudioAttachs = null;
                            }
                        }
                        if (!isHaveAudioAttach()) {
                            parent.setVisibility(View.GONE);
                            dialogDetailActivity.hideAudioAttach();
                        }
                        audioAdapter.notifyDataSetChanged();
                        updateAudioCounter();
                    }
                });
            }
        });
        parent.startAnimation(disappearAnimation);
    }
    
    /**
     * Same as audio removal but works on the document list, adapter and section.
     */
    public void onDocRemoveClick(final DialogDetailActivity dialogDetailActivity, final View v) {
        final LinearLayout parent = ((LinearLayout) v.getParent());
        Animation disappearAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.pull_out_with_scale);
        disappearAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDocAttachs != null) {
                            mDocAttachs.remove(v.getTag());
                            if (mDocAttachs.isEmpty()) {
                            	mDocAttachs = null;
                            }
                        }
                        if (!isHaveDocAttach()) {
                            parent.setVisibility(View.GONE);
                            dialogDetailActivity.hideDocAttach();
                        }
                        docAdapter.notifyDataSetChanged();
                        updateDocCounter();
                    }
                });
            }
        });
        parent.startAnimation(disappearAnimation);
    }

    /**
     * Returns null, not an empty list, when nothing is attached, so callers must check for null.
     * Entities are appended in a fixed order: photos, audio, documents, video. The
     * uploadEntityList argument may be null; it is only searched for photos.
     */
    public List<VkUploadEntity> buildVkUploadEntity(Dialog mDialog, Message message, List<VkUploadEntity> uploadEntityList) {
        List<VkUploadEntity> listAttachs = null;
        // Checked before anything is cleared, so a call with nothing attached changes no state and
        // does not touch the badges.
        if (!isHaveAttaches()) return listAttachs;
        listAttachs = new ArrayList<VkUploadEntity>();
        if (mPhotoAttachs != null) {
            for (Uri photoUri : mPhotoAttachs) {
                boolean isFound = false;
                if (uploadEntityList != null) {
                    // reuse an upload entity already prepared for this photo
                    for (VkUploadEntity vkUploadEntity : uploadEntityList) {
                        // Matches by Uri.equals. A match is reused as is, and its dialog and
                        // message are overwritten on the caller's own object. For example, with an
                        // existing entity for URI A and photos [A, B], the result holds that same
                        // A entity plus a new one for B.
                        if (photoUri.equals(vkUploadEntity.getUri())) {
                            vkUploadEntity.setDialog(mDialog);
                            vkUploadEntity.setMessage(message);
                            listAttachs.add(vkUploadEntity);
                            isFound = true;
                            break;
                        }
                    }
                }
                if (!isFound) {
                    // New photo entities get only dialog, message and URI; unlike the other types,
                    // no endpoint URLs or save type are set here.
                    VkUploadEntity vkUploadEntity = new VkUploadEntity();
                    vkUploadEntity.setDialog(mDialog);
                    vkUploadEntity.setMessage(message);
                    vkUploadEntity.setUri(photoUri);
                    listAttachs.add(vkUploadEntity);
                }
            }
            // The field is dropped once its URIs are consumed, but the adapter keeps its own
            // reference to the old list.
            mPhotoAttachs = null;
        }
        if (mAudioAttachs != null) {
            for (Uri audioUri : mAudioAttachs) {
                VkUploadEntity vkUploadEntity = new VkUploadEntity();
                // Each audio entity carries two endpoints, one to ask for an upload server and one
                // to save the uploaded file, plus the save type "audio".
                vkUploadEntity.setUrlGetUploadServer("https://api.vkontakte.ru/method/audio.getUploadServer");
                vkUploadEntity.setUrlSave("https://api.vkontakte.ru/method/audio.save");
                vkUploadEntity.setUri(audioUri);
                vkUploadEntity.setSaveType("audio");
                vkUploadEntity.setDialog(mDialog);
                vkUploadEntity.setMessage(message);
                listAttachs.add(vkUploadEntity);
            }
            mAudioAttachs = null;
        }
        if (mDocAttachs != null) {
            for (Uri docUri : mDocAttachs) {
                VkUploadEntity vkUploadEntity = new VkUploadEntity();
                // Documents use the same two-endpoint pattern with the docs methods and the save
                // type "doc".
                vkUploadEntity.setUrlGetUploadServer("https://api.vkontakte.ru/method/docs.getUploadServer");
                vkUploadEntity.setUrlSave("https://api.vkontakte.ru/method/docs.save");
                vkUploadEntity.setUri(docUri);
                vkUploadEntity.setSaveType("doc");
                vkUploadEntity.setDialog(mDialog);
                vkUploadEntity.setMessage(message);
                listAttachs.add(vkUploadEntity);
            }
            mDocAttachs = null;
        }
        if (mVideoAttachs != null) {
            for (Uri videoUri : mVideoAttachs) {
                VkUploadEntity vkUploadEntity = new VkUploadEntity();
                // For video, the upload-server request is the save method itself, with query
                // parameters added; the name is the URI's last path segment, encoded through
                // StringUtil.encode.
                vkUploadEntity.setUrlGetUploadServer("https://api.vkontakte.ru/method/video.save" 
                		+ "?" + "privacy_view=3&name=" + StringUtil.encode(videoUri.getLastPathSegment()));
                vkUploadEntity.setUrlSave("https://api.vkontakte.ru/method/video.save");
                vkUploadEntity.setUri(videoUri);
                vkUploadEntity.setSaveType("video");
                vkUploadEntity.setDialog(mDialog);
                vkUploadEntity.setMessage(message);
                listAttachs.add(vkUploadEntity);
            }
            mVideoAttachs = null;
        }
        // All four lists are null by now, so each badge is set to "0" and hidden, and the
        // activity's attach button is refreshed once per call, four times in all.
        updateAudioCounter();
        updateDocCounter();
        updatePhotoCounter();
        updateVideoCounter();
        return listAttachs;
    }
}
