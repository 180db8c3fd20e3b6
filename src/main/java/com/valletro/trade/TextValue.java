/*
 * Exposes its single text through getText; errors come from Response.
 */
package com.valletro.trade;

/**
 * An answer holding one text (603).
 */
public interface TextValue extends Response {

    String getText();
}
