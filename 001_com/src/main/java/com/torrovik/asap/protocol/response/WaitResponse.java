package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPOperationCodes;

/**
 * Answer sent while the request is still being processed.
 */
public class WaitResponse extends Response {
    public WaitResponse() {
        super(ASAPOperationCodes.WAIT);
    }
}
