/*
 * Connects a requesting side and an answering side inside one process through two static
 * singletons, with no sockets. PointOne.exchange hands the request to PointTwo.handleRequest. That
 * method waits in 50 ms steps until a handler has been registered through PointTwo.receive, calls
 * it on the caller's thread, and returns what PointTwo.send stored. The handler must therefore
 * call send before received() returns, or the exchange yields null.
 */
package com.torrovik.asap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.torrovik.asap.exception.TimeoutException;

/**
 * Класс позволяющий работать сразу с двумя точками приема и отпраки данных
 */
public class TwoPointTransport {

    protected static final PointOne pointOne = new PointOne();
    protected static final PointTwo pointTwo = new PointTwo();

    /**
     * Транспорт для отправки запросов
     *
     * @return Транспорт
     */
    public static PointOne getPointOne() {
        return pointOne;
    }

    /**
     * Транспорт для приема запросов
     *
     * @return Транспорт
     */
    public static PointTwo getPointTwo() {
        return pointTwo;
    }

    static class PointOne extends Transport {

        @Override
        public @Nullable
        byte[] exchange(Context context, byte[] data, long timeout) {
            // The timeout, in milliseconds, only limits how long handleRequest waits for a handler
            // to be registered.
            return getPointTwo().handleRequest(data, timeout);
        }
    }


    static class PointTwo extends Transport {
        /**
         * Volatile because send, receive and handleRequest may run on different threads.
         */
        private volatile byte[] response = null;
        private volatile OnReceived requestHandler;

        @Override
        public void send(Context context, byte[] data) {
            response = data;
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            requestHandler = onReceived;
            return null;
        }

        public byte[] handleRequest(byte[] request, long timeout) {
            // Reset so an earlier reply is not returned. With timeout 1000 the loop runs 20 times,
            // about 1 s; with a timeout under 50 it runs 0 times, the handler is never called, and
            // the result is null.
            response = null;
            int tik = 50;
            for (int i = 0; i < (int) (timeout / tik); i++) {
                // Reads the handler from the shared pointTwo instance; it is called at most once,
                // and the loop then ends.
                if (TwoPointTransport.getPointTwo().requestHandler != null) {
                    TwoPointTransport.getPointTwo().requestHandler.received(request);
                    break;
                }

                try {
                    Thread.sleep(tik);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up waiting, so the result is whatever
                    // response holds, normally null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            return response;
        }
    }

    abstract static class Transport implements ASAPTransport {
        @Override
        public Type getType() {
            return Type.TWO_POINT;
        }

        @Override
        public @Nullable
        byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
            return null;
        }

        @Override
        public void send(Context context, byte[] data) {
        }

        @Override
        public byte[] receive(Context context, OnReceived onReceived) {
            return null;
        }

        @Override
        public void stop() {
        }
    }
}
