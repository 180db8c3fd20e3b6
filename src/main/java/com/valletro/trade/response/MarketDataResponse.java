package com.valletro.trade.response;

/**
 * The {@code MarketDataResponse} class represents a value object with
 * the market data (519).
 *
 */
final class MarketDataResponse extends ResponseBase {
}
