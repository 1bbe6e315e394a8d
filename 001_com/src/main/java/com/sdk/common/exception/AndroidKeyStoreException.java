/*
 * Exception carrying a KeyStoreErrors code, with an optional message, passed on to
 * BaseCodeException.
 */
package com.sdk.common.exception;

import com.torrovik.common.BaseCodeException;

public class AndroidKeyStoreException extends BaseCodeException {

    public AndroidKeyStoreException(KeyStoreErrors code) {
        super(code);
    }

    public AndroidKeyStoreException(KeyStoreErrors code, String message) {
        super(code, message);
    }
}
