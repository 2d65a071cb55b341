/*
 * Signs a user in by sending the typed login and password as a password-grant request to the VK
 * OAuth token endpoint. On success it stores the returned access token and user id, registers for
 * push messages, schedules update checks and finishes with RESULT_OK. When the authorization error
 * reports need_captcha, a dialog shows the captcha image, and its OK button repeats the login with
 * the captcha sid and answer appended. Sign-up runs as a separate activity whose result fills in
 * phone and password and logs in straight away. onCreate also plays a staged intro in which the
 * logo slides up, then the inputs fade in and the buttons follow.
 */
package by.eltafen.android.vktalk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.HttpClient;
import by.eltafen.android.common.http.exception.InternetConnectionException;
import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;
import by.eltafen.android.common.ui.DialogBuilder;
import by.eltafen.android.common.ui.UiUtil;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.ContactUserItem;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vk.contacts.content.bo.Message;
import by.eltafen.android.vk.contacts.content.bo.NotifyMessage;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vktalk.receivers.UpdateReceiver;
import by.eltafen.android.vktalk.utils.C2DMUtils;

import com.google.android.imageloader.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends XActivity {

    private static final String SCOPE = "messages,offline,friends,audio,video,notifications,photos,docs,wall";
    /**
     * Format template: %1$s is the username and %2$s the password, both URL-encoded by
     * onLoginClick before formatting.
     */
    public static final String URL = "https://api.vk.com/oauth/token?grant_type=password&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&scope=messages,offline,friends,audio,video,notifications,photos,docs,wall&username=%1$s&password=%2$s";
    /**
     * The same request plus %3$s for the captcha sid and %4$s for the user's captcha answer.
     */
    public static final String URL_CAPTHA = "https://api.vk.com/oauth/token?grant_type=password&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&scope=messages,offline,friends,audio,video,notifications,photos,docs,wall&username=%1$s&password=%2$s&captcha_sid=%3$s&captcha_key=%4$s";

    private EditText mLogin;
    private EditText mPassword;
    /**
     * Created only when a captcha dialog is shown; until then it is null and the plain URL is
     * used.
     */
    private EditText captchaEditText;
    /**
     * The button that started the last login; it is hidden during the request and shown again on
     * an authorization error.
     */
    private View mLoginButton;

    /**
     * Sid from the latest need_captcha response; it stays set for the rest of this activity, so
     * later attempts use the captcha template.
     */
    private String captchaSid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mLogin = (EditText) findViewById(R.id.login);
        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // && binds tighter than ||, so the test reads: a key event is present and the
                // action is search, done or an Enter key-down; with a null key event nothing is
                // handled.
                if (keyEvent != null && (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_DONE || keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onLoginClick(findViewById(R.id.loginButton));
                    handled = true;
                }
                return handled;
            }
        });
        final Animation fadeAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        final Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.pull_in_with_yscale);
        fadeAnimation.setDuration(500);
        // Starting the fade on the inputs is what reveals the login button container and starts
        // its scale animation, so the two begin together.
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                final View loginButtonContainer = findViewById(R.id.loginButtonContainer);
                loginButtonContainer.setVisibility(View.VISIBLE);
                loginButtonContainer.startAnimation(scaleAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        final Animation pullFromBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.pull_in_from_bottom);
        pullFromBottomAnimation.setDuration(800);

        final View logoView = findViewById(R.id.logo);
        final View inputContainer = findViewById(R.id.inputContainer);
        final View registerContainer = findViewById(R.id.registerContainer);
        // Delayed 300 ms so layout has run and logoView.getTop() holds a real position.
        logoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Moves the logo up so that its top ends 35dp below the parent's top; for example,
                // with getTop() at 400 and getDp(..., 35) returning 70, the shift is -330.
                Animation animation = new TranslateAnimation(0,
                        0, 0, -(logoView.getTop() - UiUtil.getDp(LoginActivity.this, 35)));
                animation.setDuration(700);
                animation.setInterpolator(LoginActivity.this, android.R.anim.linear_interpolator);
                // fillAfter keeps the logo drawn at its end position, since a view animation does
                // not move the view itself.
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputContainer.getLayoutParams();
                        layoutParams.topMargin = UiUtil.getDp(LoginActivity.this, 90);
                        inputContainer.setVisibility(View.VISIBLE);
                        registerContainer.setVisibility(View.VISIBLE);
                        inputContainer.startAnimation(fadeAnimation);
                        registerContainer.startAnimation(pullFromBottomAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                logoView.startAnimation(animation);
            }
        }, 300);
    }

    /**
     * Request code 0 is what onActivityResult checks to pick up the new account.
     */
    public void onSignUpClick(View view) {
        startActivityForResult(new Intent(this, SignUpActivity.class), 0);
    }

    public void onLoginClick(View view) {
        mLoginButton = view;
        // Hidden so it can't be pressed again while the request runs; onVkAuthorizationError shows
        // it again.
        view.setVisibility(View.INVISIBLE);
        executeTask(new AbstractTaskCreator() {
            @Override
            public CommonAsynkTask create() {
                String login = mLogin.getText().toString();
                try {
                    // If encoding fails, the raw text is used as it is.
                    login = URLEncoder.encode(login, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                String password = mPassword.getText().toString();
                try {
                    password = URLEncoder.encode(password, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                String url;
                // The captcha template is chosen only after a need_captcha error has created the
                // field and set the sid.
                if (captchaEditText != null && captchaSid != null) {
                    String capthaText = captchaEditText.getText().toString();
                    try {
                        capthaText = URLEncoder.encode(capthaText, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    url = String.format(URL_CAPTHA, login, password, captchaSid, capthaText);
                } else {
                    url = String.format(URL, login, password);
                }
                return new JsonObjectHttpAsynkTask(url, true, true, LoginActivity.this) {

                    @Override
                    public JSONObject load(HttpClient httpClient) throws InternetConnectionException {
                        // Cached users, contacts, dialogs, notifications and messages are cleared
                        // before the token request is sent, so nothing from an earlier account is
                        // left.
                        ModelCacheManager.get(LoginActivity.this).clearData(UserItem.MODEL_CREATOR, ContactUserItem.MODEL_CREATOR,
                                Dialog.MODEL_CREATOR, NotifyMessage.MODEL_CREATOR, Message.MODEL_CREATOR);
                        return super.load(httpClient);
                    }

                    @Override
                    public void success(JSONObject jsonObject) {
                        try {
                            // A response missing access_token or user_id throws JSONException,
                            // which shows the unknown-error dialog instead of finishing.
                            VkOAuthHelper.saveCredentials(jsonObject.getString("access_token"), jsonObject.getLong("user_id"));
                            C2DMUtils.register();
                            UpdateReceiver.schedule();
                            setResult(RESULT_OK);
                            finish();
                        } catch (JSONException e) {
                            DialogBuilder.simple(LoginActivity.this, getString(R.string.unknown_error), null);
                        }
                    }
                };
            }
        });
    }

    /**
     * Reads the failed response body as JSON; a body that is not JSON, or that has no error field,
     * goes to the inherited handling.
     */
    @Override
    public void onVkAuthorizationError(String entity) {
        if (mLoginButton != null) {
            mLoginButton.setVisibility(View.VISIBLE);
        }
        try {
            final JSONObject jsonObject = new JSONObject(entity);
            String error = jsonObject.getString("error");
            if (error.equals("need_captcha")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = View.inflate(this, R.layout.captcha_layout, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.captha);
                captchaEditText = (EditText) view.findViewById(R.id.editText);
                captchaSid = jsonObject.getString("captcha_sid");
                // The captcha image URL comes from the same response, and no load callback is
                // needed.
                ImageLoader.get(this).bind(imageView, jsonObject.getString("captcha_img"), null);
                builder.setView(view);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retries the login; captchaEditText and captchaSid are now set, so the
                        // captcha URL is built.
                        onLoginClick(findViewById(R.id.loginButton));
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Exceptions from showing the dialog, for example when the window is no longer
                // valid, are swallowed so this error path does not crash the activity.
                try {
                    builder.create().show();
                } catch (Exception e) {
                }
            } else {
                // Any other error code is mapped to a message through StringUtil and shown as a
                // toast.
                Toast.makeText(this, StringUtil.getStringResource(error), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            super.onVkAuthorizationError(entity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the sign-up started with request code 0 is handled here;
        // other results go to the superclass.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String password = data.getStringExtra("password");
            String phone = data.getStringExtra(SignUpActivity.PHONE);
            // The phone number serves as the login, and the login starts at once without further
            // input.
            mLogin.setText(phone);
            mPassword.setText(password);
            onLoginClick(findViewById(R.id.loginButton));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
