/*
 * Mutable pair of a JSON string and its MAC string; the constructor sets both, setters change
 * them, and toString prints both values.
 */
package com.sdk.common.services;

public class CommandMac {

    @Override
    public String toString() {
        return "CommandMac(json=" + this.getJson() + ", mac=" + this.getMac() + ")";
    }

    public String getJson() {
        return this.json;
    }

    public String getMac() {
        return this.mac;
    }

    public void setJson(final String json) {
        this.json = json;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    private String json;

    private String mac;

    public CommandMac(final String json, final String mac) {
        this.json = json;
        this.mac = mac;
    }
}
