/*
 * Shows the device's phone contacts matched against VK users, with a one-time sync step guarded by
 * a stored flag. Until that flag is set, load() only wires the sync button. Clicking it reads
 * local contacts off the UI thread and sends their international numbers to friends.getByPhones.
 * The reply is merged with the local list, cached, and flagged as synced, and load() runs again.
 * Once synced, pages of 35 rows are read from the cache sorted by contact name, then shown through
 * an adapter, paginator and search filter whose offset and filter text survive instance state.
 */
package by.eltafen.android.vktalk.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import by.eltafen.android.common.adapter.Paginator;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.task.CachedListTask;
import by.eltafen.android.vk.common.task.VkListTask;
import by.eltafen.android.vk.common.view.utils.ViewUtils;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.ProfileActivity;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.XLoadArrayListFragment;
import by.eltafen.android.vktalk.adapter.ContactsSyncAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsSyncFragment extends XLoadArrayListFragment<ContactUserItem> implements View.OnClickListener, ISuccess<List<ContactUserItem>> {
	
	public static final String SYNC_FINISHED = ".SYNC_FINISHED";

	/**
	 * Sort clause returned by every cached list task here, so each page comes back ordered by
	 * contact name ascending.
	 */
	public static final String SORT_CONTACTS_NAME = "getContactName asc";

	/**
	 * Local contacts from the last syncContacts call, kept until the network reply arrives and is
	 * merged against them.
	 */
	private List<ContactUserItem> tempResult;
	
    /**
     * Accumulates every '+' number with spaces removed, each followed by a comma, e.g.
     * "+375291234567,+79001112233,"; its whole content becomes the phones parameter.
     */
    private StringBuffer phonesBuffer = new StringBuffer();

	/**
	 * The preferences file and key hold the synced flag read by isSync and written by setSync.
	 */
	private static final String SYNC_PREF = "sync_pref";
	private final static String SYNC_KEY = "sync_key";

	/**
	 * Page size for cache reads; the offset moves by this amount per further page.
	 */
	private final int COUNT = 35;

	/**
	 * Row offset into the cached contacts for the next page read, saved and restored with instance
	 * state.
	 */
	private int offset = 0;

	/**
	 * First character of the last item marked so far, kept across pages so a letter continuing
	 * from the previous page gets no second header.
	 */
	private String lastCharacter = "";

	private Paginator paginator;

	private ContactsSyncAdapter adapter;

	private String restoredFilterValue;

	@Override
	public void onClick(View view) {
		// Hides the sync button and shows the spinner while contacts are read and matched.
		view.setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.syncLoading).setVisibility(View.VISIBLE);
		final AsyncTask<Object, Void, List<ContactUserItem>> asyncTask = new AsyncTask<Object, Void, List<ContactUserItem>>() {

			@Override
			protected List<ContactUserItem> doInBackground(Object... params) {
				// Content-provider queries run here, off the UI thread; onPostExecute then starts
				// the network request on the UI thread.
				return syncContacts();
			}

			@Override
			protected void onPostExecute(List<ContactUserItem> result) {
				super.onPostExecute(result);
				tempResult = result;
				executeTask(new AbstractTaskCreator() {

					@Override
					public CommonAsynkTask create() {
						// The buffer is URL-encoded as one comma-separated phones parameter.
						String url = "https://api.vkontakte.ru/method/friends.getByPhones?fields=uid,first_name,last_name,photo,photo_big,online,photo_medium_rec&phones=" + StringUtil.encode(phonesBuffer.toString());
						return new VkListTask<ContactUserItem>(url, ContactsSyncFragment.this, ContactsSyncFragment.this) {
							@Override
							public BaseModel.ICreator<ContactUserItem> getModelCreator() {
								return ContactUserItem.MODEL_CREATOR;
							}
							// merges the server matches into the local contacts by phone number
							@Override
							public java.util.List<ContactUserItem> convertResultList(java.util.List<ContactUserItem> resultList) {
								List<ContactUserItem> newResultList = new ArrayList<ContactUserItem>();
								for (ContactUserItem tempContactUserItem : tempResult) {
									boolean isAdd = false;
									for (ContactUserItem contactUserItem : resultList) {

										String contactPhones = tempContactUserItem.getContactPhones();
										// A local contact takes the first server item whose phone
										// occurs in its comma-joined phone list, without spaces as
										// the numbers were sent. Unmatched contacts stay as they
										// are, and the output keeps the local contacts' order.
										if (StringUtil.isEmpty(contactPhones)==false && contactPhones.replace(" ", "").contains(contactUserItem.getPhone())) {
											contactUserItem.setContactName(tempContactUserItem.getContactName());
											contactUserItem.setContactPhones(tempContactUserItem.getContactPhones());
											newResultList.add(contactUserItem);
											isAdd = true;
											break;
										}

									}
									if (isAdd== false) {
										newResultList.add(tempContactUserItem);
									}
								}
								// The merged list is cached before the flag is set, so the load()
								// that follows reads the merged contacts from the cache.
								ModelCacheManager.get(getContext()).putModelList(newResultList);
								setSync(getContext(), true);
								return newResultList;
							};
							@Override
							protected void onPostExecute(java.util.List<ContactUserItem> result) {
								// The merged list is not shown directly; load() now sees the flag
								// set and reads the first sorted page from the cache.
								result.clear();
								load();
							};
						};
					}
				});
			}
		};
		// From Honeycomb on, the task is run through an IExecute created by class name, and any of
		// the three exceptions is only printed; older versions call execute() directly.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			try {
				IExecute<Void> iExecute = (IExecute<Void>) Class.forName("by.eltafen.android.vk.support.TaskVoidExecute").newInstance();
				iExecute.execute(asyncTask);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			asyncTask.execute();
		}
	}

	public static void setSync(Context ctx, boolean value) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(SYNC_PREF,Context.MODE_PRIVATE).edit();

		editor.putBoolean(SYNC_KEY, value);
		// commit() writes synchronously, so isSync sees the new value right away.
		editor.commit();
	}

	public static boolean isSync(Context ctx) {
		// Defaults to false, so the sync view shows until the first merge completes.
		return ctx.getSharedPreferences(SYNC_PREF,	Context.MODE_PRIVATE).getBoolean(SYNC_KEY, false);
	}

	/**
	 * Builds one item per contact that has a name and at least one phone, reading each contact's
	 * phone rows with a second query.
	 */
	private List<ContactUserItem> syncContacts() {
		ContentResolver cr = getActivity().getContentResolver();
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Cursor cur = cr.query(uri, null, null, null, null);
		List<ContactUserItem> list = new ArrayList<ContactUserItem>();
		if (cur != null && cur.getCount() > 0) {
			while (cur.moveToNext()) {

				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				// HAS_PHONE_NUMBER comes back as a numeric string, so it is parsed before the
				// comparison.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

					ContactUserItem contactUserItem = new ContactUserItem();
					contactUserItem.setContactName(name);
					// The uid is the negated contact id, so contact 42 is stored with uid -42.
					contactUserItem.setUid(-Long.valueOf(id));

					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					if (pCur != null) {
						String contactPhones = new String();
						while (pCur.moveToNext()) {
							String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Numbers are joined with commas, and a number already contained in
                            // the string is not appended again.
                            if (StringUtil.isEmpty(contactPhones) == false) {
                                contactPhones += ",";
                            }
                            if (contactPhones.contains(phoneNo) == false) {
                                contactPhones += phoneNo;
                            }
                            // Only numbers written with a leading '+' are sent for matching;
                            // others stay only in the contact's own phone list.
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

					// Contacts without a display name are dropped even if they have phone numbers.
					if (StringUtil.isEmpty(contactUserItem.getContactName()) == false) {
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
	public int getFragmentLayout() {
		return R.layout.contacts_sync_layout;
	}

	@Override
	public void load() {
		// When synced, the list replaces the sync view and the first page is read from the cache;
		// otherwise the button waits for a click.
		if (isSync(getContext())) {
      getView().findViewById(R.id.contactsList).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.syncView).setVisibility(View.GONE);
			// The true flag marks this as the initial read, unlike the paginator's later reads,
			// which pass false.
			new CachedListTask<ContactUserItem>(this, ContactUserItem.MODEL_CREATOR, true, COUNT, offset) {
				@Override
				public void success(List<ContactUserItem> result) {
					ContactsSyncFragment.this.success(result);
				}
				@Override
				protected void convertList(List<ContactUserItem> modelList) {
					ContactsSyncFragment.this.convertList(modelList);
				}
				@Override
				public String getSortColumn() {
					return SORT_CONTACTS_NAME;
				}
			}.start();
    } else {
      getView().findViewById(R.id.vkSync).setOnClickListener(this);
    }
	}
	
	/**
	 * Marks an item as first when its initial differs from the previous one, e.g. Anna, Alex,
	 * Boris gives first, not first, first.
	 */
	public void convertList(List<ContactUserItem> modelList) {
		if (modelList != null) {
			for (UserItem userItem : modelList) {
				String userFirstCharacter = userItem.getFirstCharacter();
				if (lastCharacter.equals(userFirstCharacter) == false) {
					lastCharacter = userFirstCharacter;
					userItem.setFirst(true);
				}
			}
		}
	}

	@Override
	public void applyUI(List<ContactUserItem> list) {
		// A null or empty list leaves the current views as they are.
		if (list != null && !list.isEmpty()) {
			getView().findViewById(R.id.contactsList).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.syncView).setVisibility(View.GONE);
			getView().findViewById(R.id.syncLoading).setVisibility(View.GONE);
			adapter = new ContactsSyncAdapter(getContext(), list, false);
			ListView listView = (ListView) getView().findViewById(android.R.id.list);
			listView.setAdapter(adapter);
			listView.clearTextFilter();
			listView.setTextFilterEnabled(true);
			// nextPage advances the offset and returns null, since cache pages are chosen by
			// offset; load then ignores its argument and appends the next sorted page through
			// updateAdapter.
			paginator = new Paginator<ContactUserItem>(this, getListView(), adapter) {
				@Override
				public String nextPage() {
					offset += COUNT;
					return null;
				}
				@Override
				public void load(String nextPage) {
					new CachedListTask<ContactUserItem>(ContactsSyncFragment.this, ContactUserItem.MODEL_CREATOR, false, COUNT, offset) {
            @Override
            public void success(List<ContactUserItem> result) {
              updateAdapter(result);
            }
						@Override
						protected void convertList(List<ContactUserItem> modelList) {
							ContactsSyncFragment.this.convertList(modelList);
						}
						@Override
						public String getSortColumn() {
							return SORT_CONTACTS_NAME;
						}
					}.start();
				};
				@Override
				public BaseModel.ICreator<ContactUserItem> getModelCreator() {
					return ContactUserItem.MODEL_CREATOR;
				}
			};
			// Wires the search field to the adapter and paginator, putting back any filter text
			// restored from saved state.
			ViewUtils.initSearchInput(getView(), adapter, paginator, restoredFilterValue, null, null, R.id.searchFilter);
		}
	}

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    ContactUserItem userItem = (ContactUserItem) l.getItemAtPosition(position);
    Intent intent = new Intent(getContext(), ProfileActivity.class);
    // The tapped contact is passed whole under "USER" to ProfileActivity.
    intent.putExtra("USER", userItem);
    startActivity(intent);
  }

	@Override
	protected void onApplyUI(Bundle savedInstanceState) {
		// Keys match those written in onSaveInstanceState, so paging resumes at the saved offset
		// with the old filter text.
		offset = savedInstanceState.getInt("offset");
		restoredFilterValue = savedInstanceState.getString("filter_search");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("offset", offset);
		// Filter text is saved only while the view exists; otherwise just the offset is kept.
		if (getView()!=null) {
			outState.putString("filter_search", ((EditText) getView().findViewById(R.id.searchFilter)).getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

}
