/*
 * Reduces an answer to one success flag beside the shared error fields.
 */
package com.valletro.trade;

/**
 * An answer that only tells whether the request succeeded.
 */
public interface StatusCheck extends Response {

    boolean isSuccess();
}
