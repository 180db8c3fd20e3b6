package com.valletro.trade;

/**
 * Gives the response class that answers a request code.
 */
public interface ResponseProvider {

    /**
     * Creates the response for the given request code.
     *
     * @param requestCode the request code
     * @return the response, or null if the code is unknown
     */
    Response createResponse(short requestCode);
}
