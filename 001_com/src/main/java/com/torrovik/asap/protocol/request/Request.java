package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.response.Response;

/**
 * Base of the XCHG requests. The callback is told of each protocol step and of the result.
 */
public abstract class Request {

    public enum WaitInfo {
        INIT,
        AUTH,
        XCHG
    }

    public interface RequestCallback {
        void onWait(WaitInfo waitInfo);

        void onComplete(Response response);

        void onError(Throwable e);
    }

    private RequestCallback callback;

    public RequestCallback getCallback() {
        return callback;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }
}
