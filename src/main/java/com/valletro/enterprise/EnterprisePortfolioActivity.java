/*
 * Shows the signed-in account's stock positions and cash balances on two tabs, a stock list and a
 * cash page with a currency list, and fills them from trade-server replies. showTab saves the
 * chosen tab and sends either the position request or the cash and currency-cash requests. Replies
 * come back either through the ResponseListener fields, which hop to the UI thread, or through
 * responseReceiver broadcasts. applyPositions rebuilds stockPositions and then asks for quotes on
 * the numeric symbols. parseRecords turns quote text into QuoteRecords, and onDataReceived copies
 * prices from those records into the matching positions. Cash values are written by index into the
 * rows built from DisplayConfig.cashInfoLabels.
 */
package com.valletro.enterprise;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.android.ActivityTargets;
import com.valletro.android.Constants;
import com.valletro.android.DisplayConfig;
import com.valletro.android.QuoteParams;
import com.valletro.android.ResponseListener;
import com.valletro.android.SettingsStore;
import com.valletro.android.Util;
import com.valletro.android.adapter.CurrencyAdapter;
import com.valletro.android.adapter.StockAdapter;
import com.valletro.android.model.CurrencyCashItem;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.SessionState;
import com.valletro.android.model.StockPosition;
import com.valletro.android.view.ValleTroViewFlipper;
import com.valletro.dzh.BaseActivity;
import com.valletro.dzh.MWinner;
import com.valletro.taishing.R;
import com.valletro.text.StringSplitter;
import com.valletro.text.Tokenizer;
import com.valletro.trade.CashInfo;
import com.valletro.trade.CurrencyCash;
import com.valletro.trade.PositionResponse;
import com.valletro.trade.Request;
import com.valletro.trade.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class EnterprisePortfolioActivity extends EnterpriseBaseActivity {
	/**
	 * An error message that contains this text, or that equals PASSWORD_CHANGED_RESPONSE exactly,
	 * makes every listener below call handleSessionExpired.
	 */
	private static final String JUST_LOGIN_RESPONSES = "Another user login this account!";
	private static final String PASSWORD_CHANGED_RESPONSE = "SEE520";

	private View stockLayout;
	private ToggleButton stockToggle, cashToggle;
	private TextView lastUpdateText;
	private TextView methodText;

	private ValleTroViewFlipper cashFlipper;

	private StockAdapter stockAdapter;
	private CurrencyAdapter currencyAdapter;
	private ListView stockListView;
	private ListView currencyListView;

	/**
	 * Holds one value TextView per entry of DisplayConfig.cashInfoLabels, in label order.
	 * fillCashFields writes values by index, so the value lists built by the cash listeners must
	 * follow the same order.
	 */
	private List<TextView> cashValueViews;
	private List<TextView> cashInfoViews;

	private Animation slideInNextAnimation, slideOutNextAnimation;
	private Animation slideInPreviousAnimation, slideOutPreviousAnimation;

	private GestureDetector gestureDetector;

	/**
	 * This is the backing list of stockAdapter. applyPositions clears and refills it, and
	 * onDataReceived updates its items in place; after either change the adapter has to be
	 * notified.
	 */
	private List<StockPosition> stockPositions;
	/**
	 * This is the backing list of currencyAdapter. The currency-cash listener and the broadcast
	 * handler clear it and rebuild it row by row.
	 */
	private List<CurrencyCashItem> currencyCashItems;
	private List<String> cashSummaryRows;

	/**
	 * Holds the integer forms of the latest position symbols. applyPositions splits them into
	 * quote requests, and onDataReceived reuses them for the primary subscription request.
	 */
	ArrayList<Integer> stockCodes = new ArrayList<Integer>();
	ArrayList<Integer> currencyCodes = new ArrayList<Integer>();

	/**
	 * The lists are created here, before onCreate, because the adapters built in onCreate wrap
	 * these same instances rather than copies.
	 */
	public EnterprisePortfolioActivity() {
		cashValueViews = new Vector<TextView>();
		cashInfoViews = new Vector<TextView>();
		stockPositions = new Vector<StockPosition>();
		currencyCashItems = new Vector<CurrencyCashItem>();
		cashSummaryRows = new Vector<String>();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MWinner that = (MWinner) getApplication();
		String tid = that.getSessionId();
		// Without a session id the app is restarted and onCreate returns before any view, adapter
		// or listener is set up. onStart repeats the same check before it touches those views.
		if (tid == null) {
			Util.restartApplication(this, 101, false);
			return;
		} else {
			setContentView(R.layout.enterprise_portfolio);
			// The short names go to receiveWhileShown. onReceive compares the full action strings,
			// which carry the "com.valletro.taishing.action." prefix.
			receiveWhileShown(responseReceiver, "EBROKER_POSITION_RESPONSE", "TOPTRADER_POSITION_RESPONSE",
					"EBROKER_CASH_RESPONSE", "TOPTRADER_CASH_RESPONSE", "TOPTRADER_CURRENCY_CASH_RESPONSE");
			super.setHeaderTitle(getString(R.string.home_menu_enterprise_portfolio));
			actionBar.showButton(R.id.button_refresh);

			gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// A fling counts only if it travels more than 100 px horizontally and is
					// faster across than down. A rightward fling (positive velocityX) shows the
					// previous cash page and a leftward one shows the next. For example, 150 px to
					// the right at vx 800 and vy 200 calls showPrevious. Shorter or mostly
					// vertical moves return false so other handlers still get them.
					if (Math.abs((int) (e2.getX() - e1.getX())) > 100 && Math.abs(velocityX) > Math.abs(velocityY)) {
						if (velocityX > 0) {
							cashFlipper.setInAnimation(slideInPreviousAnimation);
							cashFlipper.setOutAnimation(slideOutPreviousAnimation);
							cashFlipper.showPrevious();
						} else if (velocityX < 0) {
							cashFlipper.setInAnimation(slideInNextAnimation);
							cashFlipper.setOutAnimation(slideOutNextAnimation);
							cashFlipper.showNext();
						}
						return true;
					} else {
						return false;
					}
				}
			});

			methodText = (TextView) findViewById(R.id.text_view_method);
			// The same isRealTime flag later chooses between batched and single quote requests in
			// applyPositions.
			if (that.isRealTime()) {
				methodText.setText(R.string.real_time);
			} else {
				methodText.setText(R.string.delay_15_mins);
			}

			lastUpdateText = (TextView) findViewById(R.id.text_view_last_update);

			stockLayout = findViewById(R.id.layout_stock);
			stockToggle = (ToggleButton) findViewById(R.id.button_stock);
			cashToggle = (ToggleButton) findViewById(R.id.button_cash);

			stockToggle.setOnClickListener(this);
			cashToggle.setOnClickListener(this);

			// The last argument is this activity. onClick expects the buy and sell buttons to
			// carry the row index into stockPositions as their tag.
			stockAdapter = new StockAdapter(this, stockPositions, settings.getLanguage(), this);
			stockListView = (ListView) findViewById(R.id.list_view_stock);
			stockListView.setAdapter(stockAdapter);

			currencyAdapter = new CurrencyAdapter(this, currencyCashItems);
			currencyListView = (ListView) findViewById(R.id.list_view_currency);
			currencyListView.setAdapter(currencyAdapter);
			currencyListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning the detector's result lets the list scroll normally unless the
					// gesture was a fling.
					return gestureDetector.onTouchEvent(event);
				}
			});

			LinearLayout cashContainerLayout = (LinearLayout) findViewById(R.id.layout_cash_container);
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// One row is inflated per label, and only its value view is kept. This makes index i
			// in cashValueViews match label i.
			for (int i = 0; i < DisplayConfig.cashInfoLabels.length; i++) {
				View itemView = layoutInflater.inflate(R.layout.enterprise_portfolio_cash_info_item, null);
				TextView infoTextView = (TextView) itemView.findViewById(R.id.text_view_cash_info_label);
				infoTextView.setText(DisplayConfig.cashInfoLabels[i]);
				TextView valueTextView = (TextView) itemView.findViewById(R.id.text_view_cash_info_value);
				cashValueViews.add(valueTextView);
				cashContainerLayout.addView(itemView);
			}

			slideInNextAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_horizontal_next);
			slideOutNextAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_horizontal_next);
			slideInPreviousAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_horizontal_previous);
			slideOutPreviousAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_horizontal_previous);

			cashFlipper = (ValleTroViewFlipper) findViewById(R.id.view_flipper_cash);
			cashFlipper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The flipper always returns true so that it keeps receiving the move and up
					// events the detector needs to recognise a fling.
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});
			findViewById(R.id.layout_cash).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MWinner that = (MWinner) getApplication();
		// This repeats the null-session guard from onCreate. Each start reloads the saved tab,
		// which sends fresh requests.
		if (that.getSessionId() != null) {
			showTab(settings.getPortfolioTab());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Any PositionResponse reaches applyPositions, including one that has an error which is not a
	 * session error. The session check runs first, on the calling thread.
	 */
	protected ResponseListener positionListener = new ResponseListener() {
		@Override
		public void onResponse(final Request request, final Object result) {
			if (result instanceof PositionResponse) {
				final PositionResponse response = (PositionResponse) result;
				if (response.hasError()) {
					if (response.getErrorMessage().contains(JUST_LOGIN_RESPONSES) || PASSWORD_CHANGED_RESPONSE.equals(response.getErrorMessage())) {
						handleSessionExpired(response.getErrorMessage());
					}
				}
				// Bailing out here keeps a closing activity from posting view updates.
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						applyPositions(response);
					}
				});
			}
		}

		@Override
		public void onError(final Request request, final Exception exception) {
			handleRequestError(request, exception);
		}
	};

	/**
	 * This uses the same session-error check and finishing guard as positionListener.
	 */
	protected ResponseListener stockResponseListener = new ResponseListener() {
		@Override
		public void onResponse(final Request request, final Object result) {
			if (result instanceof Response) {
			}
			if (result instanceof Response) {
				final Response response = (Response) result;
				if (response.hasError()) {
					if (response.getErrorMessage().contains(JUST_LOGIN_RESPONSES) || PASSWORD_CHANGED_RESPONSE.equals(response.getErrorMessage())) {
						handleSessionExpired(response.getErrorMessage());
					}
				}
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}

		@Override
		public void onError(final Request request, final Exception exception) {
			handleRequestError(request, exception);
		}
	};

	/**
	 * Builds eight display values in label order: account, total cash, uncleared cash, withdrawal
	 * amount, used purchasing power, pending value, a derived available amount and total assets.
	 */
	protected ResponseListener cashListener = new ResponseListener() {
		@Override
		public void onResponse(final Request request, final Object result) {
			if (result instanceof Response) {
			}
			if (result instanceof CashInfo) {
				final CashInfo response = (CashInfo) result;
				if (response.hasError()) {
					if (response.getErrorMessage().contains(JUST_LOGIN_RESPONSES) || PASSWORD_CHANGED_RESPONSE.equals(response.getErrorMessage())) {
						handleSessionExpired(response.getErrorMessage());
					}
				}
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final CashInfo cash = (CashInfo) result;
						List<String> values = new Vector<String>();
						values.add(EnterprisePortfolioActivity.super.getAccountNumber());
						values.add(DisplayConfig.numberFormat.format(cash.getTotalCash()));
						values.add(DisplayConfig.numberFormat.format(cash.getUnclearedCash()));
						values.add(DisplayConfig.numberFormat.format(cash.getWithdrawalAmount()));
						values.add(DisplayConfig.numberFormat.format(cash.getUsedPurchasingPower()));
						values.add(DisplayConfig.numberFormat.format(cash.getPendingValue()));
						// The derived amount is total cash plus uncleared cash minus pending
						// value. For example, 10,000 + 2,000 - 500 gives 11,500.
						values.add(DisplayConfig.numberFormat.format(((cash.getTotalCash() + cash.getUnclearedCash()) - cash.getPendingValue())));
						values.add(DisplayConfig.numberFormat.format(cash.getTotalAssets()));
						showCashSummary(values);
					}
				});
			}
		}

		@Override
		public void onError(final Request request, final Exception exception) {
			handleRequestError(request, exception);
		}
	};

	/**
	 * Rebuilds currencyCashItems from every row of the CurrencyCash reply, setting only currency
	 * and balance. The progress dialog is dismissed after the loop.
	 */
	protected ResponseListener currencyCashListener = new ResponseListener() {
		@Override
		public void onResponse(final Request request, final Object result) {
			if (result instanceof Response) {
			}
			if (result instanceof CurrencyCash) {
				final CurrencyCash response = (CurrencyCash) result;
				if (response.hasError()) {
					if (response.getErrorMessage().contains(JUST_LOGIN_RESPONSES) || PASSWORD_CHANGED_RESPONSE.equals(response.getErrorMessage())) {
						handleSessionExpired(response.getErrorMessage());
					}
				}
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final CurrencyCash response = (CurrencyCash) result;
						final int recordCount = response.rowCount();
						currencyCashItems.clear();
						LayoutInflater layoutInflater = LayoutInflater.from(EnterprisePortfolioActivity.this);
						List<Double> cashValues = new Vector<Double>();
						cashValues.add(0.0);
						cashValues.add(0.0);

						for (int i = 0; i < recordCount; i++) {
							// selectRow moves the reply's row cursor, and the getters that follow
							// read from that row.
							response.selectRow(i);
							CurrencyCashItem item = new CurrencyCashItem();
							item.setCurrency(response.getCurrencyId());
							item.setBalance(DisplayConfig.numberFormat.format(response.getTotalCash()));
							currencyCashItems.add(item);
							currencyAdapter.notifyDataSetChanged();
						}
						progressDialog.dismiss();
					}
				});
			}
		}

		@Override
		public void onError(final Request request, final Exception exception) {
			handleRequestError(request, exception);
		}
	};

	BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				// Both position actions expect a PositionResponse under the "position" extra.
				if (action.equals("com.valletro.taishing.action.EBROKER_POSITION_RESPONSE")
						|| action.equals("com.valletro.taishing.action.TOPTRADER_POSITION_RESPONSE")) {
					final PositionResponse positionResponse = (PositionResponse) intent
							.getSerializableExtra("position");
					// Does not exist
					if ("130".equals(positionResponse.getErrorCode())) {
						// For error code "130" the handler passes getResult() instead of the
						// response itself. It also clears the update label and hides the method
						// label itself.
						applyPositions(positionResponse.getResult());
						progressDialog.dismiss();
						lastUpdateText.setText("");
						methodText.setVisibility(View.GONE);
						stockAdapter.notifyDataSetChanged();
					} else {
						applyPositions(positionResponse);
					}
				} else {
					// cashValues stays null for the currency-cash action. showCashSummary then
					// returns at the null check in fillCashFields, so the cash rows keep their
					// text.
					List<String> cashValues = null;
					if (action.equals("com.valletro.taishing.action.EBROKER_CASH_RESPONSE")) {
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						// This action fills only the first three cash rows: account, available
						// cash and purchasing power. fillCashFields writes only indexes below
						// values.size(), so the later rows keep their earlier text.
						final CashInfo cashInfo = (CashInfo) intent.getSerializableExtra("cash_info");
						final double availableAmount = cashInfo.getAvailableCash();
						final double buyingPower = cashInfo.getPurchasingPower();
						cashValues = new Vector<String>();
						cashValues.add(getAccountNumber());
						cashValues.add(DisplayConfig.numberFormat.format(availableAmount));
						cashValues.add(DisplayConfig.numberFormat.format(buyingPower));
						cashInfo.getMarginType();
					} else if (action.equals("com.valletro.taishing.action.TOPTRADER_CASH_RESPONSE")) {
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						// This action fills the first three rows with account, currency code and
						// available cash.
						final CashInfo cashInfo = (CashInfo) intent.getSerializableExtra("cash_info");
						final double availableAmount = cashInfo.getAvailableCash();
						String currencyStr = cashInfo.getCurrencyCode();
						cashValues = new Vector<String>();
						cashValues.add(getAccountNumber());
						cashValues.add(currencyStr);
						cashValues.add(DisplayConfig.numberFormat.format(availableAmount));
					} else if (action.equals("com.valletro.taishing.action.TOPTRADER_CURRENCY_CASH_RESPONSE")) {
						// Unlike currencyCashListener, this rebuild also sets the available
						// balance on each item.
						currencyAdapter.reset();
						CurrencyCash response = (CurrencyCash) intent
								.getSerializableExtra("currency_cash_info");
						int recordCount = response.rowCount();
						currencyCashItems.clear();
						for (int i = 0; i < recordCount; i++) {
							response.selectRow(i);
							CurrencyCashItem item = new CurrencyCashItem();
							item.setCurrency(response.getCurrencyId());
							item.setBalance(DisplayConfig.numberFormat.format(response.getTotalCash()));
							item.setAvailableBalance(DisplayConfig.numberFormat.format(response.getAvailableCash()));
							currencyCashItems.add(item);
							currencyAdapter.notifyDataSetChanged();
						}
						progressDialog.dismiss();
					}
					showCashSummary(cashValues);
				}
			}
		}
	};

	private void applyPositions(final PositionResponse positionResponse) {
		// An empty reply clears the lists, hides the update and method labels and returns without
		// sending a quote request.
		final int recordCount = positionResponse.rowCount();
		stockPositions.clear();
		stockCodes.clear();
		currencyCodes.clear();
		if (recordCount == 0) {
			progressDialog.dismiss();
			lastUpdateText.setText("");
			methodText.setVisibility(View.GONE);
			stockAdapter.notifyDataSetChanged();
			return;
		}
		for (int i = 0; i < recordCount; i++) {
			positionResponse.selectRow(i);
			StockPosition stockPosition = new StockPosition();
			stockPosition.setName(positionResponse.getName());
			stockPosition.setSymbol(positionResponse.getSymbol());
			stockPosition.setQuantity(positionResponse.getQuantity());
			stockPosition.setAverageCost(positionResponse.getAverageCost(1));
			stockPosition.setExchangeCode(positionResponse.getExchangeCode());
			stockPositions.add(stockPosition);
			// A symbol that does not parse as an integer still gets a position row. Its exception
			// is swallowed, so it is left out of stockCodes and out of any quote request.
			try {
				stockCodes.add(Integer.parseInt(positionResponse.getSymbol()));
			} catch (Exception exception) {
			}
		}
		// The positions show at once; their quotes fill in when the quote request answers.
		progressDialog.dismiss();
		stockAdapter.notifyDataSetChanged();

		MWinner that = (MWinner) getApplication();
		SessionState sessionState = that.getSessionState();
		// requestTask is replaced on every call, but it is executed only when at least one numeric
		// code exists.
		requestTask = new BaseActivity.RequestTask();
		if (stockCodes.size() > 0) {
			String[] codes;
			if (that.isRealTime()) {
				// Request the quotes in batches of 20 stock codes
				final int packageSize = (stockCodes.size() + 19) / 20;

				// For example, 45 codes give (45 + 19) / 20 = 3 batches, covering indexes 0–20,
				// 20–40 and 40–45. The array then has 4 entries, with "23" first.
				codes = new String[packageSize + 1];
				codes[0] = "23";
				for (int i = 0; i < packageSize; i++) {
					int start = i * 20;
					int end = (i + 1) * 20;
					if (end > stockCodes.size()) {
						// The last batch is clamped to the list size so that subList stays in
						// range.
						end = stockCodes.size();
					}
					final List<Integer> sublist = stockCodes.subList(start, end);
					codes[i + 1] = QuoteParams.build((MWinner) getApplication(), sublist, settings.getLanguage(), false);
				}
			} else {
				// In delayed mode a single "2" request carries every code at once.
				codes = new String[] { "2", QuoteParams.build((MWinner) getApplication(),
						stockCodes, settings.getLanguage()) };
			}
			requestTask.execute(codes);
		}
	}

	@Override
	public List<?> parseRecords(String id, String content) {
		// For id "57" the text goes through Util.decode first. Only the first fileSeparator
		// section is used. Rows are split by groupSeparator, each row's first recordSeparator
		// section is split by unitSeparator, and the fields are then read by position. Adding or
		// removing a nextToken call shifts every later field.
		if (id.equals("57")) {
			content = Util.decode(content);

			List<QuoteRecord> records = new Vector<QuoteRecord>();
			if (content == null || content.equals("")) {
				return records;
			}

			// Tokenize rows with group separator 29
			Tokenizer rowTokenizer = StringSplitter.split(
					StringSplitter.split(content, String.valueOf(fileSeparator)).nextToken(),
					String.valueOf(groupSeparator));

			while (rowTokenizer.hasMoreTokens()) {
				Tokenizer feedTokenizer = StringSplitter.split(rowTokenizer.nextToken(),
						String.valueOf(recordSeparator));
				Tokenizer dataTokenizer = StringSplitter.split(feedTokenizer.nextToken(),
						String.valueOf(unitSeparator));
				// A row with no data token ends parsing entirely rather than skipping to the next
				// row.
				if (dataTokenizer.hasMoreTokens()) {
					QuoteRecord quoteRecord = new QuoteRecord();
					quoteRecord.setId(dataTokenizer.nextToken());
					String symbol = dataTokenizer.nextToken();
					// Anything from the first dot on is dropped, e.g. "ABC.X" becomes "ABC", so
					// the symbol matches position symbols in onDataReceived.
					if (symbol.contains(".")) {
						symbol = StringSplitter.split(symbol, ".").nextToken();
					}
					quoteRecord.setSymbol(symbol);

					quoteRecord.setName(Util.decodeText(dataTokenizer.nextToken()));

					quoteRecord.setEnglishName(dataTokenizer.nextToken());
					quoteRecord.setLastUpdate(dataTokenizer.nextToken());
					quoteRecord.setChineseName(dataTokenizer.nextToken());
					quoteRecord.setStatus(dataTokenizer.nextToken());
					quoteRecord.setBidPrice(dataTokenizer.nextToken());
					quoteRecord.setAskPrice(dataTokenizer.nextToken());
					quoteRecord.setOpen(dataTokenizer.nextToken());
					quoteRecord.setHigh(dataTokenizer.nextToken());
					quoteRecord.setLow(dataTokenizer.nextToken());
					quoteRecord.setVolume(dataTokenizer.nextToken());
					quoteRecord.setTurnover(dataTokenizer.nextToken());
					quoteRecord.setMarketCap(dataTokenizer.nextToken());
					// Skipped fields
					dataTokenizer.nextToken();
					dataTokenizer.nextToken();
					quoteRecord.setSpread(dataTokenizer.nextToken());
					quoteRecord.setYearHigh(dataTokenizer.nextToken());
					quoteRecord.setYearLow(dataTokenizer.nextToken());
					// Skipped field
					dataTokenizer.nextToken();
					quoteRecord.setDividend(dataTokenizer.nextToken());
					quoteRecord.setCurrency(dataTokenizer.nextToken());
					quoteRecord.setLastPrice(dataTokenizer.nextToken());
					quoteRecord.setPreviousClose(dataTokenizer.nextToken());
					quoteRecord.setAmplitude(dataTokenizer.nextToken());
					quoteRecord.setEps(dataTokenizer.nextToken());
					quoteRecord.setNav(dataTokenizer.nextToken());
					quoteRecord.setPeRatio(dataTokenizer.nextToken());
					quoteRecord.setRemark(dataTokenizer.nextToken());
					// diff is last price minus previous close, left at 0 when either fails to
					// parse. For example, 10.5 and 10.0 give diff 0.5 and a percentage of 5.0.
					// Only a positive diff gets the "+" sign. A previous close of 0 gives Infinity
					// or NaN from float division rather than an exception.
					float diff = 0.0f;
					try {
						// Diff
						diff = Float.parseFloat(quoteRecord.getLastPrice())
								- Float.parseFloat(quoteRecord.getPreviousClose());
					} catch (Exception exception) {
					}
					if (diff > 0) {
						quoteRecord.setSign("+");
					}
					float diffPercent = 0.0f;
					try {
						// Diff %
						diffPercent = (diff / Float.parseFloat(quoteRecord.getPreviousClose())) * 100;
					} catch (Exception exception) {
					}
					quoteRecord.setChangeText(Util.formatNumber(diff, -1));
					quoteRecord.setChangePercentText(Util.formatNumber(diffPercent, -1));
					quoteRecord.setChangeValue(diff);

					records.add(quoteRecord);
				} else {
					break;
				}
			}
			return records;
		} else if (id.equals("56")) {
			List<QuoteRecord> records = new Vector<QuoteRecord>();
			if (content == null || content.equals("")) {
				return records;
			}

			// Tokenize rows with group separator 29
			Tokenizer rowTokenizer = StringSplitter.split(
					StringSplitter.split(content, String.valueOf(fileSeparator)).nextToken(),
					String.valueOf(groupSeparator));

			while (rowTokenizer.hasMoreTokens()) {
				Tokenizer feedTokenizer = StringSplitter.split(rowTokenizer.nextToken(),
						String.valueOf(recordSeparator));
				Tokenizer dataTokenizer = StringSplitter.split(feedTokenizer.nextToken(),
						String.valueOf(unitSeparator));
				if (dataTokenizer.hasMoreTokens()) {
					QuoteRecord quoteRecord = new QuoteRecord();
					quoteRecord.setId(dataTokenizer.nextToken());
					String symbol = dataTokenizer.nextToken();
					if (symbol.contains(".")) {
						symbol = StringSplitter.split(symbol, ".").nextToken();
					}
					quoteRecord.setSymbol(symbol);
					quoteRecord.setName(dataTokenizer.nextToken());
					quoteRecord.setEnglishName(dataTokenizer.nextToken());
					quoteRecord.setIndustry(dataTokenizer.nextToken());
					quoteRecord.setType(dataTokenizer.nextToken());
					quoteRecord.setHigh(dataTokenizer.nextToken());
					quoteRecord.setBidVolume(dataTokenizer.nextToken());
					quoteRecord.setAskVolume(dataTokenizer.nextToken());
					quoteRecord.setTradeCount(dataTokenizer.nextToken());
					quoteRecord.setAveragePrice(dataTokenizer.nextToken());
					quoteRecord.setYearHigh(dataTokenizer.nextToken());
					quoteRecord.setYearLow(dataTokenizer.nextToken());
					quoteRecord.setSession(dataTokenizer.nextToken());
					quoteRecord.setCurrency(dataTokenizer.nextToken());
					quoteRecord.setLastPrice(dataTokenizer.nextToken());
					quoteRecord.setPreviousClose(dataTokenizer.nextToken());
					quoteRecord.setAmplitude(dataTokenizer.nextToken());
					quoteRecord.setEps(dataTokenizer.nextToken());
					quoteRecord.setNav(dataTokenizer.nextToken());
					quoteRecord.setRemark(dataTokenizer.nextToken());
					quoteRecord.setGrossYield(dataTokenizer.nextToken());
					quoteRecord.setLotSize(dataTokenizer.nextToken());
					float diff = 0.0f;
					try {
						// Diff
						diff = Float.parseFloat(quoteRecord.getLastPrice())
								- Float.parseFloat(quoteRecord.getPreviousClose());
					} catch (Exception exception) {
					}
					if (diff > 0) {
						quoteRecord.setSign("+");
					}
					float diffPercent = 0.0f;
					try {
						// Diff %
						diffPercent = (diff / Float.parseFloat(quoteRecord.getPreviousClose())) * 100;
					} catch (Exception exception) {
					}
					quoteRecord.setChangeText(Util.formatNumber(diff, -1));
					quoteRecord.setChangePercentText(Util.formatNumber(diffPercent, -1));
					quoteRecord.setChangeValue(diff);

					float pe = 0;
					try {
						// P/E is last price divided by EPS. For example, 20 / 2 gives 10. A parse
						// failure leaves it at 0.
						pe = Float.parseFloat(quoteRecord.getLastPrice())
								/ Float.parseFloat(quoteRecord.getEps());
					} catch (Exception exception) {
					}
					quoteRecord.setCalculatedPe(Util.formatNumber(pe, -1));

					float dividendYield = 0;
					try {
						// Yield is dividend divided by last price, times 100. For example, 0.5 /
						// 20 * 100 gives 2.5.
						dividendYield = Float.parseFloat(quoteRecord.getDividend())
								/ Float.parseFloat(quoteRecord.getLastPrice()) * 100;
					} catch (Exception exception) {
					}
					quoteRecord.setCalculatedYield(Util.formatNumber(dividendYield, -1));

					quoteRecord.setMarket("US");
					records.add(quoteRecord);
				} else {
					break;
				}
			}
			return records;
		} else {
			// Any other id is parsed by the base class.
			return super.parseRecords(id, content);
		}
	}

	/**
	 * The tab index is saved to settings and to SettingsStore before any request is sent. Index 0
	 * sends the position request 509, index 1 sends requests 507 and 508 together, and any other
	 * index is only saved.
	 */
	public void showTab(final int tabIndex) {
		Request request;
		settings.setPortfolioTab(tabIndex);
		SettingsStore.savePortfolioTab(this, settings);
		switch (tabIndex) {
		case 0:
			// Both toggles are set by hand on every switch so that exactly one of them appears
			// checked.
			stockToggle.setChecked(true);
			cashToggle.setChecked(false);

			stockLayout.setVisibility(View.VISIBLE);

			progressDialog.show();
			// The loading text stays until a quote reply, or an empty position reply, replaces it.
			lastUpdateText.setText(getString(R.string.loading));
			methodText.setVisibility(View.GONE);

			request = getRequestFactory().createRequest(positionListener);
			request.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()]
					.toUpperCase());
			request.setParameter(0, getClientId());
			request.setParameter(1, getPassword());
			request.setParameter(54, getSessionId());
			request.setParameter(151, "");
			request.setParameter(25, getAccountNumber());
			request.setParameter(20, "MB");
			sendRequest((short) 509, request);

			break;
		case 1:

			stockToggle.setChecked(false);
			cashToggle.setChecked(true);

			// INVISIBLE keeps the stock layout's space in the screen layout while the cash tab
			// shows.
			stockLayout.setVisibility(View.INVISIBLE);

			progressDialog.show();

			final Request cashRequest = getRequestFactory().createRequest(cashListener);
			cashRequest.setParameter(2, Constants.LANGUAGE_CODES[settings
					.getLanguage()].toUpperCase());
			cashRequest.setParameter(0, getClientId());
			cashRequest.setParameter(1, getPassword());
			cashRequest.setParameter(54, getSessionId());
			cashRequest.setParameter(400, "***");
			cashRequest.setParameter(25, getAccountNumber());
			cashRequest.setParameter(20, "MB");

			final Request currencyCashRequest = getRequestFactory().createRequest(currencyCashListener);
			currencyCashRequest.setParameter(2, Constants.LANGUAGE_CODES[settings.getLanguage()].toUpperCase());
			currencyCashRequest.setParameter(0, getClientId());
			currencyCashRequest.setParameter(1, getPassword());
			currencyCashRequest.setParameter(54, getSessionId());
			currencyCashRequest.setParameter(25, getAccountNumber());
			currencyCashRequest.setParameter(20, "MB");

			sendRequests(new short[] { 507, 508 },
					new Request[] { cashRequest, currencyCashRequest });

			break;
		default:
			break;
		}
	}

	@Override
	public void onDataReceived(final String id, final List<?> records) {
		// The first record's last-update time becomes the label for any non-empty reply, whatever
		// its id.
		if (records != null && records.size() != 0) {
			QuoteRecord firstRecord = (QuoteRecord) records.get(0);
			lastUpdateText.setText(firstRecord.getLastUpdate());
			methodText.setVisibility(View.VISIBLE);
		}
		// For id "60", a non-empty reply with a positive subscription count on its first record
		// sends a "57" subscription request. It sends one for the primary flag with stockCodes and
		// one for the secondary flag with currencyCodes.
		if (id.equals("60") && records != null && records.size() > 0) {
			QuoteRecord firstRecord = (QuoteRecord) records.get(0);
			SessionState sessionState = ((MWinner) super.getApplication()).getSessionState();
			if (sessionState != null && sessionState.getPrimaryFlag() == 1 && firstRecord.getSubscriptionCount() > 0) {
				new BaseActivity.RequestTask().execute(new String[] { "57",
						QuoteParams.buildSubscription(sessionState, settings.getLanguage(), stockCodes, true) });
			}
			if (sessionState != null && sessionState.getSecondaryFlag() == 1 && firstRecord.getSubscriptionCount() > 0) {
				new BaseActivity.RequestTask().execute(new String[] { "57",
						QuoteParams.buildSubscription(sessionState, settings.getLanguage(), currencyCodes, false) });
			}
		}
		// For ids other than "23" and "2", only non-empty "56" or "57" replies are merged. The
		// match is on the trimmed, upper-cased symbol, and "57" also replaces the position name.
		if (!id.equals("23") && !id.equals("2")) {
			if ((!id.equals("56") && !id.equals("57")) || records == null || records.size() <= 0) {
				return;
			}
			HashMap<String, QuoteRecord> recordMap = new HashMap<String, QuoteRecord>();
			for (int i = 0; i < records.size(); i++) {
				QuoteRecord quoteRecord = (QuoteRecord) records.get(i);
				recordMap.put(quoteRecord.getSymbol().trim().toUpperCase(), quoteRecord);
			}
			for (int i = 0; i < stockPositions.size(); i++) {
				StockPosition stockPosition = stockPositions.get(i);
				QuoteRecord quoteStockRecord = null;
				try {
					quoteStockRecord = recordMap.get(stockPosition.getSymbol().trim().toUpperCase());
				} catch (Exception exception) {
				}
				if (quoteStockRecord != null) {
					if (id.equals("57")) {
						stockPosition.setName(quoteStockRecord.getName());
					}
					stockPosition.setLastPrice(quoteStockRecord.getLastPrice());
					stockPosition.setChangeText(quoteStockRecord.getChangeText());
					stockPosition.setChangePercentText(quoteStockRecord.getChangePercentText());
					stockPosition.setSign(quoteStockRecord.getSign());
					stockPosition.setChangeValue(quoteStockRecord.getChangeValue());
				}
			}
		} else if (records != null && records.size() > 0) {
			// For "23" and "2" every record symbol is expected to parse as an integer. A position
			// is matched only if its exchange code contains "HK" or its symbol has five
			// characters. For example, "00700" parses to 700 and matches a record whose symbol is
			// "700".
			HashMap<Integer, QuoteRecord> recordMap = new HashMap<Integer, QuoteRecord>();
			for (int i = 0; i < records.size(); i++) {
				QuoteRecord quoteRecord = (QuoteRecord) records.get(i);
				recordMap.put(Integer.parseInt(quoteRecord.getSymbol()), quoteRecord);
			}
			for (int i = 0; i < stockPositions.size(); i++) {
				StockPosition stockPosition = stockPositions.get(i);
				QuoteRecord quoteStockRecord = null;
				try {
					if (stockPosition.getExchangeCode().contains("HK") || stockPosition.getSymbol().length() == 5)
						quoteStockRecord = recordMap.get(Integer.parseInt(stockPosition.getSymbol()));
				} catch (Exception exception) {
					quoteStockRecord = null;
				}
				if (quoteStockRecord == null) {
					"US".equals(stockPosition.getExchangeCode());
				} else {
					stockPosition.setLastPrice(quoteStockRecord.getLastPrice());
					stockPosition.setChangeText(quoteStockRecord.getChangeText());
					stockPosition.setChangePercentText(quoteStockRecord.getChangePercentText());
					stockPosition.setSign(quoteStockRecord.getSign());
					stockPosition.setChangeValue(quoteStockRecord.getChangeValue());
				}
			}
		} else {
			// An empty "23" or "2" reply, or an empty "56" or "57" reply, clears the update label
			// and hides the method label.
			for (int i = 0; i < stockPositions.size(); i++) {
				StockPosition stockPosition = stockPositions.get(i);
				boolean isDigital = false;
				try {
					Integer.parseInt(stockPosition.getSymbol());
					isDigital = true;
				} catch (Exception exception) {
				}
				if (!isDigital) {
					stockPosition.getExchangeCode().equals("US");
				}
			}
			lastUpdateText.setText("");
			methodText.setVisibility(View.GONE);
		}
		// The adapter is notified in every path that does not return early.
		stockAdapter.notifyDataSetChanged();
	}

	/**
	 * A summary always starts at the first cash row.
	 */
	public void showCashSummary(final List<String> values) {
		fillCashFields(values, 0);
	}

	/**
	 * With start 0, values[i] goes into row i for every row that has a value. With start > 0, each
	 * row from start on first copies its current text down by values.size() rows, then takes
	 * values[i - start]. For example, with 8 rows, start 2 and 3 values, rows 2–4 get the new
	 * values and their old text moves to rows 5–7.
	 */
	public void fillCashFields(final List<String> values, final int start) {
		if (start == 0) {
			if (values == null || cashValueViews == null) {
				return;
			}
			for (int i = 0; i < cashValueViews.size(); i++) {
				if (i < values.size()) {
					// A value equal to this exact formatted string is shown as "N/A".
					if ("-2,147,483,648.00".equals(values.get(i))) {
						cashValueViews.get(i).setText("N/A");
					} else {
						cashValueViews.get(i).setText(values.get(i));
					}
				}
			}
		} else if (start > 0) {
			for (int i = start; i < cashValueViews.size(); i++) {
				if (values.size() + i < cashValueViews.size()) {
					cashValueViews.get((i + values.size())).setText(cashValueViews.get(i).getText());
				}
				int j = i - start;
				if (j < values.size()) {
					if ("-2,147,483,648.00".equals(values.get(j))) {
						cashValueViews.get(i).setText("N/A");
					} else {
						cashValueViews.get(i).setText(values.get(j));
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match. onDataReceived uses a looser contains("HK") test.
	 */
	public boolean isHkex(String exchangeCode) {
		return "HKEX".equals(exchangeCode);
	}

	@Override
	public void onClick(View view) {
		Bundle bundle;
		// Buy and sell both read the row index from the button tag. An HKEX position passes its
		// symbol as an int under "symbol", and other positions pass the trimmed symbol and
		// exchange code. Only sell adds the quantity.
		switch (view.getId()) {
		case R.id.button_stock:
			showTab(0);
			break;
		case R.id.button_cash:
			showTab(1);
			break;
		case R.id.button_portfolio_buy:
			int position = (Integer) view.getTag();
			final StockPosition stockPosition = stockPositions.get(position);
			bundle = new Bundle();

			if (isHkex(stockPosition.getExchangeCode())) {
				// parseInt drops leading zeros, so "00700" is sent as 700.
				bundle.putInt("symbol", Integer.parseInt(stockPosition.getSymbol()));
			} else {
				bundle.putString("message", stockPosition.getSymbol().trim());
				bundle.putString("exchange_code", stockPosition.getExchangeCode());
			}

			bundle.putBoolean("is_buy", true);

			Util.openActivity(this, ActivityTargets.ENTERPRISE_TRADING, true, bundle);
			break;
		case R.id.button_portfolio_sell:
			position = (Integer) view.getTag();
			final StockPosition stockPositionSell = stockPositions.get(position);
			bundle = new Bundle();

			if (isHkex(stockPositionSell.getExchangeCode())) {
				bundle.putInt("symbol", Integer.parseInt(stockPositionSell.getSymbol()));
			} else {
				bundle.putString("message", stockPositionSell.getSymbol().trim());
				bundle.putString("exchange_code", stockPositionSell.getExchangeCode());
			}

			bundle.putBoolean("is_buy", false);
			bundle.putLong("quantity", stockPositionSell.getQuantity());

			Util.openActivity(this, ActivityTargets.ENTERPRISE_TRADING, true, bundle);
			break;
		case R.id.button_refresh:
			// Refresh reloads whichever tab was saved last, repeating its requests.
			showTab(settings.getPortfolioTab());
			break;
		default:
			// Other view ids are left to the base activity.
			super.onClick(view);
			break;
		}
	}
}
