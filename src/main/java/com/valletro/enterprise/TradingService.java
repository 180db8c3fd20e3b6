/*
 * Runs an Android started service that holds the app's trading session: screens send it commands
 * as broadcasts, and it answers with broadcasts. onCreate registers commandReceiver for every
 * action built from COMMANDS, and onReceive turns each action into a numbered request on the
 * shared TradingClient. Each reply comes back to one TradingListenerAdapter callback, which turns
 * it into a response or error broadcast. Session login is a chain (request 515, then 516, then
 * 500), each step sent from the previous step's success callback. loginInfo, keepPolling and the
 * application's LoginSettings are the shared state, and order and heartbeat requests read the
 * session id from loginInfo, so they need a finished login.
 */
package com.valletro.enterprise;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valletro.android.PasswordEncoder;
import com.valletro.android.SessionHelper;
import com.valletro.android.SettingsStore;
import com.valletro.android.Util;
import com.valletro.android.model.AccountProfile;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.OrderStatusRecord;
import com.valletro.android.model.LoginSettings;
import com.valletro.client.LocalizedTradingClient;
import com.valletro.dzh.MWinner;
import com.valletro.protocol.SessionResponse;
import com.valletro.trade.TextValue;
import com.valletro.trade.CashInfo;
import com.valletro.trade.CurrencyCash;
import com.valletro.trade.AccountInfo;
import com.valletro.trade.StatusCheck;
import com.valletro.trade.Order;
import com.valletro.trade.PlaceOrder;
import com.valletro.broker.OrderStatusResponse;
import com.valletro.trade.PositionResponse;
import com.valletro.trade.SessionId;
import com.valletro.trading.TradingListenerAdapter;
import com.valletro.trade.Request;
import com.valletro.trade.Response;
import com.valletro.trade.SessionStatus;
import com.valletro.trading.client.TradingClient;
import com.valletro.taishing.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

public class TradingService extends Service {

	/**
	 * Indexed by the stored language setting in applyLanguage: 0 picks English, 1 Simplified
	 * Chinese, 2 Traditional Chinese. Any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static final Locale[] supportedLocales = new Locale[] {
			Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE,
			Locale.TRADITIONAL_CHINESE };

	/**
	 * One string resource per entry of supportedLocales, in the same three-entry order.
	 */
	private static final int[] refusedMessageIds = new int[] {
			R.string.error_trading_gateway_refused_en,
			R.string.error_trading_gateway_refused_sc,
			R.string.error_trading_gateway_refused_tc };

	private static final int[] timeoutMessageIds = new int[] {
			R.string.error_trading_gateway_timeout_en,
			R.string.error_trading_gateway_timeout_sc,
			R.string.error_trading_gateway_timeout_tc };

	/** The commands that the service takes, as the suffixes of their broadcast actions. */
	private static final String[] COMMANDS = new String[] {
			"EBROKER_LOGIN", "TOPTRADER_LOGIN", "EBROKER_LOGIN_RESUME", "EBROKER_LOGOUT",
			"TOPTRADER_LOGOUT", "EBROKER_PLACE_ORDER", "TOPTRADER_PLACE_ORDER",
			"EBROKER_CANCEL_ORDER", "TOPTRADER_CANCEL_ORDER", "EBROKER_UPDATE_ORDER",
			"TOPTRADER_UPDATE_ORDER", "EBROKER_ORDER_STATUS_REQUEST",
			"TOPTRADER_ORDER_STATUS_REQUEST", "EBROKER_POSITION_REQUEST",
			"TOPTRADER_POSITION_REQUEST", "EBROKER_CASH_REQUEST", "TOPTRADER_CASH_REQUEST",
			"EBROKER_ORDER_DETAILS_REQUEST", "TOPTRADER_ORDER_DETAILS_REQUEST",
			"EBROKER_CHANGE_PASSWORD_REQUEST", "EBROKER_ACK", "TOPTRADER_ACK",
			"EBROKER_CHANGE_LANGUAGE", "TOPTRADER_CHANGE_LANGUAGE", "EBROKER_BCAN_REQUEST",
			"EBROKER_RESEND_CODE_REQUEST", "EBROKER_PASSWORD_REMIND_REQUEST", "EBROKER_2FA",
			"EBROKER_RESEND_OTP", "EBROKER_QUERY_LOGIN", "TOPTRADER_GETSESSION",
			"TOPTRADER_SECOND_PASSWORD" };

