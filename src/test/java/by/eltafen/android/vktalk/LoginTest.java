/*
 * Walks the sign-in flows screen by screen under Robolectric. Each test builds the next activity
 * itself from the intent the previous screen started and hands results back with receiveResult.
 * The outcome is confirmed by asking the server which user the saved token belongs to. The helpers
 * pop started activities and services from the application's shadow queues, so each call consumes
 * what it checks. assertSignedOut gathers the checks shared by the two sign-out tests and returns
 * the login intent so a test can continue from there.
 */
package by.eltafen.android.vktalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static by.eltafen.android.vktalk.StandIn.get;
import static by.eltafen.android.vktalk.StandIn.serverLog;
import static by.eltafen.android.vktalk.StandIn.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.PreferenceHelper;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vk.contacts.content.bo.Dialog;
import by.eltafen.android.vktalk.receivers.C2DMReceiver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in against the VK API stand-in: log in (a wrong password, the captcha), sign up,
 * log in through VK's page, and sign out from the settings tab or on a token the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The application whose shadow holds the queues of started activities and services that the
     * helpers read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent of the activity started last, which must be of the given class. */
    private Intent started(Class<?> type) {
        // Pops the next started intent, so two calls in a row check two different starts. If
        // nothing was started, the null intent fails with a NullPointerException instead of an
        // assertion.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Runs the activity through setup and returns only the instance, dropping the controller, so
     * activities built this way are not taken through destroy here.
     */
    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result to the one that started it, as the system does. */
    private static void back(Activity parent, Intent intent, Activity child) {
        // The child must already be finishing. Its result code and data then go to the parent's
        // onActivityResult together with the request intent.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static int icon(Activity activity, int id) {
        // Identifies the ImageView's drawable by the resource id it was created from, so status
        // icons compare as R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the phone check run a second after typing, and waits for its icon. */
    private static void checkPhone(SignUpActivity signUp) throws Exception {
        // The icon starts hidden. Moving the looper clock on one second fires the delayed check,
        // and the wait then covers the server's answer.
        assertEquals(View.INVISIBLE, signUp.findViewById(R.id.statusPhoneIcon).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> signUp.findViewById(R.id.statusPhoneIcon).getVisibility() == View.VISIBLE);
    }

    /** True when a service with this action was started (C2DM's REGISTER and UNREGISTER). */
    private boolean startedService(String action) {
        // Drains the started-service queue until the action is found or the queue runs out.
        // Services started before the one sought are consumed, so a second call cannot see them
        // again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The user the token belongs to, asked of the server. */
    private static JSONObject me() throws Exception {
        // users.get with only a token answers a one-element response array holding the token's own
        // user.
        return get("https://api.vk.com/method/users.get?access_token=" + VkOAuthHelper.getAccessToken()).getJSONArray("response").getJSONObject(0);
    }

    /**
     * After a sign-out: no token, settings and cache cleared, updates and push stopped, the login
     * screen back (its intent is returned).
     */
    private Intent assertSignedOut() throws Exception {
        // Sound must be back on, although both sign-out tests turn it off first. The cached
        // dialogs must be gone, C2DM unregistration must have started, and no alarm may remain.
        assertNull(VkOAuthHelper.getAccessToken());
        assertTrue(PreferenceHelper.isSound());
        assertNull(ModelCacheManager.get(app).getModelList(Dialog.MODEL_CREATOR));
        assertTrue(startedService("com.google.android.c2dm.intent.UNREGISTER"));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // The sign-out must start StartActivity, and building it must in turn start LoginActivity.
        build(StartActivity.class, started(StartActivity.class));
        return started(LoginActivity.class);
    }

    @Test
    public void logIn() throws Exception {
        StandIn.freshProcess();
        StartActivity start = build(StartActivity.class, new Intent(app, StartActivity.class));
        Intent loginIntent = started(LoginActivity.class);
        LoginActivity login = build(LoginActivity.class, loginIntent);
        View button = login.findViewById(R.id.loginButton);
        // A wrong password comes first. The wait for the button to be visible again marks the end
        // of the failed attempt, whose toast must be invalid_client.
        type(login, R.id.login, "+375291234567");
        type(login, R.id.password, "wrong");
        button.performClick();
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.invalid_client), ShadowToast.getTextOfLatestToast());

        // This account's login is answered with a captcha dialog. Its ImageView must receive a
        // bitmap 130 pixels wide before the code is typed and confirmed.
        type(login, R.id.login, "pavel@example.com");
        type(login, R.id.password, "secret3");
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = (ImageView) captcha.findViewById(R.id.captha);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(130, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ((EditText) captcha.findViewById(R.id.editText)).setText("k7x2q");
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        // uid 3 from users.get proves the saved token belongs to the account just used. The
        // REGISTER start shows that push registration began on login.
        assertEquals(3, me().getInt("uid"));
        assertTrue(startedService("com.google.android.c2dm.intent.REGISTER"));

        // The login result goes back to StartActivity, which must then start MainActivity. That
        // screen is built after binding the upload service and must open on the messages tab with
        // its fragment visible.
        back(start, loginIntent, login);
        StandIn.bindUploadService();
        MainActivity main = build(MainActivity.class, started(MainActivity.class));
        assertTrue(main.findViewById(R.id.tab_messages).isSelected());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MESSAGES).isVisible());
    }

    @Test
    public void signUp() throws Exception {
        StandIn.freshProcess();
        LoginActivity login = build(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((ViewGroup) login.findViewById(R.id.registerContainer)).getChildAt(0).performClick();
        Intent signUpIntent = started(SignUpActivity.class);
        SignUpActivity signUp = build(SignUpActivity.class, signUpIntent);
        // This number must be refused as already used, with ic_error and the phone_already_used
        // toast.
        type(signUp, R.id.phoneNumber, "+375291234567");
        checkPhone(signUp);
        assertEquals(R.drawable.ic_error, icon(signUp, R.id.statusPhoneIcon));
        assertEquals(signUp.getString(R.string.phone_already_used), ShadowToast.getTextOfLatestToast());
        // The number is 1000000 plus nanoTime modulo 9000000, always seven digits for a
        // non-negative time. For example, a remainder of 345 gives +375441000345.
        String phone = "+37544" + (1000000 + System.nanoTime() % 9000000);
        type(signUp, R.id.phoneNumber, phone);
        checkPhone(signUp);
        assertEquals(R.drawable.ic_ok, icon(signUp, R.id.statusPhoneIcon));

        // Counts the pieces the server log splits into at the sign-up path. The first click, with
        // both names empty, must mark both with ic_error and keep the button visible. The later
        // count of exactly one more call shows that this click sent nothing.
        int signups = serverLog().split("/method/auth.signup").length;
        View register = signUp.findViewById(R.id.registerButton);
        register.performClick();
        assertEquals(R.drawable.ic_error, icon(signUp, R.id.statusFirstNameIcon));
        assertEquals(R.drawable.ic_error, icon(signUp, R.id.statusLastNameIcon));
        assertEquals(View.VISIBLE, register.getVisibility());
        type(signUp, R.id.firstName, "Maria");
        type(signUp, R.id.lastName, "Novak");
        register.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(signups + 1, serverLog().split("/method/auth.signup").length);
        // The confirmation code is read from the log line "SMS <phone> <digits>". Pattern.quote
        // keeps the plus sign of the number literal.
        Matcher code = Pattern.compile("SMS " + Pattern.quote(phone) + " (\\d+)").matcher(serverLog());
        assertTrue(code.find());
        AlertDialog sms = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) sms.findViewById(R.id.editText)).setText(code.group(1));
        sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the dialog's button runs before the started
        // PasswordActivity is looked for.
        shadowOf(Looper.getMainLooper()).idle();

        Intent passwordIntent = started(PasswordActivity.class);
        PasswordActivity password = build(PasswordActivity.class, passwordIntent);
        // Each pair must fail with its own toast, in order. Both empty gives password_is_empty, a
        // five-character pair gives password_is_6, and a mismatched pair gives
        // password_is_not_equals. The screen must stay open after all three.
        String[][] wrong = {{"", ""}, {"abc12", "abc12"}, {"secret77", "secret78"}};
        int[] texts = {R.string.password_is_empty, R.string.password_is_6, R.string.password_is_not_equals};
        for (int i = 0; i < texts.length; i++) {
            type(password, R.id.firstPassword, wrong[i][0]);
            type(password, R.id.secondPassword, wrong[i][1]);
            password.findViewById(R.id.registerButton).performClick();
            assertEquals(password.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(password.isFinishing());
        // The accepted password contains &, = and %, and it must come back unchanged in the login
        // screen's password field.
        type(password, R.id.firstPassword, "p&ss=50%off");
        type(password, R.id.secondPassword, "p&ss=50%off");
        password.findViewById(R.id.registerButton).performClick();
        back(signUp, passwordIntent, password);
        waitFor(signUp::isFinishing);

        // The sign-up result fills the login fields with the new phone and password. The login
        // screen then logs in by itself and finishes with RESULT_OK as the new account named
        // Maria.
        back(login, signUpIntent, signUp);
        assertEquals(phone, ((EditText) login.findViewById(R.id.login)).getText().toString());
        assertEquals("p&ss=50%off", ((EditText) login.findViewById(R.id.password)).getText().toString());
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Maria", me().getString("first_name"));
    }

    @Test
    public void logInThroughVkPage() throws Exception {
        StandIn.freshProcess();
        VkLoginActivity activity = build(VkLoginActivity.class, new Intent(app, VkLoginActivity.class));
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The WebView must first load AUTORIZATION_URL, and onPageFinished for that same URL must
        // not finish the activity.
        assertEquals(VkLoginActivity.AUTORIZATION_URL, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, VkLoginActivity.AUTORIZATION_URL);
        assertFalse(activity.isFinishing());

        // The user sends the page's form; the stand-in redirects to blank.html with the token, a
        // redirect that the WebView offers to shouldOverrideUrlLoading. Page and token go over TLS.
        Uri page = Uri.parse(VkLoginActivity.AUTORIZATION_URL);
        // The form is posted to the authorization URL with its query removed, passing on the
        // redirect_uri the query held. Redirects are not followed, so the Location header stays
        // readable.
        HttpURLConnection form = (HttpURLConnection) new URL(page.buildUpon().clearQuery().build().toString()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("redirect_uri=" + page.getQueryParameter("redirect_uri") + "&email=anna%40example.com&pass=secret2").getBytes("UTF-8"));
        String redirect = form.getHeaderField("Location");
        assertTrue(form instanceof HttpsURLConnection && redirect.startsWith("https:"));
        // A true answer means the activity takes the redirect itself. It must then finish with
        // RESULT_OK, and users.get must report uid 2 for the saved token.
        assertTrue(client.shouldOverrideUrlLoading(webView, redirect));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, me().getInt("uid"));
    }

    @Test
    public void signOutInSettings() throws Exception {
        StandIn.login();
        // A REGISTRATION broadcast with a unique id makes C2DMReceiver report registered, and
        // sound is turned off, so assertSignedOut can see both undone.
        app.sendBroadcast(new Intent(C2DMReceiver.REGISTRATION).putExtra("registration_id", "reg" + System.nanoTime()));
        waitFor(C2DMReceiver::isRegistered);
        PreferenceHelper.setSound(false);
        StandIn.bindUploadService();
        MainActivity main = build(MainActivity.class, new Intent(app, MainActivity.class));
        // The exit button is pressed only after the signed-in user has been loaded.
        waitFor(() -> VkOAuthHelper.getUserItem() != null);
        main.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.settingsExit).performClick();
        waitFor(main::isFinishing);
        LoginActivity login = build(LoginActivity.class, assertSignedOut());

        // Logging in again, without a restart, brings the updates back.
        type(login, R.id.login, "anna@example.com");
        type(login, R.id.password, "secret2");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        // The next scheduled alarm must start SendReceiverService, although assertSignedOut
        // required the alarm list to be empty just before.
        ScheduledAlarm update = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(SendReceiverService.class.getName(), shadowOf(update.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusedTokenSignsOut() throws Exception {
        StandIn.login();
        app.sendBroadcast(new Intent(C2DMReceiver.REGISTRATION).putExtra("registration_id", "reg" + System.nanoTime()));
        waitFor(C2DMReceiver::isRegistered);
        PreferenceHelper.setSound(false);
        // After the same registration and sound setup, the saved token is replaced by a string
        // made only here for user 1, which no login issued.
        VkOAuthHelper.saveCredentials("refused" + System.nanoTime(), 1L);
        StandIn.bindUploadService();
        build(MainActivity.class, new Intent(app, MainActivity.class));
        // Waiting for any started activity gives MainActivity time to react. assertSignedOut then
        // requires that activity to be StartActivity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertSignedOut();
    }
}
