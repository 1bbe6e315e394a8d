/*
 * A Message subtype without own fields; copy() relies on Message's copy constructor, toString() on
 * a fixed string.
 */
package com.sdk.common.messages.terminal;

public class DecryptMessage extends Message {

    public DecryptMessage(DecryptMessage message) {
        super(message);
    }

    public Message copy() {
        return new DecryptMessage(this);
    }

    public String toString() {
        return "DecryptMessage()";
    }

    public DecryptMessage() {
    }
}
