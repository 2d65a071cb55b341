/*
 * The screen for one conversation. onCreate shows cached messages at once, then requests the
 * newest page from the server and merges it in, marking incoming messages as read. Sending adds a
 * local message without a mid, which the server answer fills in. When attachments exist, the
 * message goes instead through cached upload entities and UploadService. Broadcast receivers and
 * the long-poll listener feed typing, read, removal, presence and new-message events into
 * mMessages, the list the adapter draws. Tapping a message toggles its selection, which drives a
 * bar to forward or delete.
 */
package by.eltafen.android.vktalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.common.task.VkJsonTask;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Geo;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.adapter.MessagesAdapter;
import by.eltafen.android.vktalk.fragments.DialogsFragment;
import by.eltafen.android.vktalk.utils.HumanTimeUtil;
import by.eltafen.android.vktalk.utils.MessagesUtils;
import by.eltafen.android.vktalk.utils.PreferencesUtil;
import by.eltafen.android.vktalk.view.ViewAttachController;
import by.eltafen.android.vktalk.vk.LongPollController;
import by.eltafen.android.vktalk.vk.VkClient;
import by.eltafen.android.vktalk.vk.upload.UploadService;

import com.google.android.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The conversation screen: the messages of one Dialog ("DIALOG"; from the cache, then the
 * server), earlier history, sending text, places, forwarded messages ("FWD") and attachments
 * (through UploadService), new messages, typing, read, removed and online events, and the
 * selection bar that forwards or deletes messages.
 */
public class DialogDetailActivity extends BaseMessageActivity {

	/**
	 * The page size for the first load and for each history request. A page shorter than this
	 * means the history is exhausted.
	 */
	private static final int COUNT = 20;

	private static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_VIDEO = 2;
	private static final int REQUEST_AUDIO = 3;
	private static final int REQUEST_DOC = 4;
	private static final int REQUEST_GEO = 5;
	private static final int REQUEST_FWD = 6;
	private static final int REQUEST_EDIT = 7;

	private Dialog mDialog;
	/**
	 * The adapter holds this exact list instance, so changes show after notifyDataSetChanged. The
	 * field is never reassigned.
	 */
	private final List<Message> mMessages = new ArrayList<Message>();
	private MessagesAdapter mAdapter;
	private ListView mListView;
	private View mHistoryView;
	private ViewAttachController mAttachController;
	/**
	 * Photos picked from the user's VK albums. They are kept apart from local attachments, handed
	 * to buildVkUploadEntity at send time, and then cleared.
	 */
	private ArrayList<VkUploadEntity> mVkPhotos;
	private Geo mGeo;
	private ArrayList<Message> mFwd;
	private String mStatus = "";

	private final Runnable notifyList = new Runnable() {
		@Override
		public void run() {
			mAdapter.notifyDataSetChanged();
		}
	};

	private final Runnable showStatus = new Runnable() {
		@Override
		public void run() {
			setText(R.id.abOnline, mStatus);
		}
	};

