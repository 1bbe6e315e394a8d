package com.sdk.common.rkl;

import java.util.concurrent.locks.Lock;

/**
 * Lock that T2POnboarding holds while it writes the debug token through KeyStoreEncrypter.
 */
public class DebugTokenLocker {

    private final Lock lock;

    public DebugTokenLocker(Lock lock) {
        this.lock = lock;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
