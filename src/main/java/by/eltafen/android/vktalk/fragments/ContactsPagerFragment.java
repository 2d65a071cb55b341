/*
 * Shows three contacts pages in a ViewPager (all contacts, online contacts and a sync view) with
 * three filter buttons whose selection follows the current page both ways. The adapter adds each
 * list page to a listener list when it creates it and removes it when it destroys it. A broadcast
 * receiver, registered in onActivityCreated and unregistered in onDestroy, tells every listed page
 * to refresh when a contacts-updated broadcast arrives.
 */
package by.eltafen.android.vktalk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import by.eltafen.android.common.XFragment;
import by.eltafen.android.vk.common.view.DelegateListView;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vktalk.R;
import by.eltafen.android.vktalk.view.ContactsListView;
import by.eltafen.android.vktalk.view.ContactsSyncView;

import java.util.ArrayList;
import java.util.List;

public class ContactsPagerFragment extends XFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private View currentSelectedView;

    private ViewPagerAdapter viewPagerAdapter;

    /**
     * List pages currently created by the adapter; the sync page is never added.
     */
    private List<DelegateListView.INotifyDataSetChanged> listListenerNotify = new ArrayList<>();

    private IntentFilter mContactUpdatedFilter = new IntentFilter("by.eltafen.android.vktalk.RECEIVE_CONTACTS_UPDATED");

    private BroadcastReceiver mContactUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receivers registered without a handler run on the main thread, like the adapter, so
            // the list does not change during this loop.
            for (DelegateListView.INotifyDataSetChanged listener : listListenerNotify) {
                listener.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getContext() != null) {
            getContext().registerReceiver(mContactUpdatedReceiver, mContactUpdatedFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container == null) {
            return view;
        }
        view = inflater.inflate(R.layout.contacts_pager, null);
        mViewPager = (ViewPager)view.findViewById(R.id.tabPager);
        // With exactly 3 pages, a limit of 3 keeps every page alive, so list pages are not rebuilt
        // on swiping.
        mViewPager.setOffscreenPageLimit(3);
        // A new view gets new pages; the pages of an earlier view are refreshed no more.
        listListenerNotify.clear();
        viewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(viewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(0);
        view.findViewById(R.id.filterOnline).setOnClickListener(this);
        view.findViewById(R.id.filterContacts).setOnClickListener(this);
        view.findViewById(R.id.filterAll).setOnClickListener(this);
        // All is selected at start to match page 0 set above.
        currentSelectedView = view.findViewById(R.id.filterAll);
        currentSelectedView.setSelected(true);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Selection moves first; when the page actually changes, setCurrentItem fires
        // onPageSelected, which reselects the same button.
        currentSelectedView.setSelected(false);
        v.setSelected(true);
        currentSelectedView = v;
        // An id not listed keeps the current page although the tapped view is now selected.
        switch (id) {
            case R.id.filterAll:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.filterOnline:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.filterContacts:
                mViewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int page) {
        // Maps page to button, the reverse of onClick: 0 all, 1 online, 2 contacts.
        currentSelectedView.setSelected(false);
        switch (page) {
            case 0:
                currentSelectedView = getView().findViewById(R.id.filterAll);
                break;
            case 1:
                currentSelectedView = getView().findViewById(R.id.filterOnline);
                break;
            case 2:
                currentSelectedView = getView().findViewById(R.id.filterContacts);
                break;
        }
        currentSelectedView.setSelected(true);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(mContactUpdatedReceiver);
    }

    private class ViewPagerAdapter extends PagerAdapter {

        /**
         * Fixed at 3, matching the three cases in instantiateItem and onPageSelected.
         */
        private int count = 3;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View tv = null;
            switch (position) {
                case 0: {
                    tv = new ContactsListView(getContext(), ContactsAbstractListView.Filter.ALL, false);
                    listListenerNotify.add((DelegateListView.INotifyDataSetChanged) tv);
                    break;
                }
                case 1: {
                    tv = new ContactsListView(getContext(), ContactsAbstractListView.Filter.ONLINE, false);
                    listListenerNotify.add((DelegateListView.INotifyDataSetChanged) tv);
                    break;
                }
                case 2: {
                    tv = new ContactsSyncView(getContext());
                    break;
                }
            }
            ((ViewPager) container).addView(tv, 0);
            return tv;
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable p, ClassLoader c) {

        }

        /**
         * No pager state is saved and restoreState ignores its input, so pages are rebuilt from
         * scratch after recreation.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Only list pages were registered, so only they are removed; the sync view goes
            // straight to removeView.
            if (object instanceof DelegateListView.INotifyDataSetChanged) {
                listListenerNotify.remove(object);
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }
    }
}
