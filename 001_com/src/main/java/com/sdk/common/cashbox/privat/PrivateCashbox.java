/*
 * Installs a handler that turns each incoming JSON string into a PrivateRequest, runs it against
 * cashboxListener, and returns the response bytes followed by a single zero byte. Requests whose
 * isOneAtTime is true share the inPayment flag. While one of them runs, any other such request
 * gets its busy response instead of running. If a step throws, the request is marked as errored
 * and handled again to produce its error response.
 */
package com.sdk.common.cashbox.privat;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.GsonBuilder;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.AbstractCashbox;
import com.sdk.common.cashbox.CashboxHandler;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrivateCashbox extends AbstractCashbox {

    private static final byte TERMINATOR = (byte) 0x00;

    private static final String TAG = PrivateCashbox.class.getCanonicalName();

    /**
     * Claimed with compareAndSet so that only one caller wins. It is cleared on both the normal
     * and the exception path, and if it stayed set, every later one-at-a-time request would get
     * the busy response.
     */
    private AtomicBoolean inPayment = new AtomicBoolean(false);

    public PrivateCashbox() {
        super();
        setCashboxHandler((CashboxHandler<String, byte[]>) inRequest -> {
            byte[] bytesResponse = null;
            PrivateRequest privateRequest = null;
            try {
                // convertPrivateRequest returns null for an unknown method. The isOneAtTime call
                // below then throws, the catch finds privateRequest null, and the handler returns
                // null.
                privateRequest = convertPrivateRequest(inRequest);
                if (privateRequest.isOneAtTime()) {
                    if (inPayment.compareAndSet(false, true)) {
                        bytesResponse = privateRequest.handleRequest(cashboxListener);
                        inPayment.set(false);
                    } else {
                        bytesResponse = privateRequest.getBusyResponse();
                    }
                } else {
                    bytesResponse = privateRequest.handleRequest(cashboxListener);
                }
            } catch (Exception e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                if (privateRequest != null) {
                    privateRequest.setError(true);
                    if (privateRequest.isOneAtTime()) {
                        inPayment.set(false);
                    }
                    bytesResponse = privateRequest.handleRequest(cashboxListener);
                }
            }

            if (bytesResponse != null) {
                // For example, a 5-byte response becomes a 6-byte array whose index 5 holds 0x00.
                byte[] resultResponse = new byte[bytesResponse.length + 1];
                System.arraycopy(bytesResponse, 0, resultResponse, 0, bytesResponse.length);
                resultResponse[bytesResponse.length] = TERMINATOR;
                return resultResponse;
            }
            return null;
        });
    }

    @Override
    public CashboxSettings.ECRSettings.Protocol getProtocol() {
        return CashboxSettings.ECRSettings.Protocol.PRIVAT;
    }

    /**
     * PrivateDeserializer chooses the concrete class from the method field. It returns null for an
     * unrecognised method and throws JsonParseException when that class cannot be read.
     */
    public static PrivateRequest convertPrivateRequest(String json) {
        return new GsonBuilder().registerTypeAdapter(PrivateRequest.class, new PrivateDeserializer())
                .excludeFieldsWithoutExposeAnnotation().create().fromJson(json, PrivateRequest.class);
    }
}
