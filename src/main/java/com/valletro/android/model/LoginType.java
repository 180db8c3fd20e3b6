/*
 * An immutable triple of label, server id and type id, fixed at construction.
 */
package com.valletro.android.model;

/**
 * A login type of the quote service's list ("55"): its label and the server and type it stands for.
 */
public class LoginType {

    private final String label;
    private final String serverId;
    private final String typeId;

    public LoginType(String label, String serverId, String typeId) {
        this.label = label;
        this.serverId = serverId;
        this.typeId = typeId;
    }

    public String getLabel() {
        return label;
    }

    public String getServerId() {
        return serverId;
    }

    public String getTypeId() {
        return typeId;
    }

    @Override
    public String toString() {
        // Only the label, so any list or adapter that renders items through toString shows it
        // while the ids stay attached to the item.
        return label;
    }
}
