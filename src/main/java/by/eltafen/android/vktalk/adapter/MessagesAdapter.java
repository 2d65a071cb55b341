/*
 * Binds conversation messages to list rows. When the short constructor is used it also binds one
 * extra trailing row that shows typing-status and availability text. For a non-null message, init
 * chooses the incoming, outgoing or forwarded layout part, then fills text, date, sent state,
 * selection colours and an attachment container with geo, forwarded-message and attachment views.
 * For forwarded messages inside a top-level row, init calls itself on each inflated forwarded-item
 * view. In those views fwdContainer exists, which changes widths and skips the row-level styling.
 * The status setters and the animation timestamps are the state shared across rows, and
 * getDrawable serves emoji images to Html when a message is marked as emoji.
 */
package by.eltafen.android.vktalk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.eltafen.android.common.adapter.AbstractAdapterWithViewHolder;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.contacts.content.bo.Attachment;
import by.eltafen.android.vk.contacts.content.bo.Doc;
import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.PhotoItem;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkAudio;
import by.eltafen.android.vk.contacts.content.bo.VkVideo;
import by.eltafen.android.vktalk.R;

import com.google.android.imageloader.ImageLoader;
import com.google.android.imageloader.ImageLoader.BindResult;

import java.util.List;

public class MessagesAdapter extends AbstractAdapterWithViewHolder<Message> implements Html.ImageGetter {

	/**
	 * Width in dp that is subtracted from maxWidth for text inside forwarded items. It is
	 * converted to pixels with UiUtil.getDp at each use.
	 */
	private static final int FWD_PADDING = 60;
	/**
	 * Pixel limit used as the max width of message text and document labels in top-level rows.
	 */
	private int maxWidth;
	private Long currentUserId;

	/**
	 * At most one of these two strings is non-empty after a setter call, because each setter
	 * clears the other one. They are shown only in the trailing footer row.
	 */
	private String statusMessage;
	private String statusAvailable;

	private boolean isMulti;
	private boolean isNewItem;
	private boolean needFakeFooter;
	/**
	 * Timestamps that throttle the fade animations to one per 3000 ms for each text view. Showing
	 * and hiding the same view share one timestamp.
	 */
	private long lastStatusAnimation;
	private long lastAvailableAnimation;
	
	/**
	 * With isMulti true, incoming messages show the sender's avatar. Calling this constructor
	 * directly leaves the fake footer disabled.
	 */
	public MessagesAdapter(Context c, int maxWidth, boolean isMulti, Long currentUserId, List<Message> pList, int res) {
		super(c, res, pList);
		this.isMulti = false;
		isNewItem = false;
		needFakeFooter = false;
		lastStatusAnimation = System.currentTimeMillis();
		lastAvailableAnimation = System.currentTimeMillis();
		this.currentUserId = currentUserId;
		this.maxWidth = maxWidth;
		this.isMulti = isMulti;
	}
	
	/**
	 * Always refreshes the list, even when the text has not changed. Because it clears
	 * statusAvailable to an empty string, a following setAvailable("") counts as no change.
	 */
	public void setStatusMessage(String statusMessage){ 
		this.statusMessage = statusMessage; 
		this.statusAvailable = "";
		notifyDataSetChanged();
	}
	
