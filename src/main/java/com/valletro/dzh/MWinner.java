/*
 * Holds the app-wide state for one process run: the quote-service session, the login settings and
 * type, the account profile, the news links, the real-time flag, the network and proxy values, and
 * the quote-service addresses. The login writes these through the setters. Screens read them by
 * casting getApplication() to this class, as StockChartActivity and EnterpriseBaseActivity do.
 * Nothing here outlives the process; until they are set, the strings are null, the flags false and
 * the numbers 0. onCreate hands the data manager this context before any screen starts.
 */
package com.valletro.dzh;

import android.app.Application;

import com.valletro.android.data.DataManager;
import com.valletro.android.model.AccountProfile;
import com.valletro.android.model.AppSettings;
import com.valletro.android.model.LoginSettings;
import com.valletro.android.model.LoginType;
import com.valletro.android.model.NewsLink;
import com.valletro.android.model.SessionState;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: who is logged in, the quote-service session, the login account, and the
 * addresses of the quote service that the login's configuration gives (the login sets them all;
 * the screens read those they use).
 */
public class MWinner extends Application {

    /**
     * EnterpriseBaseActivity.handleSessionExpired sets this back to null when the trading gateway
     * ends the session.
     */
    private String sessionId;
    /** The one settings object of the app (see {@link com.valletro.android.SettingsStore#loadAccountInfo}). */
    private AppSettings settings;
    private SessionState sessionState;
    private LoginSettings loginSettings;
    private LoginType loginType;
    /**
     * Final, so getAccountProfile returns the same object for the whole run.
     */
    private final AccountProfile accountProfile = new AccountProfile();
    /**
     * Final list whose contents setNewsLinks replaces; a reference got earlier from getNewsLinks
     * sees the new links.
     */
    private final List<NewsLink> newsLinks = new ArrayList<NewsLink>();
    /**
     * Chooses real-time over delayed data; StockChartActivity passes it into the chart address.
     */
    private boolean realTime;
    private boolean passwordChangeRequested;
    private int serverIndex;
    /**
     * Connection values from the login; until set, the type and host are null and the port is 0.
     */
    private String networkType;
    private String proxyHost;
    private int proxyPort;
    private String feedAddress;

    /**
     * Quote-service addresses from the login's configuration, each null until its setter runs.
     */
    private String loginUrl;
    private String sessionUrl;
    private String delayQuoteUrl;
    private String delayTop20Url;
    private String delayQuoteListUrl;
    private String delayNewsHeadlineUrl;
    private String delayNewsContentUrl;
    private String quoteUrl;
    private String quoteListUrl;
    private String indexQuoteUrl;
    private String newsHeadlineUrl;
    private String newsContentUrl;
    private String delayIndexUrl;
    private String stockSearchUrl;
    private String chartUrl;
    private String quoteEnUrl;
    private String quoteTcUrl;
    private String quoteScUrl;

    /**
     * Returns the quote-service session of the logged-in user.
     *
     * @return the session id, or null until a login succeeds
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    /**
     * The setter of sessionState is named setSession.
     */
    public void setSession(SessionState sessionState) {
        this.sessionState = sessionState;
    }

    public LoginSettings getLoginSettings() {
        return loginSettings;
    }

    public void setLoginSettings(LoginSettings loginSettings) {
        this.loginSettings = loginSettings;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public AccountProfile getAccountProfile() {
        return accountProfile;
    }

    public List<NewsLink> getNewsLinks() {
        return newsLinks;
    }

    /** Replaces the news links of the trading menu with those of the configuration just loaded. */
    public void setNewsLinks(List<NewsLink> links) {
        // The list is cleared before copying. Passing getNewsLinks() itself therefore leaves it
        // empty, and a null argument throws after the clear has already happened.
        newsLinks.clear();
        newsLinks.addAll(links);
    }

    /**
     * Returns true, if the user's quotes are real time rather than delayed.
     *
     * @return true for real-time quotes
     */
    public boolean isRealTime() {
        return realTime;
    }

    public void setRealTime(boolean realTime) {
        this.realTime = realTime;
    }

    public boolean isPasswordChangeRequested() {
        return passwordChangeRequested;
    }

    public void setPasswordChangeRequested(boolean passwordChangeRequested) {
        this.passwordChangeRequested = passwordChangeRequested;
    }

    public void setServerIndex(int serverIndex) {
        this.serverIndex = serverIndex;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    public void setDelayQuoteUrl(String delayQuoteUrl) {
        this.delayQuoteUrl = delayQuoteUrl;
    }

    public void setDelayTop20Url(String delayTop20Url) {
        this.delayTop20Url = delayTop20Url;
    }

    public String getDelayQuoteListUrl() {
        return delayQuoteListUrl;
    }

    public void setDelayQuoteListUrl(String delayQuoteListUrl) {
        this.delayQuoteListUrl = delayQuoteListUrl;
    }

    public void setDelayNewsHeadlineUrl(String delayNewsHeadlineUrl) {
        this.delayNewsHeadlineUrl = delayNewsHeadlineUrl;
    }

    public void setDelayNewsContentUrl(String delayNewsContentUrl) {
        this.delayNewsContentUrl = delayNewsContentUrl;
    }

    public String getQuoteUrl() {
        return quoteUrl;
    }

    public void setQuoteUrl(String quoteUrl) {
        this.quoteUrl = quoteUrl;
    }

    public String getQuoteListUrl() {
        return quoteListUrl;
    }

    public void setQuoteListUrl(String quoteListUrl) {
        this.quoteListUrl = quoteListUrl;
    }

    public void setIndexQuoteUrl(String indexQuoteUrl) {
        this.indexQuoteUrl = indexQuoteUrl;
    }

    public String getNewsHeadlineUrl() {
        return newsHeadlineUrl;
    }

    public void setNewsHeadlineUrl(String newsHeadlineUrl) {
        this.newsHeadlineUrl = newsHeadlineUrl;
    }

    public void setNewsContentUrl(String newsContentUrl) {
        this.newsContentUrl = newsContentUrl;
    }

    public void setDelayIndexUrl(String delayIndexUrl) {
        this.delayIndexUrl = delayIndexUrl;
    }

    public void setStockSearchUrl(String stockSearchUrl) {
        this.stockSearchUrl = stockSearchUrl;
    }

    public String getChartUrl() {
        return chartUrl;
    }

    public void setChartUrl(String chartUrl) {
        this.chartUrl = chartUrl;
    }

    public void setQuoteEnUrl(String quoteEnUrl) {
        this.quoteEnUrl = quoteEnUrl;
    }

    public void setQuoteTcUrl(String quoteTcUrl) {
        this.quoteTcUrl = quoteTcUrl;
    }

    public void setQuoteScUrl(String quoteScUrl) {
        this.quoteScUrl = quoteScUrl;
    }

    /** Hands the background data refresh the application context that it needs. */
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs once per process before any activity is created, so the data
        // manager has its context before the first screen starts.
        DataManager.getInstance().setContext(this);
    }

    /**
     * Returns the address of the streaming quote feed, which the login's server configuration
     * gives as "IP".
     *
     * @return "host:port", or null before the login loads the configuration
     */
    public String getFeedAddress() {
        return feedAddress;
    }

    public void setFeedAddress(String feedAddress) {
        this.feedAddress = feedAddress;
    }
}
