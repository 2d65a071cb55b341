/*
 * Lets the user rename a group chat and add or remove its members. The Dialog arrives as a
 * parcelable extra, and its member list backs the ContactsAdapter. Each successful VkClient call
 * puts the updated Dialog in the result intent with RESULT_OK, so the caller sees changes even if
 * the user backs out later. A removed member leaves the list only after the server confirms, while
 * an added member is shown at once and marked in progress until the call succeeds.
 */
package by.eltafen.android.vktalk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.adapter.ContactsAdapter;
import by.eltafen.android.vktalk.adapter.MessagesAdapter;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DialogEditActivity extends XActivity {

    public static final String INTENT_DIALOG = "DIALOG";

    /**
     * Required extra: onCreate dereferences it, so starting this screen without INTENT_DIALOG
     * fails.
     */
    private Dialog mDialog;

    private MessagesAdapter mMessagesAdapter;

    private ListView mListView;

    private ContactsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        setContentView(R.layout.dialog_edit);
        Intent intent = getIntent();
        mDialog = intent.getParcelableExtra(INTENT_DIALOG);

        init();

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserItem userItem = (UserItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("USER", userItem);
                startActivity(intent);
            }
        });
        // A chat with no member list gets a new one, which the adapter shares with the dialog.
        if (mDialog.getChatActiveUsers() == null) {
            mDialog.setChatActiveUsers(new ArrayList<UserItem>());
        }
        // The last argument is true only when the current user's uid equals the chat's admin id.
        adapter = new ContactsAdapter(this, mDialog.getChatActiveUsers(), false, VkOAuthHelper.getUid().equals(mDialog.getAdminId()));
        mListView.setAdapter(adapter);
    }

    private void init() {
        EditText mEditText = (EditText) findViewById(R.id.editName);
        mEditText.setText(mDialog.getTitle());
        // The header shows the dialog's member count through the users_count format string.
        setText(R.id.abTitle, getString(R.string.users_count, mDialog.getUserCount()));
    }

    @Override
    public void onAbBackClick(View pView) {
        finish();
    }

    /**
     * An empty name is ignored. Otherwise the spinner replaces the button while the request runs,
     * and on success the title is updated locally and the screen closes, returning the renamed
     * dialog.
     */
    public void onRenameClick(final View button) {
        final EditText edit = (EditText) findViewById(R.id.editName);
        final String newName = edit.getText().toString();
        if (!StringUtil.isEmpty(newName)) {
            findViewById(R.id.editLoading).setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);
            VkClient.getInstance().messagesEditChat(
                    mDialog, newName, this, new ISuccess<JSONObject>() {
                        @Override
                        public void success(JSONObject object) {
                            Intent intent = new Intent();
                            mDialog.setTitle(newName);
                            intent.putExtra(INTENT_DIALOG, mDialog);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
        }
    }

    public void onAddUserClick(View pView) {
        Intent intent = new Intent(this, PickUserActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * The row's tag carries its UserItem. Marking it in progress and refreshing lets the row show
     * a pending state until the server answers.
     */
    public void onDeleteMember(final View pView) {
        final UserItem userItem = (UserItem) pView.getTag();
        userItem.setStartToAction(true);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        VkClient.getInstance().messagesRemoveChatUser(mDialog, userItem, this, new ISuccess<JSONObject>() {
            @Override
            public void success(JSONObject object) {
                // The member is removed from the shared list only after success. The result is set
                // without finishing, so further edits can follow.
                mDialog.getChatActiveUsers().remove(userItem);
                mDialog.setChatActiveUsers(mDialog.getChatActiveUsers());
                Intent intent = new Intent();
                intent.putExtra(INTENT_DIALOG, mDialog);
                setResult(RESULT_OK, intent);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one used by onAddUserClick; any other result goes to the
        // superclass.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final UserItem userItem = data.getParcelableExtra("USER");
            userItem.setStartToAction(true);
            List<UserItem> chatActiveUsers = mDialog.getChatActiveUsers();
            if (chatActiveUsers == null) {
                chatActiveUsers = new ArrayList<UserItem>();
            }
            // The member is added before the request is sent so it appears immediately;
            // setStartToAction(false) in the callback ends its pending state.
            chatActiveUsers.add(userItem);
            mDialog.setChatActiveUsers(chatActiveUsers);
            VkClient.getInstance().messagesAddChatUser(mDialog, userItem, this, new ISuccess<JSONObject>() {
                @Override
                public void success(JSONObject object) {
                    userItem.setStartToAction(false);
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_DIALOG, mDialog);
                    setResult(RESULT_OK, intent);
                    adapter.notifyDataSetChanged();
                }
            });
            adapter.notifyDataSetChanged();
            // init runs again to refresh the header count.
            init();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        // Plays the reverse of the slide used in onCreate as the screen goes away.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        super.onPause();
    }

}
