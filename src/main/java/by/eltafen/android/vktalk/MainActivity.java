package by.eltafen.android.vktalk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.MarketingUtils;
import by.eltafen.android.vk.common.support.INewFeature;
import by.eltafen.android.vk.common.upload.ServiceBinder;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vktalk.fragments.ContactsPagerFragment;
import by.eltafen.android.vktalk.fragments.DialogsFragment;
import by.eltafen.android.vktalk.fragments.SearchFragment;
import by.eltafen.android.vktalk.fragments.SettingsFragment;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.vk.LongPollController;
import by.eltafen.android.vktalk.vk.VkClient;
import by.eltafen.android.vktalk.vk.upload.UploadService;

import org.json.JSONObject;

public class MainActivity extends XActivity implements View.OnClickListener, INewFeature {

    private static final String CURRENT_TAB = "CURRENT_TAB";

    public static final int REQUEST_CODE_COMPOSE_MESSAGE = 123;

    public static final String TAB_MESSAGES = "tab_messages";

    private static final String TAB_FRIENDS = "tab_friends";

    public static final String TAB_SEARCH = "tab_search";

    private static final String TAB_SETTINGS = "tab_settings";

    private final static String[] TAGS = new String [] { TAB_SETTINGS, TAB_SEARCH, TAB_FRIENDS, TAB_MESSAGES };

    private View currentSelectedView;

    private Fragment currentFragment;

    private String currentTag;

