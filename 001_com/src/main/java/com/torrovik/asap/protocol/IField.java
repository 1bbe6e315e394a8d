package com.torrovik.asap.protocol;

/**
 * One FLD element of a message body (Body.Field or Body.Field_V2).
 */
public interface IField {
    int getCode();

    Format getFormat();

    String getName();

    String getData();
}
