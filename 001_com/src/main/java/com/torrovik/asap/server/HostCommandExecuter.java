/*
 * Hands one request to another thread and blocks until that thread supplies a reply or a timeout
 * passes. execute publishes the request under the lock and arms a fresh latch. The other side
 * reads getDataIn, then calls setDataOut, which stores the reply and opens the latch. Only one
 * request may be outstanding, so a second caller gets an exception while dataIn is set.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.HostData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * executes command and returns result
 */
public class HostCommandExecuter {

    private final Object lock = new Object();
    private HostData dataIn = null;
    private HostData dataOut = null;

    private CountDownLatch waiter;

    public HostData execute(HostData dataIn,long timeout)  throws ASAPException {
        synchronized (lock) {
            if (this.dataIn != null) {
                throw new ASAPException("only one command execute");
            }

            // A new latch is made for each call because a latch that has been counted down stays
            // open and could not make a second wait block.
            waiter = new CountDownLatch(1);

            this.dataOut = null;
            this.dataIn = dataIn;
        }

        waitReply(timeout);

        HostData reply;
        synchronized (lock) {
            this.dataIn = null;
            reply = this.dataOut;
        }

        // A null reply means the wait ended without setDataOut, either because the timeout elapsed
        // or because the thread was interrupted.
        if (reply == null) { // todo check response type and request type
            throw new ASAPException("timeout");
        }

        return reply;

    }

    public void setDataOut(HostData dataOut) {
        synchronized (lock) {
            this.dataOut = dataOut;
            waiter.countDown();
        }
    }

    public HostData getDataIn() {
        return dataIn;
    }

    private boolean waitReply(long timeout) {
        long timebefore = System.currentTimeMillis();
        try {
            waiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        long now = System.currentTimeMillis();
        return (now - timebefore) >= timeout;
    }

}
