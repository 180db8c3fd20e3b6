/*
 * A mutable carrier of one instrument's quote, filled field by field through setters. Nearly every
 * figure is kept as the text it arrived in, with only a few numbers and flags as primitives. The
 * CAS fields are single values, while each VCM field is a two-slot array indexed by trigger.
 * isInCoolingPeriod is the only method with logic: it reads the triggered flags together with the
 * start and end times to decide whether a moment lies inside an active VCM period.
 */
package com.valletro.android.model;

/**
 * A quote of one instrument, as the quote service and the streaming feed give it: prices,
 * volumes, the figures of its type (stock, warrant, CBBC) and its closing-auction (CAS) and
 * volatility-control (VCM) state; VCM values come in pairs, one per trigger of the day.
 */
public class QuoteRecord {

    /**
     * Text fields have no initializer and read null until set. A setter stores whatever it gets,
     * null included, so readers must allow for null.
     */
    private String id;
    private String symbol;
    private String code;
    private String name;
    private String englishName;
    private String chineseName;
    private String type;
    private String lastUpdate;
    private String status;
    /**
     * Prices, volumes and ratios are kept as text; nothing here parses, rounds or compares them,
     * so arithmetic is left to the caller.
     */
    private String lastPrice;
    private String previousClose;
    private String open;
    private String high;
    private String low;
    private String bidPrice;
    private String askPrice;
    private String bidVolume;
    private String askVolume;
    private String volume;
    private String turnover;
    private String tradeCount;
    private String averagePrice;
    private String amplitude;
    private String spread;
    private String lotSize;
    private String currency;
    private String market;
    private String session;
    private String remark;
    private String industry;
    private String sign;
    private String changeText;
    private String changePercentText;
    /**
     * The only change figure held as a number, with default 0. It is set separately from
     * changeText and changePercentText, so the three agree only if the caller sets them together.
     */
    private float changeValue;
    private String marketCap;
    private String yearHigh;
    private String yearLow;
    private String eps;
    private String nav;
    private String peRatio;
    private String calculatedPe;
    private String grossYield;
    private String calculatedYield;
    private String dividend;
    private String dividendPayout;
    private String underlying;
    private String premium;
    private String effectiveGearing;
    private String gearing;
    private String impliedVolatility;
    private String delta;
    private String strike;
    private String callPrice;
    private String spotVsCall;
    private String remainingDays;
    private String moneyness;
    private String quoteMethod;
    /**
     * quoteMeter and subscriptionCount start at 0, and their setters accept any int, negatives
     * included.
     */
    private int quoteMeter;
    /**
     * suspended, like casActive, fullRefresh and bubblePopupUpdated below, reads false until a
     * setter changes it.
     */
    private boolean suspended;
    private int subscriptionCount;
    /**
     * casFlag, vcmFlag and tradingStatus are text as received. casActive is a separate boolean set
     * on its own, so it doesn't follow casFlag by itself.
     */
    private String casFlag;
    private String vcmFlag;
    private String tradingStatus;
    private boolean casActive;
    /**
     * The CAS figures are single text values for the instrument, unlike the per-trigger VCM arrays
     * below.
     */
    private String iep;
    private String iev;
    private String casRefPrice;
    private String casLowerLimit;
    private String casUpperLimit;
    private String casImbalance;
    private String casImbalanceSide;
    /**
     * Each VCM array starts with two slots, one per trigger of the day: the flags false and the
     * texts null. Slot i of all six arrays belongs to the same trigger, so a writer must fill the
     * same index in each.
     */
    private boolean[] vcmTriggered = new boolean[2];
    /**
     * vcmRefPrices, vcmLowerLimits and vcmUpperLimits give each trigger's reference price and band
     * as text. Nothing here checks that a limit lies on the right side of its reference price.
     */
    private String[] vcmRefPrices = new String[2];
    private String[] vcmLowerLimits = new String[2];
    private String[] vcmUpperLimits = new String[2];
    /**
     * Start and end times must be text in the yyyy-MM-dd HH:mm:ss pattern. Any other form fails to
     * parse, and isInCoolingPeriod then counts that slot as no period.
     */
    private String[] vcmStartTimes = new String[2];
    private String[] vcmEndTimes = new String[2];
    /**
     * Plain flags that this class never reads itself; once set, each stays set until its setter
     * clears it.
     */
    private boolean fullRefresh;
    private boolean bubblePopupUpdated;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(String lastPrice) {
        this.lastPrice = lastPrice;
    }

    public String getPreviousClose() {
        return previousClose;
    }

