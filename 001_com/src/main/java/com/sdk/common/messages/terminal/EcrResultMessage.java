/*
 * No fields beyond Message: copy() builds the new instance through Message's copy constructor;
 * toString() is its constant class name.
 */
package com.sdk.common.messages.terminal;

public class EcrResultMessage extends Message {

    public EcrResultMessage(EcrResultMessage message) {
        super(message);
    }

    public Message copy() {
        return new EcrResultMessage(this);
    }

    public String toString() {
        return "EcrResultMessage()";
    }

    public EcrResultMessage() {
    }
}
