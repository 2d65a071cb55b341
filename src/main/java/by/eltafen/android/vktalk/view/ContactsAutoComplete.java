/*
 * An auto-complete field for picking several contacts. Friends come from the model cache, or from
 * VkContactsProvider when the cache is empty, and fill a ContactsAdapter. Filtering uses only the
 * text after the last separator. Picking a suggestion adds the user to listUsers and adds a
 * removable chip to the activity's container instead of writing it into the field, and the theme
 * view is shown only while more than one user is picked. The context must be an Activity holding
 * the views theme, autoCompleteContainer and scrollView.
 */
package by.eltafen.android.vktalk.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ICommonTaskDelegate;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.content.bo.VkContactsProvider;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.adapter.ContactsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsAutoComplete extends AutoCompleteTextView {

	/**
	 * Stays null until the first pick, so getListUsers can return null.
	 */
	private List<UserItem> listUsers;
	
	public List<UserItem> getListUsers() {
		return listUsers;
	}

	private String previous = "";
	private String seperator = ", ";

	// constructor

	public ContactsAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// AutoCompleteTextView treats a threshold of 0 or less as 1, so filtering starts from the
		// first typed character.
		setThreshold(0);
	}

	public ContactsAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);

	}

	public ContactsAutoComplete(Context context) {
		super(context);
		setThreshold(0);

	}

	// overriding

	protected void performFiltering(CharSequence text, int keyCode) {
		String filterText = text.toString().trim();
		
		// With ", " as the separator, "Ann, Bo" gives index 3, so previous is "Ann," and the
		// filter text is " Bo", because only one character of the separator is skipped. With no
		// separator the index is -1, previous is "" and the whole text is filtered.
		previous = filterText.substring(0, filterText.lastIndexOf(getSeperator()) + 1);
		filterText = filterText.substring(filterText.lastIndexOf(getSeperator()) + 1);
		 

		// Empty text after the last separator does not filter.
		if (!TextUtils.isEmpty(filterText)) {
			super.performFiltering(filterText, keyCode);
		}

	}

	protected void replaceText(CharSequence text) {
		// Clears the field instead of inserting the chosen item; the pick is shown as a chip.
		super.replaceText("");
	}

	// public method

	public String getSeperator() {
		return seperator;
	}

	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	public void setUpContacts(ICommonTaskDelegate commonTaskDelegate) {
		List<UserItem> list = (List<UserItem>) ModelCacheManager.get(getContext()).getModelList(UserItem.MODEL_CREATOR);
		if (list == null) {
			// The friends request runs only on a cache miss, and the adapter is set in its success
			// callback.
			VkContactsProvider.getInstance().getFriends(commonTaskDelegate, new ISuccess<List<UserItem>>() {
				
				@Override
				public void success(List<UserItem> object) {
					setListAdapter(object);
				}
			},  true);
		} else {
			setListAdapter(list);
		}
	}

	private void setListAdapter(List<UserItem> list) {
        // A null result still gets an adapter, over an empty list.
        if(list == null){
            list = new ArrayList<UserItem>();
        }
		ContactsAdapter contactsAdapter = new ContactsAdapter(getContext(), list, false, ContactsAbstractListView.Filter.ALL);
        setAdapter(contactsAdapter);
				
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if(listUsers == null){
                    listUsers = new ArrayList<UserItem>();
                } 
				UserItem user = (UserItem) parent.getItemAtPosition(position);
				// Users already picked, by equals, are ignored.
				if (!listUsers.contains(user)) {
					listUsers.add(user);
					if(listUsers.size()>1){
						((Activity)getContext()).findViewById(R.id.theme).setVisibility(View.VISIBLE);
					}else{
						((Activity)getContext()).findViewById(R.id.theme).setVisibility(View.GONE);
					}
					final View view = View.inflate(getContext(), R.layout.contact_complete_layout, null);
					((TextView)view.findViewById(R.id.label)).setText(user.getName());
					LinearLayout.LayoutParams paramsLL=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					paramsLL.rightMargin = UiUtil.getDp(getContext(), 2);
					final ViewGroup viewGroup = (ViewGroup)((Activity)getContext()).findViewById(R.id.autoCompleteContainer);

					// Inserting at childCount - 1 keeps the container's last child at the end,
					// with chips in order before it.
					viewGroup.addView(view, viewGroup.getChildCount() -1, paramsLL);
					
					View removeView = view.findViewById(R.id.removeButton);
					// The tag carries the user, so a click removes exactly that user from
					// listUsers.
					removeView.setTag(user);
					removeView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							viewGroup.removeView(view);
							listUsers.remove(v.getTag());
							if(listUsers.size()>1){
								((Activity)getContext()).findViewById(R.id.theme).setVisibility(View.VISIBLE);
							}else{
								((Activity)getContext()).findViewById(R.id.theme).setVisibility(View.GONE);
							}
						}

					});

                    final HorizontalScrollView scrolView = (HorizontalScrollView) ((Activity)getContext()).findViewById(R.id.scrollView);
                    // After 50 ms it scrolls to the container's width, so the newest chip at the
                    // end is in view.
                    viewGroup.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrolView.scrollTo(viewGroup.getWidth(), 0);
						}
					},50);
                    
					
				}
				
			}
		});
	}

}
