/*
 * Pairs a broker number with a name, both fixed at construction and returned exactly as given,
 * with no check for null.
 */
package com.valletro.android.model;

/**
 * A broker of the exchange: its broker number, as the broker queues carry it, and its name.
 */
public class BrokerInfo {

    private final String id;
    private final String name;

    public BrokerInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
