/*
 * Adds nothing to Message; copy() passes this to Message's copy constructor, toString() returns
 * the class name with empty parentheses.
 */
package com.sdk.common.messages.terminal;

public class LoadKeysMessage extends Message {

    public LoadKeysMessage(LoadKeysMessage message) {
        super(message);
    }

    public Message copy() {
        return new LoadKeysMessage(this);
    }

    public String toString() {
        return "LoadKeysMessage()";
    }

    public LoadKeysMessage() {
    }
}
