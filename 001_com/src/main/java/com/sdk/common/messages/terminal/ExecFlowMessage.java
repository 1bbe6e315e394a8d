/*
 * A Message subtype adding no fields, so copy() is Message's copy constructor and toString() shows
 * no field values.
 */
package com.sdk.common.messages.terminal;

public class ExecFlowMessage extends Message {

    public ExecFlowMessage(ExecFlowMessage message) {
        super(message);
    }

    public Message copy() {
        return new ExecFlowMessage(this);
    }

    public String toString() {
        return "ExecFlowMessage()";
    }

    public ExecFlowMessage() {
    }
}