	private BroadcastReceiver typedReceiver;

	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isOnline = LongPollController.ON_USER_ONLINE.equals(action);
			if (isOnline || LongPollController.ON_USER_OFFLINE.equals(action)) {
				// Presence is shown only in a one-to-one conversation and only for its partner. An
				// offline event takes the current moment as the last-seen time.
				if (mDialog.getChatId() == null && Long.valueOf(intent.getLongExtra("uid", 0)).equals(mDialog.getUid())) {
					setStatus(isOnline ? getString(R.string.online) : getString(R.string.offline_m, HumanTimeUtil.humanFriendlyDateVkStyle(new Date())));
				}
				return;
			}
			long id = intent.getLongExtra("mid", 0);
			// The loop runs over a copy because a remove event deletes from mMessages inside it,
			// which would otherwise throw ConcurrentModificationException.
			for (Message m : new ArrayList<Message>(mMessages)) {
				// m.getMid() == id unboxes the Long, so the null check must come first.
				if (m.getMid() != null && m.getMid() == id) {
					if (LongPollController.ON_MESSAGE_READED.equals(action)) {
						m.setReadState(1);
					} else {
						// Given the filter registered in onCreate, any non-presence, non-read
						// action here is the remove event. The message leaves both the list and
						// the cache.
						mMessages.remove(m);
						ModelCacheManager.get(DialogDetailActivity.this).remove(m);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
		setContentView(R.layout.dialog_detail);
		// A "DIALOG" extra is required, since the code below uses mDialog without a null check.
		mDialog = getIntent().getParcelableExtra("DIALOG");
		// "FWD" carries messages to forward from another conversation. They go out with the next
		// send, and the input hint shows how many there are.
		mFwd = getIntent().getParcelableArrayListExtra("FWD");
		if (mFwd != null) {
			((EditText) findViewById(R.id.input)).setHint(getString(R.string.fwd_count, String.valueOf(mFwd.size())));
		}
		boolean isChat = mDialog.getChatId() != null;
		mListView = (ListView) findViewById(android.R.id.list);
		// The history header sits above the messages and is removed once a page comes back short.
		mHistoryView = getLayoutInflater().inflate(R.layout.load_history, mListView, false);
		mListView.addHeaderView(mHistoryView);
		// The bubble width is three fifths of the display width, computed with integers: 1080 / 5
		// * 3 = 648 px.
		mAdapter = new MessagesAdapter(this, getWindowManager().getDefaultDisplay().getWidth() / 5 * 3, isChat, VkOAuthHelper.getUid(), mMessages);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = (Message) parent.getItemAtPosition(position);
				if (message != null) {
					message.setSelected(!message.isSelected());
					updateEditBar();
				}
			}
		});
		mAttachController = new ViewAttachController(this, findViewById(R.id.attachPanel));
		initHeader();
		resetUnread(mDialog.getUser());

		// Cached rows are selected by their getCacheChat column and ordered by getDate. Their time
		// labels are then refreshed and the list is sorted by Message's natural order before the
		// server page merges in.
		List<Message> cached = ModelCacheManager.get(this).getModelList(Message.MODEL_CREATOR, "getCacheChat = ?", new String[]{mDialog.getCacheChat()}, null, null, "getDate");
		if (cached != null) {
			MessagesUtils.updateTime(cached);
			mMessages.addAll(cached);
			Collections.sort(mMessages);
		}
		// Offset 0 requests the newest COUNT messages, which addMessages merges rather than
		// appends.
		VkClient.getInstance().getMessagesScript(false, 0, mDialog, COUNT, true, this, new ISuccess<List<Message>>() {
			@Override
			public void success(List<Message> messages) {
				addMessages(messages);
			}
		});

