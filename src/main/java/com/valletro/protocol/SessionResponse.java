package com.valletro.protocol;

import com.valletro.trade.Response;

/**
 * The answer to the startup request of the login (506).
 */
public interface SessionResponse extends Response {
}
