/*
 * Adds no fields to Message, so copying is Message's copy constructor alone and toString() prints
 * the bare class name.
 */
package com.sdk.common.messages.terminal;

public class CheckFilesMessage extends Message {

    public CheckFilesMessage(CheckFilesMessage message) {
        super(message);
    }

    public Message copy() {
        return new CheckFilesMessage(this);
    }

    public String toString() {
        return "CheckFilesMessage()";
    }

    public CheckFilesMessage() {
    }
}
