/*
 * Reacts to taps on message attachments: photos and photo documents open an image viewer, other
 * documents a browser, maps a map screen, videos an external player, and forwarded messages a
 * detail screen. Audio plays in a player bar inside the screen: a tap reveals the bar and hands
 * the URL to a worker thread, which releases any previous MediaPlayer on another thread and then
 * prepares a new one asynchronously. The threadStarted flag lets one load run at a time, and
 * onPrepared starts playback only while that player, its URL and a resumed, visible screen are all
 * still current. A Handler then copies the position into the seek bar about once a second.
 */
package by.eltafen.android.vktalk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.Intents;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.vk.contacts.content.bo.Attachment;
import by.eltafen.android.vk.contacts.content.bo.Doc;
import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.PhotoItem;
import by.eltafen.android.vk.contacts.content.bo.VideoFile;
import by.eltafen.android.vk.contacts.content.bo.VkAudio;
import by.eltafen.android.vk.contacts.content.bo.VkVideo;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.List;

public class BaseMessageActivity extends XActivity {
	
	
	private SeekBar mSeekBar;
	private MediaPlayer mMediaPlayer;
	/**
	 * True from the moment a load is requested until its player is prepared, its data source fails
	 * or the bar is closed; playAudio ignores requests while it is set.
	 */
	private boolean threadStarted = false;
	private View audioPlayerContainer;
	
	@Override
	public void onAbBackClick(android.view.View v) {
		finish();
	};

