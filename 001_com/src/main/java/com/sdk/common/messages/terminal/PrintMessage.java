/*
 * Message with no fields beyond the base four; copy() goes through the copy constructor, so
 * messageToJson works on it.
 */
package com.sdk.common.messages.terminal;

public class PrintMessage extends Message {

    public PrintMessage(PrintMessage message) {
        super(message);
    }

    public Message copy() {
        return new PrintMessage(this);
    }

    public String toString() {
        return "PrintMessage()";
    }

    public PrintMessage() {
    }
}
