/*
 * Shows the device's address-book contacts merged with VK users found by phone number, in a paged,
 * filterable list. Until the stored sync flag is set, load() only wires the sync button. A click
 * reads the contacts off the UI thread and sends their '+' numbers to friends.getByPhones. The
 * reply is merged with the local entries, the merged list is cached and the flag is set. load()
 * then runs again and reads the cached rows in pages of 35, sorted by contact name, handing them
 * to applyUI through success; paging, section marks and search share the offset and lastCharacter
 * fields.
 */
package by.eltafen.android.vktalk.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vk.common.task.VkListTask;
import by.eltafen.android.vk.common.view.DelegateListView;
import by.eltafen.android.vk.common.view.utils.ViewUtils;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.ProfileActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.adapter.ContactsSyncAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the sync button and as the success callback for both the VK
 * request and the first cache read.
 */
public class ContactsSyncView extends DelegateListView implements View.OnClickListener, ISuccess<List<ContactUserItem>> {

    public static final String SORT_CONTACTS_NAME = "getContactName asc";

    public static final String SYNC_FINISHED = ".SYNC_FINISHED";

    /**
     * Local contacts from the last device read, kept in a field so the VK task's convertResultList
     * can later merge server matches into them.
     */
    private List<ContactUserItem> tempResult;

    private ContactsSyncAdapter adapter;

    /**
     * Every '+'-prefixed number found, with spaces removed and each followed by a comma, e.g.
     * '+375291234567,+48123,'. It is URL-encoded into the phones parameter and is only ever
     * appended to.
     */
    private StringBuffer phonesBuffer = new StringBuffer();

    private String restoredFilterValue;

    /**
     * Page size for cache reads; offset grows by this amount per page, giving 0, 35, 70 and so on.
     */
    private final int COUNT = 35;

    private int offset = 0;

    private Paginator paginator;

    /**
     * First character of the last item marked as a section start. It persists across pages, so a
     * page that continues the previous letter marks no new start.
     */
    private String lastCharacter = "";

    public ContactsSyncView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContactsSyncView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor calls load() itself; the two inflation constructors leave that to the
     * caller.
     */
    public ContactsSyncView(Context context) {
        super(context);
        load();
    }

    @Override
    public int getLayoutId() {
        return R.layout.contacts_sync_layout;
    }

