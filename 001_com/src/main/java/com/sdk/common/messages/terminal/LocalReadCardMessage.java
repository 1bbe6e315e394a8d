/*
 * A Message subtype with no fields of its own; copying goes through Message's copy constructor,
 * and toString() is the class name.
 */
package com.sdk.common.messages.terminal;

public class LocalReadCardMessage extends Message {

    public LocalReadCardMessage(LocalReadCardMessage message) {
        super(message);
    }

    public Message copy() {
        return new LocalReadCardMessage(this);
    }

    public String toString() {
        return "LocalReadCardMessage()";
    }

    public LocalReadCardMessage() {
    }
}
