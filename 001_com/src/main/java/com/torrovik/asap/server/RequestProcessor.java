/*
 * Base for request handlers with a shared head check. verifyRequestHead rejects a null or empty
 * auth value with code 11 and a null or empty id with code 13, checking auth first.
 */
package com.torrovik.asap.server;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.RequestWrapper;

abstract class RequestProcessor {

    void verifyRequestHead(@NonNull RequestWrapper<?> wrapped) throws ASAPException {

        String auth = wrapped.getHead().getAuth();
        if ((auth == null) || (auth.isEmpty())) {
            throw new ASAPException(11);
        }

        String id = wrapped.getHead().getId();
        if ((id == null) || (id.isEmpty())) {
            throw new ASAPException(13);
        }

    }

    /**
     * Returns false only for a null or empty client version; any other value passes, and
     * serverVersion is not read.
     */
    private boolean checkVersionsConsist(String clientVersion, String serverVersion) {
        if ((clientVersion == null) || (clientVersion.isEmpty())) {
            return false;
        }

        // TODO: parsing version and compare
        return true;

    }

}
