package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.adapter.MessagesAdapter;

import com.google.android.imageloader.ImageLoader;

public class MessageDetailActivity extends BaseMessageActivity {

	private ListView mListView;
	private MessagesAdapter mMessagesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
		setContentView(R.layout.message_detail);
		Message message = getIntent().getParcelableExtra("message");
		mListView = (ListView) findViewById(android.R.id.list);
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
		mMessagesAdapter = new MessagesAdapter(this, width / 5 * 3, false, VkOAuthHelper.getUid(), message.getFwdMessages(), R.layout.message_fwd_item_layout);
		mListView.setAdapter(mMessagesAdapter);
		UserItem item = message.getUser();
		if (item == null) {
			finish();
			return;
		}
		String photo = item.getPhoto();
		ImageView imageView = (ImageView) this.findViewById(R.id.icon);
		ImageLoader.BindResult bind = ImageLoader.get(getContext()).bind(imageView, photo, null);
		if (bind != ImageLoader.BindResult.OK) {
			imageView.setImageResource(R.drawable.ph);
		}
		TextView label = (TextView) this.findViewById(R.id.label);
		label.setText(item.getName());
		
        this.findViewById(R.id.isOnline).setVisibility(item.getOnline() ? View.VISIBLE : View.INVISIBLE);
	}
}
