/*
 * Declares no fields beyond Message; copy() calls Message's copy constructor, and toString() gives
 * just the class name.
 */
package com.sdk.common.messages.terminal;

public class SetClockMessage extends Message {

    public SetClockMessage(SetClockMessage message) {
        super(message);
    }

    public Message copy() {
        return new SetClockMessage(this);
    }

    public String toString() {
        return "SetClockMessage()";
    }

    public SetClockMessage() {
    }
}
