/*
 * Collects a new password twice, marks each field with an error or OK icon while the user types,
 * and returns the password to the calling activity. The register button, or the keyboard's done,
 * search or Enter action, runs onRegisterClick. It checks that the encoded first password is not
 * empty, has at least 6 characters and equals the encoded second one. On success that value goes
 * into the result intent under INTENT_KEY_PASSWORD with RESULT_OK and the activity finishes. On
 * failure the matching icon turns to error and a toast gives the reason.
 */
package by.eltafen.android.vktalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vktalk.vk.VkClient;

public class PasswordActivity extends XActivity {

    public static final String INTENT_KEY_PASSWORD = "password";

    public static final int REQUEST_CODE = 20;

    /**
     * Positional format arguments: %1$s is the phone, %2$s the first name, %3$s the last name.
     */
    public static final String URL = VkClient.HOST + "auth.signup?phone=%1$s&first_name=%2$s&last_name=%3$s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&test_mode=1";

    /**
     * %1$s is the phone number.
     */
    public static final String CHECK_PHONE_URL = VkClient.HOST + "auth.checkPhone?phone=%1$s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

    /**
     * %1$s is the phone number and %2$s the confirmation code.
     */
    public static final String CONFIRM_URL = VkClient.HOST + "auth.confirm?phone=%1$s&code=%2$s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&test_mode=1";

    private EditText mFirstPasswordEdit;
    private EditText mSecondPasswordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right; onPause plays the reverse slide when the activity leaves.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        setContentView(R.layout.password);
        mFirstPasswordEdit = (EditText) findViewById(R.id.firstPassword);
        mFirstPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString();
                // Both the empty case and the short case show the error icon, e.g. "abc" gives an
                // error and "abcdef" gives OK.
                if (StringUtil.isEmpty(password)) {
                    showErrorIcon(R.id.statusFirstPasswordIcon);
                } else if (password.length() < 6) {
                    showErrorIcon(R.id.statusFirstPasswordIcon);
                } else {
                    showSuccessIcon(R.id.statusFirstPasswordIcon);
                }
            }
        });
        mSecondPasswordEdit = (EditText) findViewById(R.id.secondPassword);
        mSecondPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The second field shows success only when its text is at least 6 characters and
                // equals the first field. The icon is re-evaluated only when this field is edited.
                String secondPassword = s.toString();
                if (StringUtil.isEmpty(secondPassword)) {
                    showErrorIcon(R.id.statusSecondPasswordIcon);
                } else if (secondPassword.length() >= 6 && secondPassword.equals(mFirstPasswordEdit.getText().toString())) {
                    showSuccessIcon(R.id.statusSecondPasswordIcon);
                } else {
                    showErrorIcon(R.id.statusSecondPasswordIcon);
                }
            }
        });
        mSecondPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // For IME actions the key event may be null, so it is checked before reading it;
                // returning false for other actions keeps the keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // onRegisterClick ignores its view argument, so the button lookup only
                    // satisfies the signature.
                    onRegisterClick(findViewById(R.id.registerButton));
                    handled = true;
                }
                return handled;
            }
        });
    }


    @Override
    public void onAbBackClick(View view) {
        finish();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        super.onPause();
    }

    public void onRegisterClick(View view) {
        // The length and equality checks here run on the encoded values, while the text watchers
        // check the raw field text.
        String firstPassword = StringUtil.encode(mFirstPasswordEdit.getText().toString());
        if (StringUtil.isEmpty(firstPassword)) {
            showErrorIcon(R.id.statusFirstPasswordIcon);
            Toast.makeText(this, R.string.password_is_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (firstPassword.length() < 6) {
            showErrorIcon(R.id.statusFirstPasswordIcon);
            Toast.makeText(this, R.string.password_is_6, Toast.LENGTH_SHORT).show();
            return;
        }
        String secondPassword = StringUtil.encode(mSecondPasswordEdit.getText().toString());
        if (!firstPassword.equals(secondPassword)) {
            showErrorIcon(R.id.statusSecondPasswordIcon);
            Toast.makeText(this, R.string.password_is_not_equals, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(INTENT_KEY_PASSWORD, firstPassword);
        // The result must be set before finish so that the caller's onActivityResult receives it.
        setResult(Activity.RESULT_OK, intent);

        finish();
    }


    /**
     * holderId must name an ImageView in the password layout, or the cast or the call on it fails.
     */
    public void showErrorIcon(int holderId) {
        ImageView imageView = (ImageView) findViewById(holderId);
        imageView.setImageResource(R.drawable.ic_error);
        imageView.setVisibility(View.VISIBLE);
    }

    public void showSuccessIcon(int holderId) {
        ImageView imageView = (ImageView) findViewById(holderId);
        imageView.setImageResource(R.drawable.ic_ok);
        imageView.setVisibility(View.VISIBLE);
    }

}
