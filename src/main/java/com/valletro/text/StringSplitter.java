/*
 * Static entry point that wraps a text and a literal delimiter in a new Tokenizer; it holds no
 * state and cannot be instantiated.
 */
package com.valletro.text;

/**
 * Cuts texts into tokens that keep their empty fields (see {@link Tokenizer}).
 */
public final class StringSplitter {

    private StringSplitter() {
    }

    /**
     * Cuts a text at a delimiter.
     *
     * @param text the text; null counts as empty
     * @param delimiter the delimiter, matched literally (not a pattern, not a set of characters)
     * @return the tokens
     */
    public static Tokenizer split(String text, String delimiter) {
        return new Tokenizer(text, delimiter);
    }
}
