/*
 * Shows a single message in a window without a title. The Message passed as the item extra only
 * supplies the uid and chat id of a new Dialog. refresh then fetches messages for that
 * conversation and shows the first one's body and its sender's avatar from the model cache.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.adapter.MessagesAdapter;
import by.eltafen.android.vktalk.vk.VkClient;

import com.google.android.imageloader.ImageLoader;

import java.util.List;

public class DialogMessageActivity extends XActivity {

    public static final String INTENT_DIALOG = "DIALOG";

    private Dialog mDialog;

    private MessagesAdapter mMessagesAdapter;

    private List<Message> currentList;

    private boolean isMultiChat = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_message);

        getWindow().setFeatureDrawableAlpha(Window.FEATURE_NO_TITLE, 0);

        Message messageItem = getIntent().getParcelableExtra("item");
        mDialog = new Dialog();
        mDialog.setUid(messageItem.getUid());
        mDialog.setChatId(messageItem.getChatId());

        // Asks for just one message to fill the view.
        refresh(1);
    }

    public void refresh(int count) {
        VkClient.getInstance().getMessagesScript(false, 0, mDialog, count, true, this, new ISuccess<List<Message>>() {
            @Override
            public void success(List<Message> pMessages) {
                TextView textView = (TextView) findViewById(R.id.message);
                // Expects a non-empty list; only the first entry is shown.
                Message message = pMessages.get(0);
                textView.setText(message.getBody());
                ImageView imageView = (ImageView) findViewById(R.id.icon);
                UserItem userItem = (UserItem) ModelCacheManager.get(DialogMessageActivity.this).getModelById(
                        UserItem.MODEL_CREATOR, message.getUid());
                // If the sender is missing from the model cache, the icon is left unset; the user
                // is not fetched.
                if (userItem != null) {
                    ImageLoader.get(DialogMessageActivity.this).bind(imageView, userItem.getPhoto(), null);
                }
            }
        });
    }

}
