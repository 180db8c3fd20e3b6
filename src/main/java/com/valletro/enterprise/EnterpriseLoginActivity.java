/*
 * Drives the broker login screen: it collects the user id and password, loads the server
 * configuration in a background task, sends a session request and a login request together, and
 * then walks the user through whichever follow-up step the login response asks for. Those steps
 * are a one-time password, picked characters of a second password, a registration reminder or a
 * forced password change. Each step ends by sending the same follow-up session request. Results
 * come back two ways: through ResponseListener callbacks on requests, and through broadcasts from
 * the trading service, which eventReceiver handles only between onResume and onPause. The
 * callbacks, the receiver and the dialogs all share the dialog fields and the session state held
 * by the MWinner application object.
 */
package com.valletro.enterprise;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valletro.android.AppConfig;
import com.valletro.android.AppStartup;
import com.valletro.android.BackgroundTask;
import com.valletro.android.Constants;
import com.valletro.android.LoginPrefs;
import com.valletro.android.ResponseListener;
import com.valletro.android.SettingsStore;
import com.valletro.android.UrlBuilder;
import com.valletro.android.Util;
import com.valletro.android.data.DataManager;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.ConfigParser;
import com.valletro.android.model.LoginSettings;
import com.valletro.android.model.LoginType;
import com.valletro.android.model.SessionState;
import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.LandingActivity;
import com.valletro.dzh.MWinner;
import com.valletro.dzh.database.LegacyDatabase;
import com.valletro.trade.StatusCheck;
import com.valletro.trade.AccountInfo;
import com.valletro.trade.Request;
import com.valletro.protocol.SessionResponse;
import com.valletro.taishing.R;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for views and dialogs, the focus listener for the
 * password field and the spinner listener. It is also a dismiss listener that finishes the screen,
 * so any dialog given this as its dismiss listener closes the activity when it goes away.
 */
