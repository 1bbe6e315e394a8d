/*
 * Holds nothing beyond Message; copy() hands this to Message's copy constructor, and toString()
 * returns only the class name.
 */
package com.sdk.common.messages.terminal;

public class ConfigureMessage extends Message {

    public ConfigureMessage(ConfigureMessage message) {
        super(message);
    }

    public Message copy() {
        return new ConfigureMessage(this);
    }

    public String toString() {
        return "ConfigureMessage()";
    }

    public ConfigureMessage() {
    }
}
