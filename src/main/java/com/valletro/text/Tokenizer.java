/*
 * Walks a text once from left to right, keeping a read position that only grows. hasMoreTokens and
 * nextToken share that position, so each nextToken call consumes one token and a tokenizer cannot
 * be rewound.
 */
package com.valletro.text;

import java.util.NoSuchElementException;

/**
 * The tokens of a text cut at a delimiter, read in order. Unlike
 * {@link java.util.StringTokenizer} it keeps empty tokens, so that fields keep their positions:
 * "a||b" cut at "|" gives "a", "" and "b".
 *
 * <p>Each delimiter ends one token; the text after the last delimiter is a token only if it is not
 * empty. So "a|b|" gives "a" and "b", "a|b||" gives "a", "b" and "", "|" gives one empty token,
 * and the empty text gives none.
 */
public class Tokenizer {

    private final String text;
    private final String delimiter;
    private int position;

    /**
     * @param text the text to cut
     * @param delimiter the delimiter, matched literally; not empty
     */
    Tokenizer(String text, String delimiter) {
        // An empty delimiter would make indexOf match at the current position and leave the
        // position unchanged, so nextToken would return empty tokens forever.
        if (delimiter == null || delimiter.isEmpty()) {
            throw new IllegalArgumentException("empty delimiter");
        }
        this.text = text != null ? text : "";
        this.delimiter = delimiter;
    }

    public boolean hasMoreTokens() {
        // Comparing the position with the length is what drops an empty tail: after the last
        // delimiter of "a|b|" the position equals the length.
        return position < text.length();
    }

    /**
     * Returns the next token, which may be empty.
     *
     * @return the token
     * @throws NoSuchElementException if there are no more tokens
     */
    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        int end = text.indexOf(delimiter, position);
        String token;
        if (end < 0) {
            token = text.substring(position);
            position = text.length();
        } else {
            token = text.substring(position, end);
            position = end + delimiter.length();
        }
        return token;
    }
}
