package com.torrovik.asap.protocol;

/**
 * Wire formats of a field, written as the fmt attribute.
 */
public enum Format {
    INT,
    STR,
    B64,
    BIN
}