public class EnterpriseLoginActivity extends EnterpriseBaseActivity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
		AdapterView.OnItemSelectedListener {

	private static int requestLimit = 70;

	private EditText		userIdEdit;
	private EditText		passwordEdit;
	private Button			loginButton;
	private Button			moreButton;
	private Dialog			registrationDialog;
	private TextView		typeText;
	private Spinner			typeSpinner;
	private CheckBox		rememberCheckBox;

	private AppSettings				settings;
	private View					rememberLayout;

	private View					changeIdContainer;
	private View					oldPasswordContainer;
	private EditText				changeUserIdEdit;
	private EditText				oldPasswordEdit;
	private EditText				newPasswordEdit;
	private EditText				confirmPasswordEdit;
	private TextView				errorText;
	private TextView				methodText;
	private LinearLayout			buttonLayout;
	private Button					confirmButton;
	private Button					cancelButton;
	private Dialog					changePasswordDialog;
	/**
	 * Chooses the user id and old password for change-password requests. When true, the stored
	 * user name is used (and, in the dialog handler, the base class password), so the id field
	 * stays hidden. When false, both come from the fields the user types.
	 */
	private boolean					useCurrentUser			= true;
	private String					pendingMessage			= "";
	private View					telLayout;

	private Dialog					secondPasswordDialog;
	private TextView				secondPasswordDescText;
	private ArrayList<EditText>		secondPasswordEdits		= new ArrayList<EditText>();
	private ArrayList<TextView>		secondPasswordOrderTexts= new ArrayList<TextView>();
	/**
	 * Focus hand-off state shared between a second-password field's text watcher and the runnable
	 * it posts. The runnable clears both fields to null once it has moved the focus.
	 */
	EditText						focusedPasswordEdit		= null;
	EditText						nextPasswordEdit		= null;
	private String					registrationDate		= "";
	/**
	 * Backs typeAdapter directly, so it must be changed in place with clear and addAll. Replacing
	 * the list object would leave the adapter showing the old one.
	 */
	private List<LoginType>			accountList			= new Vector<LoginType>();
	private ArrayAdapter<LoginType>	typeAdapter;
	
	private String					minAppVersion			= null;
	private String					latestAppVersion		= null;
	private String					playStoreUrl			= null;
	private AppUpdateCheckTask		appUpdateTask;
	/**
	 * Gate for starting the login. LoginTask only goes on to sendStartupRequests once a version
	 * check task has set this to true.
	 */
	private boolean					versionChecked			= false;
	private LoginTask				loginTask;
	private MinVersionCheckTask		versionCheckTask;
	/**
	 * Time the splash layout was shown. It is used to keep the splash visible for at least 2000 ms
	 * in total.
	 */
	private long					startTime				= 0;
	
    private Dialog oneTimePasswordDialog;
    private EditText oneTimePasswordEdit;
    private TextView otpHintText;
    private TextView otpHintEmail;
    /**
     * Set by the login-success broadcast to REGISTER or RESEND when the main buttons are
     * relabelled. The resend-code response acts only in RESEND.
     */
    private OtpState otpState = OtpState.NONE;
    private String userCode = "";
    private String passwordPositions = "";
    private String extraText = "";
    private String otpContact = "";
    private String serverIp = "";
    private int otpCountdown = 0;
    private String reminderText = "";
    private String reminderOption = "";
    /**
     * True while a change-password dialog opened by broadcast is pending. A successful change then
     * continues the login instead of just showing a message.
     */
    private boolean changePasswordPending = false;

    private Handler countdownHandler = new Handler();

    /**
     * Ticks once a second while otpCountdown is positive, redrawing the hint with the remaining
     * seconds. It enables the dialog's negative button only on the run after the count reaches
     * zero. For example, starting at 3, runs show 2, 1 and 0, and a fourth run enables the button.
     */
    private Runnable countdownRunnable = new Runnable() {
    	
    	@Override
    	public void run() {
    		if (otpCountdown > 0) {
    			otpCountdown--;
    			otpHintText.setText(getString(R.string.enterprise_2fa_one_time_password_message, otpCountdown + ""));
                countdownHandler.postDelayed(countdownRunnable, 1000);
    		} else if (otpCountdown == 0) {
                ((AlertDialog) oneTimePasswordDialog).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
    		}
    	}
    	
    };

    /**
     * Installed in onCreate as the base class's error-dismiss listener. Because resetPasswordForm
     * shows the change-password dialog whenever it exists, dismissing an error dialog clears and
     * reopens that form.
     */
    private DialogInterface.OnDismissListener dismissResetListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			resetPasswordForm();
		}
    };

	private DialogInterface.OnDismissListener emptyDismissListener = new DialogInterface.OnDismissListener() {
    	
		@Override
		public void onDismiss(DialogInterface dialog) {
		}
	};

    /**
     * Positive action of the password-expiry reminder: it continues the login by sending the
     * follow-up session request with the stored login id and credential.
     */
    private DialogInterface.OnClickListener reloginClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SessionState session = ((MWinner) getApplication()).getSessionState();
			requestTask = new RequestTask();
			requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
		}
    };

	/**
	 * Answers the first of the two startup requests. Whether the response carries an error or the
	 * request fails, a default session from Util.createDefaultSession is used, so sessionResponse
	 * is never left unset by this listener.
	 */
	protected ResponseListener sessionCallback = new ResponseListener() {

		@Override
		public void onResponse(Request input, Object output) {
			SessionResponse result = (SessionResponse) output;
			if (result.hasError()) {
				sessionResponse = Util.createDefaultSession((MWinner) getApplication());
			} else {
				sessionResponse = result;
			}
		}

		@Override
		public void onError(Request input, Exception error) {
			sessionResponse = Util.createDefaultSession((MWinner) getApplication());
		}
	};

	/**
	 * Answers a request for a one-time password. On success it keeps the contact the code was sent
	 * to and shows the OTP dialog on the UI thread with the SMS/email title. On failure it shows
	 * the server's error.
	 */
	protected ResponseListener otpRequestCallback = new ResponseListener() {

		@Override
		public void onResponse(Request input, Object output) {
			AccountInfo result = (AccountInfo) output;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result.hasError()) {
				EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), result.getErrorMessage());
			} else {
				otpContact = result.getOtpContact();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_sms_email));
						oneTimePasswordDialog.show();
					}
				});
			}
		}

		@Override
		public void onError(Request input, Exception error) {
			EnterpriseLoginActivity.super.handleRequestError(input, error);
		}
	};

	/**
	 * Main login response handler. It stores the identity and tokens, then checks the response in
	 * order: auth method A, E, S, T or P, then the registration flag, then
	 * change-password-required. The first match opens its dialog and returns. Only when nothing
	 * matches does it send the follow-up session request directly.
	 */
	protected ResponseListener loginCallback = new ResponseListener() {

		@Override
		public void onResponse(Request request, Object output) {
			AccountInfo result = (AccountInfo) output;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result.hasError()) {
				EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), result.getErrorMessage());
				return;
			}
			MWinner app = (MWinner) EnterpriseLoginActivity.this.getApplication();
			final SessionState session = app.getSessionState();
			
			// Any exception, for example a null user id, leaves an empty login id rather than
			// stopping the handler.
			try {
				session.setLoginId(result.getMdpUserId().trim());
			} catch (Exception e) {
				session.setLoginId("");
			}
			
			session.setCredential(Util.encodePassword(new String(result.getMdpPassword()).trim()));
			LoginSettings loginSettings = app.getLoginSettings();
			loginSettings.setAccountNo(result.getAccountId());
			loginSettings.setTradingToken(result.getSessionId());
			userCode = result.getUserCode();
			passwordPositions = result.getPasswordPositions();

		    // The trading service is started only when the response carries a non-empty session
		    // id. verifyOtpCallback stops it again if the code is then rejected.
		    if (result.getSessionId() != null && !"".equals(result.getSessionId())) {
		        Intent intent = new Intent(EnterpriseLoginActivity.this, TradingService.class);
		        startService(intent);
		    }

			app.setLoginSettings(loginSettings);
			app.setSession(session);
			
			// Method A is not a code prompt: it only shows the change-second-password message and
			// stops the login.
			if ("A".equalsIgnoreCase(result.getAuthMethod())) {
				EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), getResources().getString(R.string.enterprise_change_2_password));
				return;
			}
			if ("E".equalsIgnoreCase(result.getAuthMethod())) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_email));
						oneTimePasswordDialog.show();
					}
				});
				return;
			}
			if ("S".equalsIgnoreCase(result.getAuthMethod())) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_sms));
						oneTimePasswordDialog.show();
					}
				});
				return;
			}
			if ("T".equalsIgnoreCase(result.getAuthMethod())) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						oneTimePasswordDialog.setTitle(getString(R.string.enterprise_one_time_password_title_software_token));
						oneTimePasswordDialog.show();
					}
				});
				return;
			}
			// Second-password challenge: only the fields named in passwordPositions are enabled
			// and marked, and all eight are cleared before the dialog is shown.
			if ("P".equalsIgnoreCase(result.getAuthMethod())) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					    for (TextView orderText : secondPasswordOrderTexts) {
					        orderText.setVisibility(TextView.INVISIBLE);
					    }
					    
					    // A string shorter than two characters leaves the fields as they are, so
					    // the enabled state from the last challenge carries over.
					    if (passwordPositions.length() >= 2) {
					        for (int i = 0; i < secondPasswordEdits.size(); i++) {
					            secondPasswordEdits.get(i).setEnabled(false);
					        }
					        for (int i = 0; i < secondPasswordOrderTexts.size(); i++) {
					            secondPasswordOrderTexts.get(i).setVisibility(TextView.INVISIBLE);
					        }
					        
					        // Pairs of direction ("F" from first, "L" from last) and position
                            for (int i = 0; i < passwordPositions.length(); i += 2) {
                                String direction = "" + passwordPositions.charAt(i);
                                int pos = Integer.parseInt("" + passwordPositions.charAt(i + 1));
                                
                                if ("F".equalsIgnoreCase(direction)) {
                                    secondPasswordEdits.get(pos - 1).setEnabled(true);
                                    secondPasswordOrderTexts.get(pos - 1).setVisibility(TextView.VISIBLE);
                                } else if ("L".equalsIgnoreCase(direction)) {
                                    secondPasswordEdits.get(8 - pos).setEnabled(true);
                                    secondPasswordOrderTexts.get(8 - pos).setVisibility(TextView.VISIBLE);
                                }
                            }
					    }

					    for (EditText editText : secondPasswordEdits) {
					        editText.setText("");
					    }
					    secondPasswordDialog.show();
					}
				});
				return;
			}
			// Registration check. An expiry given as yyyy-MM-dd is reformatted as yyyy/MM/dd for
			// the message. While today is before the expiry, a reminder is shown whose skip button
			// continues the login. After the expiry, a blocking error with only a cancel button is
			// shown. An empty or unparseable date skips both and falls through.
			if ("Y".equalsIgnoreCase(result.getRegistrationRequired())) {
				String expiryDate = result.getRegistrationExpiry();
		        try {
					Date expiry = null;
					Date today = null;
		        	if (!TextUtils.isEmpty(expiryDate)) {
		        		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
		        		expiry = in.parse(expiryDate);
		        		today = new Date();
		        		
		        		SimpleDateFormat out = new SimpleDateFormat("yyyy/MM/dd");
		        		registrationDate = out.format(expiry);
		        	}
		        	
		        	// Both dates are set only when the expiry string was parsed, so this also
		        	// filters out the empty case.
		        	if (expiry != null && today != null) {
		        		if (today.before(expiry)) {
		        			runOnUiThread(new Runnable() {
		    					
		    					@Override
		    					public void run() {
		    						registrationDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
		    								.setTitle(R.string.enterprise_software_registration_reminder)
		    								.setMessage(getString(R.string.enterprise_software_registration_reminder_content, registrationDate))
		    								.setPositiveButton(R.string.enterprise_software_registration_skip, new DialogInterface.OnClickListener() {
		    									
		    									@Override
		    									public void onClick(DialogInterface dialog, int which) {
		    										registrationDialog.dismiss();
		    										
		    										requestTask = new RequestTask();
		    										requestTask.execute(new String[] {"13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential())});
		    									}
		    								})
		    								.setCancelable(false)
		    								.create();
		    						registrationDialog.show();
		    					}
		    				});
		        			return;
		        		} else if (today.after(expiry)) {
		        			runOnUiThread(new Runnable() {
		    					
		    					@Override
		    					public void run() {
		    						registrationDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
		    								.setTitle(R.string.enterprise_software_registration_error)
		    								.setMessage(R.string.enterprise_software_registration_error_content)
		    								.setPositiveButton(R.string.enterprise_software_registration_cancel, new DialogInterface.OnClickListener() {
		    									
		    									@Override
		    									public void onClick(DialogInterface dialog, int which) {
		    										registrationDialog.dismiss();
		    									}
		    								})
		    								.setCancelable(false)
		    								.create();
		    						registrationDialog.show();
		    					}
		    				});
		        			return;
		        		}
		        	}
				} catch (ParseException e) {
				}
			}
			
			// A forced change shows the dialog with the old-password row but without the user-id
			// row, since useCurrentUser takes the id from the stored settings.
			if (result.getChangePasswordRequired().equalsIgnoreCase("true")) {
				hideLoading();
				if (changePasswordDialog != null) {
					useCurrentUser = true;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							changeIdContainer.setVisibility(View.GONE);
							oldPasswordContainer.setVisibility(View.VISIBLE);
							changePasswordDialog.show();
						}
					});
				}
				return;
			}
			requestTask = new RequestTask();
			requestTask.execute(new String[] {"13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential())});
		}

		@Override
		public void onError(Request request, Exception error) {
			EnterpriseLoginActivity.super.handleRequestError(request, error);
		}

	};


    /**
     * Used when the server reports password expiry settings. Y shows the reminder, whose button
     * continues the login. Any other value sends the follow-up session request at once.
     */
    protected ResponseListener passwordExpiryCallback = new ResponseListener() {

		@Override
		public void onResponse(Request request, Object response) {
			AccountInfo result = (AccountInfo) response;
			if (result.hasError()) {
				EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), result.getErrorMessage());
			} else {
				String enabled = result.getPasswordExpiryEnabled();
				String passwordExpiryReminder = result.getPasswordExpiryMessage();

				if (enabled.equals("Y")) {
					showPasswordExpiryReminder(passwordExpiryReminder);
				} else {
					SessionState session = ((MWinner) getApplication()).getSessionState();
					
					requestTask = new RequestTask();
					requestTask.execute(new String[] {"13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential())});
				}
			}
		}

		@Override
		public void onError(Request request, Exception error) {
			EnterpriseLoginActivity.super.handleRequestError(request, error);
		}
	};

	/**
	 * Result of a change-password request. The confirm button is re-enabled first, on the UI
	 * thread, whatever the outcome. Any error whose message is not the old-password one is
	 * reported as a new-password problem. On success the saved password is cleared both in
	 * preferences and on screen, so the next login needs the new one.
	 */
	protected ResponseListener changePasswordCallback = new ResponseListener() {

		@Override
		public void onResponse(Request request, Object response) {
			StatusCheck result = (StatusCheck) response;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					confirmButton.setEnabled(true);
				}
			});
			if (result.hasError()) {
			    // Compares the server's text without regard to case, so only that exact phrase
			    // maps to the old-password message.
			    if (result.getErrorMessage().equalsIgnoreCase("incorrect old login password")) {
			        EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), getString(R.string.enterprise_incorrect_old_password));
			    } else {
                    EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), getString(R.string.enterprise_incorrect_new_password));
			    }
			} else {
                MWinner app = (MWinner) getApplication();
                LoginSettings loginSettings = app.getLoginSettings();
				loginSettings.setPassword("");
				LoginPrefs.save(EnterpriseLoginActivity.this, loginSettings);
				app.setLoginSettings(loginSettings);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						passwordEdit.setText("");
						showMessage(getString(R.string.enterprise_change_password), getString(R.string.enterprise_change_password_success));
					}
				});
			}
		}

		@Override
		public void onError(Request request, Exception error) {
			confirmButton.setEnabled(true);
			EnterpriseLoginActivity.super.handleRequestError(request, error);
		}

	};

    /**
     * Result of submitting a one-time or second password. On error the trading service started by
     * loginCallback is stopped. On success a forced password change comes first, then the expiry
     * reminder, and otherwise the session request.
     */
    protected ResponseListener verifyOtpCallback = new ResponseListener() {

        @Override
        public void onResponse(Request request, Object output) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            AccountInfo result = (AccountInfo) output;

            if (result.hasError()) {
                EnterpriseLoginActivity.super.showErrorDialog(result.getErrorCode(), result.getErrorMessage());
                Intent service = new Intent(EnterpriseLoginActivity.this, TradingService.class);
                stopService(service);
            } else {
                MWinner app = (MWinner) getApplication();
                String changePassword = result.getChangePasswordRequired();
                String passwordExpiry = result.getPasswordExpiring();
                if (changePassword.equalsIgnoreCase("true")) {
                    hideLoading();
                    if (changePasswordDialog != null) {
                        useCurrentUser = true;
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                changeIdContainer.setVisibility(View.GONE);
                                oldPasswordContainer.setVisibility(View.VISIBLE);
                                changePasswordDialog.show();
                            }
                        });
                    }
                } else if (passwordExpiry.equalsIgnoreCase("true")) {
                    showPasswordExpiryReminderDefault();
                } else {
                    startLoginTask();
                }
            }
        }

        @Override
        public void onError(Request request, Exception error) {
            EnterpriseLoginActivity.super.handleRequestError(request, error);
        }
    };

    /**
     * Follows the trading service's broadcasts; it is registered only while the activity is
     * resumed. Connect events trigger either a password-change request or a login. Login-success
     * events open whichever verification step the extras name. Password events continue the login
     * or reopen the change dialog. The action strings must match the filter built in onResume.
     */
    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.valletro.taishing.action.EBROKER_CONNTECTED")
                        || action.equals("com.valletro.taishing.action.TOPTRADER_CONNTECTED")) {
                    MWinner app = (MWinner) getApplication();
                    Intent loginIntent = null;
                    // A pending change-password request takes priority over logging in, and its
                    // flag is cleared before the broadcast so it is sent only once.
                    if (app.isPasswordChangeRequested()) {
                        app.setPasswordChangeRequested(false);
                        loginIntent = new Intent();
                        loginIntent.setAction("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_REQUEST");
                        loginIntent.putExtra("message", pendingMessage);
                    } else {
                        loginIntent = new Intent();
                        loginIntent.setAction(action.equals("com.valletro.taishing.action.EBROKER_CONNTECTED")
                                ? "com.valletro.taishing.action.EBROKER_LOGIN"
                                : "com.valletro.taishing.action.TOPTRADER_GETSESSION");
                    }
                    context.sendBroadcast(loginIntent);
                } else if (action.equals("com.valletro.taishing.action.TOPTRADER_LOGIN_SUCCESS")) {
                    MWinner app = (MWinner) getApplication();
                    LoginSettings imhSettings = app.getLoginSettings();
                    SessionState session = app.getSessionState();
                    // A non-empty list of second-password positions, one digit each and counting
                    // from 1, opens the second-password dialog. For example, "258" enables indices
                    // 1, 4 and 7. A non-digit or out-of-range position throws, and the catch falls
                    // back to the plain session request.
                    if (imhSettings.getSecondPasswordPositions() != null && !"".equals(imhSettings.getSecondPasswordPositions())) {
                        hideLoading();
                        try {
                            for (TextView orderText : secondPasswordOrderTexts) {
                                orderText.setVisibility(TextView.INVISIBLE);
                            }
                            for (int i = 0; i < imhSettings.getSecondPasswordPositions().length(); i++) {
                                int pos = Integer.parseInt("" + imhSettings.getSecondPasswordPositions().charAt(i)) - 1;
                                secondPasswordEdits.get(pos).setEnabled(true);
                                secondPasswordOrderTexts.get(pos).setVisibility(TextView.VISIBLE);
                            }
                            for (EditText editText : secondPasswordEdits) {
                                editText.setText("");
                            }
                            secondPasswordDialog.show();
                        } catch (Exception ex) {
                            requestTask = new RequestTask();
                            requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
                        }
                    } else {
                        requestTask = new RequestTask();
                        requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
                    }
                } else if (action.equals("com.valletro.taishing.action.EBROKER_LOGIN_SUCCESS")) {
                    String typeId = intent.getStringExtra("type_id");
                    String message = intent.getStringExtra("message");
                    if (typeId != null) {
                        // typeId -1 puts the main screen into registration mode. The input rows
                        // are hidden, and the login, tel and more buttons are relabelled after
                        // their old labels are stored in each button's tag.
                        if ("-1".equals(typeId)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            otpState = OtpState.REGISTER;
                            findViewById(R.id.layout_input).setVisibility(View.GONE);
                            findViewById(R.id.layout_headline).setVisibility(View.VISIBLE);
                            Button loginButton = (Button) findViewById(R.id.button_login);
                            loginButton.setTag(loginButton.getText().toString());
                            loginButton.setText(R.string.enterprise_2fa_register_button_register);
                            Button telButton = (Button) findViewById(R.id.layout_tel);
                            telButton.setTag(telButton.getText().toString());
                            telButton.setText(R.string.cancel);
                            Button moreButton = (Button) findViewById(R.id.button_more);
                            moreButton.setTag(moreButton.getText().toString());
                            moreButton.setText(R.string.enterprise_2fa_register_button_about);
                            return;
                        } else if ("2".equals(typeId)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                            otpHintText.setText(R.string.enterprise_2fa_email_hints_1);
                            otpHintEmail.setText(getString(R.string.enterprise_2fa_email_hints_2) + " (" + message + ")");
                            otpHintEmail.setVisibility(View.VISIBLE);
                            oneTimePasswordDialog.show();
                            return;
                        } else if ("3".equals(typeId)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                            otpHintText.setText(R.string.enterprise_2fa_sms_hints_1);
                            otpHintEmail.setText(getString(R.string.enterprise_2fa_sms_hints_2) + " (" + message + ")");
                            otpHintEmail.setVisibility(View.VISIBLE);
                            oneTimePasswordDialog.show();
                            return;
                        } else if ("4".equals(typeId)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                            otpHintText.setText(R.string.enterprise_2fa_google_authenticator_hints_1);
                            otpHintEmail.setVisibility(View.GONE);
                            oneTimePasswordDialog.show();
                            return;
                        } else if ("5".equals(typeId)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            String status = intent.getStringExtra("status");
                            // For type 5, status 0, -1 or -2 switches the screen into resend mode.
                            // Any other status asks the service to query the login and shows the
                            // software-token prompt.
                            if ("0".equals(status) || "-1".equals(status) || "-2".equals(status)) {
                                otpState = OtpState.RESEND;
                                findViewById(R.id.layout_input).setVisibility(View.GONE);
                                findViewById(R.id.layout_headline).setVisibility(View.VISIBLE);
                                Button loginButton = (Button) findViewById(R.id.button_login);
                                loginButton.setTag(loginButton.getText().toString());
                                loginButton.setText(R.string.enterprise_2fa_register_button_resend);
                                Button telButton = (Button) findViewById(R.id.layout_tel);
                                telButton.setTag(telButton.getText().toString());
                                telButton.setText(R.string.cancel);
                                Button moreButton = (Button) findViewById(R.id.button_more);
                                moreButton.setTag(moreButton.getText().toString());
                                moreButton.setText(R.string.enterprise_2fa_register_button_about);
                            } else {                            
                                Intent queryLoginIntent = new Intent();
                                queryLoginIntent.setAction("com.valletro.taishing.action.EBROKER_QUERY_LOGIN");
                                sendBroadcast(queryLoginIntent);
                                oneTimePasswordDialog.setTitle(getString(R.string.enterprise_2fa_title));
                                otpHintText.setText(R.string.enterprise_2fa_software_token_hints_1);
                                otpHintEmail.setVisibility(View.GONE);
                                oneTimePasswordDialog.show();
                            }
                            return;
                        }
                    }
                    // No typeId (or an unhandled one) means the login is complete. The session
                    // takes the stored user name and the encoded stored password before
                    // continuing.
                    MWinner app = (MWinner) getApplication();
                    LoginSettings imhSettings = app.getLoginSettings();
                    SessionState session = app.getSessionState();
                    session.setLoginId(imhSettings.getUserName());
                    session.setCredential(Util.encodePassword(imhSettings.getPassword()));
                    app.setSession(session);
                    
                    String reminder = intent.getStringExtra("password_reminder");
                    String reminderOption = intent.getStringExtra("password_reminder_option");
                    // A password reminder is forwarded as its own broadcast, which this receiver
                    // handles below, instead of continuing the login here.
                    if (reminder != null) {
                        Intent reminderIntent = new Intent();
                        reminderIntent.setAction("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_REMINDER");
                        reminderIntent.putExtra("password_reminder", reminder);
                        reminderIntent.putExtra("password_reminder_option", reminderOption);
                        sendBroadcast(reminderIntent);
                        return;
                    }
                    
                    requestTask = new RequestTask();
                    requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
                } else if (action.equals("com.valletro.taishing.action.EBROKER_PASSWORD_REMIND_RESPONSE")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    SessionState session = ((MWinner) getApplication()).getSessionState();
                    requestTask = new RequestTask();
                    requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
                } else if (action.equals("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_RESPONSE")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // An error message is shown first, and the change dialog is reopened only when
                    // the alert is dismissed, so the user can retry.
                    String errorCode = intent.getStringExtra("error_code");
                    if (errorCode != null) {
                        showAlertThen(intent.getStringExtra("error_message"), new DialogInterface.OnDismissListener() {
                            
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (changePasswordDialog != null) {
                                    changePasswordDialog.show();
                                }
                            }
                        });
                        return;
                    } else if (changePasswordPending) {
                        alertDialog = Util.createAlertDialog(EnterpriseLoginActivity.this, getString(R.string.enterprise_change_password), getString(R.string.enterprise_change_password_success),
                                getString(R.string.ok), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SessionState session = ((MWinner) getApplication()).getSessionState();
                                        requestTask = new RequestTask();
                                        requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
                                    }
                                });
                        alertDialog.show();
                    } else {
                        showMessage(getString(R.string.enterprise_change_password), getString(R.string.enterprise_change_password_success));
                    }
                    if (passwordEdit != null) {
                        passwordEdit.setText("");
                    }
                    // Reset on every non-error response, so the next successful change only shows
                    // a message unless a new dialog broadcast sets it again.
                    changePasswordPending = false;
                } else if (action.equals("com.valletro.taishing.action.EBROKER_RESEND_CODE_RESPONSE")) {
                    if (otpState == OtpState.RESEND) {
                        // Resend mode maps the relabelled tel control to a click, which runs the
                        // same onClick branch as a tap on it.
                        telLayout.performClick();
                    }
                } else if (action.equals("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_REMINDER")) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (oneTimePasswordDialog != null) {
                        oneTimePasswordDialog.dismiss();
                    }
                    String reminder = intent.getStringExtra("password_reminder");
                    String reminderOption = intent.getStringExtra("password_reminder_option");
                    // Hands the reminder text and option to PasswordReminderTask, with an empty
                    // first parameter.
                    reminderTask = new PasswordReminderTask();
                    reminderTask.execute(new String[] { "", reminder, reminderOption });
                } else if (action.equals("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_DIALOG")) {
                    if (changePasswordDialog != null) {
                        // resetPasswordForm already shows the dialog when it exists, so the second
                        // show call leaves it open. The pending flag makes the later change
                        // response continue the login.
                        resetPasswordForm();
                        changePasswordDialog.show();
                        changePasswordPending = true;
                    }
                }
            }
        }
    };

	/**
	 * Returns a string resource id for the first failed rule, or -1 when the pair is acceptable.
	 * Checks run in order: empty new password, empty confirmation, a non-ASCII character, then a
	 * mismatch. For example, "é1" with "é1" gives the invalid-input message, while "abc" with
	 * "abd" gives the mismatch message.
	 */
	private int validatePassword (String password, String confirmPassword) {
    	
    	if (password.equals("")) {
    		return R.string.enterprise_enter_new_password;
    	} else if (confirmPassword.equals("")) {
    		return R.string.enterprise_enter_confirm_new_password;
    	} else if (!password.matches("\\A\\p{ASCII}*\\z")) {
    		return R.string.enterprise_invalid_input;
    	} else if (!password.equals(confirmPassword)) {
    		return R.string.enterprise_password_not_match;
    	} else {
    		return -1;
    	}
    	
    }

    /**
     * Checks the usual binary folders for the given file name.
     */
    public static boolean binaryExists(String name) {
        // Looks for the name in eight fixed directories and stops at the first hit. For example,
        // "su" is found if "/system/xbin/su" exists. Only existence is checked, not whether the
        // file can be run.
        String[] paths = new String[8];
        boolean found = false;
        paths[0] = "/sbin/";
        paths[1] = "/system/bin/";
        paths[2] = "/system/xbin/";
        paths[3] = "/data/local/xbin/";
        paths[4] = "/data/local/bin/";
        paths[5] = "/system/sd/xbin/";
        paths[6] = "/system/bin/failsafe/";
        paths[7] = "/data/local/";
        for (String path : paths) {
            if (new File(path + name).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Closes any OTP and progress dialogs and shows a confirm built from a fixed resource string;
     * its OK continues the login through reloginClickListener. Everything runs on the UI thread,
     * because callers may be network callbacks.
     */
    private void showPasswordExpiryReminder(final String message) {
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (oneTimePasswordDialog != null) {
					oneTimePasswordDialog.dismiss();
				}
				if (progressDialog != null) {
                    progressDialog.dismiss();
                }
		    	String msg = getString(R.string.ayers_password_will_expire_reminder_message);
		    	alertDialog = Util.createConfirm(EnterpriseLoginActivity.this, msg,
					getString(R.string.ebroker_password_expiring_reminder_ok), reloginClickListener);
		        alertDialog.show();
			}
    	});
    }

    /**
     * True when a binary named su sits in one of the directories checked by binaryExists. onCreate
     * uses this to warn and to block the splash path.
     */
    public static boolean isRooted() {
        return binaryExists("su");
    }

    private void showPasswordExpiryReminderDefault() {
    	showPasswordExpiryReminder("");
    }
    
    /**
     * Sends the follow-up session request from the current session's login id and credential. It
     * is the last step after a verified one-time password.
     */
    private void startLoginTask() {
        SessionState session = ((MWinner) getApplication()).getSessionState();
        requestTask = new BaseActivity.RequestTask();
        requestTask.execute(new String[] { "13", UrlBuilder.buildLoginParams((MWinner) getApplication(), session.getLoginId(), session.getCredential()) });
    }

    /**
     * Clears the error line and all four change-password fields, refreshes the notice text when
     * notice URLs are configured, then shows the change dialog and clears the main password field.
     * Any caller therefore also opens the dialog.
     */
    private void resetPasswordForm() {
        if (errorText != null) {
            errorText.setVisibility(TextView.GONE);
        }
        changeUserIdEdit.setText("");
        oldPasswordEdit.setText("");
        newPasswordEdit.setText("");
        confirmPasswordEdit.setText("");

        if (AppConfig.NOTICE_URLS.length > 0) {
            new FetchNoticeTask().execute(new Boolean[] { true });
        }
        
        if (changePasswordDialog != null) {
        	changePasswordDialog.show();
        	passwordEdit.setText("");
        }
        
    }
    
    @Override
    public void onDataReceived(String key, List<?> values) {
    	// Key "55" carries the login-type list. The first entry's label is shown at once. Then the
    	// entry matching both the saved server id and type id is selected, falling back to
    	// position 0. An empty list leaves the spinner untouched.
    	if (key.equals("55")) {
    		accountList.clear();
    		accountList.addAll((List<LoginType>) values);
    		if (accountList.size() == 0) {
    			return;
    		}
    		typeText.setText(accountList.get(0).getLabel());
    		int selectedPosition = 0;
    		for (int i = 0; i < accountList.size(); i++) {
    			LoginType account = accountList.get(i);
    			if (brokerSettings.getServerId().equals(account.getServerId()) &&
    					brokerSettings.getTypeId().equals(account.getTypeId())) {
    				selectedPosition = i;
    				break;
    			}
    		}
    		typeAdapter.notifyDataSetChanged();
    		typeSpinner.setSelection(selectedPosition);
    	} else {
    		super.onDataReceived(key, values);
    	}
    }

    /**
     * Sends a one-time or second password for verification; the answer arrives in
     * verifyOtpCallback. The code is appended to userCode from the login response. For example,
     * userCode "AB" and code "123456" are sent as "AB123456", together with the client id, the
     * language code and the session id.
     */
    public void submitOneTimePassword(String oneTimePassword) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        Request request = super.getRequestFactory().createRequest(verifyOtpCallback);
        request.setParameter(0, super.getClientId());
        request.setParameter(29, userCode + oneTimePassword);
        request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
        request.setParameter(54, super.getSessionId());
        super.sendRequest((short) 524, request);
    }

    /**
     * Fetches the text shown in the change password dialog.
     */
    public class FetchNoticeTask extends BackgroundTask<Boolean, Void, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            try {
                return Util.httpGet((MWinner) getApplication(), AppConfig.NOTICE_URLS[settings.getLanguage()]);
            } catch (Exception ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                return;
            }
            methodText.setText(result);
        }
    }
    
	
    /**
     * Loads the server configuration in the background and then starts the login requests.
     */
    private class LoginTask extends BackgroundTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            
            MWinner application = (MWinner) getApplication();
            
            // Moves the values of the old database into the settings once
            if (settings.getDataVersion() != 2) {
                settings.setDataVersion(2);
                SettingsStore.saveDataVersion(application, settings);
                LegacyDatabase legacyDb = new LegacyDatabase(application);
                legacyDb.close();

                if (LegacyDatabase.legacyHomePage != -1) {
                	settings.setHomePage(LegacyDatabase.legacyHomePage);
                	SettingsStore.saveHomePage(application, settings);
                }
                // Entries are added from last to first, with a save after each. An entry that is
                // not a number is skipped by the empty catch.
                for (int i = LegacyDatabase.legacyPortfolio.length - 1; i >= 0; i--) {
					try {
						settings.addToPortfolio(Integer.parseInt(LegacyDatabase.legacyPortfolio[i]));
						SettingsStore.savePortfolio(application, settings);
					} catch (Exception e) {
					}
				}
                for (int i = LegacyDatabase.legacyWatchlist.length - 1; i >= 0; i--) {
                	try {
                		settings.addWatchlistStock(Integer.parseInt(LegacyDatabase.legacyWatchlist[i]));
                        SettingsStore.saveWatchlist(application, settings);
                	} catch (Exception e) {
                	}
                }
            }
            
            configureNetwork();
            // Runs at most four attempts, for i from -1 to 2. Only a timeout or an unknown host
            // moves on to the next attempt. Any other exception, including a non-numeric Version
            // value, ends the task with null.
            for (int i = -1; i < 3; i++) {
                try {
                    application.setServerIndex(0);
                    String path = UrlBuilder.getConfigUrl();
                    String config = new String(Util.httpGet(application, path));
                    ConfigParser parser = new ConfigParser(config);

                    // The parsed number is discarded. The call only rejects a configuration whose
                    // Version value is not an integer.
                    Integer.parseInt(parser.getValue("Version"));
                    
                    serverIp = parser.getValue("IP");
                    application.setFeedAddress(serverIp);
                    application.setNewsLinks(parser.getNewsLinks());
                    
                    application.setLoginUrl("https://logon.quotes.example/product/QWMobile/login/login.ashx");
                    application.setSessionUrl("https://logon.quotes.example/product/QWMobile/login/getSessionID.ashx");
                    application.setDelayQuoteUrl("http://www.quotes.example/apps/data/iphone/GetDelayQuoteCDF.ashx");
                    application.setDelayTop20Url("http://www.quotes.example/apps/data/iphone/GetDelayTop20CDF.ashx");
                    application.setDelayQuoteListUrl("http://www.quotes.example/apps/data/iphone/GetDelayQuoteCDF.ashx");
                    application.setDelayNewsHeadlineUrl("http://www.quotes.example/apps/data/iphone/GetDelayNewsHeadline.ashx");
                    application.setDelayNewsContentUrl("http://www.quotes.example/apps/data/iphone/GetDelayNewsContent.ashx");
                    application.setQuoteUrl("http://mpdata.quotes.example/servlet/getMobileQuote");
                    application.setQuoteListUrl("http://mpdata.quotes.example/servlet/getMobileQuote");
                    application.setIndexQuoteUrl("http://mpdata.quotes.example/servlet/getMobileQuote");
                    application.setNewsHeadlineUrl("http://www.quotes.example/apps/data/iphone/GetRTNewsHeadline.ashx");
                    application.setNewsContentUrl("http://www.quotes.example/apps/data/iphone/GetRTNewsContent.ashx");
                    application.setDelayIndexUrl("http://www.quotes.example/apps/data/iphone/GetDelayIndex.ashx");
                    application.setStockSearchUrl("http://www.quotes.example/apps/data/iphone/GetStockSearch.ashx");
                    application.setChartUrl("http://charts.quotes.example/servlet/Charts");
                    application.setQuoteEnUrl("http://www.quotes.example/EN/LTP/RTQuote.aspx");
                    application.setQuoteTcUrl("http://www.quotes.example/TC/LTP/RTQuote.aspx");
                    application.setQuoteScUrl("http://www.quotes.example/SC/LTP/RTQuote.aspx");

                	return 0;
                } catch (SocketTimeoutException e) {
                } catch (UnknownHostException e) {
                } catch (Exception ex) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Both failure paths show the same network error dialog with the activity as its
            // dismiss listener, so closing it finishes the screen. Without a successful version
            // check, the login does not proceed past the configuration step.
            if (result == null) {
                alertDialog = Util.createAlertDialog(EnterpriseLoginActivity.this,
                    getString(R.string.network_error_title),
                    getString(R.string.network_error), getString(R.string.ok), null);
                alertDialog.setOnDismissListener(EnterpriseLoginActivity.this);
                alertDialog.show();
            } else {
            	if ("".equals("https://mobile.broker.example:8443/AyersWebServer/mobileVersion.htm") || versionChecked) {
            		sendStartupRequests();
            	} else {
                    alertDialog = Util.createAlertDialog(EnterpriseLoginActivity.this,
                            getString(R.string.network_error_title),
                            getString(R.string.network_error), getString(R.string.ok), null);
                    alertDialog.setOnDismissListener(EnterpriseLoginActivity.this);
                    alertDialog.show();
            	}
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Wi-Fi means no proxy and port 0. Any other network uses the platform's default proxy,
         * and a negative port, as reported when no proxy is set, is replaced with 80.
         */
        public void configureNetwork() {
            MWinner application = (MWinner) getApplication();
            String connection = Util.getNetworkType(application);
            application.setNetworkType(connection);
            if (connection.equals("wifi")) {
                application.setProxyHost(null);
                application.setProxyPort(0);
            } else {
                application.setProxyHost(Proxy.getDefaultHost());
                application.setProxyPort(Proxy.getDefaultPort());

                if (application.getProxyPort() < 0) {
                    application.setProxyPort(80);
                }
            }
        }
    }
    
    /**
     * Fetches a version document, parses the JSON from the first brace onward, and keeps the
     * minimum version, the latest version and the store URL. If any part fails, the fields stay as
     * they were and null is returned.
     */
    private class MinVersionCheckTask extends BackgroundTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
            MWinner application = (MWinner) getApplication();
			try {
				String config = new String(Util.httpGet(application, ""));
				int start = config.indexOf("{");
				String body = config.substring(start);
				JSONObject jsonResult = new JSONObject(body);
				minAppVersion = jsonResult.getString("android_app_version_min");
				latestAppVersion = jsonResult.getString("android_app_version_new");
				playStoreUrl = jsonResult.getString("playstore_url");
				return 0;
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer result) {
			String currentVersion = null;
            try {
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            
            // Compares versions with ComparableVersion. For example, current 1.5 against minimum
            // 1.6 forces the update dialog, whose dismissal finishes the activity. Current 1.6.1
            // with minimum 1.6 and latest 1.7 offers an optional update and only hides the splash
            // on dismissal. Any exception or an up-to-date app falls through to the timed splash
            // hide.
            if (currentVersion != null) {
            	try {
					ComparableVersion min = new ComparableVersion(minAppVersion);
					ComparableVersion latest = new ComparableVersion(latestAppVersion);
					ComparableVersion current = new ComparableVersion(currentVersion);

					if (current.compareTo(min) < 0) {
						alertDialog = Util.createAlertDialog(EnterpriseLoginActivity.this, getString(AppConfig.ALERT_TITLES[2]),
		                        getString(AppConfig.ALERT_MESSAGES[2]),
		                        getString(R.string.enterprise_update), new DialogInterface.OnClickListener() {
		
		                            @Override
		                            public void onClick(DialogInterface dialog, int which) {
		                                Uri uri = Uri.parse(playStoreUrl);
		                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                                startActivity(intent);
		                            }
		                        });
		                alertDialog.setOnDismissListener(EnterpriseLoginActivity.this);
		                alertDialog.show();
		                versionChecked = true;
		                return;
					} else if (current.compareTo(min) >= 0 && current.compareTo(latest) < 0) {
						alertDialog = Util.createChoiceDialog(EnterpriseLoginActivity.this, getString(AppConfig.ALERT_TITLES[2]),
		                        getString(AppConfig.ALERT_MESSAGES[2]),
		                        android.R.drawable.ic_dialog_alert,
		                        getString(R.string.enterprise_no_thanks), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
									
								},
		                        getString(R.string.enterprise_update), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(playStoreUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }

		                        });
		                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								findViewById(R.id.layout_ad).setVisibility(View.INVISIBLE);
							}
						});
		                alertDialog.show();
		                versionChecked = true;
		                return;
					}
				} catch (Exception e) {
				}
            	// Keeps the splash on screen for at least 2000 ms from startTime. For example, 500
            	// ms elapsed leaves a 1500 ms delay, and 2500 ms elapsed is clamped to no delay.
            	long timeElapsed = System.currentTimeMillis() - startTime;
            	long timeRemaining = 2000 - timeElapsed;
            	if (timeRemaining < 0) {
            		timeRemaining = 0;
            	}
            	
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						findViewById(R.id.layout_ad).setVisibility(View.INVISIBLE);
					}
				}, timeRemaining);
            	versionChecked = true;
            }
		}
    }
    
    /**
     * Fetches the latest version number and store URL from the fixed version page. The results are
     * compared in onPostExecute, which is also where versionChecked is set for LoginTask.
     */
    private class AppUpdateCheckTask extends BackgroundTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            MWinner application = (MWinner) getApplication();
            try {
                String body = new String(Util.httpGet(application, "https://mobile.broker.example:8443/AyersWebServer/mobileVersion.htm"));
                JSONObject json = new JSONObject(body);
                latestAppVersion = json.getString("android_app_version");
                playStoreUrl = json.getString("playstore_url");
                return 0;
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            String currentVersion = null;
            try {
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            
            // Both names are parsed as floats: latest 2.1 against current 2.0 shows the update
            // prompt, and the prompt's dismissal finishes the activity. A name that is not a plain
            // decimal, such as one with two dots, throws into the catch, so versionChecked stays
            // false.
            if (currentVersion != null && latestAppVersion != null) {
                try {
                    float latestVersion = Float.parseFloat(latestAppVersion);
                    float version = Float.parseFloat(currentVersion);
                    
                    if (latestVersion > version) {
                        alertDialog = Util.createConfirm(EnterpriseLoginActivity.this, getString(R.string.enterprise_check_update),
                                getString(R.string.enterprise_update), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri uri = Uri.parse(playStoreUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                });
                        alertDialog.setOnDismissListener(EnterpriseLoginActivity.this);
                        alertDialog.show();
                    }
                    versionChecked = true;
                } catch (Exception e) {
                }
            }

        }
    }

	/**
	 * A result with the boolean extra "flag" set resets the start page to 0, saves it, and
	 * restarts the application before finishing this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			boolean changed = data.getBooleanExtra("flag", false);
			if (changed) {
                settings.setStartPage(0);
                SettingsStore.saveStartPage(this, settings);
				Util.restartApplication(this, -1, false);
				finish();
			}
		}
	}

	/**
	 * Dialog button handler for the change-password form. A valid pair is sent with either the
	 * stored user name and base-class password or the typed id and old password, chosen by
	 * useCurrentUser. An invalid pair sets the message while it is hidden, then 100 ms later
	 * reveals it and shows the form again.
	 */
	@Override
	public void onClick(final DialogInterface dialog, int which) {
		String newPassword = newPasswordEdit.getText().toString();
		String cfmPassword = confirmPasswordEdit.getText().toString();
		int resourceId = validatePassword(newPassword, cfmPassword);
		
		if (resourceId == -1) {
		    if (progressDialog != null) {
	            progressDialog.show();
		    }
	        Request request = super.getRequestFactory().createRequest(changePasswordCallback);
			request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
			request.setParameter(0, useCurrentUser ? ((MWinner) getApplication()).getLoginSettings().getUserName() : changeUserIdEdit.getText().toString().trim());
			request.setParameter(26, useCurrentUser ? super.getPassword() : oldPasswordEdit.getText().toString().trim());
			request.setParameter(27, newPassword);
			super.sendRequest((short) 513, request);
			dialog.dismiss();
		} else {
            if (errorText != null) {
                errorText.setVisibility(TextView.GONE);
                errorText.setText(resourceId);
            }
            
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if (errorText != null) {
                        errorText.setVisibility(TextView.VISIBLE);
                    }
                    changePasswordDialog.show();
                }
            }, 100);
		}
	}

	@Override
	public void onClick(View view) {
		MWinner app = (MWinner) getApplication();
		LoginSettings imhSettings = app.getLoginSettings();
		switch (view.getId()) {
            // The user id is trimmed and upper-cased before saving. The stored password is
            // replaced only when the typed text differs, and the settings are saved before
            // LoginTask starts the network work.
            case R.id.button_login: {
                imhSettings.setRemember(rememberCheckBox.isChecked());
                imhSettings.setUserName(userIdEdit.getText().toString().trim().toUpperCase());
                String password = passwordEdit.getText().toString();
                if (!password.equals(imhSettings.getPassword())) {
                    imhSettings.setPassword(password);
                }
                LoginPrefs.save(this, imhSettings);
                app.setLoginSettings(imhSettings);
                showLoading(R.string.login_in_progress);
                loginTask = new LoginTask();
                loginTask.execute(new Integer[] {0, 0});
                break;
            }
            case R.id.button_cancel:
                if (changePasswordDialog != null) {
                    changePasswordDialog.dismiss();
                }
                // Cancels the pending change-password callback and re-enables confirm, since a
                // request in flight would otherwise have left it disabled.
                changePasswordCallback.cancel();
                confirmButton.setEnabled(true);
                break;
            // Confirm for the change form: it hides the keyboard, validates, and either shows the
            // validation message or sends the request with the typed old password and the session
            // id. Confirm stays disabled until changePasswordCallback re-enables it, so repeat
            // taps cannot send duplicates.
            case R.id.button_confirm: {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
                
                int resourceId = -1;
                
                String newPassword = newPasswordEdit.getText().toString();
                String cfmPassword = confirmPasswordEdit.getText().toString();
                resourceId = validatePassword(newPassword, cfmPassword);
                
                Runnable runnable = null;
                if (resourceId != -1) {
                    final int textId = resourceId;
                    runnable = new Runnable() {
                        
                        @Override
                        public void run() {
                            showMessage(getString(textId));
                        }
                    };
                } else {
                    Request request = super.getRequestFactory().createRequest(changePasswordCallback);
                    request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
                    request.setParameter(0, useCurrentUser ? ((MWinner) getApplication()).getLoginSettings().getUserName() : changeUserIdEdit.getText().toString().trim());
                    request.setParameter(26, oldPasswordEdit.getText().toString().trim());
                    request.setParameter(27, newPassword);
                    request.setParameter(54, super.getSessionId());
                    super.sendRequest((short) 513, request);

                    confirmButton.setEnabled(false);
                    runnable = new Runnable() {
                        
                        @Override
                        public void run() {
                        	progressDialog.show();
                        }
                    };
                }
                runOnUiThread(runnable);
                break;
            }
            // Opens the form for another user: both the id row and the old-password row are shown,
            // and useCurrentUser is false, so requests use the typed values.
            case R.id.button_change:
                if (changePasswordDialog != null) {
                    useCurrentUser = false;
                    changeIdContainer.setVisibility(View.VISIBLE);
                    oldPasswordContainer.setVisibility(View.VISIBLE);
                    changePasswordDialog.show();
                }
                break;
            case R.id.button_more: {
            	String msg = AppConfig.MORE_INFO_MESSAGES[settings.getLanguage()];
            	Intent intent = new Intent(this, LandingActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putString("message", msg);
            	intent.putExtra("bundle", bundle);
            	startActivity(intent);
            	break;
            }
            case R.id.layout_tel: {
            	Uri uri = Uri.parse("tel:55500100");
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            	break;
            }
            // The text label stands in for the spinner, and the remember row for its check box, so
            // taps on them are forwarded as clicks.
            case R.id.text_view_type:
            	typeSpinner.performClick();
            	break;
            case R.id.layout_remember:
            	rememberCheckBox.performClick();
            	break;
            case R.id.check_box_remember:
            	imhSettings.setRemember(rememberCheckBox.isChecked());
                LoginPrefs.save(this, imhSettings);
                app.setLoginSettings(imhSettings);
                break;
			default:
				super.onClick(view);
				break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stops any trading service left running so a fresh login starts from a clean state.
		stopService(new Intent(this, TradingService.class));
		
		// On a rooted device a confirm is shown whose button finishes the activity. The rest of
		// onCreate still runs.
		if (isRooted()) {
			alertDialog = Util.createConfirm(this, getString(R.string.enterprise_root_alert_message), getString(R.string.confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialog.show();
		}

        // Finish if the task already runs from SwitchActivity with other activities on it
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // Unless the bundle marks a launch from the main menu with value 101, the screen closes
        // itself when the top task holds more than one activity and its base is SwitchActivity.
        boolean isLaunch = bundle == null ? false : bundle.getInt("main_menu", -1) == 101;
        if (!isLaunch) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo info : infos) {
                int numActivities = info.numActivities;
                String className = info.baseActivity.getClassName();
                if (numActivities > 1) {
                    if ("com.valletro.dzh.SwitchActivity".equals(className)) {
                        finish();
                        return;
                    }
                }
            }
        }

        AppStartup.init();
        isLoginScreen = true;
		LayoutInflater inflater = LayoutInflater.from(this);
		View changePasswordView = inflater.inflate(R.layout.enterprise_edit_text_password, null);
		changeIdContainer = changePasswordView.findViewById(R.id.layout_change_password_id_container);
		oldPasswordContainer = changePasswordView.findViewById(R.id.layout_change_password_old_pwd_container);
		changeUserIdEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_user_id);
		oldPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_old_password);
		newPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_password);
		confirmPasswordEdit = (EditText) changePasswordView.findViewById(R.id.edit_text_confirm_password);
		errorText = (TextView) changePasswordView.findViewById(R.id.text_view_desp);
		methodText = (TextView) changePasswordView.findViewById(R.id.text_view_method);
		buttonLayout = (LinearLayout) changePasswordView.findViewById(R.id.linear_layout_button);
		confirmButton = (Button) changePasswordView.findViewById(R.id.button_confirm);
		cancelButton = (Button) changePasswordView.findViewById(R.id.button_cancel);
		((TextView) changePasswordView.findViewById(R.id.text_view_confirm_password)).setText(getString(R.string.enterprise_confirm_new_password_ayers));
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		buttonLayout.setVisibility(View.VISIBLE);
		changePasswordDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.enterprise_change_password))
					.setView(changePasswordView)
					.create();

		changePasswordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				changeUserIdEdit.setText("");
				oldPasswordEdit.setText("");
				newPasswordEdit.setText("");
				confirmPasswordEdit.setText("");
			}
		});
		
        View otpView = inflater.inflate(R.layout.enterprise_edit_text_one_time_password, null);
        oneTimePasswordEdit = (EditText) otpView.findViewById(R.id.edit_text_one_time_password);
        // Button listeners are attached in OnShowListener, because the buttons exist only after
        // the dialog is shown and a listener set there does not dismiss the dialog automatically.
        // The negative button submits the code. The positive button clears both password fields
        // and closes the dialogs.
        oneTimePasswordDialog = new AlertDialog.Builder(this)
                .setView(otpView)
                .setPositiveButton(R.string.cancel, null)
                .setNegativeButton(R.string.confirm, null)
                .setCancelable(false)
                .create();
        oneTimePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	
        	@Override
        	public void onShow(DialogInterface dialog) {
            	AlertDialog dlg = (AlertDialog) dialog;
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String oneTimePassword = oneTimePasswordEdit.getText().toString();
                        submitOneTimePassword(oneTimePassword);
                        oneTimePasswordDialog.dismiss();
                    }
                });
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        oneTimePasswordEdit.setText("");
                        passwordEdit.setText("");
                        oneTimePasswordDialog.dismiss();
    					if (progressDialog != null) {
    						progressDialog.dismiss();
    					}
                    }
                });
        	}
        });

        View secondPasswordView = inflater.inflate(R.layout.enterprise_edit_text_second_password, null);
		final int[] secondPasswordIds = { R.id.edit_text_second_pwd_1, R.id.edit_text_second_pwd_2, R.id.edit_text_second_pwd_3,
		                    R.id.edit_text_second_pwd_4, R.id.edit_text_second_pwd_5, R.id.edit_text_second_pwd_6,
		                    R.id.edit_text_second_pwd_7, R.id.edit_text_second_pwd_8 };
        // Builds the eight second-password fields in layout order. Their list index is what the
        // position strings address, with index 0 as the first field.
        for (int i = 0; i < secondPasswordIds.length; i++) {
            final EditText passwordEdit = (EditText) secondPasswordView.findViewById(secondPasswordIds[i]);
            passwordEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Moves the focus to the next enabled field once a character is typed
                    if (s.length() > 0) {
                        boolean passFound = false;
                        focusedPasswordEdit = null;
                        nextPasswordEdit = null;
                        for (EditText passwordEdit : secondPasswordEdits) {
                            if (passFound && passwordEdit.isEnabled()) {
                                nextPasswordEdit = passwordEdit;
                                break;
                            }

                            if (passwordEdit.isFocused()) {
                                focusedPasswordEdit = passwordEdit;
                                secondPasswordDescText.requestFocus();
                                passFound = true;
                            }
                        }

                        secondPasswordDescText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (focusedPasswordEdit != null) {
                                    focusedPasswordEdit.requestFocus();
                                    focusedPasswordEdit = null;
                                }

                                if (nextPasswordEdit != null) {
                                    nextPasswordEdit.requestFocus();
                                    nextPasswordEdit = null;
                                }
                            }
                        });
                    }
                }
            });
            secondPasswordEdits.add(passwordEdit);
        }

		int[] secondPasswordOrderIds = { R.id.text_view_second_pwd_order_1,
		                                R.id.text_view_second_pwd_order_2, R.id.text_view_second_pwd_order_3,
		                                R.id.text_view_second_pwd_order_4, R.id.text_view_second_pwd_order_5,
		                                R.id.text_view_second_pwd_order_6, R.id.text_view_second_pwd_order_7,
		                                R.id.text_view_second_pwd_order_8 };
		for (int i = 0; i < secondPasswordOrderIds.length; i++) {
		    TextView textView = (TextView) secondPasswordView.findViewById(secondPasswordOrderIds[i]);
		    secondPasswordOrderTexts.add(textView);
		}

		secondPasswordDescText = (TextView) secondPasswordView.findViewById(R.id.text_view_desp);
		secondPasswordDescText.setText(Html.fromHtml(getString(R.string.enterprise_input_second_password_hints)));
		secondPasswordDescText.setVisibility(TextView.GONE);
        secondPasswordDialog = new AlertDialog.Builder(EnterpriseLoginActivity.this)
                .setTitle(getString(R.string.enterprise_input_second_password_title))
                .setView(secondPasswordView)
                .setPositiveButton(R.string.confirm, null)
                .setCancelable(false)
                .create();

        secondPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

        	@Override
        	public void onShow(DialogInterface dialog) {
            	AlertDialog dlg = (AlertDialog) dialog;
        		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

        			@Override
        			public void onClick(View v) {
        				// Joins the enabled fields in order. For example, fields 2 and 5 holding
        				// "a" and "b" give "ab". An empty enabled field shows an error and leaves
        				// the dialog open.
        				String input = "";

        				for (int i = 0; i < secondPasswordEdits.size(); i++) {
        				    EditText editText = secondPasswordEdits.get(i);
        				    if (editText.isEnabled()) {
        				        if (editText.getText().length() <= 0) {
        				            EnterpriseLoginActivity.super.showErrorDialog("", getString(R.string.enterprise_input_second_password_empty));
        				            return;
        				        } else {
        				            input += editText.getText();
        				        }
        				    }
        				}
        				submitOneTimePassword(input);
        				secondPasswordDialog.dismiss();
        			}
        		});

        		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

        			@Override
        			public void onClick(View v) {
        			    for (EditText editText : secondPasswordEdits) {                           
        		                editText.setText("");
        			    }
        				secondPasswordDescText.requestFocus();
        			}
        		});
        	}
        });

		// Error dialogs reopen the change-password form through dismissResetListener, while plain
		// message dialogs do nothing on dismissal.
		super.setErrorDismissListener(dismissResetListener);
		super.setMessageDismissListener(emptyDismissListener);

		setContentView(R.layout.enterprise_login);

        // Clear session cookies
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeSessionCookie();

        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        TextView textVersion = (TextView) findViewById(R.id.text_view_version);
        textVersion.setText(getString(R.string.enterprise_login_version) + " " + versionName);

		settings = SettingsStore.loadAccountInfo(this);
		// -1 marks an unset text size or colour mode. Both default to 0 and are saved, so later
		// screens always read a valid value.
		if (settings.getTextSize() == -1) {
			settings.setTextSize(0);
			SettingsStore.saveTextSize(this, settings);
		}
		if (settings.getColorMode() == -1) {
			settings.setColorMode(0);
			SettingsStore.saveColorScheme(this, settings);
		}

        MWinner application = (MWinner) getApplication();

        // The session and login settings are loaded from storage only when the application does
        // not already hold them, so values set during this process are kept.
        if (application.getSessionState() == null) {
            application.setSession(SettingsStore.loadSession(this));
        }

        LoginSettings imhSettings = application.getLoginSettings();
        if (imhSettings == null) {
            imhSettings = LoginPrefs.load(this);
            application.setLoginSettings(imhSettings);
        }

		typeText = (TextView) findViewById(R.id.text_view_type);
		typeText.setOnClickListener(this);
		typeSpinner = (Spinner) findViewById(R.id.spinner_type);
		typeAdapter = new ArrayAdapter<LoginType>(this, android.R.layout.simple_spinner_dropdown_item, accountList);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(this);
		userIdEdit = (EditText) findViewById(R.id.edit_text_user_id);
		passwordEdit = (EditText) findViewById(R.id.edit_text_password);
		passwordEdit.setOnFocusChangeListener(this);
		loginButton = (Button) findViewById(R.id.button_login);
		loginButton.setOnClickListener(this);
		rememberLayout = findViewById(R.id.layout_remember);
		rememberLayout.setOnClickListener(this);
		rememberCheckBox = (CheckBox) findViewById(R.id.check_box_remember);
		rememberCheckBox.setOnClickListener(this);
		// Without remember, the saved user name is wiped and saved right away instead of being
		// shown.
		if (imhSettings.isRemember()) {
			userIdEdit.setText(imhSettings.getUserName());
		} else {
		    imhSettings.setUserName("");
		    LoginPrefs.save(this, imhSettings);
		}
		rememberCheckBox.setChecked(imhSettings.isRemember());
		
		telLayout = findViewById(R.id.layout_tel);
		telLayout.setOnClickListener(this);
		findViewById(R.id.button_change).setOnClickListener(this);

		// Set a message if there is any
		if (bundle != null) {
			String msg = bundle.getString("message");
			if (msg != null) {
				showMessage(msg);
			}
		}

		if (AppConfig.MORE_INFO_MESSAGES.length > 0) {
            moreButton = (Button) findViewById(R.id.button_more);
            moreButton.setOnClickListener(this);
		}

        boolean logout = bundle != null ? bundle.getBoolean("is_logout", false) : false;
		// The splash stays hidden after a logout. Otherwise a rooted device or an SDK below 19
		// gets an alert whose dismissal finishes the activity. SDK 19 and up hides the splash
		// after the 2000 ms minimum.
		if (findViewById(R.id.layout_ad) != null && !logout) {
			findViewById(R.id.layout_ad).setVisibility(View.VISIBLE);
			startTime = System.currentTimeMillis();
			if (isRooted()) {
				String msg = getString(AppConfig.ALERT_TITLES[0]);
				int resourceId = AppConfig.ALERT_MESSAGES[0];

		        alertDialog = Util.createAlertDialog(this, msg, getString(resourceId), getString(R.string.ok), null);
		        alertDialog.setOnDismissListener(this);
		        alertDialog.show();
			} else if (Build.VERSION.SDK_INT >= 19) {
				if (!"".equals("")) {
					versionCheckTask = new MinVersionCheckTask();
					versionCheckTask.execute(new Integer[] { 0, 0 });
				} else {
	            	long timeElapsed = System.currentTimeMillis() - startTime;
	            	long timeRemaining = 2000 - timeElapsed;
	            	if (timeRemaining < 0) {
	            		timeRemaining = 0;
	            	}

	            	Handler handler = new Handler();
	            	handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							findViewById(R.id.layout_ad).setVisibility(View.INVISIBLE);
						}
					}, timeRemaining);
				}
			} else {
				String msg = getString(AppConfig.ALERT_TITLES[3]);
				int resourceId = AppConfig.ALERT_MESSAGES[3];
		        alertDialog = Util.createAlertDialog(this, msg, getString(resourceId), getString(R.string.ok), null);
		        alertDialog.setOnDismissListener(this);
		        alertDialog.show();
			}
		}
		
		// Enables and starts the shared DataManager, which delivers data such as the login-type
		// list to onDataReceived.
		DataManager.getInstance().setEnabled(true);
		DataManager.getInstance().start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes any open alert and the loading indicator, and cancels the background tasks so
		// their callbacks do not run against a destroyed activity.
		if (alertDialog != null) alertDialog.dismiss();
		hideLoading();
		if (loginTask != null) {
			loginTask.cancel(true);
			loginTask = null;
		}
		if (appUpdateTask != null) {
			appUpdateTask.cancel(true);
			appUpdateTask = null;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		switch (view.getId()) {

		case R.id.edit_text_password:

			// Focusing the password field clears both the field and the saved password, so a
			// remembered password is never reused without being typed again.
			if (hasFocus) {
				MWinner app = (MWinner) getApplication();
				LoginSettings imhSettings = app.getLoginSettings();
				passwordEdit.setText("");
				imhSettings.setPassword("");
				LoginPrefs.save(this, imhSettings);
				app.setLoginSettings(imhSettings);
			}
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Shows the chosen type's label, sets it as the application's login type, and saves its
		// type id and server id, which onDataReceived later uses to restore the selection.
		typeText.setText(accountList.get(position).getLabel());
		
		MWinner app = (MWinner) getApplication();
		LoginType account = accountList.get(position);
		app.setLoginType(account);
		
		brokerSettings.setTypeId(account.getTypeId());
		LoginPrefs.saveTypeId(EnterpriseLoginActivity.this, brokerSettings);
		brokerSettings.setServerId(account.getServerId());
		LoginPrefs.saveServerId(EnterpriseLoginActivity.this, brokerSettings);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches the registration in onResume, so broadcasts are handled only while the screen is
		// in the foreground.
		unregisterReceiver(eventReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the trading service's answers (and this screen's own steps) while the screen is shown
		android.content.IntentFilter eventFilter = new android.content.IntentFilter();
		for (String event : new String[] { "EBROKER_CONNTECTED", "TOPTRADER_CONNTECTED", "TOPTRADER_LOGIN_SUCCESS",
				"EBROKER_LOGIN_SUCCESS", "EBROKER_PASSWORD_REMIND_RESPONSE", "EBROKER_CHANGE_PASSWORD_RESPONSE",
				"EBROKER_RESEND_CODE_RESPONSE", "EBROKER_CHANGE_PASSWORD_REMINDER", "EBROKER_CHANGE_PASSWORD_DIALOG" }) {
			eventFilter.addAction("com.valletro.taishing.action." + event);
		}
		// From API 33 the receiver is registered as not exported, so it gets only broadcasts from
		// this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(eventReceiver, eventFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, eventFilter);
		}
		
		// The update check runs on every resume while the version URL constant is non-empty.
		if (!"".equals("https://mobile.broker.example:8443/AyersWebServer/mobileVersion.htm")) {
            appUpdateTask = new AppUpdateCheckTask();
            appUpdateTask.execute(new Integer[] { 0, 0 });
		}
		
		// A pending password-change request opens the change form at once, through the same path
		// used after an error dialog.
		if (((MWinner) getApplication()).isPasswordChangeRequested()) {
			dismissResetListener.onDismiss(null);
		}
	}

	@Override
	public void onUserInteraction() {
	}

	/**
	 * Sends the session request and the login request as one batch. Their answers go to
	 * sessionCallback and loginCallback. The login request carries the client id, password,
	 * language code, device id and fixed client fields.
	 */
	public void sendStartupRequests() {
		Request request = super.getRequestFactory().createRequest(sessionCallback);
        request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());

        Request request2 = super.getRequestFactory().createRequest(loginCallback);
        request2.setParameter(0, super.getClientId());
        request2.setParameter(1, super.getPassword());
        request2.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
        request2.setParameter(50, null);
        request2.setParameter(51, "");
        request2.setParameter(61, "1.6.2");
        request2.setParameter(22, Util.getDeviceId());
        request2.setParameter(23, "TSCI_ANDROID");
        request2.setParameter(24, "1");
		request2.setParameter(20, "MB");
		super.sendRequests(new short[] { 506, 500 }, 
				new Request[] { request, request2 });
	}

    /**
     * States of the main screen's button relabelling: NONE initially, REGISTER after a
     * registration prompt, and RESEND after a resend prompt.
     */
    enum OtpState {
        NONE,
        REGISTER,
        RESEND
    }

}
