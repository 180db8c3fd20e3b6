/*
 * Runs the real-time quote screen with five tabs (chart, bid/ask, dual quote, broker queue,
 * brokers). Each tab has a view that is built on first use and placed in one content container. A
 * QuoteFeed is opened in onResume. Its onConnected posts requestRunnable, which subscribes the
 * streams the current tab needs and starts updateRunnable, a 100 ms loop on the UI thread.
 * onQuoteReceived only queues records under dataLock; updateRunnable takes the newest of each
 * kind, pushes them to the visible view and fills the CAS/VCM bubble popups. Symbol changes and
 * tab switches move subscriptions and reset the popups, a disconnect rebuilds the feed after 3 s,
 * and onPause closes the feed and stops every handler.
 */
package com.valletro.dzh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.valletro.android.QuoteFeed;
import com.valletro.android.UrlBuilder;
import com.valletro.android.Util;
import com.valletro.android.data.DataManager;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.AuctionQuote;
import com.valletro.android.model.BrokerInfo;
import com.valletro.android.model.BrokerQueue;
import com.valletro.android.model.BubblePopupData;
import com.valletro.android.model.QuoteRecord;
import com.valletro.android.model.QuoteSide;
import com.valletro.android.model.SessionState;
import com.valletro.android.view.BidAskView;
import com.valletro.android.view.BrokerQueueView;
import com.valletro.android.view.BrokersView;
import com.valletro.android.view.ChartWebView;
import com.valletro.android.view.DemoSwitcherView;
import com.valletro.android.view.DualQuoteView;
import com.valletro.android.view.SymbolInputDialog;
import com.valletro.android.view.TeletextChartView;
import com.valletro.android.view.TeletextTabBar;
import com.valletro.taishing.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TeletextActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, com.valletro.android.QuoteFeed.QuoteFeedListener,
        com.valletro.android.view.ChartWebView.ChartWebViewListener,
        com.valletro.android.view.TeletextTabBar.TabBarListener,
        SymbolInputDialog.SymbolInputListener {
    /**
     * Converts dp to pixels with the density scale densityDpi / 160, so on a 320 dpi screen 1 dp
     * gives 2 px; layoutBubblePopup uses it for the 1 dp connector line and the matching x offset.
     */
    private float dpToPixels(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160.0F);
    }


    /**
     * Fills popup idx from quote and may open the popup on its own; updateRunnable passes 0 with
     * the primary quote and 1 with the dual view's second quote. CAS, VCM page 1 and VCM page 2
     * can each auto-open only once per popup, tracked in casShown, vcmPage1Shown and vcmPage2Shown
     * until resetBubblePopups clears them. At most one of the three opens per call, CAS first.
     * Opening goes through onClick on the current tab's popup button, which lays out and shows the
     * container. The text content below is refreshed on every call, whether or not anything
     * opened.
     */
    private void updateBubblePopup(int idx, QuoteRecord quote) {
        boolean casOpened = false, vcmPage1Opened = false;
        // CAS opens when its flag is Y, the session is active, trading status is not C and it has
        // not auto-opened before for this popup; casShown is set first so later updates do not
        // reopen a popup the user has closed.
        if ("Y".equals(quote.getCasFlag()) && quote.isCasActive() && !"C".equals(quote.getTradingStatus()) && !casShown[idx]) {
            casShown[idx] = true;
            casLayouts[idx].setVisibility(View.VISIBLE);
            vcmLayouts[idx].setVisibility(View.GONE);

            casButtons[idx].setSelected(true);
            vcmButtons[idx].setSelected(false);

            casButtons[idx].setTextColor(getResources().getColor(
                    R.color.teletext_bubble_popup_button_selected_text_color));
            vcmButtons[idx].setTextColor(getResources().getColor(
                    R.color.teletext_bubble_popup_button_text_color));
            // Resets the flipper to page 1 so the VCM side starts there if the user switches to
            // it.
            bubblePopupFlippers[idx].setDisplayedChild(0);

            ImageView bubblePopupButton = null;
            // Picks the popup button of the visible tab; the dual view has one button per symbol,
            // indexed by idx, while every other view has a single button.
            switch (currentTab) {
                case TAB_TELETEXT_CHART:
                    bubblePopupButton = quoteView.getImageViewBubblePopupButton();
                    break;
                case TAB_TELETEXT_BID_ASK:
                    bubblePopupButton = bidAskView.getImageViewBubblePopupButton();
                    break;
                case TAB_TELETEXT_DUAL_QUOTE:
                    bubblePopupButton = dualQuoteView.getImageViewBubblePopupButton()[idx];
                    break;
                case TAB_TELETEXT_TELETEXT:
                    bubblePopupButton = brokerQueueView.getImageViewBubblePopupButton();
                    break;
                case TAB_TELETEXT_BROKERS:
                    bubblePopupButton = brokersView.getImageViewBubblePopupButton();
                    break;
            }

            // Clicks only when the popup is closed, because onClick toggles the selected state and
            // would hide a popup that is already open.
            if (!bubblePopupButton.isSelected()) {
                onClick(bubblePopupButton);
            }

            casOpened = true;
        }

        // Computed once from the current time and shared by both VCM page checks below.
        boolean inCoolingPeriod = quote.isInCoolingPeriod(Util.getCurrentTime());
        if ("Y".equals(quote.getVcmFlag()) && !"C".equals(quote.getTradingStatus())) {
            // VCM page 1 opens when the first trigger is set, the quote is inside its cooling
            // period, trading status is not C and CAS did not open in this same call.
            if (!casOpened && !vcmPage1Shown[idx] && quote.getVcmTriggered()[0] && inCoolingPeriod) {
                vcmPage1Shown[idx] = true;
                casLayouts[idx].setVisibility(View.GONE);
                vcmLayouts[idx].setVisibility(View.VISIBLE);

                casButtons[idx].setSelected(false);
                vcmButtons[idx].setSelected(true);

                casButtons[idx].setTextColor(getResources().getColor(
                        R.color.teletext_bubble_popup_button_text_color));
                vcmButtons[idx].setTextColor(getResources().getColor(
                        R.color.teletext_bubble_popup_button_selected_text_color));
                // Shows page 1 and marks the first dot as the current page.
                bubblePopupFlippers[idx].setDisplayedChild(0);
                dot1Images[idx].setImageDrawable(getResources().getDrawable(
                        R.drawable.teletext_bubble_popup_dot_selected));
                dot2Images[idx].setImageDrawable(getResources().getDrawable(
                        R.drawable.teletext_bubble_popup_dot));

                ImageView bubblePopupButton = null;
                switch (currentTab) {
                    case TAB_TELETEXT_CHART:
                        bubblePopupButton = quoteView.getImageViewBubblePopupButton();
                        break;
                    case TAB_TELETEXT_BID_ASK:
                        bubblePopupButton = bidAskView.getImageViewBubblePopupButton();
                        break;
                    case TAB_TELETEXT_DUAL_QUOTE:
                        bubblePopupButton = dualQuoteView.getImageViewBubblePopupButton()[idx];
                        break;
                    case TAB_TELETEXT_TELETEXT:
                        bubblePopupButton = brokerQueueView.getImageViewBubblePopupButton();
                        break;
                    case TAB_TELETEXT_BROKERS:
                        bubblePopupButton = brokersView.getImageViewBubblePopupButton();
                        break;
                }

                if (!bubblePopupButton.isSelected()) {
                    onClick(bubblePopupButton);
                }

                vcmPage1Opened = true;
            }

            // Page 2 needs the second trigger and opens only if neither CAS nor page 1 opened in
            // this call, so one update never opens two sections at once.
            if (!casOpened && !vcmPage1Opened && !vcmPage2Shown[idx] && quote.getVcmTriggered()[1] && inCoolingPeriod) {
                vcmPage2Shown[idx] = true;
                casLayouts[idx].setVisibility(View.GONE);
                vcmLayouts[idx].setVisibility(View.VISIBLE);

                casButtons[idx].setSelected(false);
                vcmButtons[idx].setSelected(true);

                casButtons[idx].setTextColor(getResources().getColor(
                        R.color.teletext_bubble_popup_button_text_color));
                vcmButtons[idx].setTextColor(getResources().getColor(
                        R.color.teletext_bubble_popup_button_selected_text_color));
                // Shows page 2 directly and moves the selected mark to the second dot.
                bubblePopupFlippers[idx].setDisplayedChild(1);
                dot1Images[idx].setImageDrawable(getResources().getDrawable(
                        R.drawable.teletext_bubble_popup_dot));
                dot2Images[idx].setImageDrawable(getResources().getDrawable(
                        R.drawable.teletext_bubble_popup_dot_selected));

                ImageView bubblePopupButton = null;
                switch (currentTab) {
                    case TAB_TELETEXT_CHART:
                        bubblePopupButton = quoteView.getImageViewBubblePopupButton();
                        break;
                    case TAB_TELETEXT_BID_ASK:
                        bubblePopupButton = bidAskView.getImageViewBubblePopupButton();
                        break;
                    case TAB_TELETEXT_DUAL_QUOTE:
                        bubblePopupButton = dualQuoteView.getImageViewBubblePopupButton()[idx];
                        break;
                    case TAB_TELETEXT_TELETEXT:
                        bubblePopupButton = brokerQueueView.getImageViewBubblePopupButton();
                        break;
                    case TAB_TELETEXT_BROKERS:
                        bubblePopupButton = brokersView.getImageViewBubblePopupButton();
                        break;
                }

                if (!bubblePopupButton.isSelected()) {
                    onClick(bubblePopupButton);
                }
            }
        }

        // VCM figures are refreshed on every call regardless of the open logic above.
        if ("Y".equals(quote.getVcmFlag())) {
            // Without a first trigger there is no VCM data, so only the no-trigger message shows.
            if (!quote.getVcmTriggered()[0]) {
                vcmMessageViews[idx].setVisibility(View.VISIBLE);
                vcmMessageViews[idx].setText(R.string.teletext_bubble_popup_no_trigger_text);
            } else {
                vcmMessageViews[idx].setVisibility(View.GONE);

                if (quote.getVcmTriggered()[0]) {
                    // A missing or unparsable price stays 0 and shows as an empty field, the same
                    // as a real zero. The same parse-then-test pattern is used for every price
                    // below.
                    float refPrice = 0;
                    try {
                        refPrice = Float.parseFloat(quote.getVcmRefPrices()[0]);
                    } catch (Exception e) {
                    }
                    vcmRefPriceViews[idx].setText(Float.compare(refPrice, 0) == 0 ? ""
                            : Util.formatPrice(quote.getVcmRefPrices()[0]));

                    // If the lower limit parses but the upper does not, the upper stays 0; the
                    // range text is blank only when both end up 0, otherwise both formatted limits
                    // are joined with a dash.
                    float lowerLimit = 0, upperLimit = 0;
                    try {
                        lowerLimit = Float.parseFloat(quote.getVcmLowerLimits()[0]);
                        upperLimit = Float.parseFloat(quote.getVcmUpperLimits()[0]);
                    } catch (Exception e) {
                    }
                    vcmPriceLimitViews[idx].setText(Float.compare(lowerLimit, 0) == 0
                            && Float.compare(upperLimit, 0) == 0 ? "" : Util.formatPrice(quote.getVcmLowerLimits()[0]) + "-"
                            + Util.formatPrice(quote.getVcmUpperLimits()[0]));

                    try {
                        // Shows only the part after the first space of each time, so a value "A B"
                        // becomes "B". If either value has no space, index 1 does not exist, the
                        // exception is caught and the two raw values are joined instead.
                        vcmCoolingViews[idx].setText(quote.getVcmStartTimes()[0].split(" ")[1] + "-" + quote.getVcmEndTimes()[0].split(" ")[1]);
                    } catch (Exception e) {
                        vcmCoolingViews[idx].setText(quote.getVcmStartTimes()[0] + "-" + quote.getVcmEndTimes()[0]);
                    }
                }

                // The second page's data and both page dots appear only when a second trigger
                // exists; onTouch reads invisible dots as a single page and ignores swipes.
                if (quote.getVcmTriggered()[1]) {
                    dot1Images[idx].setVisibility(View.VISIBLE);
                    dot2Images[idx].setVisibility(View.VISIBLE);

                    float refPrice = 0;
                    try {
                        refPrice = Float.parseFloat(quote.getVcmRefPrices()[1]);
                    } catch (Exception e) {
                    }
                    vcmRefPrice2Views[idx].setText(Float.compare(refPrice, 0) == 0 ? ""
                            : Util.formatPrice(quote.getVcmRefPrices()[1]));

                    float lowerLimit = 0, upperLimit = 0;
                    try {
                        lowerLimit = Float.parseFloat(quote.getVcmLowerLimits()[1]);
                        upperLimit = Float.parseFloat(quote.getVcmUpperLimits()[1]);
                    } catch (Exception e) {
                    }
                    vcmPriceLimit2Views[idx].setText(Float.compare(lowerLimit, 0) == 0
                            && Float.compare(upperLimit, 0) == 0 ? "" : Util.formatPrice(quote.getVcmLowerLimits()[1]) + "-"
                            + Util.formatPrice(quote.getVcmUpperLimits()[1]));

                    try {
                        vcmCooling2Views[idx].setText(quote.getVcmStartTimes()[1].split(" ")[1] + "-" + quote.getVcmEndTimes()[1].split(" ")[1]);
                    } catch (Exception e) {
                        vcmCooling2Views[idx].setText(quote.getVcmStartTimes()[1] + "-" + quote.getVcmEndTimes()[1]);
                    }
                } else {
                    dot1Images[idx].setVisibility(View.INVISIBLE);
                    dot2Images[idx].setVisibility(View.INVISIBLE);
                }
            }
        } else if ("N".equals(quote.getVcmFlag())) {
            // Flag N shows the no-suitable message in place of VCM data.
            vcmMessageViews[idx].setVisibility(View.VISIBLE);
            vcmMessageViews[idx].setText(R.string.teletext_bubble_popup_no_suitable_text);
        } else {
            // Any flag other than Y or N shows the same message and also hides both switch
            // buttons, so the user cannot move between the CAS and VCM sections of this popup.
            vcmMessageViews[idx].setVisibility(View.VISIBLE);
            vcmMessageViews[idx].setText(R.string.teletext_bubble_popup_no_suitable_text);

            casButtons[idx].setVisibility(View.INVISIBLE);
            vcmButtons[idx].setVisibility(View.INVISIBLE);
        }

        // CAS content uses the same flag rule as VCM: Y fills figures or a waiting message, N and
        // any other value show the no-suitable message.
        if ("Y".equals(quote.getCasFlag())) {
            // Trading status "C" shows CAS figures even before isCasActive. Other types show a waiting
            // message until the session starts.
            if ("C".equals(quote.getTradingStatus()) || quote.isCasActive()) {
                casMessageViews[idx].setVisibility(View.GONE);

                // IEP is shown together with the IEV volume as price/volume, with the volume
                // formatted for the current language; a zero or unparsable IEP blanks both parts.
                float iep = 0;
                try {
                    iep = Float.parseFloat(quote.getIep());
                } catch (Exception e) {
                }
                casIepViews[idx].setText(Float.compare(iep, 0) == 0 ? "" : Util.formatPrice(quote.getIep()) + "/" + Util.formatVolume(settings.getLanguage(), quote.getIev(), this));

                float refPrice = 0;
                try {
                    refPrice = Float.parseFloat(quote.getCasRefPrice());
                } catch (Exception e) {
                }
                casRefPriceViews[idx].setText(Float.compare(refPrice, 0) == 0 ? "" : Util.formatPrice(quote.getCasRefPrice()));

                float lowerLimit = 0, upperLimit = 0;
                try {
                    lowerLimit = Float.parseFloat(quote.getCasLowerLimit());
                    upperLimit = Float.parseFloat(quote.getCasUpperLimit());
                } catch (Exception e) {
                }
                casPriceLimitViews[idx].setText(Float.compare(lowerLimit, 0) == 0 && Float.compare(upperLimit, 0) == 0 ? "" : Util.formatPrice(quote.getCasLowerLimit()) + "-" + Util.formatPrice(quote.getCasUpperLimit()));

                // Unlike the prices, a zero or unparsable imbalance is shown as "0" rather than
                // left blank.
                float imbalance = 0;
                try {
                    imbalance = Float.parseFloat(quote.getCasImbalance());
                } catch (Exception e) {
                }
                casImbalanceViews[idx].setText(Float.compare(imbalance, 0) == 0 ? "0" : Util.formatVolume(settings.getLanguage(), quote.getCasImbalance(), this));

                // Imbalance side codes N, B and S map to their own strings; any other value clears
                // the field.
                if ("N".equals(quote.getCasImbalanceSide())) {
                    casImbalanceSideViews[idx].setText(R.string.teletext_bubble_popup_cas_imbalance_side_n);
                } else if ("B".equals(quote.getCasImbalanceSide())) {
                    casImbalanceSideViews[idx].setText(R.string.teletext_bubble_popup_cas_imbalance_side_b);
                } else if ("S".equals(quote.getCasImbalanceSide())) {
                    casImbalanceSideViews[idx].setText(R.string.teletext_bubble_popup_cas_imbalance_side_s);
                } else {
                    casImbalanceSideViews[idx].setText("");
                }
            } else {
                // Before the CAS session is active, a waiting message is shown and the figures are
                // not refreshed.
                casMessageViews[idx].setVisibility(View.VISIBLE);
                casMessageViews[idx].setText(R.string.teletext_bubble_popup_start_time_text);
            }
        } else if ("N".equals(quote.getCasFlag())) {
            casMessageViews[idx].setVisibility(View.VISIBLE);
            casMessageViews[idx].setText(R.string.teletext_bubble_popup_no_suitable_text);
        } else {
            casMessageViews[idx].setVisibility(View.VISIBLE);
            casMessageViews[idx].setText(R.string.teletext_bubble_popup_no_suitable_text);
        }
    }


    /**
     * Returns both popups to their closed default state. The current tab's popup buttons are
     * deselected, and each popup is set to its CAS section on VCM page 1 and hidden. Its auto-open
     * flags are cleared so updateBubblePopup may open it again for the new symbol or tab. showTab
     * calls this before changing currentTab, so it deselects the buttons of the tab being left.
     * Tab views that were never built are skipped.
     */
    private void resetBubblePopups() {
        ImageView bubblePopupButton1 = null, bubblePopupButton2 = null;
        switch (currentTab) {
            case TAB_TELETEXT_CHART:
                if (quoteView != null) {
                    bubblePopupButton1 = quoteView.getImageViewBubblePopupButton();
                }
                break;
            case TAB_TELETEXT_BID_ASK:
                if (bidAskView != null) {
                    bubblePopupButton1 = bidAskView.getImageViewBubblePopupButton();
                }
                break;
            case TAB_TELETEXT_DUAL_QUOTE:
                if (dualQuoteView != null) {
                    bubblePopupButton1 = dualQuoteView.getImageViewBubblePopupButton()[0];
                    bubblePopupButton2 = dualQuoteView.getImageViewBubblePopupButton()[1];
                }
                break;
            case TAB_TELETEXT_TELETEXT:
                if (brokerQueueView != null) {
                    bubblePopupButton1 = brokerQueueView.getImageViewBubblePopupButton();
                }
                break;
            case TAB_TELETEXT_BROKERS:
                if (brokersView != null) {
                    bubblePopupButton1 = brokersView.getImageViewBubblePopupButton();
                }
                break;
        }
        if (bubblePopupButton1 != null) {
            bubblePopupButton1.setSelected(false);
        }
        if (bubblePopupButton2 != null) {
            bubblePopupButton2.setSelected(false);
        }

        // The popup arrays are only filled by showTab; on the very first showTab call they are
        // still empty, and this guard skips the reset.
        if (bubblePopupContainers[0] != null) {
            for (int i = 0; i < 2; i++) {
                casLayouts[i].setVisibility(View.VISIBLE);
                vcmLayouts[i].setVisibility(View.GONE);

                casButtons[i].setSelected(true);
                vcmButtons[i].setSelected(false);
                bubblePopupFlippers[i].setDisplayedChild(0);
                dot1Images[i].setImageDrawable(getResources().getDrawable(
                        R.drawable.teletext_bubble_popup_dot_selected));
                dot2Images[i].setImageDrawable(getResources().getDrawable(
                        R.drawable.teletext_bubble_popup_dot));

                bubblePopupContainers[i].setVisibility(View.GONE);

                casShown[i] = false;
                vcmPage1Shown[i] = false;
                vcmPage2Shown[i] = false;
            }
        }
    }


    /**
     * Tab indices as passed to showTab and subscribeTab and stored with setTeletextTab.
     */
    private static final int TAB_TELETEXT_CHART = 0;
    private static final int TAB_TELETEXT_BID_ASK = 1;
    private static final int TAB_TELETEXT_DUAL_QUOTE = 2;
    private static final int TAB_TELETEXT_TELETEXT = 3;
    private static final int TAB_TELETEXT_BROKERS = 4;

    /**
     * Live connection; null after onPause or a disconnect until onResume or connectRunnable
     * creates the next one.
     */
    private QuoteFeed quoteFeed;
    /**
     * Broker info loaded from SettingsStore and handed to the broker queue and brokers views;
     * brokerUpdateReceiver reloads it.
     */
    private HashMap<String, String> brokerInfoMap;
    /**
     * Anchor data for the popup being placed; onClick fetches it from the current tab's view just
     * before layoutBubblePopup reads it.
     */
    private BubblePopupData bubblePopup;

    /**
     * Tab views, each built the first time its tab is shown and reused afterwards; null until
     * then.
     */
    private TeletextChartView quoteView;
    private BidAskView bidAskView;
    private DualQuoteView dualQuoteView;
    private BrokerQueueView brokerQueueView;
    private BrokersView brokersView;

    /**
     * Shown in place of the tab views for user type 2 on every tab except the chart.
     */
    private DemoSwitcherView demoSwitcherView;
    private FrameLayout contentContainer;
    private RelativeLayout mainLayout;

    private TeletextTabBar tabBar;

    private ToggleButton drawerToggle;
    private SymbolInputDialog symbolInputDialog;

    /* Bubble Popup UIs */
    private LinearLayout bubblePopupContainers[] = new LinearLayout[2];
    /**
     * Each array holds popup 0 (primary symbol) and popup 1 (the dual view's second symbol);
     * showTab rebinds them on every tab switch.
     */
    private LinearLayout casLayouts[] = new LinearLayout[2], vcmLayouts[] = new LinearLayout[2],
            buttonLayouts[] = new LinearLayout[2];
    private ImageView dot1Images[] = new ImageView[2], dot2Images[] = new ImageView[2],
            casInfoImages[] = new ImageView[2], vcmInfoImages[] = new ImageView[2];
    private View bubblePopupLines[] = new View[2];
    private TextView casMessageViews[] = new TextView[2], casIepViews[] = new TextView[2],
            casRefPriceViews[] = new TextView[2], casPriceLimitViews[] = new TextView[2],
            casImbalanceViews[] = new TextView[2], casImbalanceSideViews[] = new TextView[2],
            vcmMessageViews[] = new TextView[2], vcmRefPriceViews[] = new TextView[2],
            vcmPriceLimitViews[] = new TextView[2], vcmCoolingViews[] = new TextView[2],
            vcmRefPrice2Views[] = new TextView[2], vcmPriceLimit2Views[] = new TextView[2],
            vcmCooling2Views[] = new TextView[2];
    private Button casButtons[] = new Button[2], vcmButtons[] = new Button[2];
    private ViewFlipper bubblePopupFlippers[] = new ViewFlipper[2];

    /**
     * Auto-open flags per popup, set by updateBubblePopup and cleared by resetBubblePopups.
     */
    private boolean casShown[] = {false, false}, vcmPage1Shown[] = {false, false},
            vcmPage2Shown[] = {false, false};

    /**
     * Touch positions of a popup swipe, compared in onTouch.
     */
    private float touchDownX, touchUpX;
    private Animation slideInNext, slideOutNext, slideInPrevious, slideOutPrevious;
    /**
     * Last chart size, reused by the refresh button. drawerOpenTop holds Integer.MIN_VALUE until
     * drawerRunnable first reads the header's bottom.
     */
    private int chartWidth, chartHeight, drawerOpenTop = Integer.MIN_VALUE;

    /**
     * isSecondSymbolInput tells onSymbolEntered whether the symbol dialog was opened for the dual
     * view's second symbol.
     */
    private boolean isActive = true, isSecondSymbolInput = false;

    /**
     * Defaults only; onCreate replaces symbol from the intent or the saved list, and
     * secondarySymbol from the saved dual symbol.
     */
    private String symbol = "1";
    private String secondarySymbol = "388";
    /**
     * The code in use before the last change; updateRunnable reverts to it when a new code comes
     * back with a blank name.
     */
    private String previousSymbol = symbol;
    private SessionState sessionState;
    /**
     * Starts at -1 so the first showTab call never hits the same-tab shortcut.
     */
    private int currentTab = -1;
    /**
     * Queues filled by onQuoteReceived and drained by updateRunnable, both under dataLock. The six
     * primary lists always grow together, one entry per message, as do the four secondary lists.
     */
    private List<QuoteRecord> pendingPrimaryQuotes = new Vector<QuoteRecord>();
    private List<QuoteSide> pendingPrimaryAsks = new Vector<QuoteSide>();
    private List<QuoteSide> pendingPrimaryBids = new Vector<QuoteSide>();
    private List<AuctionQuote> pendingPrimaryAuctions = new Vector<AuctionQuote>();
    private List<BrokerQueue> pendingPrimaryBrokerAsks = new Vector<BrokerQueue>();
    private List<BrokerQueue> pendingPrimaryBrokerBids = new Vector<BrokerQueue>();
    private List<QuoteRecord> pendingSecondaryQuotes = new Vector<QuoteRecord>();
    private List<QuoteSide> pendingSecondaryAsks = new Vector<QuoteSide>();
    private List<QuoteSide> pendingSecondaryBids = new Vector<QuoteSide>();
    private List<AuctionQuote> pendingSecondaryAuctions = new Vector<AuctionQuote>();
    /**
     * Latest values taken from the queues; each keeps its last value when a cycle brings nothing
     * new of its kind.
     */
    private QuoteRecord primaryQuote, secondaryQuote;
    private QuoteSide primaryAsk, primaryBid, secondaryAsk, secondaryBid;
    private AuctionQuote primaryAuction, secondaryAuction;
    private BrokerQueue primaryBrokerAsk, primaryBrokerBid;

    /**
     * Created with the no-argument constructor while the activity is instantiated, so each posts
     * to the UI thread's looper.
     */
    private Handler drawerHandler = new Handler(), updateHandler = new Handler(),
            requestHandler = new Handler(), connectHandler = new Handler();

    /**
     * Guards the pending lists so a batch is appended and drained as a whole.
     */
    private final Object dataLock = new Object();

    /**
     * Slides the tab bar 10 px per frame toward its open position (the header's bottom) or its
     * closed position (-20 px), following the drawer toggle, and reposts itself until it arrives.
     * Opening from -20 with the header bottom at 60 takes 8 steps.
     */
    private Runnable drawerRunnable = new Runnable() {
        @Override
        public void run() {
            // The header bottom is read here, after layout has run, and cached for later runs.
            if (drawerOpenTop == Integer.MIN_VALUE) {
                drawerOpenTop = headerLayout.getBottom();
            }

            if (drawerToggle.isChecked()) {
                int tabTop = tabBar.getTop();
                if (tabTop < drawerOpenTop) {
                    tabTop += 10;
                }
                // Clamps the overshoot so the equality check below can end the loop; with the
                // header bottom at 60, 55 + 10 = 65 becomes 60.
                if (tabTop > drawerOpenTop) {
                    tabTop = drawerOpenTop;
                }

                RelativeLayout.LayoutParams layoutParamsTabBar = (RelativeLayout.LayoutParams) tabBar
                        .getLayoutParams();
                layoutParamsTabBar.topMargin = tabTop;
                tabBar.setLayoutParams(layoutParamsTabBar);

                // Stops reposting once the target is reached.
                if (tabTop == drawerOpenTop) {
                    return;
                }
            } else {
                int tabTop = tabBar.getTop();
                if (tabTop > -20) {
                    tabTop -= 10;
                }
                // Clamps the closing overshoot the same way; -15 - 10 = -25 becomes -20.
                if (tabTop < -20) {
                    tabTop = -20;
                }

                RelativeLayout.LayoutParams layoutParamsTabBar = (RelativeLayout.LayoutParams) tabBar
                        .getLayoutParams();
                layoutParamsTabBar.topMargin = tabTop;
                tabBar.setLayoutParams(layoutParamsTabBar);

                if (tabTop == -20) {
                    return;
                }
            }

            // Posting instead of looping lets each step be drawn before the next.
            drawerHandler.post(drawerRunnable);
        }
    };

    /**
     * Runs every 100 ms on the UI thread once requestRunnable starts it. It takes the newest
     * queued data and checks full-refresh quotes for a valid name. It then pushes the data to the
     * current tab's view, through refresh (full redraw) after a full-refresh quote or update
     * (incremental) otherwise.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // only the latest pending update of each kind is used
            synchronized (dataLock) {
                if (pendingPrimaryQuotes.size() > 0) {
                    primaryQuote = pendingPrimaryQuotes.get(pendingPrimaryQuotes.size() - 1);
                }
                if (pendingPrimaryAsks.size() > 0) {
                    primaryAsk = pendingPrimaryAsks.get(pendingPrimaryAsks.size() - 1);
                }
                if (pendingPrimaryBids.size() > 0) {
                    primaryBid = pendingPrimaryBids.get(pendingPrimaryBids.size() - 1);
                }
                if (pendingPrimaryAuctions.size() > 0) {
                    primaryAuction = pendingPrimaryAuctions.get(pendingPrimaryAuctions.size() - 1);
                }
                if (pendingPrimaryBrokerAsks.size() > 0) {
                    primaryBrokerAsk = pendingPrimaryBrokerAsks.get(pendingPrimaryBrokerAsks
                            .size() - 1);
                }
                if (pendingPrimaryBrokerBids.size() > 0) {
                    primaryBrokerBid = pendingPrimaryBrokerBids.get(pendingPrimaryBrokerBids
                            .size() - 1);
                }
                if (pendingSecondaryQuotes.size() > 0) {
                    secondaryQuote = pendingSecondaryQuotes.get(pendingSecondaryQuotes
                            .size() - 1);
                }
                if (pendingSecondaryAsks.size() > 0) {
                    secondaryAsk = pendingSecondaryAsks.get(pendingSecondaryAsks
                            .size() - 1);
                }
                if (pendingSecondaryBids.size() > 0) {
                    secondaryBid = pendingSecondaryBids.get(pendingSecondaryBids
                            .size() - 1);
                }
                if (pendingSecondaryAuctions.size() > 0) {
                    secondaryAuction = pendingSecondaryAuctions
                            .get(pendingSecondaryAuctions.size() - 1);
                }

                // Older entries are dropped rather than replayed.
                pendingPrimaryQuotes.clear();
                pendingPrimaryAsks.clear();
                pendingPrimaryBids.clear();
                pendingPrimaryAuctions.clear();
                pendingPrimaryBrokerAsks.clear();
                pendingPrimaryBrokerBids.clear();
                pendingSecondaryQuotes.clear();
                pendingSecondaryAsks.clear();
                pendingSecondaryBids.clear();
                pendingSecondaryAuctions.clear();
            }

            // For user type 2 only the chart tab shows data, so other tabs skip rendering but keep
            // the loop running.
            if (sessionState.getUserType() == 2 && currentTab != TAB_TELETEXT_CHART) {
                updateHandler.postDelayed(updateRunnable, 100);
                return;
            }

            boolean fillData = true;

            // A full-refresh quote with a blank name means the entered code is unknown; fillData
            // false sends this cycle to the revert branch below. A suspension message is shown
            // each time a full refresh arrives for a suspended quote.
            if (primaryQuote != null
                    && primaryQuote.isFullRefresh()) {
                if (primaryQuote.getName().trim().equals("")) {
                    primaryQuote = null;
                    fillData = false;
                } else {
                    if (primaryQuote.isSuspended()) {
                        showMessage(getString(R.string.suspension));
                    }
                }
            }
            if (secondaryQuote != null
                    && secondaryQuote.isFullRefresh()) {
                if (secondaryQuote.getName().trim().equals("")) {
                    secondaryQuote = null;
                    fillData = false;
                } else {
                    if (secondaryQuote.isSuspended()) {
                        showMessage(getString(R.string.suspension));
                    }
                }
            }

            if (fillData) {
                // Popup 0 is filled whenever the primary quote reports a popup change.
                if (primaryQuote != null
                        && primaryQuote.isBubblePopupUpdated()) {
                    // When both symbols are the same, onQuoteReceived takes the same QuoteRecord
                    // for both queues, so primaryQuote and secondaryQuote are one object. The flag
                    // is then left set here so the dual branch can fill popup 1, and it is cleared
                    // there.
                    if (primaryQuote != secondaryQuote) {
                        primaryQuote.setBubblePopupUpdated(false);
                    }
                    updateBubblePopup(0, primaryQuote);
                }

                switch (currentTab) {
                    case TAB_TELETEXT_CHART:
                        // The full-refresh flags are cleared before refresh so the following
                        // cycles go through update.
                        if (primaryQuote != null
                                && primaryQuote.isFullRefresh()) {
                            primaryQuote.setFullRefresh(false);
                            primaryAsk.setFullRefresh(false);
                            primaryBid.setFullRefresh(false);
                            quoteView.refresh(primaryQuote, primaryAsk, primaryBid);
                        } else {
                            quoteView.update(primaryQuote, primaryAsk, primaryBid);
                        }
                        break;
                    case TAB_TELETEXT_BID_ASK:
                        if (primaryQuote != null
                                && primaryQuote.isFullRefresh()) {
                            primaryQuote.setFullRefresh(false);
                            primaryAsk.setFullRefresh(false);
                            primaryBid.setFullRefresh(false);
                            bidAskView.refresh(primaryQuote, primaryAsk, primaryBid, primaryAuction);
                        } else {
                            bidAskView.update(primaryQuote, primaryAsk, primaryBid, primaryAuction);
                        }
                        break;
                    case TAB_TELETEXT_DUAL_QUOTE:
                        // Each side is refreshed only when it has a full-refresh quote, then
                        // update runs for both. The last argument tells the view whether both
                        // sides hold the same auction object, which is true when both symbols
                        // match or neither has an auction.
                        if (primaryQuote != null
                                && primaryQuote.isFullRefresh()) {
                            // Same shared-object case as the popup flag: the primary's flags stay
                            // set so the secondary branch below can refresh side 1 from the same
                            // objects.
                            if (primaryQuote != secondaryQuote) {
                                primaryQuote.setFullRefresh(false);
                                primaryAsk.setFullRefresh(false);
                                primaryBid.setFullRefresh(false);
                            }
                            dualQuoteView.refresh(0, primaryQuote, primaryAsk, primaryBid, primaryAuction, primaryAuction == secondaryAuction);
                        }
                        if (secondaryQuote != null
                                && secondaryQuote.isBubblePopupUpdated()) {
                            secondaryQuote.setBubblePopupUpdated(false);
                            updateBubblePopup(1, secondaryQuote);
                        }
                        if (secondaryQuote != null
                                && secondaryQuote.isFullRefresh()) {
                            secondaryQuote.setFullRefresh(false);
                            secondaryAsk.setFullRefresh(false);
                            secondaryBid.setFullRefresh(false);
                            dualQuoteView.refresh(1, secondaryQuote, secondaryAsk, secondaryBid, secondaryAuction, primaryAuction == secondaryAuction);
                        }
                        dualQuoteView.update(primaryQuote, primaryAsk, primaryBid, primaryAuction, secondaryQuote, secondaryAsk, secondaryBid, secondaryAuction);
                        break;
                    case TAB_TELETEXT_TELETEXT:
                        if (primaryQuote != null
                                && primaryQuote.isFullRefresh()) {
                            primaryQuote.setFullRefresh(false);
                            primaryAsk.setFullRefresh(false);
                            primaryBid.setFullRefresh(false);
                            brokerQueueView.refresh(primaryQuote, primaryAsk, primaryBid, primaryAuction, primaryBrokerAsk, primaryBrokerBid);
                        } else {
                            brokerQueueView.update(primaryQuote, primaryAsk, primaryBid, primaryAuction, primaryBrokerAsk, primaryBrokerBid);
                        }
                        break;
                    case TAB_TELETEXT_BROKERS:
                        if (primaryQuote != null
                                && primaryQuote.isFullRefresh()) {
                            primaryQuote.setFullRefresh(false);
                            primaryAsk.setFullRefresh(false);
                            primaryBid.setFullRefresh(false);
                            brokersView.refresh(primaryQuote, primaryAsk, primaryBid, primaryAuction, primaryBrokerAsk, primaryBrokerBid);
                        } else {
                            brokersView.update(primaryQuote, primaryAsk, primaryBid, primaryAuction, primaryBrokerAsk, primaryBrokerBid);
                        }
                        break;
                }
            } else {
                // Unknown code: removes the primary symbol from the saved list, tells the user and
                // re-enters previousSymbol through onSymbolEntered, which re-subscribes it.
                // isSecondSymbolInput still decides which slot the reverted code goes to.
                settings.getTeletextSymbols().remove(new Integer(symbol));
                SettingsStore.saveTeletextSymbols(TeletextActivity.this, settings);
                Toast.makeText(getApplication(), R.string.incorrect_code,
                        Toast.LENGTH_LONG).show();
                onSymbolEntered(Integer.parseInt(previousSymbol));
            }

            // Reschedules itself; onPause and requestRunnable remove any pending run.
            updateHandler.postDelayed(updateRunnable, 100);
        }
    };

    /**
     * Posted by onConnected. It subscribes the primary quote and the tab's extra streams, then
     * restarts updateRunnable, removing a pending run first so only one loop is active.
     */
    private Runnable requestRunnable = new Runnable() {
        public void run() {
            quoteFeed.subscribeQuote(Util.formatSymbol(symbol, "000000"));
            subscribeTab(currentTab);
            updateHandler.removeCallbacks(updateRunnable);
            updateHandler.post(updateRunnable);
        }
    };

    /**
     * Posted 3 s after a disconnect; builds a new QuoteFeed in the same way onResume does, and its
     * onConnected then reissues the requests.
     */
    private Runnable connectRunnable = new Runnable() {
        public void run() {
            TeletextActivity.super.hideLoading();

            quoteFeed = new QuoteFeed((MWinner) getApplication());
            quoteFeed.setListener(TeletextActivity.this);
            quoteFeed.connect(settings.getLanguage());
        }
    };

    /**
     * Reloads broker names from SettingsStore and pushes them only to the views already created. Views
     * created later get the map in showTab.
     */
    private BroadcastReceiver brokerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(DataManager.ACTION_UPDATE_BROKER)) {
                // The map is reloaded from storage rather than read from the intent.
                brokerInfoMap = SettingsStore.loadBrokerInfoMap(context);
                if (brokerQueueView != null) {
                    brokerQueueView
                            .setBrokerInfoMap(brokerInfoMap);
                }
                if (brokersView != null) {
                    brokersView.setBrokerInfoMap(brokerInfoMap);
                }
            }
        }
    };


    /**
     * Removing first keeps repeated connect callbacks from queueing more than one request.
     */
    @Override
    public void onConnected() {
        requestHandler.removeCallbacks(requestRunnable);
        requestHandler.post(requestRunnable);
    }


    /**
     * Chart web view callback, also called directly with a view's stored size. The size is saved
     * for the refresh button, and only the chart and bid/ask tabs load a chart URL for the current
     * symbol; other tabs ignore the call.
     */
    @Override
    public void onChartSizeChanged(int width, int height) {
        this.chartWidth = width;
        this.chartHeight = height;
        String url = null;

        switch (currentTab) {
            case TAB_TELETEXT_CHART:
                url = UrlBuilder.getChartUrl(((MWinner) super.getApplication()), symbol, true, settings.getLanguage(),
                        settings.getChartType(), width, height);
                quoteView.loadChart(url);
                break;
            case TAB_TELETEXT_BID_ASK:
                url = UrlBuilder.getChartUrl(((MWinner) super.getApplication()), symbol, true, settings.getLanguage(),
                        settings.getChartType(), width, height);
                bidAskView.loadChart(url);
                break;
        }
    }


    /**
     * Feed callback with one batch of updates keyed by formatted symbol. A batch without the
     * primary symbol is ignored entirely, including any secondary data it carries.
     */
    @Override
    public void onQuoteReceived(HashMap<String, QuoteRecord> quoteRecords,
                  HashMap<String, QuoteSide> asks, HashMap<String, QuoteSide> bids,
                  HashMap<String, AuctionQuote> auctions,
                  HashMap<String, BrokerQueue> brokerAsks,
                  HashMap<String, BrokerQueue> brokerBids) {
        String primarySymbolV = Util.formatSymbol(symbol, "000000");
        String secondarySymbolV;
        QuoteRecord quoteRecord = quoteRecords.get(primarySymbolV);
        if (quoteRecord != null) {
            // The whole batch is appended under dataLock so the tails of the parallel lists always
            // come from the same message when updateRunnable reads them. The ask, bid, auction
            // and broker entries may be null when a map has no entry for the symbol.
            synchronized (dataLock) {
                pendingPrimaryQuotes.add(quoteRecord);
                pendingPrimaryAsks.add(asks.get(primarySymbolV));
                pendingPrimaryBids.add(bids.get(primarySymbolV));
                pendingPrimaryAuctions.add(auctions.get(primarySymbolV));
                pendingPrimaryBrokerAsks.add(brokerAsks.get(primarySymbolV));
                pendingPrimaryBrokerBids.add(brokerBids.get(primarySymbolV));

                // The secondary lists are filled only from batches that also hold the primary, and
                // no broker queues are kept for the second symbol.
                secondarySymbolV = Util.formatSymbol(secondarySymbol, "000000");
                quoteRecord = quoteRecords.get(secondarySymbolV);
                if (quoteRecord != null) {
                    pendingSecondaryQuotes.add(quoteRecord);
                    pendingSecondaryAsks.add(asks.get(secondarySymbolV));
                    pendingSecondaryBids.add(bids.get(secondarySymbolV));
                    pendingSecondaryAuctions.add(auctions.get(secondarySymbolV));
                }
            }
        }
    }

    @Override
    public void onBrokerInfoReceived(HashMap<String, BrokerInfo> brokerInfoMap) {

    }


    /**
     * Sets the depth, broker and second-symbol streams that tab needs, then asks for a snapshot of
     * the primary; the primary quote itself is subscribed by the callers. Chart drops depth and
     * broker, bid/ask adds depth, and dual adds depth plus the second symbol's quote and depth.
     * Broker queue and brokers add depth and broker. Every tab except dual drops the second
     * symbol's streams.
     */
    @Override
    public void subscribeTab(int tab) {
        // User type 2 only sees data on the chart tab, so other tabs subscribe nothing here.
        if (sessionState.getUserType() == 2 && tab != TAB_TELETEXT_CHART) {
            return;
        }

        String primarySymbolV = Util.formatSymbol(symbol, "000000");
        String secondarySymbolV = Util.formatSymbol(secondarySymbol, "000000");

        switch (tab) {
            case TAB_TELETEXT_CHART:
                quoteFeed.unsubscribeDepth(primarySymbolV);
                quoteFeed.unsubscribeBroker(primarySymbolV);

                // Skipped when both symbols are the same; otherwise it would drop the primary's
                // own streams.
                if (!secondarySymbolV.equals(primarySymbolV)) {
                    quoteFeed.unsubscribeDepth(secondarySymbolV);
                    quoteFeed.unsubscribeQuote(secondarySymbolV);
                }
                break;
            case TAB_TELETEXT_BID_ASK:
                quoteFeed.subscribeDepth(primarySymbolV);
                quoteFeed.unsubscribeBroker(primarySymbolV);
                if (!secondarySymbolV.equals(primarySymbolV)) {
                    quoteFeed.unsubscribeDepth(secondarySymbolV);
                    quoteFeed.unsubscribeQuote(secondarySymbolV);
                }
                break;
            case TAB_TELETEXT_DUAL_QUOTE:
                quoteFeed.subscribeDepth(primarySymbolV);
                quoteFeed.unsubscribeBroker(primarySymbolV);
                if (!secondarySymbolV.equals(primarySymbolV)) {
                    quoteFeed.subscribeQuote(secondarySymbolV);
                    quoteFeed.subscribeDepth(secondarySymbolV);
                }
                break;
            case TAB_TELETEXT_TELETEXT:
                quoteFeed.subscribeDepth(primarySymbolV);
                quoteFeed.subscribeBroker(primarySymbolV);
                if (!secondarySymbolV.equals(primarySymbolV)) {
                    quoteFeed.unsubscribeDepth(secondarySymbolV);
                    quoteFeed.unsubscribeQuote(secondarySymbolV);
                }
                break;
            case TAB_TELETEXT_BROKERS:
                quoteFeed.subscribeDepth(primarySymbolV);
                quoteFeed.subscribeBroker(primarySymbolV);
                if (!secondarySymbolV.equals(primarySymbolV)) {
                    quoteFeed.unsubscribeDepth(secondarySymbolV);
                    quoteFeed.unsubscribeQuote(secondarySymbolV);
                }
                break;
            default:
                break;
        }
        quoteFeed.requestSnapshot(Util.formatSymbol(symbol, "000000"));
    }


    @Override
    public void onDataReceived(String text, List<?> data) {

    }


    /**
     * Handles a code from the symbol dialog for either the primary or the second symbol. It saves
     * the code, moves subscriptions from previousSymbol to it and updates the current view's
     * portfolio mark. Entering the code already in use saves it again but changes no subscription.
     * Always returns true.
     */
    @Override
    public boolean onSymbolEntered(int symbolId) {
        resetBubblePopups();

        // Second symbol: stored as the dual symbol, then its quote and depth are subscribed.
        if (isSecondSymbolInput) {
            previousSymbol = secondarySymbol;
            settings.setDualSymbol(symbolId);
            SettingsStore.saveDualSymbol(this, settings);
            secondarySymbol = "" + symbolId;

            // previousSymbol is already overwritten even when nothing changes, so a later revert
            // uses this value.
            if (secondarySymbol.equals(previousSymbol)) {
                return true;
            }

            dualQuoteView.setInPortfolio(1, settings.getPortfolio().contains(Integer.parseInt(secondarySymbol)));
            quoteFeed.subscribeQuote(Util.formatSymbol(secondarySymbol, "000000"));
            quoteFeed.subscribeDepth(Util.formatSymbol(secondarySymbol, "000000"));

            // If the old second symbol is also the primary, its streams are still needed, so
            // nothing is unsubscribed.
            if (previousSymbol.equals(symbol)) {
                return true;
            }
        } else {
            // Primary symbol: added to the saved list and stored as the last symbol before
            // subscriptions move.
            previousSymbol = symbol;
            settings.addTeletextSymbol(symbolId);
            SettingsStore.saveTeletextSymbols(this, settings);
            symbol = "" + symbolId;
            Util.setLastSymbol(this, symbol);

            if (symbol.equals(previousSymbol)) {
                return true;
            }

            // Each case subscribes only what its tab uses and drops the old code's streams. Chart
            // and bid/ask also reload the chart for the new code through onChartSizeChanged.
            switch (currentTab) {
                case TAB_TELETEXT_CHART:
                    quoteView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                    onChartSizeChanged(quoteView.getChartWidth(), quoteView.getChartHeight());

                    quoteFeed.subscribeQuote(Util.formatSymbol(symbol, "000000"));
                    quoteFeed.unsubscribeQuote(Util.formatSymbol(previousSymbol, "000000"));
                    return true;
                case TAB_TELETEXT_BID_ASK:
                    bidAskView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                    onChartSizeChanged(bidAskView.getChartWidth(), bidAskView.getChartHeight());

                    quoteFeed.subscribeQuote(Util.formatSymbol(symbol, "000000"));
                    quoteFeed.subscribeDepth(Util.formatSymbol(symbol, "000000"));
                    quoteFeed.unsubscribeDepth(Util.formatSymbol(previousSymbol, "000000"));

                    quoteFeed.unsubscribeQuote(Util.formatSymbol(previousSymbol, "000000"));
                    return true;
                case TAB_TELETEXT_DUAL_QUOTE:
                    dualQuoteView.setInPortfolio(0, settings.getPortfolio().contains(Integer.parseInt(symbol)));

                    quoteFeed.subscribeQuote(Util.formatSymbol(symbol, "000000"));
                    quoteFeed.subscribeDepth(Util.formatSymbol(symbol, "000000"));
                    // Keeps the old code subscribed while it is still the second symbol.
                    if (!previousSymbol.equals(secondarySymbol)) {
                        quoteFeed.unsubscribeDepth(Util.formatSymbol(previousSymbol, "000000"));
                        quoteFeed.unsubscribeQuote(Util.formatSymbol(previousSymbol, "000000"));
                    }
                    return true;
                // Broker queue and brokers break out to the shared block below, which also moves
                // the broker stream.
                case TAB_TELETEXT_TELETEXT:
                    brokerQueueView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                    break;
                case TAB_TELETEXT_BROKERS:
                    brokersView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                    break;
                default:
                    return true;
            }

            quoteFeed.subscribeQuote(Util.formatSymbol(symbol, "000000"));
            quoteFeed.subscribeDepth(Util.formatSymbol(symbol, "000000"));
            quoteFeed.subscribeBroker(Util.formatSymbol(symbol, "000000"));
            quoteFeed.unsubscribeBroker(Util.formatSymbol(previousSymbol, "000000"));
        }

        // Reached by the two broker tabs and by a changed second symbol; drops the old code's
        // depth and quote.
        quoteFeed.unsubscribeDepth(Util.formatSymbol(previousSymbol, "000000"));
        quoteFeed.unsubscribeQuote(Util.formatSymbol(previousSymbol, "000000"));

        return true;
    }


    /**
     * The feed is released and showLoading shown through runOnUiThread, so this callback can run on
     * any thread. The reconnect happens 3 seconds later, and any pending reconnect is dropped first
     * so repeated disconnects schedule only one.
     */
    @Override
    public void onDisconnected() {
        TeletextActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // released on the UI thread, which is the only one that subscribes through it
                if (quoteFeed != null) {
                    quoteFeed.close();
                    quoteFeed = null;

                    System.gc();
                }
                TeletextActivity.super.showLoading(R.string.connecting);
            }
        });
        connectHandler.removeCallbacks(connectRunnable);
        connectHandler.postDelayed(connectRunnable, 3000);
    }


    /**
     * Switches the content container to the view for tab, building it on first use. It then
     * rebinds the bubble popup views, saves the tab and reports a page view. Showing the tab
     * already on screen does nothing. Subscriptions are not changed here; subscribeTab handles
     * them.
     */
    @Override
    public void showTab(int tab) {
        if (tab == currentTab) {
            return;
        }

        resetBubblePopups();

        // User type 2 gets the demo switcher on every tab except the chart; the tab is recorded
        // but neither saved nor tracked, and the popup arrays keep their earlier binding.
        if (sessionState.getUserType() == 2 && tab != TAB_TELETEXT_CHART) {
            contentContainer.removeAllViews();
            if (demoSwitcherView == null) {
                demoSwitcherView = new DemoSwitcherView(this);
                demoSwitcherView.setOnClickListener(this);
            }
            contentContainer.addView(demoSwitcherView);

            currentTab = tab;
            return;
        }

        String subPage = "teletextquote";
        switch (tab) {
            case TAB_TELETEXT_CHART:
                contentContainer.removeAllViews();
                if (quoteView == null) {
                    quoteView = new TeletextChartView(this, settings);
                    quoteView.setDataFlash(settings.getDataFlash() == 1);
                    quoteView.setChartWebViewEventListener(this);
                    quoteView.setOnTouchListener(this);
                    quoteView.setOnClickListener(this);
                } else {
                    // A reused chart view reloads its chart, because onChartSizeChanged only loads
                    // for the visible tab and the symbol may have changed while this view was
                    // hidden.
                    String url = UrlBuilder.getChartUrl(((MWinner) super
                                    .getApplication()), symbol, true, settings.getLanguage(), settings.getChartType(),
                            quoteView.getChartWidth(), quoteView.getChartHeight());
                    quoteView.loadChart(url);
                }
                super.setHeaderTitle(getString(R.string.page_title_teletext_quote));
                quoteView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                contentContainer.addView(quoteView);
                subPage = "teletextquote";
                break;
            case TAB_TELETEXT_BID_ASK:
                contentContainer.removeAllViews();
                if (bidAskView == null) {
                    bidAskView = new BidAskView(this, settings, sessionState);
                    bidAskView.setDataFlash(settings.getDataFlash() == 1);
                    bidAskView.setChartWebViewEventListener(this);
                    bidAskView.setOnTouchListener(this);
                    bidAskView.setOnClickListener(this);
                } else {
                    // Same reload for a reused bid/ask view.
                    String url = UrlBuilder.getChartUrl(((MWinner) super
                                    .getApplication()), symbol, true, settings.getLanguage(), settings.getChartType(),
                            bidAskView.getChartWidth(), bidAskView.getChartHeight());
                    bidAskView.loadChart(url);
                }
                super.setHeaderTitle(getString(R.string.page_title_teletext_bid_ask));
                bidAskView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                contentContainer.addView(bidAskView);
                subPage = "teletextbidask";
                break;
            case TAB_TELETEXT_DUAL_QUOTE:
                contentContainer.removeAllViews();
                if (dualQuoteView == null) {
                    dualQuoteView = new DualQuoteView(this, settings);
                    dualQuoteView.setDataFlash(settings.getDataFlash() == 1);
                    dualQuoteView.setOnClickListener(this);
                }
                super.setHeaderTitle(getString(R.string.page_title_teletext_dual_quote));
                dualQuoteView.setInPortfolio(0, settings.getPortfolio().contains(Integer.parseInt(symbol)));
                dualQuoteView.setInPortfolio(1, settings.getPortfolio().contains(Integer.parseInt(secondarySymbol)));
                contentContainer.addView(dualQuoteView);
                subPage = "teletextdual";
                break;
            case TAB_TELETEXT_TELETEXT:
                contentContainer.removeAllViews();
                if (brokerQueueView == null) {
                    brokerQueueView = new BrokerQueueView(this, settings);
                    brokerQueueView.setDataFlash(settings.getDataFlash() == 1);
                    brokerQueueView.setOnClickListener(this);
                    // The broker map is set once at creation; brokerUpdateReceiver updates views
                    // that already exist.
                    brokerQueueView.setBrokerInfoMap(brokerInfoMap);
                }
                // Broker name display is reapplied on each visit because the setting may have been
                // toggled on the other broker tab.
                brokerQueueView.setShowBrokerName(settings.isShowBrokerName());
                super.setHeaderTitle(getString(R.string.page_title_teletext_teletext));
                brokerQueueView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                contentContainer.addView(brokerQueueView);
                subPage = "teletext";
                break;
            case TAB_TELETEXT_BROKERS:
                contentContainer.removeAllViews();
                if (brokersView == null) {
                    brokersView = new BrokersView(this, settings, sessionState);
                    brokersView.setDataFlash(settings.getDataFlash() == 1);
                    brokersView.setOnClickListener(this);
                    brokersView.setBrokerInfoMap(brokerInfoMap);
                }
                brokersView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                brokersView.setShowBrokerName(settings.isShowBrokerName());
                super.setHeaderTitle(getString(R.string.page_title_teletext_brokers));
                contentContainer.addView(brokersView);
                subPage = "teletextbrokers";
                break;
        }
        // The brokers tab has its own popup for the primary symbol; the second popup uses the same
        // id on every tab.
        int childIds[];
        if (tab == TAB_TELETEXT_BROKERS) {
            childIds = new int[]{R.id.bubble_popup_in_broker, R.id.bubble_popup_2};
        } else {
            childIds = new int[]{R.id.bubble_popup_1, R.id.bubble_popup_2};
        }
        for (int i = 0; i < childIds.length; i++) {
            // Looked up after addView, so ids inside the newly added tab view can be found.
            View bubblePopup = findViewById(childIds[i]);
            casMessageViews[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_cas_message);
            casIepViews[i] = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_pop_up_iep_iev);
            casRefPriceViews[i] = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_ref_price);
            casPriceLimitViews[i] = (TextView) bubblePopup.findViewById(R.id.text_view_bubble_popup_cas_price_limit);
            casImbalanceViews[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_cas_imbalance);
            casImbalanceSideViews[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_cas_imbalance_side);
            vcmMessageViews[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_vcm_message);
            vcmRefPriceViews[i] = (TextView) bubblePopup.findViewById(R.id.text_view_bubbe_popup_vcm_ref_price);
            vcmPriceLimitViews[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_vcm_price_limit);
            vcmCoolingViews[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_vcm_cooling_period);
            vcmRefPrice2Views[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubbe_popup_vcm_ref_price_2);
            vcmPriceLimit2Views[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_vcm_price_limit_2);
            vcmCooling2Views[i] = (TextView) bubblePopup
                    .findViewById(R.id.text_view_bubble_popup_vcm_cooling_period_2);
            casInfoImages[i] = (ImageView) bubblePopup
                    .findViewById(R.id.image_view_bubble_pop_up_cas_info);
            vcmInfoImages[i] = (ImageView) bubblePopup
                    .findViewById(R.id.image_view_bubble_pop_up_vcm_info);
            casLayouts[i] = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_cas);
            vcmLayouts[i] = (LinearLayout) bubblePopup.findViewById(R.id.layout_bubble_popup_vcm);
            buttonLayouts[i] = (LinearLayout) bubblePopup
                    .findViewById(R.id.layout_bubble_popup_button);
            casButtons[i] = (Button) bubblePopup.findViewById(R.id.button_bubble_popup_cas);
            vcmButtons[i] = (Button) bubblePopup.findViewById(R.id.button_bubble_popup_vcm);
            dot1Images[i] = (ImageView) bubblePopup
                    .findViewById(R.id.image_view_bubble_popup_page1_dot);
            dot2Images[i] = (ImageView) bubblePopup
                    .findViewById(R.id.image_view_bubble_popup_page2_dot);
            bubblePopupFlippers[i] = (ViewFlipper) bubblePopup
                    .findViewById(R.id.view_flipper_bubble_popup_vcm);
            bubblePopupLines[i] = bubblePopup.findViewById(R.id.view_bubble_popup_line);
            // View.findViewById returns the view itself when its own id matches, so the container
            // is the popup's root view.
            bubblePopupContainers[i] = (LinearLayout) bubblePopup.findViewById(childIds[i]);

            bubblePopupFlippers[i].setOnTouchListener(this);
            // The index tag lets onTouch and onClick tell which popup a flipper or button belongs
            // to.
            bubblePopupFlippers[i].setTag(i);

            casButtons[i].setSelected(true);
            casButtons[i].setOnClickListener(this);
            casButtons[i].setTag(i);
            vcmButtons[i].setSelected(false);
            vcmButtons[i].setOnClickListener(this);
            vcmButtons[i].setTag(i);

            casInfoImages[i].setOnClickListener(this);
            vcmInfoImages[i].setOnClickListener(this);
        }

        // The tab is saved so onCreate can reopen it next time, and the page is tracked under the
        // account's prefix plus subPage.
        currentTab = tab;
        settings.setTeletextTab(currentTab);
        SettingsStore.saveTeletextTab(this, settings);
        AppSettings accountInfo = SettingsStore.loadAccountInfo(this);
        Util.trackPage(this, Util.getTrackingPrefix(getApplication(), accountInfo.getLanguage(), false, true, true) + subPage);
    }


    /**
     * Places popup idx next to the toggle button described by the bubblePopup data. The container
     * is half the screen wide, and its 1 dp connector line is as tall as getContainerHeight plus
     * getAnchorHeight. The data must have been fetched from the current tab view first, which
     * onClick does.
     */
    public void layoutBubblePopup(int idx) {
        boolean left = bubblePopup.isAlignLeft();
        int containerHeight = bubblePopup.getContainerHeight();
        int anchorHeight = bubblePopup.getAnchorHeight();
        int x = bubblePopup.getAnchorLocation()[0];
        int y = bubblePopup.getAnchorLocation()[1];
        int alignRule = left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winMan = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        winMan.getDefaultDisplay().getMetrics(metrics);

        // Subtracts the height difference between the display and mainLayout from the anchor y;
        // with a 1920 px display and an 1848 px main layout, y drops by 72.
        y -= (metrics.heightPixels - mainLayout.getMeasuredHeight());
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                (int) dpToPixels(1), containerHeight + anchorHeight);
        // The line sits on the left or right edge depending on isAlignLeft.
        lineParams.addRule(alignRule);
        bubblePopupLines[idx].setLayoutParams(lineParams);

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
                metrics.widthPixels / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bubblePopupContainers[idx].setLayoutParams(containerParams);

        // Shifted left by 1 dp from the anchor x.
        bubblePopupContainers[idx].setX(x - (int) dpToPixels(1));
        bubblePopupContainers[idx].setY(y);
    }


    /**
     * A tap on the chart opens the full chart screen, and a swipe on a popup flipper moves between
     * the two VCM pages.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int id = v.getId();
        switch (id) {
            case R.id.web_view_chart:
                // Returns false afterwards, so the web view still receives the event.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    Bundle bundle = new Bundle();
                    bundle.putString("symbol", symbol);
                    Util.openActivity(this, StockChartActivity.class, false, bundle);
                }
                break;
            case R.id.view_flipper_bubble_popup_vcm:
                // Invisible dots mean only one VCM page exists, so the touch is consumed without
                // flipping.
                if (dot1Images[(Integer) v.getTag()].getVisibility() == View.INVISIBLE) {
                    return true;
                }

                int idx = (Integer) v.getTag();

                // Consuming ACTION_DOWN is needed for the view to receive the matching ACTION_UP.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = e.getX();
                    return true;
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    touchUpX = e.getX();

                    // A horizontal move over 100 px counts as a swipe: rightward goes back to page
                    // 1, leftward forward to page 2. Down at 300 and up at 150 gives 150 > 100, so
                    // page 2 shows. Moves of 100 px or less are ignored.
                    if (touchUpX - touchDownX > 100) {
                        if (bubblePopupFlippers[idx].getDisplayedChild() != 0) {
                            bubblePopupFlippers[idx].setInAnimation(slideInPrevious);
                            bubblePopupFlippers[idx].setOutAnimation(slideOutPrevious);
                            dot1Images[idx].setImageDrawable(getResources().getDrawable(
                                    R.drawable.teletext_bubble_popup_dot_selected));
                            dot2Images[idx].setImageDrawable(getResources().getDrawable(
                                    R.drawable.teletext_bubble_popup_dot));

                            bubblePopupFlippers[idx].showPrevious();
                        }
                    } else if (touchDownX - touchUpX > 100) {
                        if (bubblePopupFlippers[idx].getDisplayedChild() != 1) {
                            bubblePopupFlippers[idx].setInAnimation(slideInNext);
                            bubblePopupFlippers[idx].setOutAnimation(slideOutNext);
                            dot1Images[idx].setImageDrawable(getResources().getDrawable(
                                    R.drawable.teletext_bubble_popup_dot));
                            dot2Images[idx].setImageDrawable(getResources().getDrawable(
                                    R.drawable.teletext_bubble_popup_dot_selected));

                            bubblePopupFlippers[idx].showNext();
                        }
                    }

                    return true;
                }
                break;
        }

        return false;
    }


    /**
     * Dispatches clicks from every tab view, popup and demo page by view id; ids not handled here
     * go to the base class.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle;
        Toast toast = null;

        int id = v.getId();
        switch (id) {
            case R.id.button_refresh:
                // Reloads the chart only after a size has been reported.
                if (chartWidth > 0 && chartHeight > 0) {
                    onChartSizeChanged(chartWidth, chartHeight);
                }
                break;
            case R.id.button_add:
            case R.id.button_ten_depth_add:
                boolean success = false;
                // A tag of 1 marks the dual view's second-symbol controls; no tag or any other
                // value means the primary symbol.
                if (v.getTag() != null && (Integer) v.getTag() == 1) {
                    success = settings.addToPortfolio(Integer.parseInt(secondarySymbol));
                } else {
                    success = settings.addToPortfolio(Integer.parseInt(symbol));
                }
                // Only a successful add is saved; the portfolio mark of the visible view is
                // refreshed either way.
                if (success) {
                    SettingsStore.savePortfolio(this, settings);
                    settings.updatePortfolio();

                    toast = Toast.makeText(this, R.string.add_to_my_portfolio, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(this, R.string.add_to_my_portfolio_fail,
                            Toast.LENGTH_LONG);
                }
                toast.show();

                switch (currentTab) {
                    case TAB_TELETEXT_CHART:
                        quoteView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                        break;
                    case TAB_TELETEXT_BID_ASK:
                        bidAskView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                        break;
                    case TAB_TELETEXT_DUAL_QUOTE:
                        dualQuoteView.setInPortfolio(0, settings.getPortfolio().contains(Integer.parseInt(symbol)));
                        dualQuoteView.setInPortfolio(1, settings.getPortfolio().contains(Integer.parseInt(secondarySymbol)));
                        break;
                    case TAB_TELETEXT_TELETEXT:
                        brokerQueueView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                        break;
                    case TAB_TELETEXT_BROKERS:
                        brokersView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                        break;
                }
                break;
            case R.id.text_view_input:
            case R.id.text_view_ten_depth_input:
                if (v.getTag() != null && (Integer) v.getTag() == 1) {
                    isSecondSymbolInput = true;
                } else {
                    isSecondSymbolInput = false;
                }

                // The dialog is built once and reused; its results come back through
                // onSymbolEntered.
                if (symbolInputDialog == null) {
                    symbolInputDialog = new SymbolInputDialog(this);
                    symbolInputDialog.setTitle(R.string.input_stock_symbol);
                    symbolInputDialog.setSymbolInputListener(this);
                }
                symbolInputDialog.show();
                break;
            case R.id.button_info:
                bundle = new Bundle();
                Util.openActivity(TeletextActivity.this, BasicFundamentalsActivity.class,
                        true, bundle);
                break;
            case R.id.button_news:
                // News is not opened for language 0; a message is shown instead.
                if (settings.getLanguage() == 0) {
                    showMessage(getString(R.string.support_chinese_only));
                    return;
                }

                bundle = new Bundle();
                bundle.putString("symbol", symbol);
                Util.openActivity(this, CompanyNewsListActivity.class, false,
                        bundle);
                break;
            case R.id.quote_item_6:
                // Switches the primary symbol to the underlying symbol reported by the chart view.
                // Only the chart tab moves the quote subscription and reloads the chart.
                if (quoteView != null
                        && quoteView.getUnderlyingSymbol() != null) {
                    String prevSymbol = symbol;

                    settings.addTeletextSymbol(Integer.parseInt(quoteView.getUnderlyingSymbol()));
                    SettingsStore.saveTeletextSymbols(this, settings);
                    symbol = quoteView.getUnderlyingSymbol();
                    Util.setLastSymbol(this, symbol);

                    if (!symbol.equals(prevSymbol)) {
                        switch (currentTab) {
                            case TAB_TELETEXT_CHART:
                                quoteView.setInPortfolio(settings.getPortfolio().contains(Integer.parseInt(symbol)));
                                onChartSizeChanged(quoteView.getChartWidth(), quoteView.getChartHeight());

                                quoteFeed.subscribeQuote(Util.formatSymbol(symbol, "000000"));
                                quoteFeed.unsubscribeQuote(Util.formatSymbol(prevSymbol, "000000"));
                                break;
                        }
                    }
                }
                break;
            case R.id.button_ask:
                bundle = new Bundle();
                // Opens the trading screen for the tagged symbol; is_buy is false for ask and true
                // for bid.
                bundle.putInt("symbol", Integer.parseInt((v.getTag() != null && (Integer) v
                        .getTag() == 1) ? secondarySymbol : symbol));
                bundle.putBoolean("is_buy", false);
                Util.openActivity(TeletextActivity.this, ActivityTargets.ENTERPRISE_TRADING, true,
                        bundle);
                break;
            case R.id.button_bid:
                bundle = new Bundle();
                bundle.putInt("symbol", Integer.parseInt((v.getTag() != null && (Integer) v
                        .getTag() == 1) ? secondarySymbol : symbol));
                bundle.putBoolean("is_buy", true);
                Util.openActivity(TeletextActivity.this, ActivityTargets.ENTERPRISE_TRADING, true,
                        bundle);
                break;
            case R.id.button_teletext_drawer:
                // Restarts the slide animation in whichever direction the toggle now points.
                drawerHandler.removeCallbacks(drawerRunnable);
                drawerHandler.post(drawerRunnable);
                break;
            // Hides the tip permanently by saving the setting; on the brokers tab the list's top
            // offset is also adjusted.
            case R.id.layout_tip:
                switch (currentTab) {
                    case TAB_TELETEXT_TELETEXT:
                        settings.setShowTeletextTip(false);
                        SettingsStore.saveTeletextTipShown(this, settings);
                        v.setVisibility(View.INVISIBLE);
                        v.setOnClickListener(null);
                        break;
                    case TAB_TELETEXT_BROKERS:
                        settings.setShowBrokersTip(false);
                        SettingsStore.saveBrokersTipShown(this, settings);
                        v.setVisibility(View.INVISIBLE);
                        v.setOnClickListener(null);

                        brokersView.adjustTopOffset(33);
                        break;
                }
                break;
            // Toggles a popup from its button. The anchor data must be fetched from the current
            // view before layoutBubblePopup uses it. The button's tag gives the popup index, and
            // in the dual view any nonzero tag asks for the second symbol's anchor. The brokers
            // view also needs the header and footer heights.
            case R.id.image_view_bubble_popup_button:
                v.setSelected(!v.isSelected());
                switch (currentTab) {
                    case TAB_TELETEXT_CHART:
                        bubblePopup = quoteView.getBubblePopup();
                        break;
                    case TAB_TELETEXT_BID_ASK:
                        bubblePopup = bidAskView.getBubblePopup();
                        break;
                    case TAB_TELETEXT_DUAL_QUOTE:
                        bubblePopup = dualQuoteView.getBubblePopup((Integer) v.getTag() != 0);
                        break;
                    case TAB_TELETEXT_TELETEXT:
                        bubblePopup = brokerQueueView.getBubblePopup();
                        break;
                    case TAB_TELETEXT_BROKERS:
                        bubblePopup = brokersView
                                .getBubblePopup(headerLayout.getHeight(), footerLayout.getHeight());
                        break;
                }
                layoutBubblePopup((Integer) v.getTag());
                bubblePopupContainers[(Integer) v.getTag()]
                        .setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
                break;
            // Switches popup idx to its CAS section; clicking the side that is already selected
            // does nothing, so the two buttons always stay opposite.
            case R.id.button_bubble_popup_cas:
                int idx = (Integer) v.getTag();
                if (!casButtons[idx].isSelected()) {
                    casButtons[idx].setSelected(!casButtons[idx].isSelected());
                    vcmButtons[idx].setSelected(!vcmButtons[idx].isSelected());

                    casButtons[idx].setTextColor(getResources().getColor(
                            R.color.teletext_bubble_popup_button_selected_text_color));
                    vcmButtons[idx].setTextColor(getResources().getColor(
                            R.color.teletext_bubble_popup_button_text_color));

                    casLayouts[idx].setVisibility(View.VISIBLE);
                    vcmLayouts[idx].setVisibility(View.GONE);
                }
                break;
            // Mirror of the CAS case, showing the VCM section instead.
            case R.id.button_bubble_popup_vcm:
                idx = (Integer) v.getTag();
                if (!vcmButtons[idx].isSelected()) {
                    casButtons[idx].setSelected(!casButtons[idx].isSelected());
                    vcmButtons[idx].setSelected(!vcmButtons[idx].isSelected());

                    casButtons[idx].setTextColor(getResources().getColor(
                            R.color.teletext_bubble_popup_button_text_color));
                    vcmButtons[idx].setTextColor(getResources().getColor(
                            R.color.teletext_bubble_popup_button_selected_text_color));

                    casLayouts[idx].setVisibility(View.GONE);
                    vcmLayouts[idx].setVisibility(View.VISIBLE);
                }
                break;
            // Opens LandingActivity with the info URL for the current language under the key
            // message; the language indexes CAS_INFO_URLS.
            case R.id.image_view_bubble_pop_up_cas_info:
                Intent intent = new Intent(this, LandingActivity.class);
                String url = UrlBuilder.CAS_INFO_URLS[settings.getLanguage()]
                        + "ExampleBroker";
                bundle = new Bundle();
                bundle.putString("message", url);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                break;
            // Same link for VCM, using the VCM URL table; this case also passes the click to the
            // base class.
            case R.id.image_view_bubble_pop_up_vcm_info:
                intent = new Intent(this, LandingActivity.class);
                url = UrlBuilder.VCM_INFO_URLS[settings.getLanguage()]
                        + "ExampleBroker";
                bundle = new Bundle();
                bundle.putString("message", url);
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                super.onClick(v);
                break;
            case R.id.button_demo_left:
                // The switcher returns the new page index, which picks the header title; a
                // negative index leaves the title unchanged.
                idx = demoSwitcherView.showPreviousPage();
                if (idx >= 0) {
                    int resId = Constants.DEMO_PAGE_TITLE_IDS[idx];
                    super.setHeaderTitle(getString(resId));
                }
                break;
            case R.id.button_demo_right:
                // An index at or past getChildTotal leaves the title unchanged.
                idx = demoSwitcherView.showNextPage();
                if (idx < demoSwitcherView.getChildTotal()) {
                    int resId = Constants.DEMO_PAGE_TITLE_IDS[idx];
                    super.setHeaderTitle(getString(resId));
                }
                break;
            case R.id.button_demo_reg:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(UrlBuilder.getRegistrationUrl(settings.getLanguage()))));
                break;
            // Flips the broker name setting and marks both broker queues for a full refresh, so
            // every row is redrawn with the new setting at once.
            case R.id.layout_broker_ask_queue:
            case R.id.layout_broker_bid_queue:
            case R.id.layout_ten_depth_broker_ask_queue:
            case R.id.layout_ten_depth_broker_bid_queue:
                settings.setShowBrokerName(!settings.isShowBrokerName());
                SettingsStore.saveShowBrokerName(this, settings);
                switch (currentTab) {
                    case TAB_TELETEXT_TELETEXT:
                        brokerQueueView.setShowBrokerName(settings.isShowBrokerName());
                        if (primaryBrokerAsk != null) {
                            primaryBrokerAsk.setFullRefresh(true);
                        }
                        if (primaryBrokerBid != null) {
                            primaryBrokerBid.setFullRefresh(true);
                        }
                        brokerQueueView.updateBrokerQueues(primaryBrokerAsk, primaryBrokerBid);
                        break;
                    case TAB_TELETEXT_BROKERS:
                        brokersView.setShowBrokerName(settings.isShowBrokerName());
                        if (primaryBrokerAsk != null) {
                            primaryBrokerAsk.setFullRefresh(true);
                        }
                        if (primaryBrokerBid != null) {
                            primaryBrokerBid.setFullRefresh(true);
                        }
                        brokersView.updateBrokerQueues(primaryBrokerAsk, primaryBrokerBid);
                        break;
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }


    /**
     * Builds the screen only for a live session: without a session id the app restarts, and a
     * missing session state or a user type outside 2 to 3 closes the activity. The primary symbol
     * comes from the intent bundle, then the first saved teletext symbol, then the default. The
     * feed is opened in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (((MWinner) getApplication()).getSessionId() == null) {
            Util.restartApplication(TeletextActivity.this, 101, false);
            return;
        }

        setContentView(R.layout.teletext);

        super.initHeader();
        super.initMenuBar();

        brokerInfoMap = SettingsStore.loadBrokerInfoMap(this);
        sessionState = ((MWinner) getApplication()).getSessionState();

        if (sessionState == null || sessionState.getUserType() < 2 || sessionState.getUserType() > 3) {
            finish();
            return;
        }

        // User type 2 always starts on the chart tab.
        if (sessionState.getUserType() == 2) {
            settings.setTeletextTab(TAB_TELETEXT_CHART);
        }

        String symbol = null;
        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null && bundle.getString("symbol") != null) {
            symbol = bundle.getString("symbol");
        } else if (settings.getTeletextSymbols().size() > 0) {
            symbol = String.valueOf(settings.getTeletextSymbols().get(0));
        } else {
            symbol = this.symbol;
        }
        this.symbol = symbol;
        secondarySymbol = "" + settings.getDualSymbol();

        // The chosen symbol is saved to the list and as the last symbol before any tab view is
        // built.
        settings.addTeletextSymbol(Integer.parseInt(this.symbol));
        SettingsStore.saveTeletextSymbols(TeletextActivity.this, settings);

        Util.setLastSymbol(this, this.symbol);

        contentContainer = (FrameLayout) findViewById(R.id.layout_teletext_container);

        drawerToggle = (ToggleButton) findViewById(R.id.button_teletext_drawer);
        drawerToggle.setOnClickListener(this);

        tabBar = (TeletextTabBar) findViewById(R.id.layout_teletext_tab_bar);
        // The tab bar is set to the saved tab before showTab builds its view.
        tabBar.setChecked(settings.getTeletextTab());
        showTab(settings.getTeletextTab());
        tabBar.setTeletextTabBarEventListener(this);

        // Slide animations used by onTouch when flipping popup pages.
        slideInNext = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_horizontal_next);
        slideOutNext = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_horizontal_next);
        slideInPrevious = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_horizontal_previous);
        slideOutPrevious = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_horizontal_previous);

        // Needed by layoutBubblePopup, which only runs after a popup button is clicked.
        mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Stops all work while hidden: the receiver is unregistered, every handler runnable is removed
     * and the feed is closed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that failure is swallowed.
        try {
            unregisterReceiver(brokerUpdateReceiver);
        } catch (Exception e) {
        }

        // Removing updateRunnable ends the 100 ms loop; requestRunnable restarts it after the next
        // connection.
        drawerHandler.removeCallbacks(drawerRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        requestHandler.removeCallbacks(requestRunnable);
        connectHandler.removeCallbacks(connectRunnable);

        if (quoteFeed != null) {
            // The listener is cleared before close, so the closing feed no longer has this
            // activity as its listener.
            quoteFeed.setListener(null);
            quoteFeed.close();
            quoteFeed = null;

            System.gc();
        }
    }


    /**
     * Registers the broker receiver and opens a fresh feed; the feed's onConnected posts
     * requestRunnable, which starts the update loop.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter brokerUpdateFilter = new IntentFilter();
        brokerUpdateFilter.addAction(DataManager.ACTION_UPDATE_BROKER);
        // On Android 13 and later the export flag is passed, so the receiver does not take
        // broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(brokerUpdateReceiver, brokerUpdateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(brokerUpdateReceiver, brokerUpdateFilter);
        }

        quoteFeed = new QuoteFeed((MWinner) getApplication());
        quoteFeed.setListener(this);
        quoteFeed.connect(settings.getLanguage());
    }
}
