package com.valletro.trade.response;

/**
 * The {@code ExchangeRateResponse} class represents a value object with
 * the exchange rates (514).
 *
 */
final class ExchangeRateResponse extends ResponseBase {
}
