/*
 * Marker subclass of ASAPException with no state of its own; callers tell it apart by its type.
 */
package com.torrovik.asap.client.exception;

import com.torrovik.asap.exception.ASAPException;

public class NeedInitException extends ASAPException {
}
