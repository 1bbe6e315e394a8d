/*
 * Carries no own state; copy() delegates to Message's copy constructor and toString() returns the
 * class name alone.
 */
package com.sdk.common.messages.terminal;

public class EncryptMessage extends Message {

    public EncryptMessage(EncryptMessage message) {
        super(message);
    }

    public Message copy() {
        return new EncryptMessage(this);
    }

    public String toString() {
        return "EncryptMessage()";
    }

    public EncryptMessage() {
    }
}
