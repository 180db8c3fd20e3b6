package com.valletro.trade;

/**
 * The currency rates (511).
 */
public interface CurrencyRate extends Response {
}