    @Override
    public void onClick(View view) {
        // The button is hidden and the progress view is shown for the whole contact read and VK
        // request.
        view.setVisibility(View.INVISIBLE);
        getRoot().findViewById(R.id.syncLoading).setVisibility(View.VISIBLE);
        AsyncTask<Object, Void, List<ContactUserItem>> asyncTask = new AsyncTask<Object, Void, List<ContactUserItem>>() {
            @Override
            protected List<ContactUserItem> doInBackground(Object... params) {
                return syncContacts();
            }

            @Override
            protected void onPostExecute(List<ContactUserItem> result) {
                super.onPostExecute(result);
                // Stored in the field because the merge in convertResultList runs later and reads
                // it from there.
                tempResult = result;
                executeTask(new AbstractTaskCreator() {
                    @Override
                    public CommonAsynkTask create() {
                        String url = "https://api.vkontakte.ru/method/friends.getByPhones?fields=uid,first_name,last_name,photo,photo_big,online,photo_medium_rec&phones=" + StringUtil.encode(phonesBuffer.toString());
                        return new VkListTask<ContactUserItem>(url, ContactsSyncView.this, ContactsSyncView.this) {
                            @Override
                            public List<ContactUserItem> convertResultList(List<ContactUserItem> resultList) {
                                // Builds one entry per local contact, in tempResult order. The
                                // entry is the first server user whose phone occurs in the
                                // contact's phones, given the contact's name and phones; otherwise
                                // it is the local entry itself, with its negative uid. Server
                                // users that match no contact are dropped, and a null resultList
                                // keeps every local entry.
                                List<ContactUserItem> newResultList = new ArrayList<ContactUserItem>();
                                for (ContactUserItem tempContactUserItem : tempResult) {
                                    boolean isAdd = false;
                                    if (resultList != null) {
                                        for (ContactUserItem contactUserItem: resultList) {
                                            String contactPhones = tempContactUserItem.getContactPhones();
                                            // Matching is by substring: the returned phone must
                                            // occur within the contact's comma-joined phones,
                                            // without spaces as they were sent. Only the first
                                            // server item that matches is used.
                                            if (!StringUtil.isEmpty(contactPhones) && contactPhones.replace(" ", "").contains(contactUserItem.getPhone())) {
                                                contactUserItem.setContactName(tempContactUserItem.getContactName());
                                                contactUserItem.setContactPhones(tempContactUserItem.getContactPhones());
                                                newResultList.add(contactUserItem);
                                                isAdd = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!isAdd) {
                                        newResultList.add(tempContactUserItem);
                                    }
                                }
                                // The merged list is cached before the sync flag is set, so the
                                // load() that follows reads from a filled cache.
                                ModelCacheManager.get(getContext()).putModelList(newResultList);
                                setSync(true);
                                return newResultList;

                            }

                            @Override
                            protected void onPostExecute(List<ContactUserItem> result) {
                                // The merged list is not shown directly. It is emptied, and
                                // load(), now on its synced branch, reads it back from the cache
                                // in sorted pages.
                                if (result != null) {
                                    result.clear();
                                }
                                load();
                            }

                            @Override
                            public BaseModel.ICreator<ContactUserItem> getModelCreator() {
                                return  ContactUserItem.MODEL_CREATOR;
                            }
                        };
                    }

                });
            }
        };
        // From Honeycomb on, the task is started through a class loaded by name that implements
        // IExecute. If that class can't be found or created, the exception is printed, the task is
        // not started and the progress view stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Class<?> executeClass = Class.forName("by.eltafen.android.vk.support.TaskVoidExecute");
                IExecute<Void> iExecute = (IExecute<Void>) executeClass.newInstance();
                iExecute.execute(asyncTask, new Void[0]);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Older platforms start the task with plain execute().
            asyncTask.execute();
        }
    }

    protected void hideEmptyView() {
        findViewById(R.id.emptyView).setVisibility(View.GONE);
    }

    protected void showEmptyView(int id) {
        TextView emptyView = (TextView)findViewById(R.id.emptyView);
        emptyView.setText(id);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void success(List<ContactUserItem> friendsList) {
        // Receives both the VK request's result and the first cache page, and only forwards the
        // list to applyUI.
        Log.xd(this, "success");
        this.applyUI(friendsList);
    }

    /**
     * Persisted flag that picks load()'s branch: true shows the cached list, false waits for the
     * sync button.
     */
    public static void setSync(boolean isSync) {

        PreferenceHelper.setSync(isSync);
        
    }

    public static boolean isSync() {

        return PreferenceHelper.isSync();

    }

    /**
     * Runs on the background thread and queries every contact. It skips those without a phone
     * number, then queries each remaining contact's phone rows. Each entry gets the display name,
     * the negated contacts _ID as uid (contact 42 becomes -42) and its numbers joined by commas.
     * Numbers starting with '+' also go, with spaces removed, into phonesBuffer; others are kept
     * locally but never sent.
     */
    private List<ContactUserItem> syncContacts() {
        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        List<ContactUserItem> list = new ArrayList<ContactUserItem>();
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed, so '1' passes the check below
                // and '0' does not.
                int phoneCount = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                if ( phoneCount > 0) {
                    ContactUserItem contactUserItem = new ContactUserItem();
                    contactUserItem.setContactName(name);
                    contactUserItem.setUid(-Long.valueOf(id));
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    if (pCur != null) {
                        String contactPhones = new String();
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (!StringUtil.isEmpty(contactPhones)) {
                                contactPhones += ",";
                            }
                            // A number already contained in the joined string is not appended a
                            // second time.
                            if (!contactPhones.contains(phoneNo)) {
                                contactPhones += phoneNo;
                            }
                            if (phoneNo.startsWith("+")) {
                                String phone = phoneNo.replace(" ", "");
                                phonesBuffer.append(phone);
                                phonesBuffer.append(",");
                                Log.xd(this, name + " " + phone);
                            }
                        }
                        contactUserItem.setContactPhones(contactPhones);
                        pCur.close();
                    }
                    // Contacts with an empty display name are left out of the list, although their
                    // '+' numbers were already added to phonesBuffer.
                    if (!StringUtil.isEmpty(contactUserItem.getContactName())) {
                        list.add(contactUserItem);
                    }
                }

            }
        }
        if (cur != null) {
            cur.close();
        }
        return list;
    }

    @Override
    public void load() {
        // When synced, the list area is shown and the first page is read from the cache at the
        // current offset, which is 0 on a new view; the page arrives in success. When not synced,
        // only the button is wired, so nothing loads until it is clicked.
        if (isSync()) {
            getRoot().findViewById(R.id.contactsList).setVisibility(View.VISIBLE);
            getRoot().findViewById(R.id.syncView).setVisibility(View.GONE);
            new CachedListTask<ContactUserItem>(this, ContactUserItem.MODEL_CREATOR, true, COUNT, offset) {
                @Override
                public void success(List<ContactUserItem> result) {
                    ContactsSyncView.this.success(result);
                }

                @Override
                protected void convertList(List<ContactUserItem> modelList) {
                    ContactsSyncView.this.convertList(modelList);
                }

                @Override
                public String getSortColumn() {
                    return SORT_CONTACTS_NAME;
                }
            }.start();
        } else {
            getRoot().findViewById(R.id.vkSync).setOnClickListener(this);
        }

    }

    @Override
    public int getLoadingId() {
        return R.id.loading;
    }

    /**
     * Marks the first item of each run that shares a first character. For Anna, Alex, Boris, Anna
     * and Boris are marked. This relies on the cache returning rows in SORT_CONTACTS_NAME order,
     * so that equal letters sit next to each other.
     */
    public void convertList(List<ContactUserItem> modelList) {
        if (modelList != null) {
            for (UserItem userItem: modelList) {
                String userFirstCharacter = userItem.getFirstCharacter();
                if (!lastCharacter.equals(userFirstCharacter)) {
                    lastCharacter = userFirstCharacter;
                    userItem.setFirst(true);
                }
            }
        }
    }

    public void applyUI(List<ContactUserItem> list) {
        // A null or empty first page shows the empty-contacts message and leaves the list without
        // an adapter.
        if (list == null || list.isEmpty()) {
            showEmptyView(R.string.empty_contacts_sync);
            return;
        }
        getRoot().findViewById(R.id.contactsList).setVisibility(View.VISIBLE);
        getRoot().findViewById(R.id.syncView).setVisibility(View.GONE);
        getRoot().findViewById(R.id.syncLoading).setVisibility(View.GONE);
        adapter = new ContactsSyncAdapter(getContext(), list, false );
        final ListView listView = (ListView) getRoot().findViewById(android.R.id.list);
        // The header is added now, and the adapter is set 200 ms later; older ListView versions
        // require headers to be added before setAdapter. Its row yields a null item, which
        // onItemClick treats as the invite action.
        View inviteLayout = View.inflate(getContext(), R.layout.contact_invite_layout, null);
        listView.addHeaderView(inviteLayout);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                listView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));

                listView.clearTextFilter();
                listView.setTextFilterEnabled(true);
                // nextPage only advances offset by COUNT and returns no URL. load ignores its
                // argument, reads the cached page at the current offset and appends it through
                // updateAdapter.
                paginator = new Paginator<ContactUserItem>(ContactsSyncView.this, getListView(), adapter, null, 3) {
                    @Override
                    public String nextPage() {
                        offset += COUNT;
                        return null;
                    }

                    @Override
                    public void load(String url) {
                        new CachedListTask<ContactUserItem>(ContactsSyncView.this, ContactUserItem.MODEL_CREATOR, false, COUNT, offset) {
                            @Override
                            public void success(List<ContactUserItem> result) {
                                updateAdapter(result);
                            }

                            @Override
                            protected void convertList(List<ContactUserItem> modelList) {
                                ContactsSyncView.this.convertList(modelList);
                            }

                            @Override
                            public String getSortColumn() {
                                return SORT_CONTACTS_NAME;
                            }
                        }.start();
                    }

                    @Override
                    public BaseModel.ICreator<ContactUserItem> getModelCreator() {
                        return ContactUserItem.MODEL_CREATOR;
                    }
                };
                // The search input filters the same adapter and is tied to the paginator, with
                // restoredFilterValue passed along.
                ViewUtils.initSearchInput(getRoot(), adapter, paginator, restoredFilterValue, null, null, R.id.searchFilter);
            }
        }, 200);
    }

    /**
     * Does nothing, so the list changes only through sync and paging.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The ListView wraps its adapter to hold the header, and the header row returns a null
        // item, so null means the invite header was tapped.
        ContactUserItem userItem = (ContactUserItem) parent.getItemAtPosition(position);
        if (userItem == null) {
            // Opens an SMS composer with no recipient and the invite text as the body. If no app
            // can handle it, a toast is shown instead.
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));

            sendIntent.putExtra("sms_body", getContext().getString(R.string.invite_message));

            try {
                getContext().startActivity(sendIntent);
            } catch (Exception e) {
                Toast.makeText(getContext(), "activity not found", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // A contact row opens the profile screen, passing the whole item under the 'USER'
            // extra.
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("USER", userItem);
            getContext().startActivity(intent);
        }
    }
}
