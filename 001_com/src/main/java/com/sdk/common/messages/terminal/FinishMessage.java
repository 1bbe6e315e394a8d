/*
 * A field-less Message subtype: copy() uses Message's copy constructor; toString() always returns
 * the same fixed text.
 */
package com.sdk.common.messages.terminal;

public class FinishMessage extends Message {

    public FinishMessage(FinishMessage message) {
        super(message);
    }

    public Message copy() {
        return new FinishMessage(this);
    }

    public String toString() {
        return "FinishMessage()";
    }

    public FinishMessage() {
    }
}
