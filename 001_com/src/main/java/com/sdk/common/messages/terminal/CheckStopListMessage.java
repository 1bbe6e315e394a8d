/*
 * A field-less Message subtype: copy() builds a new instance from Message's copy constructor;
 * toString() returns its fixed class name.
 */
package com.sdk.common.messages.terminal;

public class CheckStopListMessage extends Message {

    public CheckStopListMessage(CheckStopListMessage message) {
        super(message);
    }

    public Message copy() {
        return new CheckStopListMessage(this);
    }

    public String toString() {
        return "CheckStopListMessage()";
    }

    public CheckStopListMessage() {
    }
}
