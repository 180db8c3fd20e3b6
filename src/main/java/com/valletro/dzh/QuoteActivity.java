/*
 * Shows a quote screen for one symbol and keeps it in step with the server's answers. onCreate
 * looks up the views and picks a symbol from the launching bundle, the first recent symbol or an
 * empty default. It then sends request "0", or "58" when the symbol is empty for a default-symbol
 * user. onDataReceived fills the price fields and the twelve QuoteItemView rows by record type,
 * and sets colours through updateChangeColors. For user type 1 it also fills the bubble popup
 * through updateBubblePopup. onSymbolEntered resets the popup's once-per-symbol flags before
 * requesting again. The popup is placed by getBubbleLayoutInfo and then layoutBubblePopup each
 * time its icon is clicked, and onTouch pages VCM entries and opens the chart screen.
 */
package com.valletro.dzh;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.valletro.android.ActivityTargets;
import com.valletro.android.Constants;
import com.valletro.android.SettingsStore;
import com.valletro.android.UrlBuilder;
import com.valletro.android.Util;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.SessionState;
import com.valletro.android.view.ChartWebView;
import com.valletro.android.view.QuoteItemView;
import com.valletro.android.view.SymbolInputDialog;
import com.valletro.taishing.R;

import java.util.List;

public class QuoteActivity extends BaseActivity implements View.OnTouchListener, ChartWebView.ChartWebViewListener, SymbolInputDialog.SymbolInputListener {
	
	/**
	 * Bubble-popup views in these lists are looked up in onCreate only when the session is not
	 * real time and the user type is 1; otherwise they stay null. resetBubblePopup null-checks
	 * them for that reason.
	 */
	private TextView methodText, lastUpdateText, nameText, disclaimerText, inputText, lastPriceText, riseDropText, lowHighText, bidPriceText, askPriceText, lastLabel, auctionText;
	private TextView casMessage, iepIevText, casRefPrice, casPriceLimit, casImbalance, casImbalanceSide, vcmMessage, vcmRefPrice, vcmPriceLimit, vcmCoolingPeriod, vcmRefPrice2, vcmPriceLimit2, vcmCoolingPeriod2;
	private Button casButton, vcmButton;
	private ImageView priceArrowImage, page1Dot, page2Dot, bubbleButtonIcon, casInfoIcon, vcmInfoIcon;
	private ToggleButton addButton;
	/**
	 * Assigned only for the same delayed user-type-1 case, so onDataReceived checks it for null
	 * before writing the quote meter.
	 */
	private TextView quoteMeterText;
	private View askButton, bidButton, quoteItem5, bubbleAnchorView, bubblePopupLine;
	private LinearLayout mainLayout2, bubblePopup, casLayout, vcmLayout, bubbleButtonLayout;
	private ViewFlipper bubbleFlipper;
	private RelativeLayout mainLayout;
	private SymbolInputDialog stockInputDialog;
	private ChartWebView chartWebView;
	/**
	 * Twelve label/value rows filled by index. Index 4 is clickable and can open the underlying
	 * quote; the right-hand colour of index 11 follows moneyness for warrant and CBBC records.
	 */
	private QuoteItemView quoteItems[];
	private Animation slideInNextAnim, slideOutNextAnim, slideInPreviousAnim, slideOutPreviousAnim;
	/**
	 * casShown and the two vcmPage flags are once-per-symbol latches set by the auto-open branches
	 * in updateBubblePopup and cleared by resetBubblePopup. usesDefaultSymbol makes a chart tap
	 * blank the screen back to the empty-symbol state.
	 */
	private boolean casShown = false, vcmPage1Shown = false, vcmPage2Shown = false, pendingInit = true, usesDefaultSymbol = false;
	/**
	 * An empty symbol means no symbol is selected; any other value is passed to Integer.parseInt
	 * in several places, so it must be numeric. underlyingSymbol stays null unless a warrant or
	 * CBBC underlying parses as an integer.
	 */
	private String symbol = "1", underlyingSymbol = null;
	/**
	 * The last size reported by the chart view; both stay 0 until the first callback, and
	 * onDataReceived reloads the chart only once both are positive.
	 */
	private int chartWidth, chartHeight;
	/**
	 * Snapshot taken by onClick through getBubbleLayoutInfo and read by layoutBubblePopup, which
	 * needs it set first.
	 */
	private BubblePopupData bubbleLayoutInfo;
	/**
	 * X positions of the last down and up events on the VCM flipper; their difference decides the
	 * swipe direction in onTouch.
	 */
	private float touchDownX, touchUpX;
	