    public void setPreviousClose(String previousClose) {
        this.previousClose = previousClose;
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getHigh() {
        return high;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public String getLow() {
        return low;
    }

    public void setLow(String low) {
        this.low = low;
    }

    public String getBidPrice() {
        return bidPrice;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public String getAskPrice() {
        return askPrice;
    }

    public void setAskPrice(String askPrice) {
        this.askPrice = askPrice;
    }

    public void setBidVolume(String bidVolume) {
        this.bidVolume = bidVolume;
    }

    public void setAskVolume(String askVolume) {
        this.askVolume = askVolume;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public String getTurnover() {
        return turnover;
    }

    public void setTurnover(String turnover) {
        this.turnover = turnover;
    }

    public void setTradeCount(String tradeCount) {
        this.tradeCount = tradeCount;
    }

    public String getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(String averagePrice) {
        this.averagePrice = averagePrice;
    }

    public void setAmplitude(String amplitude) {
        this.amplitude = amplitude;
    }

    public String getSpread() {
        return spread;
    }

    public void setSpread(String spread) {
        this.spread = spread;
    }

    public String getLotSize() {
        return lotSize;
    }

    public void setLotSize(String lotSize) {
        this.lotSize = lotSize;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getChangeText() {
        return changeText;
    }

    public void setChangeText(String changeText) {
        this.changeText = changeText;
    }

    public String getChangePercentText() {
        return changePercentText;
    }

    public void setChangePercentText(String changePercentText) {
        this.changePercentText = changePercentText;
    }

    public float getChangeValue() {
        return changeValue;
    }

    public void setChangeValue(float changeValue) {
        this.changeValue = changeValue;
    }

    public String getMarketCap() {
        return marketCap;
    }

    public void setMarketCap(String marketCap) {
        this.marketCap = marketCap;
    }

    public String getYearHigh() {
        return yearHigh;
    }

    public void setYearHigh(String yearHigh) {
        this.yearHigh = yearHigh;
    }

    public String getYearLow() {
        return yearLow;
    }

    public void setYearLow(String yearLow) {
        this.yearLow = yearLow;
    }

    public String getEps() {
        return eps;
    }

    public void setEps(String eps) {
        this.eps = eps;
    }

    public void setNav(String nav) {
        this.nav = nav;
    }

    public String getPeRatio() {
        return peRatio;
    }

    public void setPeRatio(String peRatio) {
        this.peRatio = peRatio;
    }

    public void setCalculatedPe(String calculatedPe) {
        this.calculatedPe = calculatedPe;
    }

    public String getGrossYield() {
        return grossYield;
    }

    public void setGrossYield(String grossYield) {
        this.grossYield = grossYield;
    }

    public void setCalculatedYield(String calculatedYield) {
        this.calculatedYield = calculatedYield;
    }

    public String getDividend() {
        return dividend;
    }

    public void setDividend(String dividend) {
        this.dividend = dividend;
    }

    public String getDividendPayout() {
        return dividendPayout;
    }

    public void setDividendPayout(String dividendPayout) {
        this.dividendPayout = dividendPayout;
    }

    public String getUnderlying() {
        return underlying;
    }

    public void setUnderlying(String underlying) {
        this.underlying = underlying;
    }

    public String getPremium() {
        return premium;
    }

    public void setPremium(String premium) {
        this.premium = premium;
    }

    public String getEffectiveGearing() {
        return effectiveGearing;
    }

    public void setEffectiveGearing(String effectiveGearing) {
        this.effectiveGearing = effectiveGearing;
    }

    public String getGearing() {
        return gearing;
    }

    public void setGearing(String gearing) {
        this.gearing = gearing;
    }

    public String getImpliedVolatility() {
        return impliedVolatility;
    }

    public void setImpliedVolatility(String impliedVolatility) {
        this.impliedVolatility = impliedVolatility;
    }

    public String getDelta() {
        return delta;
    }

    public void setDelta(String delta) {
        this.delta = delta;
    }

    public String getStrike() {
        return strike;
    }

    public void setStrike(String strike) {
        this.strike = strike;
    }

    public String getCallPrice() {
        return callPrice;
    }

    public void setCallPrice(String callPrice) {
        this.callPrice = callPrice;
    }

    public String getSpotVsCall() {
        return spotVsCall;
    }

    public void setSpotVsCall(String spotVsCall) {
        this.spotVsCall = spotVsCall;
    }

    public String getRemainingDays() {
        return remainingDays;
    }

    public void setRemainingDays(String remainingDays) {
        this.remainingDays = remainingDays;
    }

    public String getMoneyness() {
        return moneyness;
    }

    public void setMoneyness(String moneyness) {
        this.moneyness = moneyness;
    }

    public String getQuoteMethod() {
        return quoteMethod;
    }

    public void setQuoteMethod(String quoteMethod) {
        this.quoteMethod = quoteMethod;
    }

    public int getQuoteMeter() {
        return quoteMeter;
    }

    public void setQuoteMeter(int quoteMeter) {
        this.quoteMeter = quoteMeter;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public int getSubscriptionCount() {
        return subscriptionCount;
    }

    public void setSubscriptionCount(int subscriptionCount) {
        this.subscriptionCount = subscriptionCount;
    }

    public String getCasFlag() {
        return casFlag;
    }

    public void setCasFlag(String casFlag) {
        this.casFlag = casFlag;
    }

    public String getVcmFlag() {
        return vcmFlag;
    }

    public void setVcmFlag(String vcmFlag) {
        this.vcmFlag = vcmFlag;
    }

    public String getTradingStatus() {
        return tradingStatus;
    }

    public void setTradingStatus(String tradingStatus) {
        this.tradingStatus = tradingStatus;
    }

    public boolean isCasActive() {
        return casActive;
    }

    public void setCasActive(boolean casActive) {
        this.casActive = casActive;
    }

    public String getIep() {
        return iep;
    }

    public void setIep(String iep) {
        this.iep = iep;
    }

    public String getIev() {
        return iev;
    }

    public void setIev(String iev) {
        this.iev = iev;
    }

    public String getCasRefPrice() {
        return casRefPrice;
    }

    public void setCasRefPrice(String casRefPrice) {
        this.casRefPrice = casRefPrice;
    }

    public String getCasLowerLimit() {
        return casLowerLimit;
    }

    public void setCasLowerLimit(String casLowerLimit) {
        this.casLowerLimit = casLowerLimit;
    }

    public String getCasUpperLimit() {
        return casUpperLimit;
    }

    public void setCasUpperLimit(String casUpperLimit) {
        this.casUpperLimit = casUpperLimit;
    }

    public String getCasImbalance() {
        return casImbalance;
    }

    public void setCasImbalance(String casImbalance) {
        this.casImbalance = casImbalance;
    }

    public String getCasImbalanceSide() {
        return casImbalanceSide;
    }

    public void setCasImbalanceSide(String casImbalanceSide) {
        this.casImbalanceSide = casImbalanceSide;
    }

    public boolean[] getVcmTriggered() {
        // Returns the array itself, so writing an element changes this record, and
        // isInCoolingPeriod sees that write on its next call.
        return vcmTriggered;
    }

    public void setVcmTriggered(boolean[] vcmTriggered) {
        // Replaces the whole array without copying, so the record and the caller share it. A
        // triggered slot past the end of the time arrays throws on lookup, which isInCoolingPeriod
        // catches and counts as no period.
        this.vcmTriggered = vcmTriggered;
    }

    public String[] getVcmRefPrices() {
        return vcmRefPrices;
    }

    public void setVcmRefPrices(String[] vcmRefPrices) {
        this.vcmRefPrices = vcmRefPrices;
    }

    public String[] getVcmLowerLimits() {
        return vcmLowerLimits;
    }

    public void setVcmLowerLimits(String[] vcmLowerLimits) {
        this.vcmLowerLimits = vcmLowerLimits;
    }

    public String[] getVcmUpperLimits() {
        return vcmUpperLimits;
    }

    public void setVcmUpperLimits(String[] vcmUpperLimits) {
        this.vcmUpperLimits = vcmUpperLimits;
    }

    public String[] getVcmStartTimes() {
        return vcmStartTimes;
    }

    public void setVcmStartTimes(String[] vcmStartTimes) {
        this.vcmStartTimes = vcmStartTimes;
    }

    public String[] getVcmEndTimes() {
        return vcmEndTimes;
    }

    public void setVcmEndTimes(String[] vcmEndTimes) {
        this.vcmEndTimes = vcmEndTimes;
    }

    public boolean isFullRefresh() {
        return fullRefresh;
    }

    public void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }

    public boolean isBubblePopupUpdated() {
        return bubblePopupUpdated;
    }

    public void setBubblePopupUpdated(boolean bubblePopupUpdated) {
        this.bubblePopupUpdated = bubblePopupUpdated;
    }

    /**
     * Returns true, if a VCM cooling period of the quote holds the given time.
     *
     * @param time the time in milliseconds
     * @return true while a triggered VCM period runs
     */
    public boolean isInCoolingPeriod(long time) {
        // SimpleDateFormat keeps parsing state, so each call builds its own format rather than
        // sharing one across threads. The format reads the texts in the default time zone: on a
        // device set to UTC+8, "10:05:00" of a day maps to 02:05:00 UTC of that day in epoch
        // milliseconds.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = 0; i < vcmTriggered.length; i++) {
            try {
                // The flag is checked first, so an untriggered slot never parses and may hold null
                // times. Both bounds are inclusive: for a period from 10:05:00 to 10:10:00, a time
                // of exactly 10:10:00 returns true, while 10:10:01 moves on to the next slot.
                // Unparsable or null texts, or an index past a time array's end, throw here and
                // land in the catch.
                if (vcmTriggered[i] && format.parse(vcmStartTimes[i]).getTime() <= time
                        && time <= format.parse(vcmEndTimes[i]).getTime()) {
                    return true;
                }
            }
            catch (Exception e) {
                // a period without times doesn't hold any time
            }
        }
        // Reached when no triggered slot holds the time, including when every flag is false or
        // every triggered slot's times fail to parse.
        return false;
    }
}
