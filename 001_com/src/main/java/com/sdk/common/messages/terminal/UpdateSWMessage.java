/*
 * A Message subtype without its own fields: copy() goes through Message's copy constructor;
 * toString() returns the fixed class name.
 */
package com.sdk.common.messages.terminal;

public class UpdateSWMessage extends Message {

    public UpdateSWMessage(UpdateSWMessage message) {
        super(message);
    }

    public Message copy() {
        return new UpdateSWMessage(this);
    }

    public String toString() {
        return "UpdateSWMessage()";
    }

    public UpdateSWMessage() {
    }
}
