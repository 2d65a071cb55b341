/*
 * Exercises the friends, phone-book sync, search and profile screens through MainActivity and
 * ProfileActivity under Robolectric, against the API server StandIn signs in to. rows renders each
 * adapter row and reads its label and subLabel so a list can be compared as a string, and page
 * finds a ViewPager child by its filter. The main helpers sign in, bind the upload service and
 * build MainActivity, keeping its controller for a later recreate. PhoneBook is registered as the
 * contacts provider in the sync test and keeps every cursor it hands out, so the test can check
 * they were all closed. searchTab and profile change friendships on the server and restore them in
 * finally blocks.
 */
package by.eltafen.android.vktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static by.eltafen.android.vktalk.StandIn.login;
import static by.eltafen.android.vktalk.StandIn.waitFor;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.fragments.SearchFragment;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.view.ContactsListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The contacts, phone-book sync, search and profile screens against the VK API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The texts of the list's rows (label, and subLabel when shown); header rows give "". */
    private static List<String> rows(ListView listView) {
        // An empty list is returned while the adapter is not set yet, which lets waitFor poll on
        // the size.
        List<String> rows = new ArrayList<String>();
        if (listView.getAdapter() != null) {
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a fresh row on each call, so every
                // read reflects the adapter's current data.
                View row = listView.getAdapter().getView(i, null, listView);
                TextView label = (TextView) row.findViewById(R.id.label);
                TextView sub = (TextView) row.findViewById(R.id.subLabel);
                // A row without a label is a header and reads ""; a phone contact linked to a VK
                // user reads "contact name/VK name".
                rows.add(label == null ? "" : label.getText() + (sub.getVisibility() == View.VISIBLE ? "/" + sub.getText() : ""));
            }
        }
        return rows;
    }

    private static ContactsListView page(ViewPager pager, ContactsAbstractListView.Filter filter) {
        // Only pages the ViewPager has attached are searched, so this returns null until that page
        // exists, which is why callers wait on it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof ContactsListView && ((ContactsListView) child).getFilter() == filter) {
                return (ContactsListView) child;
            }
        }
        return null;
    }

    /**
     * Kept so contactsTab can recreate the activity as a rotation does.
     */
    private ActivityController<MainActivity> controller;

    /** Signs in and opens the main screen started with the intent. */
    private MainActivity main(Intent intent) throws Exception {
        login();
        StandIn.bindUploadService();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Signs in, opens the main screen and taps the tab. */
    private MainActivity main(int tab) throws Exception {
        // The cast picks the Intent overload over the int one; a null intent starts the activity
        // plainly.
        MainActivity activity = main((Intent) null);
        activity.findViewById(tab).performClick();
        return activity;
    }

    @Test
    public void contactsTab() throws Exception {
        MainActivity activity = main(R.id.tab_friends);
        waitFor(() -> activity.findViewById(R.id.tabPager) != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tabPager);
        waitFor(() -> page(pager, ContactsAbstractListView.Filter.ONLINE) != null);
        ListView all = page(pager, ContactsAbstractListView.Filter.ALL).getListView();
        ListView online = page(pager, ContactsAbstractListView.Filter.ONLINE).getListView();
        // Friends come sorted by name, and the online page holds only the friends the server
        // reports online.
        waitFor(() -> rows(all).size() == 4 && rows(online).size() == 2);
        assertEquals("[Anna Sidorova, Dmitry Kozlov, Olga Smirnova, Pavel Ivanov]", rows(all).toString());
        assertEquals("[Dmitry Kozlov, Olga Smirnova]", rows(online).toString());

        // The filter buttons and the pager follow each other both ways: the button moves the pager
        // to page 1, and moving the pager to page 2 selects the contacts filter.
        activity.findViewById(R.id.filterOnline).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.filterOnline).isSelected());
        pager.setCurrentItem(2);
        assertTrue(activity.findViewById(R.id.filterContacts).isSelected() && !activity.findViewById(R.id.filterOnline).isSelected());

        ((EditText) page(pager, ContactsAbstractListView.Filter.ALL).findViewById(R.id.searchFilter)).setText("an");
        waitFor(() -> rows(all).size() == 2);
        assertEquals("[Anna Sidorova, Pavel Ivanov]", rows(all).toString());

        // The first remaining row is user 2, and a tap opens the dialog with that user.
        all.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Long.valueOf(2), ((Dialog) started.getParcelableExtra("DIALOG")).getUid());

        // The cache is edited directly and RECEIVE_CONTACTS_UPDATED makes both lists reload from
        // it: user 3 comes online and user 2 disappears; the "an" filter still applies to the all
        // list, so only user 3 is left there.
        ModelCacheManager cache = ModelCacheManager.get(activity);
        UserItem pavel = (UserItem) cache.getModelById(UserItem.MODEL_CREATOR, 3L);
        pavel.setOnline(true);
        cache.putModel(pavel);
        cache.remove((UserItem) cache.getModelById(UserItem.MODEL_CREATOR, 2L));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UpdateReceiver.RECEIVE_CONTACTS_UPDATED));
        waitFor(() -> rows(online).size() == 3 && rows(all).size() == 1);
        assertEquals("[Dmitry Kozlov, Olga Smirnova, Pavel Ivanov]", rows(online).toString());
        assertEquals("[Pavel Ivanov]", rows(all).toString());

        // A rotation keeps the tab.
        MainActivity rotated = controller.recreate().get();
        // After recreate, the friends tab is still the selected one, its fragment visible and the
        // messages fragment hidden.
        assertTrue(rotated.findViewById(R.id.tab_friends).isSelected() && !rotated.findViewById(R.id.tab_messages).isSelected());
        assertTrue(rotated.getSupportFragmentManager().findFragmentByTag("tab_friends").isVisible());
        assertTrue(rotated.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MESSAGES).isHidden());
    }

    /** The phone book: _ID, display name, numbers (none: no phone). */
    private static final String[][] BOOK = {{"1", "Olga"}, {"2", "Anna S", "+375 29 234 56 78"}, {"3", "Mom", "+375440001122", "8029 1112233"},
            {"4", "Max", "80295556677"}, {"5", "Olga Work", "+375293456789"}};

    /** The contacts provider, answering ContactsSyncView's two queries from BOOK; keeps its cursors. */
    public static class PhoneBook extends ContentProvider {

        /**
         * Static, so cursors from every provider instance are collected for the closed check.
         */
        static final List<Cursor> CURSORS = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Two kinds of query: the phone URI gets the numbers of the contact whose _ID is
            // args[0], and any other URI gets the contacts table; a phone query therefore needs
            // its id in the first selection argument.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] contact : BOOK) {
                if (!phones) {
                    // HAS_PHONE_NUMBER is given as the string "1" or "0", from whether the row has
                    // numbers past the name.
                    cursor.addRow(new Object[] {contact[0], contact[1], String.valueOf(contact.length > 2 ? 1 : 0)});
                } else if (contact[0].equals(args[0])) {
                    for (int i = 2; i < contact.length; i++) {
                        cursor.addRow(new Object[] {contact[i]});
                    }
                }
            }
            CURSORS.add(cursor);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneBookSync() throws Exception {
        // Registered under the contacts authority before the activity starts, so the sync reads
        // BOOK.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity activity = main(R.id.tab_friends);
        waitFor(() -> activity.findViewById(R.id.filterContacts) != null);
        activity.findViewById(R.id.filterContacts).performClick();
        waitFor(() -> activity.findViewById(R.id.vkSync) != null);
        activity.findViewById(R.id.vkSync).performClick();
        ListView list = (ListView) activity.findViewById(R.id.contactsList).findViewById(android.R.id.list);
        waitFor(() -> {
            // Each poll advances the main looper by 200 ms, so work posted to it, delayed or not,
            // runs while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return rows(list).size() == 5;
        });
        // A header row comes first, the contact without a phone is left out, contacts are sorted
        // by name, and two are shown with the name of the VK user they were linked to.
        assertEquals("[, Anna S/Anna Sidorova, Max, Mom, Olga Work/Olga Smirnova]", rows(list).toString());
        List<String> sections = new ArrayList<String>();
        // Rows 1 to 4 are read; the first letter shows only on the first row of each letter, so
        // the second "M" row gives "".
        for (int i = 1; i < 5; i++) {
            TextView section = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.firstCharacter);
            sections.add(section.getVisibility() == View.VISIBLE ? section.getText().toString() : "");
        }
        assertEquals("[A, M, , O]", sections.toString());
        // The non-empty check keeps allMatch from passing when no cursor was opened at all.
        assertTrue(!PhoneBook.CURSORS.isEmpty() && PhoneBook.CURSORS.stream().allMatch(Cursor::isClosed));

        // Row 0 is the header; tapping it sends an SMS invite with the app's invite text.
        list.performItemClick(null, 0, 0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(activity.getString(R.string.invite_message), sms.getStringExtra("sms_body"));
        // Row 3 is the contact with two numbers, and a tap opens its profile with a
        // ContactUserItem.
        list.performItemClick(null, 3, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Mom", ((ContactUserItem) profile.getParcelableExtra("USER")).getContactName());
    
        ProfileActivity contact = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        assertEquals("Mom", ((TextView) contact.findViewById(R.id.abTitle)).getText().toString());
        contact.findViewById(R.id.sendInvite).performClick();
        // The invite addresses every number of the contact, joined by a comma and kept as written,
        // spaces included.
        assertEquals("sms:+375440001122,8029 1112233", shadowOf(contact).getNextStartedActivity().getDataString());
        // a VK user without a name and without numbers is invited through the sms app too
        UserItem nameless = new UserItem(new JSONObject("{\"uid\":9,\"first_name\":\"\"}"));
        ProfileActivity vkUser = Robolectric.buildActivity(ProfileActivity.class, new Intent(activity, ProfileActivity.class)
                .putExtra(ProfileActivity.INTENT_USER, nameless)).setup().get();
        vkUser.findViewById(R.id.sendInvite).performClick();
        // With no numbers, the sms URI is left bare.
        assertEquals("sms:", shadowOf(vkUser).getNextStartedActivity().getDataString());
        ViewGroup phones = (ViewGroup) contact.findViewById(R.id.phones);
        // One row per number, labelled "Call " and the number; child 1 is the second number, and a
        // tap opens the dialer on tel: with it unchanged.
        assertEquals("Call 8029 1112233", ((TextView) phones.getChildAt(1)).getText().toString());
        phones.getChildAt(1).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:8029 1112233", dial.getDataString());
    }

    private static String server(String method) throws Exception {
        // The method text must already hold its "?", since the token is appended with "&":
        // "friends.getRequests?" yields "friends.getRequests?&access_token=…". The JSON comes back
        // as a string for contains checks.
        return StandIn.get("https://api.vk.com/method/" + method + "&access_token=" + VkOAuthHelper.getAccessToken()).toString();
    }

    /** Elena (user 6) asks user 1 to be friends, as she does in the seed. */
    private static void elenaAsks() throws Exception {
        // Signs in as user 6 with a password grant, then sends the friend request from that
        // account.
        String token = StandIn.get("https://api.vk.com/oauth/token?grant_type=password&username=elena%40example.com&password=secret6").getString("access_token");
        StandIn.get("https://api.vk.com/method/friends.add?uid=1&access_token=" + token);
    }

    /** The search tab's list, once it shows the request and the suggestion. */
    private static ListView searchList(MainActivity activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_SEARCH) != null);
        ListView list = ((SearchFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_SEARCH)).getListView();
        // Waits for the fragment and then for both the request row and the suggestion row to be
        // loaded.
        waitFor(() -> rows(list).contains("Elena Volkova") && rows(list).contains("Sergey Orlov"));
        return list;
    }

    @Test
    public void searchTab() throws Exception {
        // The SEARCH_USER action opens the search tab directly, and only its fragment is created.
        MainActivity activity = main(new Intent("by.eltafen.android.vktalk.SEARCH_USER"));
        ListView list = searchList(activity);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        // Row 0 is the search header, so the request from user 6 sits right under it, in the
        // requests section.
        assertEquals(1, rows(list).indexOf("Elena Volkova"));
        assertEquals(activity.getString(R.string.requests), ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.firstCharacter)).getText());
        int sergey = rows(list).indexOf("Sergey Orlov");
        assertEquals(activity.getString(R.string.suggestions), ((TextView) list.getAdapter().getView(sergey, null, list).findViewById(R.id.firstCharacter)).getText());
        TextView tabCounter = (TextView) activity.findViewById(R.id.tab_search).findViewById(R.id.counter);
        // RECEIVE_UPDATE makes the tab counter show the one pending request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UpdateReceiver.RECEIVE_UPDATE));
        waitFor(() -> tabCounter.getVisibility() == View.VISIBLE);
        assertEquals("1", tabCounter.getText().toString());

        EditText search = (EditText) list.findViewById(R.id.searchFilter);
        search.setText("serg");
        waitFor(() -> rows(list).size() == 2);
        // Typing leaves the header and the one matching suggestion.
        assertEquals("[, Sergey Orlov]", rows(list).toString());
        try {
            list.getAdapter().getView(1, null, list).findViewById(R.id.addToFriend).performClick();
            // After the add, the row's action is marked complete and its add button is hidden; the
            // finally block deletes friend 7 again so the seed holds even if an assertion fails.
            waitFor(() -> ((UserItem) list.getItemAtPosition(1)).isCompleteAction());
            assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.addToFriend).getVisibility());
            assertTrue(!server("friends.getSuggestions?fields=uid").contains("Sergey"));
        } finally {
            server("friends.delete?uid=7");
        }
        list.performItemClick(null, 1, 0);
        // The profile is started for a result, and the user it carries is marked as a search
        // result.
        Intent profile = shadowOf(activity).getNextStartedActivityForResult().intent;
        UserItem user = profile.getParcelableExtra(ProfileActivity.INTENT_USER);
        assertTrue(user.getUid() == 7 && user.isSearchResult());

        search.setText("");
        // Clearing the search brings back the full list with the suggestion at its first index.
        assertEquals(sergey, rows(list).indexOf("Sergey Orlov"));
        // A search count of 0 drops the request row and hides the counter; idling the main looper
        // runs the receiver before the checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UpdateReceiver.RECEIVE_COUNTER).putExtra(MainActivity.TAB_SEARCH, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!rows(list).contains("Elena Volkova") && rows(list).contains("Sergey Orlov"));
        assertEquals(View.GONE, tabCounter.getVisibility());
    }

    @Test
    public void profile() throws Exception {
        MainActivity activity = main(R.id.tab_search);
        ListView list = searchList(activity);
        // Row 1 is the friend request from user 6.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        try {
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
            assertEquals("Elena Volkova", ((TextView) profile.findViewById(R.id.abTitle)).getText().toString());
            // For a request, the revert button is shown next to the add button.
            assertEquals(View.VISIBLE, profile.findViewById(R.id.revertButton).getVisibility());
            profile.findViewById(R.id.addToFriendButton).performClick();
            waitFor(() -> profile.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
            assertTrue(server("friends.get?fields=uid").contains("Elena"));
            // Handing the result back to MainActivity hides the add button on that row.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
            assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.addToFriend).getVisibility());

            UserItem elena = new UserItem(new JSONObject(server("users.get?uids=6")).getJSONArray("response").getJSONObject(0));
            // Opened as an existing friend's profile, the screen offers messaging and labels the
            // revert button as removal.
            Intent own = new Intent(activity, ProfileActivity.class).putExtra(ProfileActivity.INTENT_USER, elena).putExtra(ProfileActivity.INTENT_IS_PROFILE, true);
            ProfileActivity friend = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
            friend.findViewById(R.id.sendMessage).performClick();
            assertEquals(Long.valueOf(6), ((Dialog) shadowOf(friend).getNextStartedActivity().getParcelableExtra("DIALOG")).getUid());
            TextView remove = (TextView) friend.findViewById(R.id.revertButton);
            assertEquals(friend.getString(R.string.remove_from_friends), remove.getText().toString());
            remove.performClick();
            waitFor(() -> friend.isFinishing());
            assertTrue(!server("friends.get?fields=uid").contains("Elena"));
            // Removing the friend leaves no pending request from user 6 either.
            assertTrue(!server("friends.getRequests?").contains("6"));

            // Declining her new request takes her row off.
            elenaAsks();
            list.performItemClick(null, 1, 0);
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            ProfileActivity request = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
            request.findViewById(R.id.revertButton).performClick();
            waitFor(() -> request.isFinishing());
            // The profile's own result code is passed back, and the declined request's row goes
            // off the list.
            shadowOf(activity).receiveResult(intent, shadowOf(request).getResultCode(), null);
            assertTrue(!rows(list).contains("Elena Volkova"));
            assertTrue(!server("friends.getRequests?").contains("6"));
        } finally {
            // Restores the seed whatever happened: user 6 is not a friend and her request is
            // pending again.
            if (server("friends.get?fields=uid").contains("Elena")) {
                server("friends.delete?uid=6");
            }
            if (!server("friends.getRequests?").contains("6")) {
                elenaAsks();
            }
        }
    }
}
