package com.torrovik.cardterminal.hal;

import com.sdk.common.rkl.DebugTokenLocker;

/**
 * Hands the token key's DebugTokenLocker out of KeyStoreHelper.
 */
public class TokenLocker {

    private final DebugTokenLocker locker;

    public TokenLocker(DebugTokenLocker locker) {
        this.locker = locker;
    }
}
