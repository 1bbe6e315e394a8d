// Stand-in: POS SDK accessory manager (version strings of a P2000L terminal).
package com.pos.sdk.accessory;

public class PosAccessoryManager {
    private static final PosAccessoryManager instance = new PosAccessoryManager();

    public static PosAccessoryManager getDefault() {
        return instance;
    }

    public String getVersion(int type) {
        return type == 1 ? "no tamper" : "stand-in version " + type;
    }
}
