package com.valletro.android.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the server configuration: one "Name=value" a line.
 */
public class ConfigParser {

    private final Map<String, String> values = new HashMap<String, String>();

    public ConfigParser(String config) {
        for (String line : config.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Returns a value of the configuration.
     *
     * @param name the name
     * @return the value, or null if the configuration has none
     */
    public String getValue(String name) {
        return values.get(name);
    }
}
