/*
 * Subclasses fix a path and an HTTP method at construction. For each request code they also decide
 * which response reads the answer and under which name each parameter id is sent. Parameter values
 * pass through encode, which returns them unchanged until setCipher is called. The key comes from
 * the settings map, so "encryptionKey" must be set before the first encode that uses a cipher.
 */
package com.valletro.trade.request;

import com.valletro.trade.Response;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The definition of a request: the path it is sent to under the gateway's address, the HTTP
 * method, the names of its parameters and how their values are encoded. The format that
 * {@code TradeRequests} gives (0 a record, 1 a list, 2 a record with a nested table) needs no
 * reading of its own: every answer comes as rows, and a nested table as a column.
 */
public abstract class RequestDefinitionBase {

    /** The suffix of a cipher name that asks for electronic codebook mode ("BlowFishECB"). */
    private static final String ECB = "ECB";

    private final String path;

    private final String method;

    /**
     * Encoding settings by name; setting the same key again overwrites the earlier value.
     */
    private final Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Stays null until setCipher is called, and while it is null encode returns values unchanged.
     */
    private String cipherName;

    protected RequestDefinitionBase(String path, String method, int format) {
        this.path = path;
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Creates the response that reads the answer to the request.
     *
     * @param requestCode the request code
     * @return the response
     */
    public abstract Response createResponse(short requestCode);

    /**
     * Returns the name under which a parameter is sent.
     *
     * @param requestCode the request code
     * @param id the parameter id
     * @return the name, or null if the parameter is not sent
     */
    public abstract String paramName(short requestCode, int id);

    /**
     * Sets a setting of the encoding, such as "encryptionKey".
     *
     * @param key the setting
     * @param value its value
     */
    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * Sets the cipher that encodes the parameter values, such as "BlowFishECB".
     *
     * @param cipherName the cipher name
     */
    public void setCipher(String cipherName) {
        this.cipherName = cipherName;
    }

    /**
     * Encodes a parameter value: encrypted with the cipher and the "encryptionKey" setting, in
     * Base64; unchanged where no cipher is set.
     *
     * @param source the value
     * @return the encoded value
     */
    public String encode(String source) {
        if (null == cipherName) {
            return source;
        }
        // The suffix test ignores case, so "BlowFishECB" gives the algorithm "BlowFish", while a
        // name without the suffix is used whole; either way the transformation below asks for ECB
        // mode with PKCS5 padding.
        String algorithm = cipherName.toUpperCase(Locale.ROOT).endsWith(ECB)
                ? cipherName.substring(0, cipherName.length() - ECB.length()) : cipherName;
        try {
            // The key is the UTF-8 bytes of the setting's text form, so its length sets the key
            // size, e.g. 16 ASCII characters give a 16-byte key.
            byte[] key = String.valueOf(parameters.get("encryptionKey")).getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
            // The result uses standard Base64 with padding; PKCS5 padding fills the plaintext up
            // to whole blocks, so even an empty value encrypts to one block.
            return Base64.getEncoder().encodeToString(cipher.doFinal(source.getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e) {
            // Checked crypto failures, including a key the cipher rejects, surface as an unchecked
            // exception that names the cipher.
            throw new IllegalStateException("Cipher " + cipherName + " is not available", e);
        }
    }
}
