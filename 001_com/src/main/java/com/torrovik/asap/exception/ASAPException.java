/*
 * Base checked exception for the package tree: besides a message and cause, it can carry an
 * integer code, which stays zero unless the int constructor is used.
 */
package com.torrovik.asap.exception;

public class ASAPException extends Exception {
    private int code;
    public ASAPException(){
        super();
    }

    public ASAPException(String message){
        super(message);
    }

    public ASAPException(int code){
        super();
        this.code = code;
    }
    public ASAPException(String message, Throwable th){ super(message, th); }
    public int getCode() {
        return code;
    }
}
