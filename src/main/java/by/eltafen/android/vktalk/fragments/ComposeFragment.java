/*
 * Builds a compose screen where the user picks recipients from a contacts list shown on demand,
 * each pick becoming a removable chip in the activity's chip container. The list of picked users
 * is shared by the pick listener, every chip's remove button and the send button. On send, text
 * with two or more recipients creates a group dialog through VkClient; any other case sends one
 * message to the first recipient. Either success puts the resulting Dialog into the activity's
 * result and finishes it. onBackHandled lets the host close an open contacts list before leaving.
 */
package by.eltafen.android.vktalk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.ComposeMessageActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XFragment;
import by.eltafen.android.vktalk.view.ContactsListView;
import by.eltafen.android.vktalk.vk.VkClient;

import java.util.ArrayList;
import java.util.List;

public class ComposeFragment extends XFragment {

    /**
     * Recipients in pick order, null until the first pick; contains() keeps a user from being
     * added twice.
     */
    private List<UserItem> listUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no container nothing is inflated and null is returned, so getView() stays null and
        // onBackHandled then returns false.
        if (container == null) {
            Log.xd(this, "onCreateView container null");
        } else {
            Log.xd(this, "onCreateView container");
            view = inflater.inflate(R.layout.compose_dialog, null);
            final LinearLayout containerUsers = (LinearLayout) view.findViewById(R.id.contactsListViewContainer);
            final EditText autoComplete = (EditText) view.findViewById(R.id.customSearchView);
            // Tapping the search field reveals the contacts list; each accepted pick hides it
            // again.
            autoComplete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (containerUsers.getVisibility() != View.VISIBLE) {
                        containerUsers.setVisibility(View.VISIBLE);
                    }
                }
            });
            final EditText etTheme = (EditText) view.findViewById(R.id.theme);
            final EditText etInput = (EditText) view.findViewById(R.id.input);
            ContactsListView contactsListView = new ContactsListView(getContext(), ContactsAbstractListView.Filter.ALL, true,
                    autoComplete, containerUsers);
            contactsListView.setUserPickedListener(new ISuccess<UserItem>() {
                @Override
                public void success(final UserItem userItem) {
                    // The field is cleared on every pick, even a repeated one, so the next name
                    // can be typed.
                    autoComplete.setText("");
                    if (listUsers == null) {
                        listUsers = new ArrayList<>();
                    }
                    // A user already in the list is ignored entirely, so no second chip appears
                    // and the contacts list stays open.
                    if (!listUsers.contains(userItem)) {
                        listUsers.add(userItem);
                        // The theme field shows only for group messages: with 2 recipients it is
                        // visible, with 1 it is gone.
                        if (listUsers.size() > 1) {
                            etTheme.setVisibility(View.VISIBLE);
                        } else {
                            etTheme.setVisibility(View.GONE);
                        }
                        final View view = View.inflate(getContext(), R.layout.contact_complete_layout, null);
                        ((TextView)view.findViewById(R.id.label)).setText(userItem.getName());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.rightMargin = UiUtil.getDp(getContext(),2);
                        // The chip container and scroll view are looked up in the activity, not
                        // this fragment's view, so getContext() must be an Activity whose layout
                        // holds both ids.
                        final ViewGroup viewGroup = (ViewGroup) ((Activity)getContext()).findViewById(R.id.autoCompleteContainer);
                        // Inserting at childCount - 1 keeps the container's last child at the end;
                        // with 3 children the chip goes in at index 2.
                        viewGroup.addView(view, viewGroup.getChildCount() - 1, layoutParams);
                        View removeView = view.findViewById(R.id.removeButton);
                        removeView.setTag(userItem);
                        removeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewGroup.removeView(view);
                                // The tag holds the chip's own UserItem, so exactly that user is
                                // removed and the theme field is recomputed from the new count,
                                // e.g. 2 down to 1 hides it.
                                listUsers.remove(v.getTag());
                                if (listUsers.size() > 1) {
                                    etTheme.setVisibility(View.VISIBLE);
                                } else {
                                    etTheme.setVisibility(View.GONE);
                                }
                            }
                        });
                        final HorizontalScrollView scrolView = (HorizontalScrollView) ((Activity) getContext()).findViewById(R.id.scrollView);
                        // The scroll waits 50 ms so layout can first give the container its new
                        // width; scrolling to that width brings the newest chip into view.
                        viewGroup.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrolView.scrollTo(viewGroup.getWidth(), 0);
                            }
                        }, 50);

                        if (containerUsers.getVisibility() != View.GONE) {
                            containerUsers.setVisibility(View.GONE);
                        }
                    }
                }
            });
            containerUsers.addView(contactsListView);
            view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final String theme = etTheme.getText().toString();
                    final String input = etInput.getText().toString();
                    // Nothing is sent and the button stays visible while no recipient is picked.
                    if (listUsers == null || listUsers.isEmpty()) {
                        return;
                    }
                    // Empty text with several recipients falls to the else branch, which sends
                    // only to listUsers.get(0).
                    if (!StringUtil.isEmpty(input) && listUsers.size() > 1) {
                        // Hiding the button keeps a second tap from sending the same request again
                        // while the first is running.
                        v.setVisibility(View.INVISIBLE);
                        VkClient.getInstance().createDialog(listUsers, theme, input, ComposeFragment.this, new ISuccess<Dialog>() {
                            @Override
                            public void success(Dialog dialog) {
                                Intent intent = new Intent();
                                intent.putExtra(ComposeMessageActivity.INTENT_RESULT, dialog);
                                FragmentActivity activity = getActivity();
                                // The callback may arrive after the fragment is detached, so the
                                // result is set only while an activity is still attached.
                                if (activity != null) {
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                }
                            }
                        });
                    } else {
                        v.setVisibility(View.INVISIBLE);
                        // The single-recipient path builds a local Dialog and Message for the
                        // first recipient, taking the uid from that user.
                        final Dialog dialog = new Dialog();
                        UserItem userItem = listUsers.get(0);
                        dialog.setUser(userItem);
                        dialog.setUid(userItem.getUid());

                        final Message mess = new Message();
                        mess.setBody(input);
                        mess.setSpanned(Html.fromHtml(input));
                        mess.setCacheChat(dialog.getCacheChat());
                        mess.setUid(dialog.getUid());
                        mess.setOut(1);
                        // Date is in whole seconds: 1234567 ms becomes 1234.
                        mess.setDate(System.currentTimeMillis() / 1000);
                        mess.setFromId(VkOAuthHelper.getUid());
                        VkClient.getInstance().messageSend(true, dialog, mess, ComposeFragment.this, new ISuccess<List<Message>>() {
                            @Override
                            public void success(List<Message> messages) {
                                // A null list means the send failed; the button is shown again so
                                // the user can retry.
                                if (messages == null) {
                                    v.setVisibility(View.VISIBLE);
                                } else {
                                    // Only the first returned message is read: its mid completes
                                    // the local message, and its body, date, forwarded messages
                                    // and geo are copied onto the dialog handed back to the
                                    // activity.
                                    Message message = messages.get(0);
                                    mess.setMid(message.getMid());
                                    mess.setSent(true);

                                    Intent intent = new Intent();
                                    dialog.setBody(message.getBody());
                                    dialog.setDate(message.getDate());
                                    dialog.setFwdMessages(message.getFwdMessages());
                                    dialog.setGeo(message.getGeo());
                                    intent.putExtra(ComposeMessageActivity.INTENT_RESULT, dialog);
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        activity.setResult(Activity.RESULT_OK, intent);
                                        activity.finish();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        return view;
    }

    /**
     * Returns true only when a visible contacts list was hidden, meaning the back press was
     * consumed; it uses INVISIBLE, so the list keeps its space, unlike the GONE set after a pick.
     */
    public boolean onBackHandled() {
        View view = getView();
        boolean res = false;
        if (view != null) {
            View container = view.findViewById(R.id.contactsListViewContainer);
            if (container.getVisibility() == View.VISIBLE) {
                container.setVisibility(View.INVISIBLE);
                res = true;
            }
        }
        return res;
    }
}
