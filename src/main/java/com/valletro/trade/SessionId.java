/*
 * Adds one getter, the session id, to the shared answer handling.
 */
package com.valletro.trade;

/**
 * The gateway session (515).
 */
public interface SessionId extends Response {

    String getSessionId();
}
