package com.valletro.trade;

/**
 * The exchanges (510).
 */
public interface ExchangeList extends Response {
}
