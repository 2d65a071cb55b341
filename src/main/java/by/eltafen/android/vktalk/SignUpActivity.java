/*
 * Registers a new account by phone number in steps. The phone field is checked with the server one
 * second after typing stops, and each field shows an ok or error icon. onRegisterClick sends the
 * signup request, and a reply with a sid opens the SMS code dialog in inputSid. The dialog's OK
 * either asks PasswordActivity for a password (request 20) or goes straight to register, which
 * confirms the code and password. A confirmed account finishes with RESULT_OK, carrying the
 * password and the phone as typed.
 */
package by.eltafen.android.vktalk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import by.eltafen.android.common.http.task.AbstractTaskCreator;
import by.eltafen.android.common.http.task.CommonAsynkTask;
import by.eltafen.android.common.http.task.JsonObjectHttpAsynkTask;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.VkErrorHandler;
import by.eltafen.android.vktalk.vk.VkClient;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends XActivity {
	
	/**
	 * Result extra key for the phone number exactly as typed, not URL-encoded.
	 */
	public static final String PHONE = "phone";
	
	/**
	 * Positional format templates for signup, phone check and confirm. Callers URL-encode every
	 * value before formatting, except the password in CONFIRM_URL, which goes in as stored.
	 */
	public static final String URL = VkClient.HOST + "auth.signup?phone=%1$s&first_name=%2$s&last_name=%3$s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
	public static final String CHECK_PHONE_URL = VkClient.HOST + "auth.checkPhone?phone=%1$s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
	public static final String CONFIRM_URL = VkClient.HOST + "auth.confirm?phone=%1$s&code=%2$s&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&password=%3$s";
	
	private EditText mPhoneNumberEdit;
	private EditText mFirstNameEdit;
	private EditText mLastNameEdit;
	
	/**
	 * Encoded phone from the last non-empty edit, used by the check and confirm requests.
	 */
	private String phoneValue;
	/**
	 * Raw text of that same edit, returned to the caller on success.
	 */
	private String undecodedPhoneValue;
	/**
	 * The SMS code comes from the dialog and the password from PasswordActivity; once password is
	 * set, later codes skip PasswordActivity.
	 */
	private String code;
	private String password;

	/**
	 * Created with the activity on the main thread, so the phone check posted to it runs on that
	 * thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Phone check run after the debounce delay. It reads phoneValue when it runs, so it checks the
	 * latest non-empty edit.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if (!StringUtil.isEmpty(phoneValue)) {
				findViewById(R.id.checkPhoneLoading).setVisibility(View.VISIBLE);
				executeTask(new AbstractTaskCreator() {
					
					@Override
					public CommonAsynkTask create() {
						String url = String.format(CHECK_PHONE_URL, phoneValue);
						return new JsonObjectHttpAsynkTask(url, false, false, SignUpActivity.this) {
							
							@Override
							public void success(JSONObject jsonObject) {
								Log.xd(SignUpActivity.this, jsonObject);
								if (VkErrorHandler.isError(jsonObject)) {
									VkErrorHandler.handleSignUpError(SignUpActivity.this, jsonObject, new Runnable() {
										
										@Override
										public void run() {
											showErrorIcon(R.id.statusPhoneIcon);
										}
									});
								} else {
									try {
										// Only a response of 1 earns the ok icon and any other
										// value shows the error icon; a missing field leaves the
										// icon as it was.
										if (jsonObject.getInt("response") == 1) {
											showSuccessIcon(R.id.statusPhoneIcon);
										} else {
											showErrorIcon(R.id.statusPhoneIcon);
										}
									} catch (JSONException e) {
									}
								}
								// Hides the spinner after every reply, error or not.
								findViewById(R.id.checkPhoneLoading).setVisibility(View.GONE);
							}
						};
					}
				});
			}
		}
	};

	/**
	 * Kept from onRegisterClick so later callbacks and the code dialog can show it again.
	 */
	private View registerButton;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
		setContentView(R.layout.sign_up);
		mPhoneNumberEdit = (EditText) findViewById(R.id.phoneNumber);
		mPhoneNumberEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				if (StringUtil.isEmpty(value)) {
					// An empty field gets the error icon and schedules no new check.
					showErrorIcon(R.id.statusPhoneIcon);
				} else {
					findViewById(R.id.statusPhoneIcon).setVisibility(View.INVISIBLE);
					phoneValue = StringUtil.encode(value);
					undecodedPhoneValue = value;
					// Restarting the timer on each edit debounces the check: typing "12345"
					// quickly sends one request, for "12345", one second after the last key.
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 1000);
				}
			}
		});
		
		mFirstNameEdit = (EditText) findViewById(R.id.firstName);
		mFirstNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				if (StringUtil.isEmpty(value)) {
					showErrorIcon(R.id.statusFirstNameIcon);
				} else {
					showSuccessIcon(R.id.statusFirstNameIcon);
				}
			}
		});
		
		mLastNameEdit = (EditText) findViewById(R.id.lastName);
		mLastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isHandled = false;
				// && binds tighter than ||, so Enter counts only as a key-down event. IME actions
				// can arrive with a null event, which the null check guards.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH
			            || actionId == EditorInfo.IME_ACTION_DONE
			            || event != null
			            && event.getAction() == KeyEvent.ACTION_DOWN
			            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Passes the button itself, since onRegisterClick stores and hides the view it
					// gets.
					onRegisterClick(findViewById(R.id.registerButton));
					isHandled = true;
				}
				return isHandled;
			}
		});
		mLastNameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				if (StringUtil.isEmpty(value)) {
					showErrorIcon(R.id.statusLastNameIcon);
				} else {
					showSuccessIcon(R.id.statusLastNameIcon);
				}
			}
		});
	}
	
	@Override
	public void onAbBackClick(View view) {
		finish();
	}
	
	/**
	 * Set just before finishing with a result, so that onPause then skips the slide-back
	 * animation.
	 */
	private boolean isSetResult = false;
	@Override
	protected void onPause() {
		if (!isSetResult) {
			overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
		}
		super.onPause();
	}

	public void onRegisterClick(View view) {
		registerButton = view;
		boolean isValid = true;
		// All three fields are checked without stopping early, so each empty one gets its own
		// error icon.
		final String phone = StringUtil.encode(mPhoneNumberEdit.getText().toString());
		if (StringUtil.isEmpty(phone)) {
			showErrorIcon(R.id.statusPhoneIcon);
			isValid = false;
		}
		final String firstName = StringUtil.encode(mFirstNameEdit.getText().toString());
		if (StringUtil.isEmpty(firstName)) {
			showErrorIcon(R.id.statusFirstNameIcon);
			isValid = false;
		}
		final String lastName = StringUtil.encode(mLastNameEdit.getText().toString());
		if (StringUtil.isEmpty(lastName)) {
			showErrorIcon(R.id.statusLastNameIcon);
			isValid = false;
		}
		
		if (isValid) {
			// Stays hidden until the error callback, a reply without sid or the SMS dialog's dismissal
			// shows it again.
			registerButton.setVisibility(View.INVISIBLE);
			executeTask(new AbstractTaskCreator() {
				
				@Override
				public CommonAsynkTask create() {
					// Built inside create() from the encoded values captured above.
					String url = String.format(URL, phone, firstName, lastName);
					return new JsonObjectHttpAsynkTask(url, true, true, SignUpActivity.this) {
						
						@Override
						public void success(JSONObject jsonObject) {
							Log.xd(SignUpActivity.this, jsonObject);
							if (VkErrorHandler.isError(jsonObject)) {
								VkErrorHandler.handleSignUpError(SignUpActivity.this, jsonObject, new Runnable() {
									
									@Override
									public void run() {
										showErrorIcon(R.id.statusPhoneIcon);
										registerButton.setVisibility(View.VISIBLE);
									}
								});
							} else {
								try {
									// throws if the response carries no sid
									jsonObject.getJSONObject("response").getString("sid");
									// The sid value itself is not kept; only its presence matters.
									inputSid();
								} catch (JSONException e) {
									Toast.makeText(SignUpActivity.this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
									registerButton.setVisibility(View.VISIBLE);
								}
							}
						}
					};
				}
			});
		}
	}
	
	public void showErrorIcon(int id) {
		ImageView imageView = (ImageView) findViewById(id);
		imageView.setImageResource(R.drawable.ic_error);
		imageView.setVisibility(View.VISIBLE);
	}
	
	public void showSuccessIcon(int id) {
		ImageView imageView = (ImageView) findViewById(id);
		imageView.setImageResource(R.drawable.ic_ok);
		imageView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 20 is the request code inputSid uses for PasswordActivity. Any other or cancelled result
		// goes to the superclass, leaving code set but no password.
		if (requestCode == 20 && resultCode == RESULT_OK) {
			password = data.getStringExtra(PasswordActivity.INTENT_KEY_PASSWORD);
			register();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void register() {
		executeTask(new AbstractTaskCreator() {
			
			@Override
			public CommonAsynkTask create() {
				// Missing values become empty strings and present ones are trimmed; only the code
				// is encoded here, as phoneValue already is.
				String phone = "";
				String codeValue = "";
				String passwordValue = "";
				if (!StringUtil.isEmpty(phoneValue)) {
					phone = phoneValue.trim();
				}
				if (!StringUtil.isEmpty(code)) {
					codeValue = code.trim();
				}
				if (!StringUtil.isEmpty(password)) {
					passwordValue = password.trim();
				}
				String url = String.format(CONFIRM_URL, phone, StringUtil.encode(codeValue), passwordValue);
				return new JsonObjectHttpAsynkTask(url, true, true, SignUpActivity.this) {
					
					@Override
					public void success(JSONObject jsonObject) {
						Log.xd(SignUpActivity.this, jsonObject);
						if (VkErrorHandler.isError(jsonObject)) {
							VkErrorHandler.handleSignUpError(SignUpActivity.this, jsonObject, new Runnable() {
								
								@Override
								public void run() {
									showErrorIcon(R.id.statusPhoneIcon);
								}
							});
						} else {
							Log.xd(SignUpActivity.this, jsonObject);
							try {
								// Unlike the signup reply, sid is looked for at the top level. If
								// it is present and non-null, the code dialog opens again; if it
								// is absent, the account is done. A missing response field throws
								// and just finishes the screen without a result.
								if (jsonObject.getString("response") != null) {
									if (!jsonObject.isNull("sid")) {
										inputSid();
									} else {
										Intent intent = new Intent();
										// The caller gets the decoded password and the phone as
										// typed.
										intent.putExtra("password", URLDecoder.decode(password));
										intent.putExtra(PHONE, undecodedPhoneValue);
										setResult(RESULT_OK, intent);
										isSetResult = true;
										finish();
									}
								}
							} catch (JSONException e) {
								finish();
							}
						}
						// Hidden after every confirm reply, including errors.
						findViewById(R.id.checkPhoneLoading).setVisibility(View.GONE);
					}
				};
			}
		});
	}
	
	/**
	 * Asks for the SMS code; OK with an empty code does nothing beyond closing the dialog.
	 */
	private void inputSid() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(SignUpActivity.this, R.layout.sms_code_layout, null);
		final EditText edit = (EditText) view.findViewById(R.id.editText);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				code = edit.getText().toString();
				if (!StringUtil.isEmpty(code)) {
					if (StringUtil.isEmpty(password)) {
						// For the first code, a password is fetched first and onActivityResult
						// then calls register; later codes reuse the stored password.
						startActivityForResult(new Intent(SignUpActivity.this, PasswordActivity.class), 20);
					} else {
						register();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The button is also reshown by the dismiss listener below, which fires on any
				// close, OK included.
				registerButton.setVisibility(View.VISIBLE);
			}
		});
		// Errors while building or showing the dialog are ignored.
		try {
			AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					registerButton.setVisibility(View.VISIBLE);
				}
			});
			dialog.show();
		} catch (Exception e) {
		}
	}
	
}