	/**
	 * The argument must not be null, since equals is called on it. The list is refreshed only when
	 * the value actually differs from the stored one.
	 */
	public void setAvailable(String statusAvailable){
		if(!statusAvailable.equals(this.statusAvailable)){
			this.statusAvailable = statusAvailable;
			this.statusMessage = "";
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Rows fall into 20 recycling buckets by position, so only views from positions congruent
	 * modulo 20 are reused. For example, position 23 and position 3 both get type 3.
	 */
	@Override
	public int getItemViewType(int position) {
		return position%getViewTypeCount();
	}
	
	@Override
	public int getViewTypeCount() {
		return 20;
	}
	
	public void setNewItem(boolean newItem) {
		this.isNewItem = newItem;
	}
	
	/**
	 * Uses the default message row layout and adds the status footer row after the messages.
	 */
	public MessagesAdapter(Context c, int maxWidth, boolean isMulti, Long currentUserId, List<Message> pList) {
		this(c, maxWidth, isMulti, currentUserId, pList, R.layout.message_item_layout);
		this.needFakeFooter = true;
	}
	
	/**
	 * One extra row is counted for the footer. For example, 10 messages give a count of 11.
	 */
	public int getCount() {
		return needFakeFooter ? super.getCount() + 1 : super.getCount();
	}
	
	/**
	 * The last position maps to null when the footer is on. With 10 messages, position 10 returns
	 * null, and init renders that as the status row.
	 */
	public Message getItem(int position) {
		return  (needFakeFooter && position == (getCount() - 1)) ? null : super.getItem(position);
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	public void init(ViewHolder convertView, Message messageItem) {
		ViewGroup inContainer = (ViewGroup) convertView.findViewById(R.id.inContainer);
		ViewGroup outContainer = (ViewGroup) convertView.findViewById(R.id.outContainer);
		ViewGroup fwdContainer = (ViewGroup) convertView.findViewById(R.id.fwdContainer);
		TextView textViewStatus = (TextView) convertView
				.findViewById(R.id.status);
		TextView textViewAvailable = (TextView) convertView
				.findViewById(R.id.available);
		// A null item is the footer. Its status and availability texts are shown or hidden, and
		// the message root is hidden.
		if (messageItem == null) {
			if (!StringUtil.isEmpty(statusMessage)) {
				textViewStatus.setText(statusMessage);
				if ((System.currentTimeMillis() - lastStatusAnimation) > 3000) {
					lastStatusAnimation = System.currentTimeMillis();
					Animation anim = AnimationUtils.loadAnimation(getContext(),
							android.R.anim.fade_in);
					textViewStatus.startAnimation(anim);
				}
				textViewStatus.setVisibility(View.VISIBLE);
			} else {

				textViewStatus.setText("");
				if ((System.currentTimeMillis() - lastStatusAnimation) > 3000) {
					lastStatusAnimation = System.currentTimeMillis();
					Animation anim = AnimationUtils.loadAnimation(getContext(),
							android.R.anim.fade_out);
					textViewStatus.startAnimation(anim);
				}
				// INVISIBLE keeps the status line's space reserved, while the availability view
				// below uses GONE and collapses.
				textViewStatus.setVisibility(View.INVISIBLE);
			}
			if (!StringUtil.isEmpty(statusAvailable)) {
				textViewAvailable.setText(statusAvailable);
				if ((System.currentTimeMillis() - lastAvailableAnimation) > 3000) {
					lastAvailableAnimation = System.currentTimeMillis();
					Animation anim = AnimationUtils.loadAnimation(getContext(),
							android.R.anim.fade_in);
					textViewAvailable.startAnimation(anim);
				}
				textViewAvailable.setVisibility(View.VISIBLE);
			} else {

				textViewAvailable.setText("");
				if ((System.currentTimeMillis() - lastAvailableAnimation) > 3000) {
					lastAvailableAnimation = System.currentTimeMillis();
					Animation anim = AnimationUtils.loadAnimation(getContext(),
							android.R.anim.fade_out);
					textViewAvailable.startAnimation(anim);
				}
				textViewAvailable.setVisibility(View.GONE);
			}
			convertView.findViewById(R.id.root).setVisibility(View.GONE);
		} else {
			// A null fwdContainer means a top-level row, which may have been recycled from the
			// footer. That row must hide the status views and re-show the message root.
			if(fwdContainer == null){
				textViewStatus.setVisibility(View.GONE);
				textViewAvailable.setVisibility(View.GONE);
				convertView.findViewById(R.id.root).setVisibility(View.VISIBLE);
			}
			UserItem user = messageItem.getUser();
			ViewGroup container = inContainer;
			// Forwarded items show the author's name and avatar. A null user gets an empty name
			// and the placeholder image.
			if(fwdContainer != null){
				container = fwdContainer;
				ImageView imageView = (ImageView) container.findViewById(R.id.icon);
				TextView userNameView = (TextView) container.findViewById(R.id.userName);
				if(user == null){
					userNameView.setText("");
					imageView.setImageResource(R.drawable.ph);
				} else {
					if(userNameView != null){
						userNameView.setText(user.getName());
					}
					String photo = user.getPhoto();
					// Any bind result other than OK puts the placeholder drawable in the view
					// instead.
					BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, photo);
					if (bindResult != BindResult.OK){
						imageView.setImageResource(R.drawable.ph);
					}
					imageView.setVisibility(View.VISIBLE);
				}
			} else {
				// Incoming message. The avatar is bound only in multi-user chats, and there the
				// user must be non-null because getPhoto is called on it.
				if (!messageItem.isOut()) {
					if(isMulti){
						ImageView imageView = (ImageView) inContainer.findViewById(R.id.icon);
						String photo = user.getPhoto();
						BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, photo);
						if (bindResult != BindResult.OK){
							imageView.setImageResource(R.drawable.ph);
						}
						imageView.setVisibility(View.VISIBLE);
					}
					inContainer.setVisibility(View.VISIBLE);
					outContainer.setVisibility(View.GONE);
				} else {
					outContainer.setVisibility(View.VISIBLE);
					inContainer.setVisibility(View.GONE);
					container = outContainer;
					// The error icon takes precedence over the sent icon. A message that is
					// neither error nor sent hides the icon.
					if(messageItem.isError()){
						((ImageView)container.findViewById(R.id.icSent)).setImageResource(R.drawable.ic_unsent);
						container.findViewById(R.id.icSent).setVisibility(View.VISIBLE);
					} else if(messageItem.isSent()){
						((ImageView)container.findViewById(R.id.icSent)).setImageResource(R.drawable.ic_sent);
						container.findViewById(R.id.icSent).setVisibility(View.VISIBLE);
					} else {
						container.findViewById(R.id.icSent).setVisibility(View.GONE);
					}
				}
			}
			View rootView = convertView.findViewById(R.id.root);
			TextView messageView = (TextView) container.findViewById(R.id.message);
			if (rootView != null) {
				// Unread top-level rows get the read-state colour. All other rows have their
				// background cleared, so a recycled row does not keep an earlier highlight.
				if (!messageItem.isReadState() && fwdContainer == null) {
					rootView.setBackgroundColor(getContext().getResources().getColor(R.color.color_read));
				} else {
					rootView.setBackgroundDrawable(null);
				}
				// Selection styling applies only to top-level rows. A selected removed message
				// uses the remove backgrounds instead of the selected ones.
				if(fwdContainer == null){
					if (messageItem.isSelected()) {
						messageView.setTextColor(getContext().getResources().getColorStateList(R.color.color_list_selected));
						if(messageItem.isOut()){
							container.findViewById(R.id.cloud).setBackgroundResource(messageItem.isRemoved() ? R.drawable.bg_msg_out_remove_default : R.drawable.bg_msg_out_selected);
						} else {
							container.findViewById(R.id.cloud).setBackgroundResource(messageItem.isRemoved() ? R.drawable.bg_msg_in_remove_default : R.drawable.bg_msg_in_selected);
						}
					} else {
						messageView.setTextColor(getContext().getResources().getColorStateList(R.color.color_list));
						if(messageItem.isOut()){
							container.findViewById(R.id.cloud).setBackgroundResource(R.drawable.bg_msg_out);
						} else {
							container.findViewById(R.id.cloud).setBackgroundResource(R.drawable.bg_msg_in);
						}
					}
				}
			}
			TextView dateView = (TextView) container.findViewById(R.id.date);
			String dateString = messageItem.getDateString();
			// A message with no date yet shows "..." while pending, or nothing if it failed.
			if(StringUtil.isEmpty(dateString)){
				if(messageItem.isError()){
					dateView.setText("");
				} else{
					dateView.setText("...");
				}
			} else {
				dateView.setText(dateString);
			}
			List<Attachment> attachments = messageItem.getAttachments();
			// The attachment area is the container next to the message text. It is emptied first
			// because recycled rows still hold views added by an earlier binding.
			LinearLayout parent = (LinearLayout) messageView.getParent();
			container = (ViewGroup) parent.findViewById(R.id.container);
			int childCount = container.getChildCount();
			if (childCount > 0) {
				container.removeAllViews();
			}
			String body = messageItem.getBody();
			Geo geo = messageItem.getGeo();
			List<Message> fwdMessages = messageItem.getFwdMessages();
			// Text-only message: only the body is rendered, and the attachment container stays
			// empty.
			if(attachments == null && geo == null && fwdMessages == null) {
				messageView.setVisibility(View.VISIBLE);
				if(fwdContainer == null){
					messageView.setMaxWidth(maxWidth);
				} else {
					messageView.setMaxWidth(maxWidth - UiUtil.getDp(getContext(), FWD_PADDING)); 
				}
				// Emoji messages pass this adapter as the image getter, so getDrawable supplies
				// the inline smiley images.
				if(messageItem.isEmoji()) {
					setSpanned(messageView, body, this);
				} else {
					setSpanned(messageView, body);
				}
				animateItem(container, messageItem);
			} else {
				// With attachments, geo or forwards present, an empty body hides the text view
				// entirely.
				if (!StringUtil.isEmpty(body)) {
					messageView.setVisibility(View.VISIBLE);
					
					if(fwdContainer == null){
						messageView.setMaxWidth(maxWidth);
					} else {
						messageView.setMaxWidth(maxWidth - UiUtil.getDp(getContext(), FWD_PADDING)); 
					}
					if(messageItem.isEmoji()) {
						setSpanned(messageView, body, this);
					} else {
						setSpanned(messageView, body);
					}
				} else {
					messageView.setVisibility(View.GONE);
					messageView.setText("");
				}
				//geo
				if(geo != null){
					View attachView = View.inflate(getContext(), R.layout.attach_map_layout, null);
					ImageView imageView = (ImageView) attachView.findViewById(R.id.photo);
					imageView.setTag(geo);
					BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, geo.getPreview());
					if (bindResult != BindResult.OK){
						imageView.setImageBitmap(null);
					}
					TextView textView = (TextView) attachView.findViewById(R.id.address);
					textView.setText(geo.getAddress(this, getContext()));
					container.addView(attachView);
				}
				//fwd
				if(fwdMessages != null && fwdContainer != null){
					View attachSubFwdView = View.inflate(getContext(), R.layout.attach_sub_fwd, null);
					attachSubFwdView.setTag(messageItem);
					container.addView(attachSubFwdView);
				} else if(fwdMessages != null){
					// Up to 5 forwarded messages are rendered, and the label shows the full count.
					// For example, 7 forwards give the label count 7, five items, and a "more"
					// view whose button is tagged with the message.
					int count = fwdMessages.size();
					int maxCount = count > 5 ? 5 : count;
					View attachView = View.inflate(getContext(), R.layout.attach_fwd_layout, null);
					TextView textView = (TextView) attachView.findViewById(R.id.label);
					textView.setText(getContext().getString(R.string.fwd_count, String.valueOf(fwdMessages.size())));
					container.addView(attachView);
					for(int i = 0; i < maxCount; i++){
						Message message = fwdMessages.get(i);
						View messageFwdItemView = View.inflate(getContext(), R.layout.message_fwd_item_layout, null);
						init(messageFwdItemView, message);
						container.addView(messageFwdItemView);
					}
					if(fwdMessages.size() > 5){
						View moreFwdView = View.inflate(getContext(), R.layout.attach_more_fwd, null);
						View fwdMoreButton = moreFwdView.findViewById(R.id.btn);
						fwdMoreButton.setTag(messageItem);
						container.addView(moreFwdView);
					}
				}
				//attachments
				if(attachments == null){
					animateItem(container, messageItem);
				} else {
					for (Attachment attachment : attachments) {
						if (attachment.getType().equalsIgnoreCase("DOC")) {
							View attachView = View.inflate(getContext(), R.layout.attach_doc_layout, null);
							Doc doc = attachment.getDoc();
							attachView.setTag(doc);
							ImageView imageView = (ImageView) attachView.findViewById(R.id.photo);
							// A photo document shows its image and the title under it, and hides
							// the generic document block. Other documents do the reverse.
							if (doc.isPhoto()) {
								BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, doc.getUrl());
								if (bindResult != BindResult.OK){
									imageView.setImageBitmap(null);
								}
								imageView.setVisibility(View.VISIBLE);
								TextView textView = (TextView) attachView.findViewById(R.id.photoLabel);
								attachView.findViewById(R.id.docContainer).setVisibility(View.GONE);
								textView.setVisibility(View.VISIBLE);
								if(fwdContainer == null){
									textView.setMaxWidth(maxWidth);
								} else {
									textView.setMaxWidth(maxWidth - UiUtil.getDp(getContext(), FWD_PADDING)); 
								}
								textView.setText(doc.getTitle());
							} else {
								imageView.setVisibility(View.GONE);
								attachView.findViewById(R.id.photoLabel).setVisibility(View.GONE);
								attachView.findViewById(R.id.docContainer).setVisibility(View.VISIBLE);
								TextView textView = (TextView) attachView.findViewById(R.id.label);
								if(fwdContainer == null){
									textView.setMaxWidth(maxWidth);
								} else {
									textView.setMaxWidth(maxWidth - UiUtil.getDp(getContext(), FWD_PADDING)); 
								}
								textView.setText(doc.getTitle());
							}
							container.addView(attachView);
						} else if (attachment.getType().equalsIgnoreCase("photo")) {
							PhotoItem photoItem = attachment.getPhoto();
							View attachView = View.inflate(getContext(), R.layout.attach_photo_layout, null);
							// The row is tagged with the message and the image with the photo
							// item, so click handlers can read either one.
							attachView.setTag(messageItem);
							ImageView imageView = (ImageView) attachView.findViewById(R.id.photo);
							imageView.setTag(photoItem);
							BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, photoItem.getSrc());
							if (bindResult != BindResult.OK){
								imageView.setImageBitmap(null);
							}
							container.addView(attachView);
						} else if (attachment.getType().equalsIgnoreCase("video")) {
							VkVideo video = attachment.getVideo();
							View attachView = View.inflate(getContext(), R.layout.attach_video_layout, null);
							attachView.setTag(video);
							ImageView imageView = (ImageView) attachView.findViewById(R.id.photo);
							TextView textView = (TextView) attachView.findViewById(R.id.duration);
							// Duration is in seconds and is formatted by toTime. It must be
							// non-null, since intValue is called on it.
							textView.setText(toTime(video.getDuration().intValue()));
							BindResult bindResult = ImageLoader.get(getContext()).bind(this, imageView, video.getImage());
							if (bindResult != BindResult.OK){
								imageView.setImageBitmap(null);
							}
							container.addView(attachView);
						} else if (attachment.getType().equalsIgnoreCase("audio")) {
							VkAudio audio = attachment.getAudio();
							View attachView = View.inflate(getContext(), R.layout.attach_audio_layout, null);
							attachView.setTag(audio);
							TextView textViewTitle = (TextView) attachView.findViewById(R.id.title);
							// The artist goes into the title view and the track title into the
							// description view.
							textViewTitle.setText(audio.getArtist());
							TextView textViewDescription = (TextView) attachView.findViewById(R.id.desc);
							textViewDescription.setText(audio.getTitle());
							container.addView(attachView);
						}
						animateItem(container, messageItem);
					}
				}
			}
		}
	}

	private void animateItem(ViewGroup container, Message messageItem) {
	}

	/**
	 * Formats seconds as m:ss, or as h:mm:ss when at least one hour is present. Minutes are
	 * zero-padded only in the hour form. For example, 75 gives "1:15" and 3725 gives "1:02:05".
	 */
	public static final String toTime(int duration) {
		final int hour = duration / (60 * 60);
		final int min = duration / 60 % 60;
		final int sec = duration % 60;
		String disMinu = (min < 10 ? "0" : "") + min;
		String disSec = (sec < 10 ? "0" : "") + sec;
		return hour != 0 ? String.format("%d:%s:%s", hour,
				disMinu, disSec) : String.format("%d:%s", min, disSec);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The new-item flag is cleared once the last row, which is the footer when enabled, has
		// been rendered.
		if (isNewItem && position == (getCount() - 1)) {
			isNewItem = false;
		}
		return view;
	}

	/**
	 * Called by Html for each emoji image source. The source is used as the file name in the emoji
	 * image URL. It returns null when the loader has no bitmap for it; otherwise the drawable is
	 * sized to 18 dp square so it sits inline with the text.
	 */
	@Override
	public Drawable getDrawable(String source) {
		Bitmap bitmap = ImageLoader.get(getContext()).getBitmap(this, "http://vk.com/images/emoji/smiles/"+source+".png");
		BitmapDrawable drawable = bitmap == null ? null : new BitmapDrawable(bitmap);
		if(drawable != null){
			int intrinsicWidth = UiUtil.getDp(getContext(), 18);
			int intrinsicHeight = UiUtil.getDp(getContext(), 18);
			int left = 0;
			int top = 0;
			int right = intrinsicWidth;
			int bottom = intrinsicHeight;
			drawable.setBounds(left, top, right, bottom);
		}
		return drawable;
	}

}
