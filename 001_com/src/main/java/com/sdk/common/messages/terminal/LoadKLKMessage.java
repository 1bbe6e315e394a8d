/*
 * Carries a single KCV_KLK string, with a copy constructor that backs copy() and a no-argument
 * constructor.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKLKMessage extends Message {

    @Expose
    @SerializedName("KCV_KLK")
    private String klkKCV;

    /**
     * After the base copy, a null source returns at once and leaves klkKCV null.
     */
    public LoadKLKMessage(LoadKLKMessage loadKLKMessage) {
        super(loadKLKMessage);
        if (loadKLKMessage == null) return;
        this.klkKCV = loadKLKMessage.klkKCV;
    }

    @Override
    public Message copy() {
        return new LoadKLKMessage(this);
    }

    public String getKlkKCV() {
        return this.klkKCV;
    }

    public void setKlkKCV(final String klkKCV) {
        this.klkKCV = klkKCV;
    }

    public String toString() {
        return "LoadKLKMessage(klkKCV=" + this.getKlkKCV() + ")";
    }

    public LoadKLKMessage() {
    }

}
