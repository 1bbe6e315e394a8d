/*
 * Checked exception carrying an `SDKErrorCode`, either given directly or mapped from a library
 * exception by its type.
 */
package com.sdk.pos;

import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;

public class SDKException extends Exception {

    private final SDKErrorCode code;

    SDKException(SDKErrorCode errorCode) {
        this.code = errorCode;
    }

    SDKException(Exception e) {
        this(getErrorCodeByException(e));
    }

    /**
     * The first matching type wins. For example, an `IncorrectKeyException` maps to
     * `INCORRECT_KEY`, while any unmatched type, or null, gives `UNKNOWN`. The original exception
     * is not kept as the cause.
     */
    private static SDKErrorCode getErrorCodeByException(Exception e) {
        SDKErrorCode error = SDKErrorCode.UNKNOWN;
        if (e instanceof OtherRequestInProgressException) {
            error = SDKErrorCode.OTHER_REQUEST_IN_PROGRESS;
        } else if (e instanceof IncorrectCertChainException) {
            error = SDKErrorCode.CERT_INCORRECT_CHAIN;
        } else if (e instanceof IncorrectKeyException) {
            error = SDKErrorCode.INCORRECT_KEY;
        }
        return error;
    }

    public SDKErrorCode getErrorCode() {
        return code;
    }
}