	/**
	 * Static, so it is shared by every instance: true from onCreate until onDestroy.
	 */
	private static boolean serviceRunning = false;

	/**
	 * Static loop condition of heartbeatRunnable. onCreate sets it back to true because an earlier
	 * instance or a login failure may have left it false. Failure callbacks in the login chain,
	 * logout and onDestroy clear it.
	 */
	private static boolean keepPolling = true;

	/**
	 * The single connection that every request in this class is created on and sent through.
	 * applyLanguage swaps its resource bundle only while it is a LocalizedTradingClient.
	 */
	TradingClient connection = new LocalizedTradingClient();

	/**
	 * Null until a login reply arrives. Only loginCallback and sessionUpdateCallback set it.
	 * Order, cancel, update and heartbeat requests read its session id, and logout treats null as
	 * having no session.
	 */
	private AccountInfo loginInfo = null;

	private String accountName = "";

	private String clientType = "1";

	/**
	 * Both formats use the default locale and time zone, and statusCallback uses them to split
	 * each order time into a date string and a time string.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Set from the flag extra of the ACK commands (false when the flag is false) and logged when
	 * the service is destroyed.
	 */
	private boolean timedOut = false;

	private boolean ackPending = false;

	private boolean logoutRequested = false;

	/**
	 * Filled only by sessionUpdateCallback.onFailure. EBROKER_LOGIN_RESUME reads it to replay that
	 * error when no login has succeeded.
	 */
	private String lastErrorCode = "";

	private String lastErrorMessage = "";

	private Thread pollingThread = null;

	/**
	 * Sends one heartbeat, then sleeps 60 seconds, until keepPolling is false. An interrupt from
	 * onDestroy ends the sleep early so the loop can re-check the flag and exit.
	 */
	private Runnable heartbeatRunnable = new Runnable() {
		public void run() {
			while (keepPolling) {
				sendHeartbeat();
				try {
					Thread.sleep(60000);
				} catch (InterruptedException ex) {
				}
			}
		}
	};

