/*
 * No own fields: copy() builds a new instance through Message's copy constructor, and toString()
 * returns only the class name.
 */
package com.sdk.common.messages.terminal;

public class LogSearchMessage extends Message {

    public LogSearchMessage(LogSearchMessage message) {
        super(message);
    }

    public Message copy() {
        return new LogSearchMessage(this);
    }

    public String toString() {
        return "LogSearchMessage()";
    }

    public LogSearchMessage() {
    }
}
