/*
 * Adds two text getters, getErnd and getEsess, to the answer contract.
 */
package com.valletro.trade;

/**
 * The session challenge (516, 523).
 */
public interface SessionStatus extends Response {

    String getErnd();

    String getEsess();
}
