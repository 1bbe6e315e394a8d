/*
 * Performs one transport exchange with a fixed per-call timeout and parses the reply, rejecting a
 * server whose protocol version is not listed as supported.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.Versions;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class ResponseWaiter<T extends IField> {

    private static final String TAG = ResponseWaiter.class.getCanonicalName();

    private final long timeoutIteration;

    private boolean stopped = false;

    ResponseWaiter(long timeoutIteration) {
        this.timeoutIteration = timeoutIteration;
    }

    /**
     * Encodes the XML as UTF-8 and passes timeoutIteration to the transport; exceptions from the
     * transport are not caught here, so callers see them.
     */
    ResponseWrapper<T> waitResponse(Context context, String requestXml, ASAPTransport asapTransport) throws ASAPException {
        byte[] result = asapTransport.exchange(context, requestXml.getBytes(StandardCharsets.UTF_8), timeoutIteration);
        return checkResult(result);
    }

    private ResponseWrapper<T> checkResult(byte[] result) throws ASAPException {
        if (result != null) {
            ResponseWrapper<T> responseWrapper = ResponseWrapper.fromResult(result);
            // The head version is split on the colon; only when there are exactly two parts is the
            // second checked against ASAPClient.serverSupportVer, otherwise the check is skipped.
            String[] ver = responseWrapper.getHead().getVersion().split(":");
            if (ver.length == 2) {
                if (!Versions.support(ASAPClient.serverSupportVer, ver[1]))
                    throw new ASAPException("No support version ASAP server, required: " + Arrays.asList(ASAPClient.serverSupportVer) + " presented: " + (ver.length < 2 ? "none" : ver[1]));
            }
            return responseWrapper;
        }
        // No bytes from the transport yields null rather than an exception; callers turn null into
        // their own error.
        return null;
    }

    public void stop() {
        stopped = true;
    }

    public long getTimeoutIteration() {
        return timeoutIteration;
    }
}
