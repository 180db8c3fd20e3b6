package com.valletro.trade;

/**
 * The trading credit limit (518).
 */
public interface CreditLimit extends Response {
}
