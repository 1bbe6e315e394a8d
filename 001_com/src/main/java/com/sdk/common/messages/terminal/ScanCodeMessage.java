/*
 * Message carrying two strings, secure and data, written to JSON under SECURE and DATA; the class
 * stores them as given, with no parsing or checking.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScanCodeMessage extends Message {
    @SerializedName("SECURE") @Expose private String secure;
    @SerializedName("DATA") @Expose private String data;

    public ScanCodeMessage(ScanCodeMessage message) {
        super(message);
        if(message == null)
            return;
        // Both values are copied so messageToJson, which serializes a copy, still outputs them.
        this.secure = message.secure;
        this.data = message.data;
    }

    public Message copy(){
        return new ScanCodeMessage(this);
    }

    public String getSecure() {
        return this.secure;
    }

    public String getData() {
        return this.data;
    }

    public void setSecure(final String secure) {
        this.secure = secure;
    }

    public void setData(final String data) {
        this.data = data;
    }

    /**
     * Output lists only the two own fields, not the base four.
     */
    public String toString() {
        return "ScanCodeMessage(secure=" + this.getSecure() + ", data=" + this.getData() + ")";
    }

    public ScanCodeMessage() {
    }
}
