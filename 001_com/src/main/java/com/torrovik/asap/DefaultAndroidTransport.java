/*
 * Moves request and reply bytes between a client and a server on one device as broadcast intents,
 * and pairs each reply with its request through an MD5 check value. A client instance sends on
 * CLIENT_ACTION and listens for SERVER_ACTION; a server instance does the reverse. On the client,
 * exchange registers a ClientBroadcastReceiver, sends the data with the hex MD5 of the request,
 * then blocks on a latch until a broadcast arrives or the timeout passes. On the server, receive
 * registers a ServerBroadcastReceiver that stores the incoming check value and data in the
 * transport and passes the data to a callback. A later send echoes the stored check value back,
 * and stop unregisters the receiver.
 */
package com.torrovik.asap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.crypto.MD5Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DefaultAndroidTransport implements ASAPTransport {

    private static final String TAG = DefaultAndroidTransport.class.getCanonicalName();
    private static final String VERIFICATION_KEY = "ASAP_VERIFICATION";
    private static final String DATA_KEY = "ASAP_DATA";
    private static final String CLIENT_ACTION = "com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION";
    private static final String SERVER_ACTION = "com.torrovik.asap.DefaultAndroidTransport.SERVER_ACTION";
    /**
     * Context the receiver was registered with; stop unregisters through it, so it must not have
     * been collected by then.
     */
    private WeakReference<Context> context = null;

    /**
     * Контрольная сумма клиента
     */
    private String verification;
    /**
     * Last payload stored by a receiver: the reply on a client, the request on a server.
     */
    private byte[] result;
    /**
     * Флаг ожидания ответа
     */
    private boolean waitResponse;
    /**
     * Объект синхронизации потоков
     */
    private CountDownLatch waiter;
    private byte[] clientData;
    /**
     * Текущий код действия
     */
    private String currentAction;
    /**
     * Цель реализации
     */
    private DefaultAndroidTransport.Type type;
    private BroadcastReceiver broadcastReceiver;

    @Override
    public ASAPTransport.Type getType() {
        return ASAPTransport.Type.INTENT;
    }

    public void setClientData(byte[] clientData) {
        this.clientData = clientData;
    }

    public enum Type {
        SERVER,
        CLIENT
    }

    public DefaultAndroidTransport(DefaultAndroidTransport.Type type) {
        if (type == Type.SERVER) {
            // A server sends on SERVER_ACTION and its receivers filter on CLIENT_ACTION, so
            // neither side hears its own broadcasts.
            currentAction = SERVER_ACTION;
        } else {
            currentAction = CLIENT_ACTION;
        }
        this.type = type;
    }

    @Override
    @Nullable
    public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
        // Clears the previous reply and arms a fresh one-shot latch before sending, so the
        // receiver signals this call's latch.
        result = null;
        waiter = new CountDownLatch(1);
        // The receiver is registered once per instance and reused for later exchanges until stop
        // clears it.
        if (broadcastReceiver == null)
            startReceiver(context);
        // The hex MD5 of the request becomes the check value; the server echoes it, and the client
        // receiver stores a reply only when it carries the same string.
        verification = HexUtils.bytesToHexString(MD5Utils.calculateMD5(data));
        waitResponse = true;
        setClientData(data);
        send(context, data);
        /*
            wait reply or timeout
         */
        boolean timedOut = waitReply(timeout);
        // если не таймаут or данные пришли, то OK
        if (timedOut && result == null)
            throw new TimeoutException();
        // Returns null without throwing when the latch was released by a rejected reply, such as
        // an empty bundle or a wrong check value, because the receiver counts down in every case.
        return result;
    }

    @Override
    public void send(Context context, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(DATA_KEY, data);
        // On the server this is the check value stored from the last client request, which ties
        // the reply to that request.
        bundle.putString(VERIFICATION_KEY, verification);
        Intent intent = new Intent();
        intent.setAction(currentAction);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    @Override
    public byte[] receive(Context context, OnReceived onReceived) {
        // Registers the receiver and returns result as it stands right after registration; request
        // data reaches the caller later through onReceived.
        result = null;
        this.context = new WeakReference<>(context);
        startReceiver(context, onReceived);
        return result;
    }

    /**
     * Ожидает наступления события
     * @param timeout максимально допустимое время ожидания (в миллисекундах)
     * @return возвращает true, если время истекло и результат false, если объект waiter получил управление
     */
    private boolean waitReply(long timeout) {
        long before = System.currentTimeMillis();
        try {
            waiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long after = System.currentTimeMillis();
        // Measures elapsed wall time instead of using await's return value: with a 90000 ms
        // timeout and a reply after 2000 ms this returns false. An interrupt ends the wait early
        // and restores the interrupt flag.
        return after - before >= timeout;
    }

    private void startReceiver(Context context, OnReceived received) {
        // Builds a ServerBroadcastReceiver with the callback whatever the type, though the filter
        // still follows the type; unlike the other overload it leaves this.context to receive.
        broadcastReceiver = new ServerBroadcastReceiver();
        ((ServerBroadcastReceiver)broadcastReceiver).setTransport(this);
        ((ServerBroadcastReceiver)broadcastReceiver).setReceiver(received);
        IntentFilter intentFilter = new IntentFilter(type == Type.SERVER ? CLIENT_ACTION : SERVER_ACTION);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void startReceiver(Context context) {
        this.context = new WeakReference<>(context);
        if (type == Type.SERVER) {
            broadcastReceiver = new ServerBroadcastReceiver();
            ((ServerBroadcastReceiver)broadcastReceiver).setTransport(this);
        } else {
            broadcastReceiver = new ClientBroadcastReceiver();
            ((ClientBroadcastReceiver)broadcastReceiver).setTransport(this);
        }
        IntentFilter intentFilter = new IntentFilter(type == Type.SERVER ? CLIENT_ACTION : SERVER_ACTION);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void stop() {
        // Unregisters the current receiver and drops both references, so the next exchange
        // registers again.
        stopReceiver(context.get());
        context = null;
        broadcastReceiver = null;
    }

    private void stopReceiver(Context context) {
        context.unregisterReceiver(broadcastReceiver);
    }

    public static class ClientBroadcastReceiver extends BroadcastReceiver {

        /**
         * Static, so every ClientBroadcastReceiver shares whichever transport was set last.
         */
        private static WeakReference<DefaultAndroidTransport> transportReference;

        public void setTransport(DefaultAndroidTransport transport) {
            transportReference = new WeakReference<>(transport);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            receiveFromServer(context, intent);
        }

        private void receiveFromServer(Context context, Intent intent) {
            try {
                if (transportReference != null && getTransport() != null) {
                    // A reply is considered only while an exchange has armed a latch and flagged
                    // that it is waiting.
                    if (getTransport().waiter != null && getTransport().waitResponse) {
                        // не проверяем action, т.к. значение все равно уникальное
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            Log.e(TAG, "Received intent from server, but bundle is empty");
                        } else if (getTransport().verification != null && getTransport().verification.equals(bundle.getString(VERIFICATION_KEY))) {
                            getTransport().result = bundle.getByteArray(DATA_KEY);
                        } else {
                            Log.e(TAG, String.format("Received intent from server, but have bad verification code: got %s but wait %s", bundle.getString(VERIFICATION_KEY), getTransport().verification));
                        }
                    } else {
                        Log.e(TAG, "Received intent from server, but waiter is null or timeout is happened");
                    }
                } else {
                    Log.e(TAG, "Received intent from server, but transport is null");
                }
            } finally {
                // Counts the latch down whatever happened above, so exchange wakes on any server
                // broadcast, accepted or not, instead of waiting out the timeout.
                DefaultAndroidTransport transport = transportReference != null ? getTransport() : null;
                if (transport != null && transport.waiter != null)
                    transport.waiter.countDown();
            }
        }

        private DefaultAndroidTransport getTransport() {
            return transportReference.get();
        }

    }

    public static class ServerBroadcastReceiver  extends BroadcastReceiver {

        private static WeakReference<DefaultAndroidTransport> transportReference;
        private OnReceived received;

        public void setTransport(DefaultAndroidTransport transport) {
            transportReference = new WeakReference<>(transport);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            receiveFromClient(context, intent);
        }

        private void receiveFromClient(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(CLIENT_ACTION)) {
                if (transportReference != null && getTransport() != null) {
                    // Resets both fields first, so an intent without extras leaves an empty check
                    // value and no data rather than the previous request's.
                    getTransport().verification = "";
                    getTransport().result = null;
                    Bundle bundle = intent.getExtras();
                    if (bundle == null) {
                        Log.e(TAG, "Received intent from client, but bundle is empty");
                    } else {
                        getTransport().verification = bundle.getString(VERIFICATION_KEY);
                        getTransport().result = bundle.getByteArray(DATA_KEY);
                        // The callback runs after verification and result are stored, so a send
                        // made from inside it already echoes the right check value.
                        if (received != null)
                            received.received(getTransport().result);
                    }
                }
            } else {
                Log.e(TAG, "Received intent from client and wait capable intent, but got " + intent.getAction());
            }
        }

        private DefaultAndroidTransport getTransport() {
            return transportReference.get();
        }

        public void setReceiver(OnReceived received) {
            this.received = received;
        }
    }
}
