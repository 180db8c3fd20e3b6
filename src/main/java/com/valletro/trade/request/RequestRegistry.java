/*
 * Lookup table from request code to definition, filled by subclasses through register and read
 * through getDefinition. A code registered twice keeps the later definition, and an unregistered
 * code yields null.
 */
package com.valletro.trade.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the definition of each request code: where it is sent and how.
 */
public abstract class RequestRegistry {

    private final Map<Short, RequestDefinitionBase> definitions = new HashMap<Short, RequestDefinitionBase>();

    /**
     * Registers the definition of a request code.
     *
     * @param requestCode the request code
     * @param definition the definition
     */
    protected void register(short requestCode, RequestDefinitionBase definition) {
        definitions.put(requestCode, definition);
    }

    /**
     * Returns the definition of a request code.
     *
     * @param requestCode the request code
     * @return the definition, or null if the code is not registered
     */
    public RequestDefinitionBase getDefinition(short requestCode) {
        return definitions.get(requestCode);
    }
}
