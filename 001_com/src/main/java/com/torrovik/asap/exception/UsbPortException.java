/*
 * Checked exception extending ASAPException that can only be built with a message.
 */
package com.torrovik.asap.exception;

public class UsbPortException extends ASAPException {
    public UsbPortException(String message){ super(message); }
}
