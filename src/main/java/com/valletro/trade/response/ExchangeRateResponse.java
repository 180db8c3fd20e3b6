package com.valletro.trade.response;

import com.valletro.trade.Response;

/**
 * The {@code ExchangeRateResponse} class represents a value object with
 * the exchange rates (514).
 *
 */
final class ExchangeRateResponse extends ResponseBase implements Response {
}