		if (isChat) {
			typedReceiver = new LongPollController.OnChatUserTypedReceiver(mDialog) {
				@Override
				protected void onChatUserTyped(Long uid) {
					String name = "";
					List<UserItem> users = mDialog.getChatActiveUsers();
					// If the typer is not among chat_active_users, the notice shows an empty name.
					for (int i = 0; users != null && i < users.size(); i++) {
						if (uid.equals(users.get(i).getUid())) {
							name = users.get(i).getName();
						}
					}
					showTyping(getString(R.string.typed_many, name));
				}
			};
			registerReceiver(typedReceiver, new IntentFilter(LongPollController.ON_CHAT_USER_TYPED));
		} else {
			typedReceiver = new LongPollController.OnUserTypedReceiver(mDialog) {
				@Override
				protected void onUserTyped(Long uid) {
					showTyping(getString(R.string.typed_one));
				}
			};
			registerReceiver(typedReceiver, new IntentFilter(LongPollController.ON_USER_TYPED));
			VkClient.getInstance().vkExecute(this, false, getString(R.string.script_get_activity, mDialog.getUid()), new ISuccess<JSONObject>() {
				@Override
				public void success(JSONObject object) {
					JSONObject activity = object.optJSONObject("response");
					if (activity != null) {
						// "time" is in Unix seconds while Date takes milliseconds, so 60 becomes
						// 60000.
						setStatus(activity.optInt("online") == 1 ? getString(R.string.online)
								: getString(R.string.offline_m, HumanTimeUtil.humanFriendlyDateVkStyle(new Date(activity.optLong("time") * 1000L))));
					}
				}
			});
		}
		// One receiver handles read, remove and both presence actions, and onReceive tells them
		// apart by action.
		IntentFilter filter = new IntentFilter(LongPollController.ON_MESSAGE_READED);
		filter.addAction(LongPollController.ON_MESSAGE_REMOVE);
		filter.addAction(LongPollController.ON_USER_ONLINE);
		filter.addAction(LongPollController.ON_USER_OFFLINE);
		registerReceiver(eventReceiver, filter);
	}

	private void initHeader() {
		boolean isChat = mDialog.getChatId() != null;
		UserItem user = mDialog.getUser();
		// A chat shows its title and member count. A private conversation shows the partner's name
		// and photo, or blanks when the user is missing.
		setText(R.id.abTitle, isChat ? mDialog.getTitle() : user != null ? user.getName() : "");
		findViewById(R.id.multiChat).setVisibility(isChat ? View.VISIBLE : View.GONE);
		String photo = isChat ? mDialog.getMultiThumbnailURI() : user != null ? user.getPhoto() : null;
		if (photo != null) {
			ImageLoader.get(this).bind((ImageView) findViewById(R.id.abIcon), photo, null);
		}
		if (isChat) {
			setStatus(getString(R.string.users_count, mDialog.getUserCount()));
		}
	}

	private void setStatus(String status) {
		mStatus = status;
		// showStatus runs directly so the header updates now. showTyping later posts the same
		// Runnable to bring this text back.
		showStatus.run();
	}

	private void showTyping(String text) {
		TextView online = (TextView) findViewById(R.id.abOnline);
		online.setText(text);
		// Removing the pending restore first makes each typing event restart the 5-second window:
		// events at 0 s and 3 s keep the notice until 8 s.
		online.removeCallbacks(showStatus);
		online.postDelayed(showStatus, 5000);
	}

	private void resetUnread(UserItem user) {
		if (user != null) {
			PreferencesUtil.resetCountUnreadMessages(user.getID());
		}
	}

	/**
	 * Merges messages from the server into the list (a message from the server that this side
	 * sent is sent) and marks those received as read.
	 */
	private void addMessages(List<Message> messages) {
		if (messages != null) {
			for (Message m : messages) {
				// Outgoing messages that come from the server are already delivered, so they are
				// marked sent before the merge.
				if (m.isOut()) {
					m.setSent(true);
				}
			}
		}
		// The merged list is what markAsRead then scans. notifyList refreshes the adapter.
		MessagesUtils.addAll(mMessages, messages, notifyList);
		markAsRead();
	}

	private void markAsRead() {
		final List<Message> unread = new ArrayList<Message>();
		for (Message m : mMessages) {
			// Only incoming, unread messages with a server id can be marked; a message that has
			// not been sent yet has no mid.
			if (!m.isOut() && !m.isReadState() && m.getMid() != null) {
				unread.add(m);
			}
		}
		if (!unread.isEmpty()) {
			// The read state and the cache change only after the server answers.
			runVk("messages.markAsRead?mids=" + mids(unread), ITaskCreatorNames.MARK_AS_READ, new ISuccess<JSONObject>() {
				@Override
				public void success(JSONObject object) {
					for (Message m : unread) {
						m.setReadState(1);
					}
					ModelCacheManager.get(DialogDetailActivity.this).putModelList(unread);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private static String mids(List<Message> messages) {
		StringBuilder mids = new StringBuilder();
		for (Message m : messages) {
			if (m.getMid() != null) {
				// Ids are joined with commas and no leading comma, so mids 5, 9 and 12 give
				// "5,9,12". Messages without a mid are skipped, so the result can be empty.
				mids.append(mids.length() > 0 ? "," : "").append(m.getMid());
			}
		}
		return mids.toString();
	}

	private void runVk(final String method, final String name, final ISuccess<JSONObject> success) {
		executeTask(new AbstractTaskCreator() {
			@Override
			public CommonAsynkTask create() {
				// VkClient.HOST is prefixed to the method and its query, as in
				// "messages.delete?mids=5,9". The name labels the task through getName; deletes
				// pass null.
				return new VkJsonTask(VkClient.HOST + method, success, false, DialogDetailActivity.this, false);
			}

			@Override
			public String getName() {
				return name;
			}
		});
	}

	@Override
	public void onNewMessages(List<Message> messages) {
		for (Message message : messages) {
			onNewMessage(message);
		}
	}

	/**
	 * A message of this conversation joins the list; one this side sent takes the place of its
	 * copy still waiting to be sent.
	 */
	@Override
	public void onNewMessage(Message item) {
		// Events for other conversations are dropped by comparing cache-chat keys.
		if (item == null || !mDialog.getCacheChat().equals(item.getCacheChat())) {
			return;
		}
		if (item.isOut()) {
			item.setSent(true);
			for (Message m : mMessages) {
				// This removes the first unsent, not-failed message whose body equals the echoed
				// one, so the server copy takes its place. String.valueOf turns a null body into
				// "null" on both sides, so two bodiless messages also match.
				if (m.getMid() == null && !m.isError() && String.valueOf(m.getBody()).equals(String.valueOf(item.getBody()))) {
					mMessages.remove(m);
					// The break is required, because continuing the for-each after removing from
					// the list would throw ConcurrentModificationException.
					break;
				}
			}
		} else {
			resetUnread(item.getUser());
		}
		MessagesUtils.add(mMessages, item, notifyList);
		markAsRead();
	}

	public void onLoadHistoryClick(View v) {
		// The visible spinner marks a history request in flight, and a second tap is ignored until
		// the request ends.
		if (mHistoryView.findViewById(R.id.historyLoading).getVisibility() == View.VISIBLE) {
			return;
		}
		mHistoryView.findViewById(R.id.historyLoading).setVisibility(View.VISIBLE);
		// The offset counts only messages with a server id and skips unsent ones: 20 loaded plus 1
		// pending gives 20.
		int offset = 0;
		for (Message m : mMessages) {
			if (m.getMid() != null) {
				offset++;
			}
		}
		VkClient.getInstance().getMessagesScript(false, offset, mDialog, COUNT, true, this, new ISuccess<List<Message>>() {
			@Override
			public void success(List<Message> messages) {
				mHistoryView.findViewById(R.id.historyLoading).setVisibility(View.GONE);
				// A short or failed page means no older messages remain. The header is removed and
				// nothing here adds it back.
				if (messages == null || messages.size() < COUNT) {
					mListView.removeHeaderView(mHistoryView);
				}
				addMessages(messages);
			}
		});
	}

	public void onSendClick(View v) {
		EditText input = (EditText) findViewById(R.id.input);
		String text = input.getText().toString();
		boolean hasAttaches = mAttachController.isHaveAttaches();
		// A message needs text, an attachment, a place or forwarded messages; otherwise the tap is
		// ignored.
		if (StringUtil.isEmpty(text) && !hasAttaches && mGeo == null && mFwd == null) {
			return;
		}
		final Message mess = new Message();
		mess.setBody(text);
		mess.setSpanned(Html.fromHtml(text));
		mess.setCacheChat(mDialog.getCacheChat());
		mess.setUid(mDialog.getUid());
		mess.setChatId(mDialog.getChatId());
		mess.setOut(1);
		// The date comes from the device clock in Unix seconds and is overwritten by the server's
		// date once the send succeeds.
		mess.setDate(System.currentTimeMillis() / 1000);
		mess.setFromId(VkOAuthHelper.getUid());
		mess.setGeo(mGeo);
		mess.setFwdMessages(mFwd);
		// The place and the forward list are cleared right after being copied into the message, so
		// each goes out only once.
		mGeo = null;
		mFwd = null;
		input.setText("");
		input.setHint(R.string.hint_message);
		findViewById(R.id.attachMapContainer).setVisibility(View.GONE);
		findViewById(R.id.attachPanel).setVisibility(View.GONE);
		// The message is shown at once without a mid. The send callback, or onNewMessage when the
		// server echoes it, later fills it in or replaces it.
		MessagesUtils.add(mMessages, mess, notifyList);
		if (hasAttaches) {
			// With attachments the message bypasses messageSend. Upload entities built for it are
			// saved to the cache, and UploadService is started to process them.
			List<VkUploadEntity> entities = mAttachController.buildVkUploadEntity(mDialog, mess, mVkPhotos);
			mVkPhotos = null;
			hidePhotosAttach();
			hideVideoAttach();
			hideAudioAttach();
			hideDocAttach();
			ModelCacheManager.get(this).putModelList(entities);
			startService(new Intent(this, UploadService.class).setAction(UploadService.ACTION_UPLOAD_START));
			return;
		}
		updateAttachButton();
		VkClient.getInstance().messageSend(true, mDialog, mess, this, new ISuccess<List<Message>>() {
			@Override
			public void success(List<Message> messages) {
				// A missing or empty answer marks the message as failed. Otherwise the first
				// returned message supplies the mid, the date and the user.
				if (messages == null || messages.isEmpty()) {
					mess.setError(true);
				} else {
					Message sent = messages.get(0);
					mess.setMid(sent.getMid());
					mess.setDate(sent.getDate());
					mess.setUser(sent.getUser());
					mess.setSent(true);
					MessagesUtils.updateTime(Collections.singletonList(mess));
					// The message goes to MessagesUtils.add again with a null runnable, since the
					// notifyDataSetChanged below covers both branches.
					MessagesUtils.add(mMessages, mess, null);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onAbTitleClick(View v) {
		// A chat title opens the chat editor, whose result replaces mDialog. A private
		// conversation opens the partner's profile.
		if (mDialog.getChatId() != null) {
			Intent intent = new Intent(this, DialogEditActivity.class);
			intent.putExtra(DialogEditActivity.INTENT_DIALOG, mDialog);
			startActivityForResult(intent, REQUEST_EDIT);
		} else if (mDialog.getUser() != null) {
			// A cached friend's profile offers "Remove from friends".
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra(ProfileActivity.INTENT_USER, mDialog.getUser());
			// The flag is true only when a cached UserItem exists for the partner's uid.
			intent.putExtra(ProfileActivity.INTENT_IS_PROFILE, ModelCacheManager.get(this).getModelById(UserItem.MODEL_CREATOR, mDialog.getUid()) != null);
			startActivity(intent);
		}
	}

	private List<Message> getSelected() {
		List<Message> selected = new ArrayList<Message>();
		for (Message m : mMessages) {
			if (m.isSelected()) {
				selected.add(m);
			}
		}
		return selected;
	}

	private void updateEditBar() {
		boolean isEdit = !getSelected().isEmpty();
		findViewById(R.id.editAB).setVisibility(isEdit ? View.VISIBLE : View.GONE);
		findViewById(R.id.defaultAB).setVisibility(isEdit ? View.GONE : View.VISIBLE);
		mAdapter.notifyDataSetChanged();
	}

	public void onEditCancelClick(View v) {
		for (Message m : getSelected()) {
			m.setSelected(false);
		}
		updateEditBar();
	}

	public void onEditFwdClick(View v) {
		startActivityForResult(new Intent(this, PickUserDialogActivity.class), REQUEST_FWD);
	}

	public void onEditRemoveClick(View v) {
		final List<Message> selected = getSelected();
		ISuccess<JSONObject> remove = new ISuccess<JSONObject>() {
			@Override
			public void success(JSONObject object) {
				for (Message m : selected) {
					mMessages.remove(m);
					ModelCacheManager.get(DialogDetailActivity.this).remove(m);
				}
				updateEditBar();
			}
		};
		// The selected messages are flagged removed and redrawn before the server is asked.
		for (Message m : selected) {
			m.setRemoved(true);
		}
		mAdapter.notifyDataSetChanged();
		String mids = mids(selected);
		// When no selected message has a mid, removal happens locally without a request.
		if (mids.length() == 0) {
			remove.success(null);
		} else {
			runVk("messages.delete?mids=" + mids, null, remove);
		}
	}

	public void onAddAttachClick(View v) {
		View panel = findViewById(R.id.attachPanel);
		panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onAttachPhotoClick(View v) {
		startActivityForResult(new Intent(this, TakeImageActivity.class), REQUEST_PHOTO);
	}

	public void onAttachVideoClick(View v) {
		startActivityForResult(new Intent(this, TakeVideoActivity.class), REQUEST_VIDEO);
	}

	public void onAttachAudioClick(View v) {
		startActivityForResult(new Intent(this, PickAudioActivity.class), REQUEST_AUDIO);
	}

	public void onAttachDocClick(View v) {
		startActivityForResult(new Intent(this, PickFileActivity.class), REQUEST_DOC);
	}

	public void onAttachLocationClick(View v) {
		startActivityForResult(new Intent(this, MapsActivity.class), REQUEST_GEO);
	}

	public void onPhotoRemoveClick(View v) {
		mAttachController.onPhotoRemoveClick(this, v);
	}

	public void onVideoRemoveClick(View v) {
		mAttachController.onVideoRemoveClick(this, v);
	}

	public void onAudioRemoveClick(View v) {
		mAttachController.onAudioRemoveClick(this, v);
	}

	public void onDocRemoveClick(View v) {
		mAttachController.onDocRemoveClick(this, v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		Uri uri = data.getData();
		switch (requestCode) {
			case REQUEST_PHOTO:
				// A photo result is either one local uri or, with no uri, a list of VK album
				// photos. Those are kept in mVkPhotos and also shown as attachments.
				if (uri != null) {
					mAttachController.addPhotoAttach(uri);
				} else {
					ArrayList<VkUploadEntity> photos = data.getParcelableArrayListExtra(TakeImageActivity.SELECT_FROM_VK_PHOTO_EXTA);
					if (photos == null) {
						return;
					}
					if (mVkPhotos == null) {
						mVkPhotos = new ArrayList<VkUploadEntity>();
					}
					mVkPhotos.addAll(photos);
					for (VkUploadEntity photo : photos) {
						mAttachController.addPhotoAttach(photo.getUri());
					}
				}
				findViewById(R.id.attachPhotosContainer).setVisibility(View.VISIBLE);
				break;
			case REQUEST_VIDEO:
				mAttachController.addVideoAttach(uri);
				findViewById(R.id.attachVideoContainer).setVisibility(View.VISIBLE);
				break;
			case REQUEST_AUDIO:
				mAttachController.addAudioAttach(uri);
				findViewById(R.id.attachAudioContainer).setVisibility(View.VISIBLE);
				break;
			case REQUEST_DOC:
				mAttachController.addDocAttach(uri);
				findViewById(R.id.attachDocContainer).setVisibility(View.VISIBLE);
				break;
			case REQUEST_GEO:
				mGeo = data.getParcelableExtra("geo");
				View map = findViewById(R.id.attachMapContainer);
				ImageLoader.get(this).bind((ImageView) map.findViewById(R.id.photo), mGeo.getPreview(), null);
				((TextView) map.findViewById(R.id.address)).setText(mGeo.getAddress(mAdapter, this));
				map.setVisibility(View.VISIBLE);
				updateAttachButton();
				break;
			case REQUEST_FWD:
				Dialog dialog = data.getParcelableExtra(DialogsFragment.INTENT_PICK_DIALOG);
				if (dialog == null) {
					// When a user was picked rather than a dialog, a private Dialog is built from
					// that user, so messages can be forwarded to a friend with no existing
					// conversation.
					UserItem user = data.getParcelableExtra("USER");
					dialog = new Dialog();
					dialog.setUser(user);
					dialog.setUid(user.getUid());
				}
				// The selection is copied before onEditCancelClick clears it. The copy then opens
				// a new conversation screen as "FWD".
				ArrayList<Message> fwd = new ArrayList<Message>(getSelected());
				onEditCancelClick(null);
				Intent intent = new Intent(this, DialogDetailActivity.class);
				intent.putExtra("DIALOG", dialog);
				intent.putParcelableArrayListExtra("FWD", fwd);
				startActivity(intent);
				break;
			case REQUEST_EDIT:
				mDialog = data.getParcelableExtra(DialogEditActivity.INTENT_DIALOG);
				initHeader();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void updateAttachButton() {
		// The count is the controller's attachments plus one for a place: 2 photos and a place
		// show "(3)", and zero shows no suffix.
		int count = mAttachController.getCount() + (mGeo != null ? 1 : 0);
		setText(R.id.addAttachButton, getString(R.string.attach_add) + (count > 0 ? " (" + count + ")" : ""));
	}

	public void hidePhotosAttach() {
		findViewById(R.id.attachPhotosContainer).setVisibility(View.GONE);
	}

	public void hideVideoAttach() {
		findViewById(R.id.attachVideoContainer).setVisibility(View.GONE);
	}

	public void hideAudioAttach() {
		findViewById(R.id.attachAudioContainer).setVisibility(View.GONE);
	}

	public void hideDocAttach() {
		findViewById(R.id.attachDocContainer).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Long-poll listening runs only between onResume and onPause, while the broadcast
		// receivers stay registered from onCreate to onDestroy.
		LongPollController.getInstance().listen(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LongPollController.getInstance().unlisten(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate registers typedReceiver in both branches, along with eventReceiver, so each
		// unregister here has a matching registration.
		unregisterReceiver(typedReceiver);
		unregisterReceiver(eventReceiver);
	}

}
