package com.torrovik.common;

/**
 * URL scheme of a remote service; value() is the text stored in the settings.
 */
public enum Protocol {
    HTTP("http"),
    HTTPS("https");

    private final String value;

    Protocol(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Find the protocol by its stored value ("http", "https"); unknown or null gives null.
     */
    public static Protocol lookup(String value) {
        for (Protocol protocol : Protocol.values()) {
            if (protocol.value.equals(value)) {
                return protocol;
            }
        }
        return null;
    }
}