	/**
	 * The labels switch to the tapped track even when a load is already running and playAudio
	 * ignores the new URL.
	 */
	public void onAudioPlayAttachClick(View v) {
		VkAudio vkAudio = (VkAudio) v.getTag();
		
		View player = findViewById(R.id.audioPlayerContainer);
		if (player.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.pull_in_from_top);
			player.startAnimation(animation);
			player.setVisibility(View.VISIBLE);
		}
		((TextView)player.findViewById(R.id.title)).setText(vkAudio.getArtist());
		((TextView)player.findViewById(R.id.desc)).setText(vkAudio.getTitle());
		playAudio(vkAudio.getUrl());
	}
	
	private void playAudio(String url) {
		if (!threadStarted) {
			threadStarted = true;
			// The playing player is released below; its progress stops first.
			if (handler != null) {
				handler.removeCallbacks(runnable);
			}
			if (mSeekBar != null) {
				mSeekBar.setProgress(0);
				mSeekBar.setEnabled(false);
				audioPlayerContainer.findViewById(R.id.playerLoading).setVisibility(View.VISIBLE);
				audioPlayerContainer.findViewById(R.id.play).setVisibility(View.INVISIBLE);
			}
			final String finalUrl = url;
			// Loading runs off the UI thread, and startPlayer passes the release and setup work on
			// to yet another thread through stopPlayer.
			new Thread(new Runnable() {

				@Override
				public void run() {
					startPlayer(finalUrl);
				}
			}).start();
		}
	}
	
	private void stopPlayer(Runnable run) {
		stopPlayer(run, null);
	}

	/**
	 * Also called with a null view from onPause and from the data-source error path; the current
	 * player is released on a worker thread.
	 */
	public void onClosePlayer(View v) {
		View player = findViewById(R.id.audioPlayerContainer);
		if (player.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.pull_out_to_top);
			player.startAnimation(animation);
			player.setVisibility(View.GONE);
		}
		stopPlayer(null);
		// A player still loading is dropped with it, so the next tap plays again.
		threadStarted = false;
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
	}
	
	public void onMoreFwdClick(View v) {
	    Intent intent = new Intent(this,MessageDetailActivity.class);
	    intent.putExtra("message", (Message)v.getTag());
	    startActivity(intent);
	}
	
	public void onDocAttachClick(View v) {
		Doc doc = (Doc) v.getTag();
		if (doc.isPhoto()) {
			List<String> photos = new ArrayList<String>();
			photos.add(doc.getUrl());
			Intent intent = new Intent(this,ImagesViewerActivity.class);
			intent.putExtra("index", 0);
			intent.putStringArrayListExtra("photos", (ArrayList<String>) photos);
			startActivity(intent);
		} else {
			Intents.openBrowser(this, doc.getUrl());
		}
	}
	
	public void onPhotoAttachClick(View v) {
		Message message = (Message) v.getTag();
		List<Attachment> attachments = message.getAttachments();
		PhotoItem clickedPhotoItem = (PhotoItem) v.findViewById(R.id.photo).getTag();
		ArrayList<String> photos = new ArrayList<String>();
		int index = 0;
		int c = 0;
		// Collects the big-size URL of each photo attachment in order and finds the clicked one by
		// pid; c counts the earlier non-matching photos, so with photos A, B, C and B clicked, A
		// raises c to 1, B sets index to 1 and the viewer opens on B.
		for (int i = 0; i < attachments.size(); i++) {
			Attachment attachment = attachments.get(i);
			if (attachment.getType().equalsIgnoreCase("photo")) {
				PhotoItem item = attachment.getPhoto();
				photos.add(item.getSrcBig());
				if (item.getPid().equals(clickedPhotoItem.getPid())) {
					index = c;
				} else {
					c++;
				}
			}
		}
		Intent intent = new Intent(this,ImagesViewerActivity.class);
		intent.putExtra("index", index);
		intent.putStringArrayListExtra("photos", photos);
		startActivity(intent);
	}
	
	public void onMapAttachClick(View v) {
		Geo geo = (Geo) v.getTag();
		Intent intent = new Intent(this, MapsActivity.class);
		intent.putExtra("geo", geo);
		startActivity(intent);
	}
	
	public void onVideoPlayAttachClick(View v) {
		final VkVideo video = (VkVideo) v.getTag();
		// The attachment carries only owner and video ids, so the playable files are fetched first
		// through VkClient.
		VkClient.getInstance().videoGet(this, video.getOwnerId(), video.getVid(), new ISuccess<VkVideo>() {
			
			@Override
			public void success(final VkVideo object) {
				if (object != null) {
					final List<VideoFile> files = object.getFiles();
					if (files != null) {
						// A single file of quality "external" goes to any app that views its URL;
						// any other single file goes to play with a video type.
						if (files.size() == 1) {
							VideoFile videoFile = files.get(0);
							if ("external".equals(videoFile.getQuality())) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoFile.getUrl())));
							} else {
								play(BaseMessageActivity.this, videoFile.getUrl());
							}
						} else {
							// With several files the user picks a quality from a dialog, and the
							// chosen position indexes the same files list.
							String[] items = new String[files.size()];
							for (int a = 0; a<files.size(); a++) {
								VideoFile videoFile = files.get(a);
								items[a] = videoFile.getQuality();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseMessageActivity.this);
							builder.setItems(items, new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    	final String videoUrl = files.get(which).getUrl();
							    	play(BaseMessageActivity.this, videoUrl);
							    }
							});
							builder.setTitle(R.string.select_quality);
							AlertDialog dialog = builder.create();
							dialog.show();
						} 
					}
				}
			}
		});
	}
	
	/**
	 * NEW_TASK lets the intent start from the passed context; when no app can play the URL, a
	 * short toast is shown instead of the exception escaping.
	 */
	private static void play(final by.eltafen.android.vktalk.XActivity ctx, final String playUrl) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(playUrl), "video/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(ctx, "player not found", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onPause() {
	    // Closing the player, setting isPause and clearing currentUrl make any preparation still
	    // in progress fail the check in onPrepared, which then releases that player.
	    overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_right);
		super.onPause();
	    onClosePlayer(null);
	    isPause = true;
	    currentUrl = null;
	}
	
	/**
	 * Created on the first prepared track, so code that may run earlier checks it for null.
	 */
	private Handler handler;
	private boolean isPause = false;
	private String currentUrl;
	
	@Override
	public void onResume() {
		super.onResume();
	    isPause = false;
	    // Views are looked up on first resume and reused afterwards; until then playAudio skips
	    // resetting the seek bar.
	    if (audioPlayerContainer == null) {
	    	audioPlayerContainer = findViewById(R.id.audioPlayerContainer);
	    }
		if (mSeekBar == null) {
			mSeekBar=(SeekBar)findViewById(R.id.progress);
		}
	};
	
	/**
	 * Releases mp, or the current mMediaPlayer when mp is null, on a new thread and then runs run
	 * on that same thread; release errors are swallowed so run still happens, and with no player
	 * at all run is called at once.
	 */
	private void stopPlayer(final Runnable run, final MediaPlayer mp) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					MediaPlayer mediaPlayer = mp;
					if (mediaPlayer==null) {
						mediaPlayer = BaseMessageActivity.this.mMediaPlayer;
					}
					if (mediaPlayer==null) {
						if (run!=null) {
							run.run();							
						}
						return;
					}
					mediaPlayer.reset();
					mediaPlayer.release();
		     	} catch (Exception e) {
				}
				if (run!=null) {
					run.run();							
				}
			}
		}).start();
	}

	public void onPlayPauseButtonClick(View v) {
		if (mMediaPlayer!=null) {
			if (mMediaPlayer.isPlaying()) {
				playerPause(v);
			} else {
				playerPlay(v);	
			}
		}
	}
	
	private void playerPlay(View v) {
		v.setBackgroundResource(R.drawable.btn_audio_pause);
		if (mMediaPlayer!=null) {
			mMediaPlayer.start();
		}
	}
	
	private void playerPause(View v) {
		v.setBackgroundResource(R.drawable.btn_audio_play);
		if (mMediaPlayer!=null) {
			try {
				mMediaPlayer.pause();
			} catch (IllegalStateException e) {}
		}
	}
	
	private void startPlayer(final String url) {
		// The new player is built only after the previous one has been reset and released.
		stopPlayer(new Runnable() {
			
			@Override
			public void run() {
				Log.xd(this, url);
				mMediaPlayer=new MediaPlayer();
				// Recording the URL lets onPrepared drop a preparation that a later request or
				// onPause has superseded.
				currentUrl = url;
				try {
					mMediaPlayer.setDataSource(url);
				} catch (Exception e) {
					// A data source that cannot be set releases the player, clears the load guard
					// and, on the UI thread, closes the bar with an error toast.
					stopPlayer(null);
					threadStarted = false;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							onClosePlayer(null);
							Toast.makeText(BaseMessageActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			     	
					public void onPrepared(MediaPlayer mp) {
						// Plays only if this player is still the current one for the current URL
						// and the screen is resumed, not finishing and showing the bar; otherwise
						// the stale player is released.
						if (mp.equals(mMediaPlayer) && url.equals(currentUrl) 
								&& !isPause && !isFinishing() && audioPlayerContainer.getVisibility() == View.VISIBLE) {
							mp.start();
					    	if (handler == null) {
						        handler=new Handler();
					    	} 
					    	mSeekBar.setEnabled(true);
					    	audioPlayerContainer.findViewById(R.id.playerLoading).setVisibility(View.INVISIBLE);
					    	audioPlayerContainer.findViewById(R.id.play).setVisibility(View.VISIBLE);
					    	// Removing before posting keeps a single polling loop alive.
					    	handler.removeCallbacks(runnable);
					    	handler.post(runnable);
					    	runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
							    	findViewById(R.id.audioPlayerContainer).findViewById(R.id.play).setBackgroundResource(R.drawable.btn_audio_pause);
								}
							});
							// Max is the duration and progress the current position, both in
							// milliseconds, so bar values pass straight to seekTo.
							mSeekBar.setMax(mp.getDuration());
							mSeekBar.setProgress(0);
							// Dragging pauses playback at touch start, seeks on each user change
							// and resumes at touch end.
							mSeekBar.setOnSeekBarChangeListener(
				           			new SeekBar.OnSeekBarChangeListener() {
										
										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
											View audioPlayerContainer = findViewById(R.id.audioPlayerContainer);
											playerPlay(audioPlayerContainer.findViewById(R.id.play));
										}
										
										private void seekbarChange(int progress) {
											if (mMediaPlayer!=null) {
												mMediaPlayer.seekTo(progress);						
											}
										}
									
										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
											View audioPlayerContainer = findViewById(R.id.audioPlayerContainer);
											playerPause(audioPlayerContainer.findViewById(R.id.play));
										}
									
										@Override
										public void onProgressChanged(SeekBar seekBar,
												int progress, boolean fromUser) {
											if (fromUser) {
												seekbarChange(progress);
											}
										}
								});
							// Cleared only here on success, so taps while the track buffers are
							// ignored.
							threadStarted = false;
						} else {
							stopPlayer(null, mp);
						}
					}
			
				});
				
				// At the end of the track the button goes back to the play icon.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						findViewById(R.id.audioPlayerContainer).findViewById(R.id.play).setBackgroundResource(R.drawable.btn_audio_play);
					}
				});
				
				mMediaPlayer.prepareAsync();
			}
		});
	}
	
	/**
	 * Copies the position into the seek bar every 999 ms; the loop stops once mSeekBar or
	 * mMediaPlayer is null, and onClosePlayer and playAudio remove it.
	 */
	private Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	    	if (mSeekBar != null && mMediaPlayer != null) {
		        mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
		        handler.postDelayed(this, 999);
	    	}
	    }
	};

}
