/*
 * A field-less Message subtype; copy() relies wholly on Message's copy constructor, and toString()
 * returns a constant with empty parentheses.
 */
package com.sdk.common.messages.terminal;

public class PrintOfflineLogMessage extends Message {

    public PrintOfflineLogMessage(PrintOfflineLogMessage message) {
        super(message);
    }

    public Message copy() {
        return new PrintOfflineLogMessage(this);
    }

    public String toString() {
        return "PrintOfflineLogMessage()";
    }

    public PrintOfflineLogMessage() {
    }
}