    private UploadService mService;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = (UploadService) ((ServiceBinder)service).getService();
            checkForAttachError();
        }
    };

    private IntentFilter mCounterFilter = new IntentFilter(UpdateReceiver.RECEIVE_COUNTER);

    private BroadcastReceiver mCounterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int requestCounter = intent.getIntExtra(TAB_SEARCH, 0);
            int messageCounter = intent.getIntExtra(TAB_MESSAGES, 0);
            View messageTab = MainActivity.this.findViewById(R.id.tab_messages);
            TextView counterMessageView = (TextView) messageTab.findViewById(R.id.counter);
            if (messageCounter == 0) {
                counterMessageView.setVisibility(View.GONE);
            } else {
                counterMessageView.setText(messageCounter > 9 ? "9+" : String.valueOf(messageCounter));
                counterMessageView.setVisibility(View.VISIBLE);
            }

            View searchTab = MainActivity.this.findViewById(R.id.tab_search);
            TextView counterSearchView = (TextView) searchTab.findViewById(R.id.counter);
            if (requestCounter == 0) {
                counterSearchView.setVisibility(View.GONE);
            } else {
                counterSearchView.setText(requestCounter > 9 ? "9+" : String.valueOf(requestCounter));
                counterSearchView.setVisibility(View.VISIBLE);
            }

        }
    };

    private void checkForAttachError() {
        if (mService != null) {
            View attachErrorView = findViewById(R.id.attachError);
            if (mService.isError()) {
                attachErrorView.setVisibility(View.VISIBLE);
            } else {
                attachErrorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        MarketingUtils.checkVersionAndPromo(this, true, null);
        initBottomPanelButton(TAB_MESSAGES, R.id.tab_messages, R.drawable.tab_ic_messages, R.string.messages);
        initBottomPanelButton(TAB_FRIENDS, R.id.tab_friends, R.drawable.tab_ic_friends, R.string.contacts);
        initBottomPanelButton(TAB_SEARCH, R.id.tab_search, R.drawable.tab_ic_search, R.string.search);
        initBottomPanelButton(TAB_SETTINGS, R.id.tab_settings, R.drawable.tab_ic_settings, R.string.settings);

        if (getIntent() != null
                && "by.eltafen.android.vktalk.SEARCH_USER".equals(getIntent().getAction())) {
            onClick(this.findViewById(R.id.tab_search));
        } else if (savedInstanceState != null && savedInstanceState.getString(CURRENT_TAB) != null) {
            onClick(getWindow().getDecorView().findViewWithTag(savedInstanceState.getString(CURRENT_TAB)));
        } else {
            onTabChanged(TAB_MESSAGES, false);
        }
        registerReceiver(mCounterReceiver, mCounterFilter);
        MarketingUtils.rateAndComment(this);

        Intent serviceIntent = new Intent(MainActivity.this, UploadService.class);
        bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        View attachErrorView =findViewById(R.id.attachError);
        attachErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UploadsViewerActivity.class));
            }
        });
    }

    private void initBottomPanelButton(String tag, int buttonId, int iconResource, int labelResource) {
        View button = findViewById(buttonId);
        button.setTag(tag);
        if (currentSelectedView == null) {
            currentSelectedView = button;
            currentSelectedView.setSelected(true);
            currentTag = tag;
        }
        ((ImageView)button.findViewById(R.id.icon)).setImageResource(iconResource);
        ((TextView)button.findViewById(R.id.label)).setText(labelResource);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackgroundResource(R.drawable.tab_item_bg);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (currentSelectedView != null) {
            currentSelectedView.setSelected(false);
        }
        currentSelectedView = v;
        currentSelectedView.setSelected(true);
        onTabChanged(currentSelectedView.getTag().toString());
    }

    private void onTabChanged(String tag) {
       this.onTabChanged(tag, true);
    }
    private void onTabChanged(String tag, boolean isAnimate) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment == currentFragment) {
            return;
        }
        currentTag = tag;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isAnimate) {
            ft.setCustomAnimations(R.anim.pull_in_from_right, R.anim.push_out_to_right);
        }
        for (String otherTag : TAGS) {
            if (!otherTag.equals(tag)) {
                Fragment otherFragment = getSupportFragmentManager().findFragmentByTag(otherTag);
                if (otherFragment != null) {
                    ft.hide(otherFragment);
                }
            }
        }
        currentFragment = fragment;
        if (currentFragment == null) {
            if (TAB_MESSAGES.equals(tag))  {
                currentFragment = new DialogsFragment();
            } else if (TAB_FRIENDS.equals(tag)) {
                currentFragment = new ContactsPagerFragment();
            } else if (TAB_SEARCH.equals(tag)) {
                currentFragment = new SearchFragment();
            } else if (TAB_SETTINGS.equals(tag)) {
                currentFragment = new SettingsFragment();
            }
            ft.add(R.id.fragmentContainer, currentFragment, tag);
        }  else {
            ft.show(currentFragment);
        }
        Log.xd(this, "" + ft.commit());
    }

    @Override
    public void onNewMessage(Message message) {
        if (message.getChatId() == null) {
            message.getUid();
            //TODO UPDATE VIEW FOR DIALOG WITH USER ID
        }
    }

    public void onAddToFriend(View view) {
        if (currentFragment != null && currentFragment instanceof SearchFragment) {
            ((SearchFragment)currentFragment).onAddToFriend(view);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(CURRENT_TAB, currentTag);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LongPollController.getInstance().unlisten(this);
        unregisterReceiver(mCounterReceiver);
        unbindService(mConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LongPollController.getInstance().listen(this);
        checkForAttachError();
    }

    public void onComposeMessage(View view) {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        startActivityForResult(intent, REQUEST_CODE_COMPOSE_MESSAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_COMPOSE_MESSAGE && resultCode == RESULT_OK) {
            Dialog dialog = data.getParcelableExtra(ComposeMessageActivity.INTENT_RESULT);
            DialogsFragment dialogsFragment = (DialogsFragment)getSupportFragmentManager().findFragmentByTag(TAB_MESSAGES);
            dialogsFragment.handleNewDialog(dialog);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean tryPost = false;

    public void onPostMessage(View view) {
        DialogBuilder.input(this, getString(R.string.status_title), getString(R.string.status_hint), null, getString(R.string.status_post), false, new ISuccess<String>() {
            @Override
            public void success(String message) {
                MainActivity.this.tryPost = true;
                VkClient.getInstance().postToWall(message, MainActivity.this, new ISuccess<JSONObject>() {
                    @Override
                    public void success(JSONObject object) {
                        tryPost = false;
                        Toast.makeText(MainActivity.this, R.string.status_posted, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean isNewFeatureCall() {
        return tryPost;
    }
}