	/**
	 * Scales by densityDpi over DENSITY_DEFAULT (160): on a 320 dpi screen the factor is 2, so 1dp
	 * becomes 2px.
	 */
	private float dpToPx(float value) {
		return value * ((float) getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * Refreshes the popup icon, the last-price label, the auction text and both CAS and VCM panels
	 * from one record, and may auto-open the popup. The flags are compared with the literal on the
	 * left, so a null flag simply matches no branch.
	 */
	private void updateBubblePopup(QuoteRecord quoteRecord) {
		// The icon is hidden only when both flags are "X"; any other pair, null included, shows
		// it.
		if ("X".equals(quoteRecord.getCasFlag()) && "X".equals(quoteRecord.getVcmFlag())) {
			bubbleButtonIcon.setVisibility(View.GONE);
		} else {
			bubbleButtonIcon.setVisibility(View.VISIBLE);
		}
		
		// A trading status of "C" switches the label to the closing price and hides the auction
		// text whatever the CAS state is.
		if ("C".equals(quoteRecord.getTradingStatus())) {
			lastLabel.setText(getString(R.string.closing_price));
			auctionText.setVisibility(View.INVISIBLE);
		} else {
			// The auction text is visible only while the CAS flag is "Y" and CAS is active outside
			// the closed status.
			if ("Y".equals(quoteRecord.getCasFlag()) && quoteRecord.isCasActive()) {
				lastLabel.setText(getString(R.string.last));
				auctionText.setVisibility(View.VISIBLE);
			} else {
				lastLabel.setText(getString(R.string.last));
				auctionText.setVisibility(View.INVISIBLE);
			}
		}
		
		// Set by whichever auto-open branch fires first in this call, so at most one of CAS, VCM
		// page 1 or VCM page 2 opens the popup per update.
		boolean autoOpened = false;
		
		// CAS auto-opens the popup at most once per symbol. autoOpened then blocks both VCM
		// auto-open branches in this same update, so CAS takes precedence.
		if ("Y".equals(quoteRecord.getCasFlag()) && quoteRecord.isCasActive() && !"C".equals(quoteRecord.getTradingStatus())) {
			if (!casShown) {
				casShown = true;
				casLayout.setVisibility(View.VISIBLE);
				vcmLayout.setVisibility(View.GONE);
				casButton.setSelected(true);
				vcmButton.setSelected(false);
				casButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_selected_text_color));
				vcmButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_text_color));
				bubbleFlipper.setDisplayedChild(0);
				// onClick toggles the icon's selected state, so it is called only when the icon is
				// unselected; a call while already selected would close the popup instead.
				if (!bubbleButtonIcon.isSelected()) {
					onClick(bubbleButtonIcon);
				}
				autoOpened = true;
			}
		}
		
		// VCM sections auto-open only while the present time is inside a VCM cooling period.
		boolean inCoolingPeriod = quoteRecord.isInCoolingPeriod(Util.getCurrentTime());
		
		if ("Y".equals(quoteRecord.getVcmFlag()) && !"C".equals(quoteRecord.getTradingStatus())) {
			// getVcmTriggered() is read at index 0 here and at index 1 below, so the record must
			// supply at least two entries.
			if (!autoOpened && !vcmPage1Shown && quoteRecord.getVcmTriggered()[0] && inCoolingPeriod) {
				vcmPage1Shown = true;
				casLayout.setVisibility(View.GONE);
				vcmLayout.setVisibility(View.VISIBLE);
				casButton.setSelected(false);
				vcmButton.setSelected(true);
				casButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_text_color));
				vcmButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_selected_text_color));
				bubbleFlipper.setDisplayedChild(0);
				
		        page1Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
		        page2Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
		        
				if (!bubbleButtonIcon.isSelected()) {
					onClick(bubbleButtonIcon);
				}
				autoOpened = true;
			}

			// When both VCM entries qualify in the same update, page 1 sets autoOpened and page 2
			// waits. On the next update page 1 is latched, so this branch flips the flipper to
			// child 1 and marks the second dot.
			if (!autoOpened && !vcmPage2Shown && quoteRecord.getVcmTriggered()[1] && inCoolingPeriod) {
				vcmPage2Shown = true;
				casLayout.setVisibility(View.GONE);
				vcmLayout.setVisibility(View.VISIBLE);
				casButton.setSelected(false);
				vcmButton.setSelected(true);
				casButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_text_color));
				vcmButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_selected_text_color));
				bubbleFlipper.setDisplayedChild(1);
				
		        page1Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
		        page2Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
		        
				if (!bubbleButtonIcon.isSelected()) {
					onClick(bubbleButtonIcon);
				}
			}
		}
		
		if ("Y".equals(quoteRecord.getVcmFlag())) {
			// The no-trigger message is shown only when the first entry has not fired; otherwise
			// the first entry's details are written.
			if (!quoteRecord.getVcmTriggered()[0]) {
				vcmMessage.setVisibility(View.VISIBLE);
				vcmMessage.setText(R.string.teletext_bubble_popup_no_trigger_text);
			} else {
				vcmMessage.setVisibility(View.GONE);
				if (quoteRecord.getVcmTriggered()[0]) {
					// A failed parse, including a null string, leaves 0 through the catch, so a
					// missing value and a real zero both show as empty text. For example, "0.000"
					// gives an empty field and "12.5" gives Util.formatPrice("12.5").
					float refPrice = 0;
					
					try {
						refPrice = Float.parseFloat(quoteRecord.getVcmRefPrices()[0]);
					} catch (Exception ex) {}
					
					vcmRefPrice.setText(Float.compare(refPrice, 0) == 0 ? "" : Util.formatPrice(quoteRecord.getVcmRefPrices()[0]));
					
					float lowerLimit = 0, upperLimit = 0;
					
					try {
						lowerLimit = Float.parseFloat(quoteRecord.getVcmLowerLimits()[0]);
						upperLimit = Float.parseFloat(quoteRecord.getVcmUpperLimits()[0]);
					} catch (Exception ex) {}
					
					// The range is blank only when both limits parse to zero; if only one is zero,
					// both are still formatted and joined with "-".
					vcmPriceLimit.setText(Float.compare(lowerLimit, 0) == 0 && Float.compare(upperLimit, 0) == 0 ? "" : Util.formatPrice(quoteRecord.getVcmLowerLimits()[0]) + "-" + Util.formatPrice(quoteRecord.getVcmUpperLimits()[0]));
					try {
						// Keeps the part after the first space of each time. A value with no space
						// makes split(" ")[1] throw, and the catch then shows the raw start and
						// end strings.
						vcmCoolingPeriod.setText(quoteRecord.getVcmStartTimes()[0].split(" ")[1] + "-" + quoteRecord.getVcmEndTimes()[0].split(" ")[1]);
					} catch (Exception e) {
						vcmCoolingPeriod.setText(quoteRecord.getVcmStartTimes()[0] + "-" + quoteRecord.getVcmEndTimes()[0]);
					}
					
				}
				
				// The page dots are shown only when a second VCM entry fired. onTouch treats an
				// invisible first dot as "one page only" and ignores swipes.
				if (quoteRecord.getVcmTriggered()[1]) {
					page1Dot.setVisibility(View.VISIBLE);
			        page2Dot.setVisibility(View.VISIBLE);
			        float refPrice = 0;
					
					try {
						refPrice = Float.parseFloat(quoteRecord.getVcmRefPrices()[1]);
					} catch (Exception ex) {}
					
					vcmRefPrice2.setText(Float.compare(refPrice, 0) == 0 ? "" : Util.formatPrice(quoteRecord.getVcmRefPrices()[1]));
					
					float lowerLimit = 0, upperLimit = 0;
					
					try {
						lowerLimit = Float.parseFloat(quoteRecord.getVcmLowerLimits()[1]);
						upperLimit = Float.parseFloat(quoteRecord.getVcmUpperLimits()[1]);
					} catch (Exception ex) {}
					
					vcmPriceLimit2.setText(Float.compare(lowerLimit, 0) == 0 && Float.compare(upperLimit, 0) == 0 ? "" : Util.formatPrice(quoteRecord.getVcmLowerLimits()[1]) + "-" + Util.formatPrice(quoteRecord.getVcmUpperLimits()[1]));
					
					try {
						vcmCoolingPeriod2.setText(quoteRecord.getVcmStartTimes()[1].split(" ")[1] + "-" + quoteRecord.getVcmEndTimes()[1].split(" ")[1]);
					} catch (Exception e) {
						vcmCoolingPeriod2.setText(quoteRecord.getVcmStartTimes()[1] + "-" + quoteRecord.getVcmEndTimes()[1]);
					}
				} else {
					page1Dot.setVisibility(View.INVISIBLE);
			        page2Dot.setVisibility(View.INVISIBLE);
				}
			}
		} else if ("N".equals(quoteRecord.getVcmFlag())) {
			vcmMessage.setVisibility(View.VISIBLE);
			vcmMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
		} else {
			vcmMessage.setVisibility(View.VISIBLE);
			vcmMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
			
			casButton.setVisibility(View.INVISIBLE);
			vcmButton.setVisibility(View.INVISIBLE);
		}
		
		if ("Y".equals(quoteRecord.getCasFlag())) {
			// CAS details are written once CAS is active or the status is closed; before that only
			// the start-time message shows.
			if ("C".equals(quoteRecord.getTradingStatus()) || quoteRecord.isCasActive()) {
				casMessage.setVisibility(View.GONE);
				
				float iep = 0;
				
				try {
					iep = Float.parseFloat(quoteRecord.getIep());
				} catch (Exception ex) {}
				
				// Shows "price/volume" with the volume formatted for the current language; an IEP
				// of zero or an unparsable IEP leaves the field empty.
				iepIevText.setText(Float.compare(iep, 0) == 0 ? "" : ( Util.formatPrice(quoteRecord.getIep()) + "/" + (Util.formatVolume(settings.getLanguage(), quoteRecord.getIev(), this))));
				
				float casRefPriceValue = 0;
				
				try {
					casRefPriceValue = Float.parseFloat(quoteRecord.getCasRefPrice());
				} catch (Exception ex) {}
				
				casRefPrice.setText(Float.compare(casRefPriceValue, 0) == 0 ? "" : Util.formatPrice(quoteRecord.getCasRefPrice()));
				
				float lowerLimit = 0, upperLimit = 0;
				
				try {
					lowerLimit = Float.parseFloat(quoteRecord.getCasLowerLimit());
					upperLimit = Float.parseFloat(quoteRecord.getCasUpperLimit());
				} catch (Exception ex) {}
				
				casPriceLimit.setText(Float.compare(lowerLimit, 0) == 0 && Float.compare(upperLimit, 0) == 0 ? "" : Util.formatPrice(quoteRecord.getCasLowerLimit()) + "-" + Util.formatPrice(quoteRecord.getCasUpperLimit()));
				
				float imbalance = 0;
				
				try {
					imbalance = Float.parseFloat(quoteRecord.getCasImbalance());
				} catch (Exception ex) {}
				
				// Unlike the other fields, a zero imbalance prints "0" rather than an empty
				// string.
				casImbalance.setText(Float.compare(imbalance, 0) == 0 ? "0" : Util.formatVolume(settings.getLanguage(), quoteRecord.getCasImbalance(), this));
				
				// Side letters N, B and S map to their own strings; any other value, null
				// included, clears the text.
				if ("N".equals(quoteRecord.getCasImbalanceSide())) {
					casImbalanceSide.setText(R.string.teletext_bubble_popup_cas_imbalance_side_n);
				} else if ("B".equals(quoteRecord.getCasImbalanceSide())) {
					casImbalanceSide.setText(R.string.teletext_bubble_popup_cas_imbalance_side_b);
				} else if ("S".equals(quoteRecord.getCasImbalanceSide())) {
					casImbalanceSide.setText(R.string.teletext_bubble_popup_cas_imbalance_side_s);
				} else {
					casImbalanceSide.setText("");
				}
			} else {
				casMessage.setVisibility(View.VISIBLE);
				casMessage.setText(R.string.teletext_bubble_popup_start_time_text);
			}
		} else if ("N".equals(quoteRecord.getCasFlag())) {
			casMessage.setVisibility(View.VISIBLE);
			casMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
		} else {
			casMessage.setVisibility(View.VISIBLE);
			casMessage.setText(R.string.teletext_bubble_popup_no_suitable_text);
		}
	}

	/**
	 * Sets up the screen in a fixed order: the content view first so findViewById works, then the
	 * symbol choice, the views, and finally the first request. If the application has no session
	 * id it restarts the app and skips all setup, leaving every view field null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.quote);
		MWinner application = (MWinner) getApplication();
		
		if (application.getSessionId() == null) {
			Util.restartApplication(this, 101, false);
		} else {
			super.initHeader();
			super.initMenuBar(3, true);
			
			if (!application.isRealTime()) {
				SessionState session = application.getSessionState();
				// Only user type 1 on a delayed session gets the default-symbol mode, the swipe
				// animations and the bubble popup views.
				if (session != null && session.getUserType() == 1) {
					usesDefaultSymbol = true;
					
					slideInNextAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_horizontal_next);
					slideOutNextAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_horizontal_next);
					slideInPreviousAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_horizontal_previous);
					slideOutPreviousAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_horizontal_previous);
					
					mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
					mainLayout2 = (LinearLayout) findViewById(R.id.layout_main2);
					bubbleAnchorView = findViewById(R.id.view_empty_bubble_popup_button);
					bubbleButtonIcon = (ImageView) findViewById(R.id.image_view_bubble_popup_button);
					auctionText = (TextView) findViewById(R.id.text_view_auction);
					
					// Every popup child is looked up inside this container rather than the whole
					// window.
					View bubblePopupView = findViewById(R.id.bubble_popup_1);
					
					casMessage = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_cas_message);
					iepIevText = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_pop_up_iep_iev);
					casRefPrice = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_cas_ref_price);
					casPriceLimit = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_cas_price_limit);
					casImbalance = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_cas_imbalance);
					casImbalanceSide = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_cas_imbalance_side);
					vcmMessage = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_vcm_message);
					vcmRefPrice = (TextView) bubblePopupView.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price);
					vcmPriceLimit = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_vcm_price_limit);
					vcmCoolingPeriod = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_vcm_cooling_period);
					
					vcmRefPrice2 = (TextView) bubblePopupView.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price_2);
					vcmPriceLimit2 = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_vcm_price_limit_2);
					vcmCoolingPeriod2 = (TextView) bubblePopupView.findViewById(R.id.text_view_bubble_popup_vcm_cooling_period_2);
					
					casInfoIcon = (ImageView) bubblePopupView.findViewById(R.id.image_view_bubble_pop_up_cas_info);
					vcmInfoIcon = (ImageView) bubblePopupView.findViewById(R.id.image_view_bubble_pop_up_vcm_info);
					
					casLayout = (LinearLayout) bubblePopupView.findViewById(R.id.layout_bubble_popup_cas);
					vcmLayout = (LinearLayout) bubblePopupView.findViewById(R.id.layout_bubble_popup_vcm);
					bubbleButtonLayout = (LinearLayout) bubblePopupView.findViewById(R.id.layout_bubble_popup_button);
					
					casButton = (Button) bubblePopupView.findViewById(R.id.button_bubble_popup_cas);
					vcmButton = (Button) bubblePopupView.findViewById(R.id.button_bubble_popup_vcm);
					
					page1Dot = (ImageView) bubblePopupView.findViewById(R.id.image_view_bubble_popup_page1_dot);
					page2Dot = (ImageView) bubblePopupView.findViewById(R.id.image_view_bubble_popup_page2_dot);
					
					bubbleFlipper = (ViewFlipper) bubblePopupView.findViewById(R.id.view_flipper_bubble_popup_vcm);
					bubblePopupLine = bubblePopupView.findViewById(R.id.view_bubble_popup_line);
					
					bubblePopup = (LinearLayout) bubblePopupView.findViewById(R.id.bubble_popup_1);
					
					// Routes the flipper's touches into onTouch, where horizontal swipes page
					// between the two VCM entries.
					bubbleFlipper.setOnTouchListener(this);
					bubbleFlipper.setTag(0);
					
					// The CAS tab starts selected, matching the CAS panel that resetBubblePopup
					// and the auto-open code treat as the default.
					casButton.setSelected(true);
					casButton.setOnClickListener(this);
					casButton.setTag(0);
					
					vcmButton.setSelected(false);
					vcmButton.setOnClickListener(this);
					vcmButton.setTag(0);
					
					bubbleButtonIcon.setOnClickListener(this);
					
					casInfoIcon.setOnClickListener(this);
					vcmInfoIcon.setOnClickListener(this);
				}
			}
			
			// Symbol priority: a "symbol" string in the launching bundle wins and turns off
			// default mode, then an empty symbol for default users, then the first recent symbol.
			// If none applies, the initial "1" remains.
			Bundle bundle = getIntent().getBundleExtra("bundle");
			
			if (bundle != null && bundle.getString("symbol") != null) {
				symbol = bundle.getString("symbol");
				usesDefaultSymbol = false;
			} else if (usesDefaultSymbol) {
				symbol = "";
			} else if (settings.getRecentSymbols().size() > 0) {
				symbol = String.valueOf(settings.getRecentSymbols().get(0));
			}
			
			// The chosen symbol is stored as the last symbol in settings and in Util before any
			// request is sent; an empty symbol skips this because it cannot be parsed.
			if (!symbol.equals("")) {
				settings.setLastSymbol(Integer.parseInt(symbol));
				Util.setLastSymbol(this, symbol);
				
				SettingsStore.saveSettings(this, settings);
			}
			
			addButton = (ToggleButton) findViewById(R.id.button_add);
			
			// Needs both addButton and the final symbol, so it runs only after the symbol choice
			// above.
			updateAddButton();
			
			// Swaps the plain bid/ask labels for the enterprise ones; the bid and ask buttons open
			// the trading screen through onClick.
			findViewById(R.id.view_bid_bg).setVisibility(View.INVISIBLE);
			findViewById(R.id.text_view_bid_label).setVisibility(View.INVISIBLE);
			findViewById(R.id.text_view_enterprise_bid_label).setVisibility(View.VISIBLE);
			findViewById(R.id.view_ask_bg).setVisibility(View.INVISIBLE);
			findViewById(R.id.text_view_ask_label).setVisibility(View.INVISIBLE);
			findViewById(R.id.text_view_enterprise_ask_label).setVisibility(View.VISIBLE);
			
			bidButton = findViewById(R.id.button_bid);
			bidButton.setVisibility(View.VISIBLE);
			bidButton.setOnClickListener(this);
			askButton = findViewById(R.id.button_ask);
			askButton.setVisibility(View.VISIBLE);
			askButton.setOnClickListener(this);
			
			lastLabel = (TextView) findViewById(R.id.text_view_last_label);
			methodText = (TextView) findViewById(R.id.text_view_method);
			lastUpdateText = (TextView) findViewById(R.id.text_view_last_update);
			
			// Delayed sessions show the 15-minute label unless the user type is 1. Once a quote
			// arrives, onDataReceived may overwrite this from the record's quote method.
			if (!application.isRealTime()) {
				SessionState session = application.getSessionState();
				if (session != null && session.getUserType() == 1) {
					findViewById(R.id.layout_enterprise_snapshot).setVisibility(View.VISIBLE);
					quoteMeterText = (TextView) findViewById(R.id.text_view_quote_meter);
					
					methodText.setText(R.string.real_time_by_request);
				} else {
					methodText.setText(R.string.delay_15_mins);
				}
			} else {
				methodText.setText(R.string.real_time_by_request);
			}
			
			// With no symbol, both the method and last-update texts are cleared, overriding
			// whatever was set above.
			if (symbol.equals("")) {
				methodText.setText("");
				lastUpdateText.setText("");
			}
			
			nameText = (TextView) findViewById(R.id.text_view_name);
			
			// The disclaimer view is wired only in app mode 1, which is what makes the disclaimer
			// case in onClick reachable.
			if (appMode == 1) {
				disclaimerText = (TextView) findViewById(R.id.text_view_disclaimer);
				disclaimerText.setOnClickListener(this);
			}
			
			inputText = (TextView) findViewById(R.id.text_view_input);
			inputText.setOnClickListener(this);
			
			lastPriceText = (TextView) findViewById(R.id.text_view_last_price);
			riseDropText = (TextView) findViewById(R.id.text_view_rise_drop);
			lowHighText = (TextView) findViewById(R.id.text_view_low_high);
			bidPriceText = (TextView) findViewById(R.id.text_view_bid_price);
			askPriceText = (TextView) findViewById(R.id.text_view_ask_price);
			priceArrowImage = (ImageView) findViewById(R.id.image_view_price_arrow);
			
			chartWebView = (ChartWebView) findViewById(R.id.web_view_chart);
			chartWebView.setBackgroundColor(getResources().getColor(Constants.CHART_BG_COLORS[settings.getTheme()]));
			chartWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			chartWebView.setChartWebViewEventListener(this);
			chartWebView.setOnTouchListener(this);
			
			// The order of the ids sets the array index of each row; every row starts in the
			// theme's text colour on both sides.
			quoteItems = new QuoteItemView[12];
			
			int ids[] = {R.id.quote_item_1, R.id.quote_item_2, R.id.quote_item_3, R.id.quote_item_4, R.id.quote_item_5, R.id.quote_item_6, R.id.quote_item_7, R.id.quote_item_8, R.id.quote_item_9, R.id.quote_item_10, R.id.quote_item_11, R.id.quote_item_12};
			
			for (int i = 0; i < ids.length; ++i) {
				quoteItems[i] = (QuoteItemView) findViewById(ids[i]);
				quoteItems[i].setTextColorLeft(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
				quoteItems[i].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
			}
			
			// Row index 4 is the one onClick handles, opening the underlying symbol when one was
			// parsed.
			quoteItem5 = findViewById(ids[4]);
			quoteItem5.setOnClickListener(this);
			
			// A chosen symbol gets request "0" with the progress dialog and page tracking. The
			// empty default instead gets request "58", which shows no dialog.
			if (!symbol.equals("")) {
				progressDialog.show();
				requestTask = new RequestTask();
				requestTask.execute(new String[] { "0", UrlBuilder.buildQuoteParams(application, symbol, settings.getLanguage()) });
				String pageName = Util.getTrackingPrefix(getApplication(), this.settings.getLanguage(), false, false, true) + "quote";
				
				Util.trackPage(this, pageName);
				setPageName(pageName);
			} else if (usesDefaultSymbol) {
				requestDefaultQuote();
			}
		}
	}
	
	/**
	 * Dismisses the symbol dialog if it is still showing when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (stockInputDialog != null && stockInputDialog.isShowing()) {
			stockInputDialog.dismiss();
		}
	}
	
	/**
	 * Asks for a quote on symbol "0" under request code "58". onDataReceived uses that answer only
	 * for the method label, the delay labels and the quote meter, not for the price fields.
	 */
	private void requestDefaultQuote() {
		requestTask = new RequestTask();
		requestTask.execute(new String[] { "58", UrlBuilder.buildQuoteParams((MWinner) getApplication(), "0", settings.getLanguage()) });
	}
	
	/**
	 * The toggle is enabled only for a non-empty symbol that is not yet in the portfolio.
	 * Otherwise it is shown checked, disabled and without a listener, so the add case in onClick
	 * never parses an empty symbol.
	 */
	private void updateAddButton() {
		if (!symbol.equals("") && !settings.getPortfolio().contains(Integer.parseInt(symbol))) {
			addButton.setChecked(false);
			addButton.setEnabled(true);
			addButton.setOnClickListener(this);
		} else {
			addButton.setChecked(true);
			addButton.setEnabled(false);
			addButton.setOnClickListener(null);
		}
	}
	
	/**
	 * Returns the popup to its closed, CAS-tab, first-page state and clears the three auto-open
	 * latches so the next symbol can auto-open again. The null checks cover screens where the
	 * popup views were never looked up.
	 */
	private void resetBubblePopup() {
		if (bubbleButtonIcon != null) {
			bubbleButtonIcon.setSelected(false);
		}
		
		if (bubblePopup != null) {
			casLayout.setVisibility(View.VISIBLE);
			vcmLayout.setVisibility(View.GONE);
			casButton.setSelected(true);
			vcmButton.setSelected(false);
			bubbleFlipper.setDisplayedChild(0);
			
	        page1Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
	        page2Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
			
			bubblePopup.setVisibility(View.GONE);
			
			casShown = false;
			vcmPage1Shown = false;
			vcmPage2Shown = false;
		}
	}
	
	/**
	 * Reads the container height, the anchor height and the anchor's window position as they are
	 * at call time, so it must run after layout; before that the heights are 0. It always asks for
	 * left alignment.
	 */
	public BubblePopupData getBubbleLayoutInfo() {
		int containerHeight = mainLayout2.getHeight();
		int viewHeight = bubbleAnchorView.getHeight();
		
		int location[] = new int[2];
		bubbleAnchorView.getLocationInWindow(location);
		
		return new BubblePopupData(true, containerHeight, viewHeight, location);
	}
	
	/**
	 * Remembers the size so later quote answers can rebuild the chart. It then loads HTML with a
	 * null base URL: the bundled placeholder image stretched to the size when no symbol is set,
	 * otherwise an image from UrlBuilder.getChartUrl for this size, theme and language.
	 */
	@Override
	public void onChartSizeChanged(int width, int height) {
		this.chartWidth = width;
		this.chartHeight = height;
		boolean realTime = ((MWinner) getApplication()).isRealTime();
		String html = "";
		
		if (symbol.equals("")) {
			html = "<html><body style=\"margin:0px 0px 0px 0px;\" bgcolor=\"#ffffff\"><img height=\"" + chartHeight + "\" width=\"" + chartWidth + "\" src=\"file:///android_asset/default_chart.png\"/></body></html>";
			chartWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			html = "<html><body style=\"margin:0px 0px 0px 0px;\" bgcolor=\"#ffffff\"><img src=\"" + UrlBuilder.getChartUrl((MWinner) super.getApplication(), symbol, realTime, this.settings.getLanguage(), this.settings.getTheme(), this.chartWidth, this.chartHeight) + "\"/></body></html>";
			chartWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}
	
	/**
	 * The sign of the change picks the arrow and the colour of the last price and the change text.
	 * Colour tables are indexed by theme and then colour mode, and a zero change removes the
	 * arrow.
	 */
	public void updateChangeColors(QuoteRecord quoteRecord) {
		if (quoteRecord.getChangeValue() > 0) {
			priceArrowImage.setImageResource(Constants.UP_ARROWS[settings.getColorMode()]);
			lastPriceText.setTextColor(getResources().getColor(Constants.UP_COLORS[settings.getTheme()][settings.getColorMode()]));
			riseDropText.setTextColor(getResources().getColor(Constants.UP_COLORS[settings.getTheme()][settings.getColorMode()]));
		} else if (quoteRecord.getChangeValue() < 0) {
			priceArrowImage.setImageResource(Constants.DOWN_ARROWS[settings.getColorMode()]);
			lastPriceText.setTextColor(getResources().getColor(Constants.DOWN_COLORS[settings.getTheme()][settings.getColorMode()]));
			riseDropText.setTextColor(getResources().getColor(Constants.DOWN_COLORS[settings.getTheme()][settings.getColorMode()]));
		} else {
			priceArrowImage.setImageDrawable(null);
			lastPriceText.setTextColor(getResources().getColor(Constants.UNCHANGED_COLORS[settings.getTheme()]));
			riseDropText.setTextColor(getResources().getColor(Constants.UNCHANGED_COLORS[settings.getTheme()]));
		}

		// Row index 11 is coloured by matching the end of the moneyness text against the localized
		// itm, otm and atm strings in that order. Stock records reset it, and other types leave it
		// unchanged.
		if (quoteRecord.getType().equals("S")) {
			quoteItems[11].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
		} else if (quoteRecord.getType().equals("W")) {
			if (quoteRecord.getMoneyness().endsWith(getString(R.string.itm))) {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.UP_COLORS[settings.getTheme()][settings.getColorMode()]));
			} else if (quoteRecord.getMoneyness().endsWith(getString(R.string.otm))) {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.DOWN_COLORS[settings.getTheme()][settings.getColorMode()]));
			} else if (quoteRecord.getMoneyness().endsWith(getString(R.string.atm))) {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.UNCHANGED_COLORS[settings.getTheme()]));
			} else {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
			}
		} else if (quoteRecord.getType().equals("C")) {
			if (quoteRecord.getMoneyness().endsWith(getString(R.string.itm))) {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.UP_COLORS[settings.getTheme()][settings.getColorMode()]));
			} else if (quoteRecord.getMoneyness().endsWith(getString(R.string.otm))) {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.DOWN_COLORS[settings.getTheme()][settings.getColorMode()]));
			} else if (quoteRecord.getMoneyness().endsWith(getString(R.string.atm))) {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.UNCHANGED_COLORS[settings.getTheme()]));
			} else {
				quoteItems[11].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
			}
		}
	}
	
	/**
	 * Routes answers by request code. "58" only refreshes the method label, delay labels and quote
	 * meter. For "0", a null or empty list is ignored, code "-1" shows an error toast, "-202"
	 * hands off to session-expiry handling, and anything else fills the whole screen.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onDataReceived(String requestCode, List<?> result) {
		if (requestCode.equals("58")) {
			if (result != null && result.size() > 0) {
				QuoteRecord quoteRecord = ((List<QuoteRecord>)result).get(0);
				SessionState session = ((MWinner) super.getApplication()).getSessionState();
				
				if (session != null && session.getUserType() == 1) {
					// A quote method ending in "R" means real time by request and hides the delay
					// labels; any other non-null method shows the delayed label and both delay
					// labels.
					if (quoteRecord.getQuoteMethod() != null) {
						if (quoteRecord.getQuoteMethod().endsWith("R")) {
							methodText.setText(R.string.real_time_by_request);
							findViewById(R.id.text_view_bid_delay).setVisibility(View.INVISIBLE);
							findViewById(R.id.text_view_ask_delay).setVisibility(View.INVISIBLE);
						} else {
							methodText.setText(R.string.delay_15_mins);
							findViewById(R.id.text_view_bid_delay).setVisibility(View.VISIBLE);
							findViewById(R.id.text_view_ask_delay).setVisibility(View.VISIBLE);
						}
					}
					
					if (quoteMeterText != null) {
						quoteMeterText.setText("" + quoteRecord.getQuoteMeter());
					}
				}
			}
		} else if (requestCode.equals("0")) {
			if (result == null || result.size() == 0) {
				return;
			}
			QuoteRecord quoteRecord = ((List<QuoteRecord>) result).get(0);
			
			if (quoteRecord.getCode().equals("-1")) {
				Toast.makeText(super.getApplication(), R.string.incorrect_code, Toast.LENGTH_LONG).show();
			} else if (quoteRecord.getCode().equals("-202")) {
				super.handleSessionExpired();
			} else {
				// The chart is reloaded only once its size is known; before that, the first
				// onChartSizeChanged callback loads it with the current symbol.
				if (chartWidth > 0 && chartHeight > 0) {
					onChartSizeChanged(chartWidth, chartHeight);
				}
				
				// The symbol is saved as the last symbol only after a successful answer, in
				// addition to the save in onCreate.
				this.settings.setLastSymbol(Integer.parseInt(symbol));
				SettingsStore.saveSettings(this, this.settings);
				Util.setLastSymbol(this, symbol);
				
				SessionState session = ((MWinner) super.getApplication()).getSessionState();
				if (session != null && session.getUserType() == 1) {
					if (quoteRecord.getQuoteMethod() != null) {
						if (quoteRecord.getQuoteMethod().endsWith("R")){
							methodText.setText(R.string.real_time_by_request);
							findViewById(R.id.text_view_bid_delay).setVisibility(View.INVISIBLE);
							findViewById(R.id.text_view_ask_delay).setVisibility(View.INVISIBLE);
						} else {
							methodText.setText(R.string.delay_15_mins);
							findViewById(R.id.text_view_bid_delay).setVisibility(View.VISIBLE);
							findViewById(R.id.text_view_ask_delay).setVisibility(View.VISIBLE);
						}
					}
					
					if (quoteMeterText != null) {
						quoteMeterText.setText("" + quoteRecord.getQuoteMeter());
					}
					
					// The popup is filled only for user type 1, the same condition under which
					// onCreate looked up its views on delayed sessions.
					updateBubblePopup(quoteRecord);
				}
				
				// Cleared before the type-specific rows, so a stock record or an unparsable
				// underlying leaves row index 4 without a target.
				underlyingSymbol = null;

				lastUpdateText.setText(quoteRecord.getLastUpdate());
				nameText.setText(quoteRecord.getName());
				inputText.setText(quoteRecord.getCode() + ".HK");
				lastPriceText.setText(quoteRecord.getLastPrice());
				
				String riseDropPercent = quoteRecord.getChangePercentText();
				// An empty percent becomes "N/A". For example, sign "+", change "0.50" and percent
				// "1.20" give "+0.50(+1.20%)", while an empty percent gives "+0.50(+N/A)".
				riseDropPercent = riseDropPercent.equals("") ? "N/A" : riseDropPercent + "%";
				
				riseDropText.setText(quoteRecord.getSign() + quoteRecord.getChangeText() + "(" + quoteRecord.getSign() + riseDropPercent + ")");
				lowHighText.setText(quoteRecord.getLow() + "-" + quoteRecord.getHigh());
				bidPriceText.setText(quoteRecord.getBidPrice());
				askPriceText.setText(quoteRecord.getAskPrice());
				
				updateChangeColors(quoteRecord);
				
				// Stock ("S"), warrant ("W") and CBBC ("C") records each fill all twelve rows with
				// their own labels; any other type leaves the rows from the previous quote.
				if (quoteRecord.getType().equals("S")) {
					quoteItems[0].setTextLeft(getString(R.string.open));
					quoteItems[0].setTextRight(quoteRecord.getOpen());
					quoteItems[1].setTextLeft(getString(R.string.prev_close));
					quoteItems[1].setTextRight(quoteRecord.getPreviousClose());
					quoteItems[2].setTextLeft(getString(R.string.volume));
					quoteItems[2].setTextRight(quoteRecord.getVolume());
					quoteItems[3].setTextLeft(getString(R.string.turnover));
					quoteItems[3].setTextRight(quoteRecord.getTurnover());
					quoteItems[4].setTextLeft(getString(R.string.eps));
					quoteItems[4].setTextRight(quoteRecord.getEps());
					// Row index 4 is reset to the theme colour because a previous warrant or CBBC
					// quote may have turned it blue.
					quoteItems[4].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
					quoteItems[5].setTextLeft(getString(R.string.pe));
					quoteItems[5].setTextRight(quoteRecord.getPeRatio());
					quoteItems[6].setTextLeft(getString(R.string.yield));
					quoteItems[6].setTextRight(quoteRecord.getGrossYield());
					quoteItems[7].setTextLeft(getString(R.string.div_payout));
					quoteItems[7].setTextRight(quoteRecord.getDividendPayout());
					quoteItems[8].setTextLeft(getString(R.string.market_cap));
					quoteItems[8].setTextRight(quoteRecord.getMarketCap());
					quoteItems[9].setTextLeft(getString(R.string.lot_size));
					quoteItems[9].setTextRight(quoteRecord.getLotSize());
					quoteItems[10].setTextLeft(getString(R.string._52_week_lo));
					quoteItems[10].setTextRight(quoteRecord.getYearLow());
					quoteItems[11].setTextLeft(getString(R.string._52_week_hi));
					quoteItems[11].setTextRight(quoteRecord.getYearHigh());
				} else if (quoteRecord.getType().equals("W")) {
					quoteItems[0].setTextLeft(getString(R.string.open));
					quoteItems[0].setTextRight(quoteRecord.getOpen());
					quoteItems[1].setTextLeft(getString(R.string.prev_close));
					quoteItems[1].setTextRight(quoteRecord.getPreviousClose());
					quoteItems[2].setTextLeft(getString(R.string.volume));
					quoteItems[2].setTextRight(quoteRecord.getVolume());
					quoteItems[3].setTextLeft(getString(R.string.turnover));
					quoteItems[3].setTextRight(quoteRecord.getTurnover());
					quoteItems[4].setTextLeft(getString(R.string.underlying));
					quoteItems[4].setTextRight(quoteRecord.getUnderlying());
					
					// Parsing drops leading zeros: an underlying of "00005" becomes "5". A
					// non-numeric value throws NumberFormatException, leaving underlyingSymbol
					// null and the row in the theme colour.
					try {
						underlyingSymbol = "" + Integer.parseInt(quoteRecord.getUnderlying());
						quoteItems[4].setTextColorRight(getResources().getColor(R.color.underlying_blue_color));
					} catch (NumberFormatException e) {
						quoteItems[4].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
					}
					
					quoteItems[5].setTextLeft(getString(R.string.premium));
					quoteItems[5].setTextRight(quoteRecord.getPremium());
					quoteItems[6].setTextLeft(getString(R.string.eff_gearing));
					quoteItems[6].setTextRight(quoteRecord.getEffectiveGearing());
					quoteItems[7].setTextLeft(getString(R.string.imp_volatility));
					quoteItems[7].setTextRight(quoteRecord.getImpliedVolatility());
					quoteItems[8].setTextLeft(getString(R.string.delta));
					quoteItems[8].setTextRight(quoteRecord.getDelta());
					quoteItems[9].setTextLeft(getString(R.string.strike));
					quoteItems[9].setTextRight(quoteRecord.getStrike());
					quoteItems[10].setTextLeft(getString(R.string.remaining_days));
					quoteItems[10].setTextRight(quoteRecord.getRemainingDays());
					quoteItems[11].setTextLeft(getString(R.string.moneyness));
					quoteItems[11].setTextRight(quoteRecord.getMoneyness());
				} else if (quoteRecord.getType().equals("C")) {
					quoteItems[0].setTextLeft(getString(R.string.open));
					quoteItems[0].setTextRight(quoteRecord.getOpen());
					quoteItems[1].setTextLeft(getString(R.string.prev_close));
					quoteItems[1].setTextRight(quoteRecord.getPreviousClose());
					quoteItems[2].setTextLeft(getString(R.string.volume));
					quoteItems[2].setTextRight(quoteRecord.getVolume());
					quoteItems[3].setTextLeft(getString(R.string.turnover));
					quoteItems[3].setTextRight(quoteRecord.getTurnover());
					quoteItems[4].setTextLeft(getString(R.string.underlying));
					quoteItems[4].setTextRight(quoteRecord.getUnderlying());
					
					try {
						underlyingSymbol = "" + Integer.parseInt(quoteRecord.getUnderlying());
						quoteItems[4].setTextColorRight(getResources().getColor(R.color.underlying_blue_color));
					} catch (NumberFormatException e) {
						quoteItems[4].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
					}
					
					quoteItems[5].setTextLeft(getString(R.string.premium));
					quoteItems[5].setTextRight(quoteRecord.getPremium());
					quoteItems[6].setTextLeft(getString(R.string.gearing));
					quoteItems[6].setTextRight(quoteRecord.getGearing());
					quoteItems[7].setTextLeft(getString(R.string.strike));
					quoteItems[7].setTextRight(quoteRecord.getStrike());
					quoteItems[8].setTextLeft(getString(R.string.call_price));
					quoteItems[8].setTextRight(quoteRecord.getCallPrice());
					quoteItems[9].setTextLeft(getString(R.string.spot_vs_call));
					quoteItems[9].setTextRight(quoteRecord.getSpotVsCall());
					quoteItems[10].setTextLeft(getString(R.string.remaining_days));
					quoteItems[10].setTextRight(quoteRecord.getRemainingDays());
					quoteItems[11].setTextLeft(getString(R.string.moneyness));
					quoteItems[11].setTextRight(quoteRecord.getMoneyness());
				}
				
				// The suspension notice is raised only after the fields are filled.
				if (quoteRecord.isSuspended()) {
					super.showMessage(getString(R.string.suspension));
				}
			}
		}
	}
	
	/**
	 * Clears the popup and its latches first so the new symbol can auto-open CAS or VCM. It then
	 * updates the symbol and the add button before sending request "0". Returning true reports the
	 * entry as handled.
	 */
	@Override
	public boolean onSymbolEntered(int symbolId) {
		resetBubblePopup();
		
		symbol = "" + symbolId;
		updateAddButton();
		
		progressDialog.show();
		requestTask = new RequestTask();
		requestTask.execute(new String[] { "0", UrlBuilder.buildQuoteParams((MWinner) getApplication(), symbol, this.settings.getLanguage()) });
		
		String pageName = Util.getTrackingPrefix(getApplication(), this.settings.getLanguage(), false, false, true) + "quote";
		
		Util.trackPage(this, pageName);
		setPageName(pageName);
		
		return true;
	}

	/**
	 * Requires bubbleLayoutInfo to be set first, which onClick does just before calling this.
	 * The connector line is 1dp wide and as tall as container height plus anchor height.
	 */
	public void layoutBubblePopup() {
		// alignLeft chooses whether the connector line hugs the left or right edge of its parent.
		boolean alignLeft = bubbleLayoutInfo.isAlignLeft();
		int containerHeight = bubbleLayoutInfo.getContainerHeight();
		int anchorHeight = bubbleLayoutInfo.getAnchorHeight();
		int offsetX = bubbleLayoutInfo.getAnchorLocation()[0];
		int offsetY = bubbleLayoutInfo.getAnchorLocation()[1];
		int lineAlignRule = alignLeft ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;
		
		// The vertical offset removes the screen height that lies outside mainLayout. For example,
		// heightPixels 1920, a measured mainLayout height of 1700 and an anchor Y of 900 give 900
		// - 220 = 680.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		
		// Convert the anchor's window position into the main layout's coordinates
		int popupOffsetY = offsetY - (displayMetrics.heightPixels - mainLayout.getMeasuredHeight());
		
		RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams((int) dpToPx(1.f), containerHeight + anchorHeight);
		lineLayoutParams.addRule(lineAlignRule, RelativeLayout.TRUE);
		bubblePopupLine.setLayoutParams(lineLayoutParams);
		
		// The popup is half the screen width and wraps its content in height.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bubblePopup.setLayoutParams(layoutParams);
		
		// The popup starts 1dp to the left of the anchor's window X.
		bubblePopup.setX(offsetX - (int) dpToPx(1.f));
		bubblePopup.setY(popupOffsetY);
	}

	/**
	 * One handler for every view registered with this listener; ids not listed here fall through
	 * to the base class.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Toggles first and then lays out from fresh measurements, so the position is recomputed
		// on both opening and closing; visibility follows the new selected state.
		case R.id.image_view_bubble_popup_button:
			view.setSelected(!view.isSelected());
			
			bubbleLayoutInfo = getBubbleLayoutInfo();

			layoutBubblePopup();
			
			bubblePopup.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
			break;
		// Opens LandingActivity with the language-indexed info URL plus a fixed suffix, passed as
		// "message" inside the "bundle" extra.
		case R.id.image_view_bubble_pop_up_cas_info: {
			String url = UrlBuilder.CAS_INFO_URLS[settings.getLanguage()] + "Taishing";
			Intent intent = new Intent(this, LandingActivity.class);
			Bundle b = new Bundle();
			b.putString("message", url);
			intent.putExtra("bundle", b);
			startActivity(intent);
			break;
		}
		case R.id.text_view_disclaimer:
			Util.openActivity(this, DisclaimerActivity.class, true);
			break;
		// Re-requests the current symbol with progress and tracking; an empty symbol makes it do
		// nothing.
		case R.id.button_refresh:
			if (!symbol.equals("")) {
				progressDialog.show();
				requestTask = new RequestTask();
				requestTask.execute(new String[] { "0", UrlBuilder.buildQuoteParams((MWinner) getApplication(), symbol, this.settings.getLanguage()) });
				String pageName = Util.getTrackingPrefix(getApplication(), this.settings.getLanguage(), false, false, true) + "quote";
				Util.trackPage(this, pageName);
				setPageName(pageName);
			}
			break;
		// The dialog is created once, on first tap, and reused afterwards; onDestroy dismisses it.
		case R.id.text_view_input:
			if (stockInputDialog == null) {
				stockInputDialog = new SymbolInputDialog(this);
				stockInputDialog.setTitle(R.string.input_stock_symbol);
				stockInputDialog.setSymbolInputListener(this);
			}
			stockInputDialog.show();
			break;
		// Reachable only while updateAddButton has left the listener set. A successful add saves
		// the portfolio and refreshes the toggle, which then turns checked and disabled.
		case R.id.button_add:
			if (settings.addToPortfolio(Integer.parseInt(symbol))) {
				settings.updatePortfolio();
				Toast.makeText(this, R.string.add_to_my_portfolio, Toast.LENGTH_LONG).show();
				
				SettingsStore.savePortfolio(this, settings);
				updateAddButton();
			} else {
				Toast.makeText(this, R.string.add_to_my_portfolio_fail, Toast.LENGTH_LONG).show();
			}
			break;
		// Language 0 gets a message instead of news; other languages open the news list only when
		// a symbol is set.
		case R.id.button_news:
			if (settings.getLanguage() == 0) {
				super.showMessage(getString(R.string.support_chinese_only));
			} else if (!symbol.equals("")) {
				Bundle bundle1 = new Bundle();
				bundle1.putString("symbol", symbol);
				Util.openActivity(this, CompanyNewsListActivity.class, false, bundle1);
			}
			break;
		// Both trade buttons share this case; is_buy is true only for the bid button, and an empty
		// symbol opens nothing.
		case R.id.button_ask:
		case R.id.button_bid:
			Bundle bundle2 = new Bundle();
			
			if (symbol.equals("")) {
				break;
			}
			
			bundle2.putInt("symbol", Integer.parseInt(symbol));
			bundle2.putBoolean("is_buy", view.getId() == R.id.button_bid);
			Util.openActivity(this, ActivityTargets.ENTERPRISE_TRADING, true, bundle2);
			break;
		case R.id.button_info:
			Bundle bundle3 = new Bundle();
			
			if (symbol.equals("")) {
				break;
			}
			
			bundle3.putString("symbol", symbol);
			Util.openActivity(this, BasicFundamentalsActivity.class, true, bundle3);
			break;
		case R.id.image_view_bubble_pop_up_vcm_info: {
			String url = UrlBuilder.VCM_INFO_URLS[settings.getLanguage()] + "Taishing";
			Intent intent = new Intent(this, LandingActivity.class);
			Bundle b = new Bundle();
			b.putString("message", url);
			intent.putExtra("bundle", b);
			startActivity(intent);
			break;
		}
		// Clicking the already selected tab does nothing; otherwise both selections flip together,
		// so exactly one tab stays selected.
		case R.id.button_bubble_popup_cas:
			if (!casButton.isSelected()) {
				casButton.setSelected(!casButton.isSelected());
				vcmButton.setSelected(!vcmButton.isSelected());
				casButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_selected_text_color));
				vcmButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_text_color));
				casLayout.setVisibility(View.VISIBLE);
				vcmLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.button_bubble_popup_vcm:
			if (!vcmButton.isSelected()) {
				casButton.setSelected(!casButton.isSelected());
				vcmButton.setSelected(!vcmButton.isSelected());
				casButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_text_color));
				vcmButton.setTextColor(getResources().getColor(R.color.teletext_bubble_popup_button_selected_text_color));
				casLayout.setVisibility(View.GONE);
				vcmLayout.setVisibility(View.VISIBLE);
			}
			break;
		// Opens a new quote screen for the parsed underlying, whose onCreate reads it from the
		// "symbol" bundle entry.
		case R.id.quote_item_5:
			if (underlyingSymbol != null) {
				Bundle bundle = new Bundle();
				bundle.putString("symbol", underlyingSymbol);
				Util.openActivity(this, QuoteActivity.class, true, bundle);
			}
			break;
		default:
			super.onClick(view);
		}
		
	}

	/**
	 * Handles two views. The VCM flipper consumes its own touches for swiping, and the chart opens
	 * the chart screen on release. The chart case ends by returning false, so the web view still
	 * receives the event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.view_flipper_bubble_popup_vcm:
			// Paging is only possible when a second VCM entry is shown
			if (page1Dot.getVisibility() == View.INVISIBLE) {
				return true;
			}
			
			// Returning true on the down event keeps the later up event coming to this listener.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDownX = event.getX();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				touchUpX = event.getX();
				
				// A horizontal move of more than 100 pixels counts as a swipe. For example, down
				// at 300 and up at 450 gives 150, which moves back to the first page unless it is
				// already showing; smaller moves change nothing.
				if (touchUpX - touchDownX > 100) {
					if (bubbleFlipper.getDisplayedChild() != 0) {
						bubbleFlipper.setInAnimation(slideInPreviousAnim);
						bubbleFlipper.setOutAnimation(slideOutPreviousAnim);
						
				        page1Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
				        page2Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
						bubbleFlipper.showPrevious();
					}
				} else if (touchDownX - touchUpX > 100) {
					if (bubbleFlipper.getDisplayedChild() != 1) {
						bubbleFlipper.setInAnimation(slideInNextAnim);
						bubbleFlipper.setOutAnimation(slideOutNextAnim);
						
				        page1Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot));
				        page2Dot.setImageDrawable(getResources().getDrawable(R.drawable.teletext_bubble_popup_dot_selected));
						bubbleFlipper.showNext();
					}
				}
				
				return true;
			} else {
				return false;
			}
		case R.id.web_view_chart:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!symbol.equals("")) {
					// The symbol is copied before default mode clears the field, so the chart
					// screen still gets the tapped symbol.
					String symbolTemp = this.symbol;
					
					// Default-symbol users are returned to the empty state before leaving. Texts,
					// rows, arrow, delay labels and popup are cleared, and the chart reloads the
					// placeholder if its size is known.
					if (usesDefaultSymbol) {
						symbol = "";
						
						methodText.setText("");
						lastUpdateText.setText("");
						updateAddButton();
						resetBubblePopup();
						
						bubbleButtonIcon.setVisibility(View.GONE);
						auctionText.setVisibility(View.INVISIBLE);
						findViewById(R.id.text_view_bid_delay).setVisibility(View.INVISIBLE);
						findViewById(R.id.text_view_ask_delay).setVisibility(View.INVISIBLE);
						
						priceArrowImage.setImageDrawable(null);
						nameText.setText("");
						inputText.setText("");
						lastPriceText.setText("");
						riseDropText.setText("");
						lowHighText.setText("");
						bidPriceText.setText("");
						askPriceText.setText("");
						quoteItems[0].setTextLeft("");
						quoteItems[0].setTextRight("");
						quoteItems[1].setTextLeft("");
						quoteItems[1].setTextRight("");
						quoteItems[2].setTextLeft("");
						quoteItems[2].setTextRight("");
						quoteItems[3].setTextLeft("");
						quoteItems[3].setTextRight("");
						quoteItems[4].setTextLeft("");
						quoteItems[4].setTextRight("");
						quoteItems[4].setTextColorRight(getResources().getColor(Constants.TEXT_COLORS[settings.getTheme()]));
						quoteItems[5].setTextLeft("");
						quoteItems[5].setTextRight("");
						quoteItems[6].setTextLeft("");
						quoteItems[6].setTextRight("");
						quoteItems[7].setTextLeft("");
						quoteItems[7].setTextRight("");
						quoteItems[8].setTextLeft("");
						quoteItems[8].setTextRight("");
						quoteItems[9].setTextLeft("");
						quoteItems[9].setTextRight("");
						quoteItems[10].setTextLeft("");
						quoteItems[10].setTextRight("");
						quoteItems[11].setTextLeft("");
						quoteItems[11].setTextRight("");
						
						if (chartWidth > 0 && chartHeight > 0) {
							onChartSizeChanged(chartWidth, chartHeight);
						}
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("symbol", symbolTemp);
					Util.openActivity(this, StockChartActivity.class, false, bundle);
				}
			}
			break;
		default:
			return false;
		}
		
		return false;
	}

}
