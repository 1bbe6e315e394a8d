package com.torrovik.common;

/**
 * Enum that defines connection option types
 */
public enum AddressType {
    IP,
    DNS;

    /**
     * Find connection option by name
     *
     * @param name - concrete option
     * @return - connection option
     */
    public static AddressType lookup(String name) {
        // Match is exact and case-sensitive on the constant name; unknown or null input yields
        // null.
        for (AddressType type : AddressType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }
}
