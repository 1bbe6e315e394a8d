package com.sdk.common;

/**
 * Last known position of the terminal, reported in the init message.
 */
public class LocationInfo {
    private final double lastLatitude;
    private final double lastLongitude;

    public LocationInfo(double lastLatitude, double lastLongitude) {
        this.lastLatitude = lastLatitude;
        this.lastLongitude = lastLongitude;
    }

    public double getLastLatitude() {
        return lastLatitude;
    }

    public double getLastLongitude() {
        return lastLongitude;
    }
}
