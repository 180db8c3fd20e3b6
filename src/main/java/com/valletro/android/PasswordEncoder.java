/*
 * Turns a secret into a challenge-bound login value: encode joins the secret, the challenge and
 * the nonce and hands the result to Util.encodePassword.
 */
package com.valletro.android;

/**
 * Encodes a secret for the trade gateway's challenge logins (500, 524): the secret never travels
 * as it is, only bound to the challenge of one session answer.
 */
public final class PasswordEncoder {

    /** The mode that hashes the secret, the challenge and the user id together. */
    public static final int MODE_CHALLENGE_HASH = 2;

    private PasswordEncoder() {
    }

    /**
     * Encodes a secret with a session challenge.
     *
     * @param secret the secret, such as the password
     * @param challenge the challenge of the session answer
     * @param nonce the nonce of the session answer that goes with the challenge
     * @param mode the encoding; {@link #MODE_CHALLENGE_HASH}: the hex SHA-256 of the secret, the
     *            challenge and the nonce, one after the other
     * @return the encoded secret
     * @throws IllegalArgumentException if the mode is unknown
     */
    public static String encode(String secret, String challenge, String nonce, int mode) {
        // Only mode 2 exists; any other mode throws instead of producing a value.
        if (mode != MODE_CHALLENGE_HASH) {
            throw new IllegalArgumentException("Unknown encoding mode " + mode);
        }
        // Joined with no separator and in this order, so "pw", "c1", "n1" becomes "pwc1n1";
        // swapping the order changes the result.
        return Util.encodePassword(text(secret) + text(challenge) + text(nonce));
    }

    /**
     * Null becomes empty, so concatenation adds nothing instead of the text "null".
     */
    private static String text(String value) {
        return null != value ? value : "";
    }
}