	/**
	 * Dispatches each registered action string to one handler. EBROKER and TOPTRADER variants of
	 * the same command share a handler.
	 */
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action == null) {
				return;
			} else if (action.equals("com.valletro.taishing.action.EBROKER_LOGIN")) {
				shutdownSession();
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_LOGIN")) {
				shutdownSession();
			} else if (action.equals("com.valletro.taishing.action.EBROKER_LOGIN_RESUME")) {
				// Replays the login result to a screen that resumes. A stored login with no
				// password reminder gets a bare success broadcast. One with a reminder gets the
				// success broadcast with the reminder fields as extras. With no login, an error
				// broadcast is sent only when the last recorded error code is "72"; otherwise
				// nothing is sent.
				Intent intentResponse;
				if (loginInfo != null) {
					if (loginInfo.getPasswordReminder() == null) {
						broadcastAction("com.valletro.taishing.action.EBROKER_LOGIN_SUCCESS");
						return;
					} else {
						intentResponse = new Intent();
						intentResponse
								.setAction("com.valletro.taishing.action.EBROKER_LOGIN_SUCCESS");
						intentResponse.putExtra("type_id",
								loginInfo.getTypeId());
						intentResponse.putExtra("message",
								loginInfo.getMessage());
						intentResponse.putExtra("status",
								loginInfo.getStatus());
						intentResponse.putExtra("timer",
								loginInfo.getTimer());
						intentResponse.putExtra("password_reminder",
								loginInfo.getPasswordReminder());
						intentResponse.putExtra("password_reminder_option",
								loginInfo.getPasswordReminderOption());
						sendBroadcast(intentResponse);
					}
				} else if ("72".equals(lastErrorCode)) {
					intentResponse = new Intent();
					intentResponse
							.setAction("com.valletro.taishing.action.EBROKER_ERROR");
					intentResponse.putExtra("error_code", lastErrorCode);
					intentResponse.putExtra("error_message", lastErrorMessage);
					sendBroadcast(intentResponse);
				}
			} else if (action.equals("com.valletro.taishing.action.EBROKER_LOGOUT")) {
				// The flag extra defaults to false when the intent lacks it.
				logoutRequested = intent.getBooleanExtra("flag", false);
				logout();
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_LOGOUT")) {
				logoutRequested = intent.getBooleanExtra("flag", false);
				logout();
			} else if (action.equals("com.valletro.taishing.action.EBROKER_PLACE_ORDER")) {
				placeOrder(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_PLACE_ORDER")) {
				placeOrder(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_CANCEL_ORDER")) {
				cancelOrder(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_CANCEL_ORDER")) {
				cancelOrder(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_UPDATE_ORDER")) {
				updateOrder(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_UPDATE_ORDER")) {
				updateOrder(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_STATUS_REQUEST")) {
				requestOrderStatus(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_STATUS_REQUEST")) {
				requestOrderStatus(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_POSITION_REQUEST")) {
				requestPositionList(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_POSITION_REQUEST")) {
				requestPositionList(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_CASH_REQUEST")) {
				requestCashUpdate();
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_CASH_REQUEST")) {
				requestCashUpdate();
			} else if (action.equals("com.valletro.taishing.action.EBROKER_ORDER_DETAILS_REQUEST")) {
				requestOrderDetails(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_ORDER_DETAILS_REQUEST")) {
				requestOrderDetails(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_REQUEST")) {
				changePassword(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_ACK")) {
				if (intent.getBooleanExtra("flag", false)) {
					timedOut = false;
					cancelTimeout();
				} else {
					timedOut = true;
					cancelTimeout();
					scheduleTimeout();
				}
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_ACK")) {
				if (intent.getBooleanExtra("flag", false)) {
					timedOut = false;
					cancelTimeout();
				} else {
					timedOut = true;
					cancelTimeout();
					scheduleTimeout();
				}
			} else if (action.equals("com.valletro.taishing.action.EBROKER_CHANGE_LANGUAGE")
					|| action.equals("com.valletro.taishing.action.TOPTRADER_CHANGE_LANGUAGE")) {
				applyLanguage();
			} else if (action.equals("com.valletro.taishing.action.EBROKER_BCAN_REQUEST")) {
				requestBcan(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_RESEND_CODE_REQUEST")) {
				handleResendCode(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_PASSWORD_REMIND_REQUEST")) {
				handlePasswordRemind(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_2FA")) {
				handleTwoFactor(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_RESEND_OTP")) {
				handleResendOtp(intent);
			} else if (action.equals("com.valletro.taishing.action.EBROKER_QUERY_LOGIN")) {
				handleQueryLogin(intent);
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_GETSESSION")) {
				requestSession();
			} else if (action.equals("com.valletro.taishing.action.TOPTRADER_SECOND_PASSWORD")) {
				requestSecondPassword();
			}
		}
	};

	/**
	 * Second step of the second-password login, run on the reply to request 523. It hashes the
	 * client id stored by sessionCallback with the server's Esess and Ernd values, then sends
	 * request 524 with the user name. The reply goes to loginCallback.
	 */
	TradingListenerAdapter secondPasswordCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				LoginSettings data = ((MWinner) getApplication()).getLoginSettings();
				SessionStatus sessionStatus = (SessionStatus) payload;
				String nonce = sessionStatus.getErnd();
				String challenge = sessionStatus.getEsess();
				String password = PasswordEncoder.encode(data.getClientId(), challenge,
						nonce, PasswordEncoder.MODE_CHALLENGE_HASH);

				Request secondPasswordLoginRequest = connection
						.createRequest(loginCallback);
				secondPasswordLoginRequest.setParameter(0, data
						.getUserName());
				secondPasswordLoginRequest.setParameter(55, password);
				connection.send((short) 524,
						secondPasswordLoginRequest);
			}
		}

		// Ends the session on failure: disconnects and stops the heartbeat loop before
		// broadcasting the error code and message.
		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				connection.disconnect();
				keepPolling = false;

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * Final step of the second-password login. It stores the account info, copies the login name's
	 * first comma-separated part and the phone number into LoginSettings, and fills the
	 * AccountProfile before announcing TOPTRADER_LOGIN_SUCCESS. This path does not start the
	 * heartbeat thread.
	 */
	TradingListenerAdapter loginCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
			}

			if (payload instanceof AccountInfo) {
				loginInfo = (AccountInfo) payload;
				MWinner app = (MWinner) getApplication();
				LoginSettings data = app.getLoginSettings();

				String name = loginInfo.getLoginName();
				try {
					// For example "ABC,123" becomes "ABC". A null name, or one made only of commas
					// (whose split yields an empty array), throws, and the catch keeps the name
					// unchanged.
					name = name.split(",")[0];
				} catch (Exception ex) {
				}

				String phoneNumber = loginInfo.getPhoneNumber();
				data.setUserName(name);
				data.setPhoneNumber(phoneNumber);

				// Resets the order account, which placeOrder later sends as parameter 0.
				data.setOrderAccount("");

				AccountProfile info = app.getAccountProfile();
				info.setAccountCode(loginInfo.getAccountCode());
				// Stores the value of getMdpPassword after passing it through Util.decode.
				info.setAccountData(Util.decode(new String(loginInfo.getMdpPassword())));

				broadcastAction("com.valletro.taishing.action.TOPTRADER_LOGIN_SUCCESS");
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				connection.disconnect();
				keepPolling = false;

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * First reply of the session login, to request 515. It stores the returned session id as the
	 * client id in LoginSettings. It then sends request 516 with that id, the account number and
	 * the current time, and the reply goes to verifyCallback.
	 */
	TradingListenerAdapter sessionCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				((Response) payload).print(System.err);
				
				MWinner app = (MWinner) getApplication();
				LoginSettings data = app.getLoginSettings();
				
				String clientId = ((SessionId)payload).getSessionId();
				data.setClientId(clientId);
				
				Request verifyRequest = connection
						.createRequest(verifyCallback);
				verifyRequest.setParameter(54, clientId);
				verifyRequest.setParameter(0, data.getAccountNo());
				
				// The timestamp comes from Util.getCurrentTime, not the device clock directly, and
				// is formatted with 24-hour digits: a time of 14:05:09 ends the value in "140509".
				Calendar now = Calendar.getInstance();
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				now.setTimeInMillis(Util.getCurrentTime());
				
				verifyRequest.setParameter(21, format.format(now.getTime()));
				connection.send((short) 516, verifyRequest);
				
			}
		}

		public void onFailure(Request dataObject, Object payload) {
		}
	};

	/**
	 * Heartbeat replies and failures are ignored; the loop keeps sending on its own schedule.
	 */
	TradingListenerAdapter heartbeatCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
		}

		public void onFailure(Request dataObject, Object payload) {
		}
	};

	/**
	 * Second step of the session login: hashes the stored password with the Esess challenge and
	 * Ernd nonce from the reply to 516, then sends request 500 with the user name. The reply goes
	 * to sessionUpdateCallback.
	 */
	TradingListenerAdapter verifyCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				LoginSettings data = ((MWinner) getApplication()).getLoginSettings();
				SessionStatus sessionStatus = (SessionStatus) payload;
				String nonce = sessionStatus.getErnd();
				String challenge = sessionStatus.getEsess();
				String password = PasswordEncoder.encode(data.getPassword(), challenge,
						nonce, PasswordEncoder.MODE_CHALLENGE_HASH);

				Request sessionLoginRequest = connection
						.createRequest(sessionUpdateCallback);
				sessionLoginRequest.setParameter(0, data
						.getUserName());
				sessionLoginRequest.setParameter(55, password);
				connection.send((short) 500,
						sessionLoginRequest);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				connection.disconnect();
				keepPolling = false;

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * Last step of the session login, which can also receive later AccountInfo replies. The first
	 * one, while loginInfo is still null, starts the heartbeat thread. Later ones replace
	 * loginInfo only when their session id differs, so the thread is started at most once per
	 * login. If loginCallback already set loginInfo, no thread starts here.
	 */
	TradingListenerAdapter sessionUpdateCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
			}

			if (payload instanceof AccountInfo) {
				if (loginInfo == null) {
					loginInfo = (AccountInfo) payload;
					// the session is logged in: keep it with the heartbeat from now on
					pollingThread = new Thread(heartbeatRunnable);
					pollingThread.start();
				} else if (!((AccountInfo) payload).getSessionId().equals(
						loginInfo.getSessionId())) {
					loginInfo = (AccountInfo) payload;
				}
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;

				// Recorded so that a later EBROKER_LOGIN_RESUME can report this failure.
				lastErrorCode = error.getErrorCode();
				lastErrorMessage = error.getErrorMessage();

				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				connection.disconnect();
				keepPolling = false;

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * This callback and the ones after it broadcast errors without disconnecting or stopping the
	 * heartbeat; only the login chain tears the connection down on failure.
	 */
	TradingListenerAdapter passwordRemindCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			Intent intent;
			if (payload instanceof Response) {
				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_PASSWORD_REMIND_RESPONSE");
				sendBroadcast(intent);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	TradingListenerAdapter resendCodeCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			Intent intent;
			if (payload instanceof Response) {
				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_RESEND_CODE_RESPONSE");
				sendBroadcast(intent);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	TradingListenerAdapter resendOtpCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	TradingListenerAdapter ackCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				((Response) payload).print(System.err);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * flag is true only for a Response payload, which is printed and answered with
	 * EBROKER_CHANGE_PASSWORD_RESPONSE, carrying no extras.
	 */
	TradingListenerAdapter changePasswordCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			boolean flag = payload instanceof Response;

			if (flag &&  payload instanceof Response) {
				((Response) payload).print(System.err);
			}

			if (flag) {
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_CHANGE_PASSWORD_RESPONSE");
				sendBroadcast(intent);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * Shared by place, cancel and update requests. Only PlaceOrder and StatusCheck payloads
	 * produce a TOPTRADER_ORDER_RESPONSE, without extras, so listeners must query again for
	 * details. flag guards against sending with a null intent for any other payload.
	 */
	TradingListenerAdapter orderCallback = new TradingListenerAdapter() {
		
		public void onSuccess(Request dataObject, Object payload) {
			boolean flag = false;
			Intent intent = null;
			if (payload instanceof Response) {
				((Response) payload).print(System.err);
			}

			if (payload instanceof PlaceOrder) {
				flag = true;
				intent = new Intent();
			} else if (payload instanceof StatusCheck) {
				flag = true;
				intent = new Intent();
			}

			if (flag) {
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ORDER_RESPONSE");
				sendBroadcast(intent);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
		
	};

	TradingListenerAdapter positionCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				((Response) payload).print(System.err);
			}
			
			if (payload instanceof PositionResponse) {
				PositionResponse position = (PositionResponse) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_POSITION_RESPONSE");
				intent.putExtra("position", position);
				sendBroadcast(intent);
			}
		}

		// A PositionResponse failing with error code "130" is delivered as a normal position
		// response and ends here. Any other code falls through to the generic error broadcast,
		// which applies only if the payload is also a Response.
		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof PositionResponse) {
				PositionResponse position = (PositionResponse) payload;

				if (position.getErrorCode().equals("130")) {
					Intent intent = new Intent();
					intent.setAction("com.valletro.taishing.action.EBROKER_POSITION_RESPONSE");
					intent.putExtra("position", position);
					sendBroadcast(intent);
					return;
				} else {
					Intent intent = new Intent();
				}
			}

			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	TradingListenerAdapter bcanCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				((Response) payload).print(System.err);
			}
			
			if (payload instanceof TextValue) {
				TextValue bcanUpdate = (TextValue)payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_BCAN_RESPONSE");
				intent.putExtra("bcan", bcanUpdate.getText());
				sendBroadcast(intent);
			}
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");

				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());

				sendBroadcast(intent);
			}
		}
	};

	/**
	 * Shared by cash, order status, order details and account status requests, so the reply's type
	 * picks the broadcast. A SessionResponse is only stored in
	 * EnterpriseBaseActivity.accountStatus with no broadcast, and an unknown type returns
	 * silently. Every other branch sets intent before the final send.
	 */
	TradingListenerAdapter statusCallback = new TradingListenerAdapter() {
		public void onSuccess(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				((Response) payload).print(System.err);
			}

			Serializable s;
			
			Intent intent;
			if (payload instanceof SessionResponse) {
				EnterpriseBaseActivity.accountStatus = (SessionResponse) payload;
				return;
			} else if (payload instanceof CashInfo) {
				s = (CashInfo) payload;
				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_CASH_RESPONSE");
				intent.putExtra("cash_info", s);
			} else if (payload instanceof CurrencyCash) {
				s= (CurrencyCash)payload;
				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_CURRENCY_CASH_RESPONSE");
				intent.putExtra("currency_cash_info", s);
			} else if (payload instanceof OrderStatusResponse) {
				OrderStatusResponse statuses = (OrderStatusResponse)payload;
				int size = statuses
						.rowCount();

				ArrayList<OrderStatusRecord> orders = new ArrayList<OrderStatusRecord>();
				// selectRow moves the response to row index, and each getter that follows reads
				// that row, so the select must come first. Zero rows still broadcast an empty
				// list.
				for (int index = 0; index < size; index++) {
					statuses
							.selectRow(index);
					OrderStatusRecord order = new OrderStatusRecord();
					order
							.setOrderNo(statuses
									.getOrderNo());
					order
							.setSymbol(statuses
									.getSymbol());
					order
							.setName(statuses
									.getName());
					order
							.setPrice(statuses
									.getPrice());
					order
							.setQuantity(statuses
									.getQuantity());
					order
							.setFilledQuantity(statuses
									.getFilledQuantity());
					// Only the side code 'B' marks a buy; any other character is stored as a sell.
					order
							.setBuy(
									statuses
											.getSide() == 'B');
					order
							.setStatus(statuses
									.getStatus());

					// Date, time and millis all come from the same Calendar. For an order at
					// 09:30:15 the time field is "09:30:15" and the date field holds its
					// yyyy-MM-dd day.
					Calendar date = statuses
							.getOrderTime();
					order
							.setDate(dateFormat
									.format(date
											.getTime()));
					order
							.setTime(timeFormat
									.format(date
											.getTime()));
					order
							.setTimeMillis(date
									.getTimeInMillis());
					orders.add(order);
				}

				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_ORDER_STATUS_RESPONSE");
				intent.putExtra("stock_list", orders);
			} else if (payload instanceof PositionResponse) {
				s = (PositionResponse) payload;
				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_POSITION_RESPONSE");
				intent.putExtra("position", s);
			} else {
				if (!(payload instanceof Order)) {
					return;
				}
				
				s= (Order)payload;
				intent = new Intent();
				intent.setAction("com.valletro.taishing.action.EBROKER_ORDER_DETAILS_RESPONSE");
				intent.putExtra("order_details", s);
			}

			sendBroadcast(intent);
		}

		public void onFailure(Request dataObject, Object payload) {
			if (payload instanceof Response) {
				Response error = (Response) payload;
				Intent intent = new Intent();
				intent.setAction("com.valletro.taishing.action.TOPTRADER_ERROR");
				intent.putExtra("error_code", error.getErrorCode());
				intent.putExtra("error_message", error.getErrorMessage());
				sendBroadcast(intent);
			}
		}
	};

	TradingClient.ConnectionListener noopListener = new TradingClient.ConnectionListener() {
	};

	private Handler handler = new Handler();
	/**
	 * Broadcasts CHECK_SESSION every 10 seconds while the service lives. Removing pending posts
	 * before posting again keeps exactly one check queued even if onStart also scheduled one.
	 */
	private Runnable sessionCheckRunnable = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			intent.setAction("com.valletro.taishing.action.CHECK_SESSION");
			sendBroadcast(intent);
			// run again after 10 seconds
			handler.removeCallbacks(sessionCheckRunnable);
			handler.postDelayed(sessionCheckRunnable, 10 * 1000);
		}
	};

	private void handleTwoFactor(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
	}

	private void broadcastAction(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * Builds a PendingIntent that restarts this service with a "timeout" extra, under request code
	 * 0. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code and intent
	 * before making the new one.
	 */
	private void scheduleTimeout() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, TradingService.class);
		intent.putExtra("timeout", true);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void handlePasswordRemind(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
	}

	/**
	 * Intent matching ignores extras, so this intent, which has no "timeout" extra, still matches
	 * the one from scheduleTimeout. Cancelling it removes any alarm set with that PendingIntent.
	 */
	private void cancelTimeout() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, TradingService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);
	}

	private void handleQueryLogin(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
	}

	/**
	 * Run for both LOGIN commands: sends account status request 506, whose SessionResponse reply
	 * statusCallback stores, then calls SessionHelper.startSession.
	 */
	private void shutdownSession() {
		requestAccountStatus();

		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		SessionHelper.startSession(this);
	}

	private void handleResendCode(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
	}

	/**
	 * Starts the session login chain with request 515, carrying the account number and the trading
	 * token; sessionCallback handles the reply.
	 */
	private void requestSession() {
		Request dataObject = connection
				.createRequest(sessionCallback);
		LoginSettings data = ((MWinner) getApplication()).getLoginSettings();
		dataObject.setParameter(0, data.getAccountNo());
		dataObject.setParameter(54, data.getTradingToken());
		connection.send((short) 515,
				dataObject);
	}

	private void handleResendOtp(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

	}

	/**
	 * Starts the second-password login with request 523 carrying only the user name. The reply
	 * goes to secondPasswordCallback, which uses the client id stored by an earlier session reply.
	 */
	private void requestSecondPassword() {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		Request dataObject_523 = connection
				.createRequest(secondPasswordCallback);
		dataObject_523.setParameter(0, data
				.getUserName());

		connection.send((short) 523,
				dataObject_523);
	}

	/**
	 * Copies the order fields from string extras named after their parameter numbers ("151" goes
	 * to parameter 151, and so on). A missing extra is sent as null, except "34", which is set
	 * only when present. loginInfo must already be set, because the session id comes from it.
	 * Sends request 501.
	 */
	private void placeOrder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		Request dataObject = connection.createRequest(orderCallback);
		dataObject.setParameter(151, intent
				.getStringExtra("151"));
		dataObject.setParameter(101, intent
				.getStringExtra("101"));
		dataObject.setParameter(102, intent
				.getStringExtra("102"));
		dataObject.setParameter(150, intent
				.getStringExtra("150"));
		dataObject.setParameter(152, intent
				.getStringExtra("152"));

		if (intent.getStringExtra("34") != null) {
			dataObject.setParameter(34, intent
					.getStringExtra("34"));
		}

		dataObject.setParameter(54, loginInfo
				.getSessionId());
		dataObject.setParameter(0, data.getOrderAccount());

		dataObject.setParameter(56, data.getSubAccount());
		connection.send((short) 501, dataObject);
	}

	/**
	 * Runs on pollingThread, not the main thread; sends request 1000 with the current session id
	 * from loginInfo.
	 */
	private void sendHeartbeat() {
		Request dataObjectHeartbeat = connection
				.createRequest(heartbeatCallback);
		dataObjectHeartbeat.setParameter(54,
				loginInfo.getSessionId());

		connection.send((short) 1000,
				dataObjectHeartbeat);
	}

	/**
	 * Sends request 503 with the order number from extra "100" and the session id; loginInfo must
	 * already be set.
	 */
	private void cancelOrder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		Request getDataObjectOrderStatus = connection.createRequest(orderCallback);
		getDataObjectOrderStatus.setParameter(100, intent
				.getStringExtra("100"));
		getDataObjectOrderStatus.setParameter(54, loginInfo
				.getSessionId());
		connection.send((short) 503,
				getDataObjectOrderStatus);
	}

	/**
	 * Stops the heartbeat loop and the service. With no usable session (null loginInfo, or a null
	 * or blank session id) it disconnects at once. Otherwise it disconnects only if still
	 * connected. In every case stopSelf leads to onDestroy, which disconnects again and clears
	 * keepPolling.
	 */
	private void logout() {
		if (pollingThread != null) {
			keepPolling = false;
		}

		if (loginInfo == null) {
			connection.disconnect();
			stopSelf();
			return;
		} else if (loginInfo.getSessionId() == null) {
			connection.disconnect();
			stopSelf();
			return;
		} else if (loginInfo.getSessionId().trim().equals("")) {
			connection.disconnect();
			stopSelf();
			return;
		}

		if (connection.isConnected()) {
			connection.disconnect();
			keepPolling = false;
			stopSelf();
		} else {
			stopSelf();
		}
	}

	/**
	 * Sends request 502 with the order number, the fields from extras "102" and "101", and the
	 * session id. Parameter 2 is taken from the extras as a raw object of any type, so the intent
	 * must carry an extras bundle.
	 */
	private void updateOrder(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		Request updateDataObject = connection.createRequest(orderCallback);
		updateDataObject.setParameter(100, intent
				.getStringExtra("100"));
		updateDataObject.setParameter(102, intent
				.getStringExtra("102"));
		updateDataObject.setParameter(101, intent
				.getStringExtra("101"));
		updateDataObject.setParameter(54, loginInfo
				.getSessionId());
		updateDataObject.setParameter(2, intent.getExtras().get("2"));

		connection.send((short) 502,
				updateDataObject);
	}

	/**
	 * Sends request 507 with the account number; statusCallback broadcasts a CashInfo or
	 * CurrencyCash reply.
	 */
	private void requestCashUpdate() {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		Request dataObject = connection.createRequest(statusCallback);
		dataObject.setParameter(0, data.getAccountNo());
		connection.send((short) 507, dataObject);
	}

	/**
	 * Sends request 504 with the account number. statusCallback turns an OrderStatusResponse reply
	 * into a list of OrderStatusRecord.
	 */
	private void requestOrderStatus(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
		Request dataObject = connection.createRequest(statusCallback);
		dataObject.setParameter(0, data.getAccountNo());
		connection.send((short) 504, dataObject);
	}

	private void requestAccountStatus() {
		Request getDataObjectAccountStatus = connection.createRequest(statusCallback);
		connection.send((short) 506,
				getDataObjectAccountStatus);
	}

	/**
	 * Sends request 509. Its reply goes to positionCallback, which treats error code "130" as a
	 * normal reply.
	 */
	private void requestPositionList(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
		Request dataObject = connection.createRequest(positionCallback);
		dataObject.setParameter(0, data.getAccountNo());
		connection.send((short) 509,
				dataObject);
	}

	/**
	 * Reloads the saved language index on each call, so a CHANGE_LANGUAGE command takes effect for
	 * later messages from the client. Example: language 2 loads "resource.text/common" for
	 * TRADITIONAL_CHINESE.
	 */
	private void applyLanguage() {
		AppSettings info = SettingsStore.loadAccountInfo(this);

		if (connection instanceof LocalizedTradingClient) {
			ResourceBundle lang = ResourceBundle.getBundle("resource.text/common",
					supportedLocales[info.getLanguage()]);
			((LocalizedTradingClient) connection).setResourceBundle(lang);
		}
	}

	/**
	 * Sends request 505 with the order number from extra "100" and the account number; an Order
	 * reply becomes EBROKER_ORDER_DETAILS_RESPONSE.
	 */
	private void requestOrderDetails(Intent intent) {
		Request dataObject = connection.createRequest(statusCallback);
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
		dataObject.setParameter(100, intent
				.getStringExtra("100"));
		dataObject.setParameter(0, data.getAccountNo());
		connection.send((short) 505,
				dataObject);
	}

	/**
	 * Sends request 513. The new password comes from the "message" extra and becomes "" when
	 * absent. The old one comes from "old_pwd", falling back to the stored password when that
	 * extra is missing.
	 */
	private void changePassword(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();
		String newPassword = intent.getStringExtra("message");
		if (newPassword == null)
			newPassword = "";

		String oldPassword = intent.getStringExtra("old_pwd");
		Request dataObject = connection.createRequest(changePasswordCallback);
		dataObject.setParameter(0, data.getAccountNo());
		dataObject.setParameter(52, "Internet");

		dataObject.setParameter(26, oldPassword != null ? oldPassword : data.getPassword());
		dataObject.setParameter(27, newPassword);
		connection.send((short) 513,
				dataObject);
	}

	/**
	 * Sends request 603 with the fixed text parameter 33 and the account number; bcanCallback
	 * broadcasts the returned text.
	 */
	private void requestBcan(Intent intent) {
		MWinner app = (MWinner) getApplication();
		LoginSettings data = app.getLoginSettings();

		Request dataObject = connection.createRequest(bcanCallback);
		dataObject.setParameter(33, "LoadAccountBCAN");
		dataObject.setParameter(0, data.getAccountNo());

		connection.send((short) 603,
				dataObject);
	}

	/**
	 * The service is started, never bound, so binding yields no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets the language before any command arrives, registers the receiver for every COMMANDS
	 * action, re-arms the heartbeat flag, then announces that it is ready. On API 33 and later the
	 * receiver is registered as not exported, so only broadcasts from this app reach it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		serviceRunning = true;
		Log.e("TradingService", "onCreate");
		applyLanguage();
		IntentFilter filter = new IntentFilter();
		for (String command : COMMANDS) {
			filter.addAction("com.valletro.taishing.action." + command);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(commandReceiver, filter);
		}
		keepPolling = true;
		// the login screen answers with the session login (TOPTRADER_GETSESSION)
		broadcastAction("com.valletro.taishing.action.TOPTRADER_CONNTECTED");
	}

	/**
	 * Unregisters first so no command runs during teardown. Clearing keepPolling and then
	 * interrupting the thread ends the heartbeat loop at once, before the connection closes.
	 * Pending session checks are removed last.
	 */
	@Override
	public void onDestroy() {
		serviceRunning = false;
		unregisterReceiver(commandReceiver);
		keepPolling = false;
		if (pollingThread != null) {
			pollingThread.interrupt();
		}
		connection.disconnect();
		super.onDestroy();
		Log.e("TradingService", "onDestroy isTimeout:" + timedOut);
		handler.removeCallbacks(sessionCheckRunnable);
	}

	/**
	 * Each start with an intent restarts the 10-second countdown to the first session check. A
	 * null intent leaves the current schedule as it is.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			// run first check after 10 seconds
			handler.removeCallbacks(sessionCheckRunnable);
			handler.postDelayed(sessionCheckRunnable, 10 * 1000);
		}
	}

}
