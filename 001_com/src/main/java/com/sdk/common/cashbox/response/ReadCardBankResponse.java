/*
 * Carries the result of a local card read as four plain strings, the card hash and tracks 1 to 3,
 * each with a getter and setter and no checks.
 */
package com.sdk.common.cashbox.response;

/**
 * Card read by the local logic: the card hash and its three tracks.
 */
public class ReadCardBankResponse extends Response {
    /**
     * All four fields start null and stay null until set, so a track that was not read comes back
     * as null.
     */
    private String hash;
    private String track1;
    private String track2;
    private String track3;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }
}
