/*
 * A Message subtype with no fields of its own; copy() goes through Message's copy constructor,
 * toString() gives the class name.
 */
package com.sdk.common.messages.terminal;

public class CheckBinRangeMessage extends Message {

    public CheckBinRangeMessage(CheckBinRangeMessage message) {
        super(message);
    }

    public Message copy() {
        return new CheckBinRangeMessage(this);
    }

    public String toString() {
        return "CheckBinRangeMessage()";
    }

    public CheckBinRangeMessage() {
    }
}
