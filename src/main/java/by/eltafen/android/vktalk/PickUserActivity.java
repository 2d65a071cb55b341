/*
 * Shows the full contacts list in a plain container under a "select user" title, with the same
 * slide transitions as the other pickers.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.view.ContactsListView;

public class PickUserActivity extends XActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        setContentView(R.layout.fragment_layout);

        ((TextView)findViewById(R.id.abTitle)).setText(R.string.select_user);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.container);

        // Built in code with Filter.ALL and added directly to the container; no fragment holds it.
        ContactsListView contactsListView = new ContactsListView(this, ContactsAbstractListView.Filter.ALL, true);
        linearLayout.addView(contactsListView);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        super.onPause();
    }

}
