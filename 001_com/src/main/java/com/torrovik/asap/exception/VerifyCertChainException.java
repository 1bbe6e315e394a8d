/*
 * Subtype of IncorrectCertChainException, so catching the parent also catches this one.
 */
package com.torrovik.asap.exception;

public class VerifyCertChainException extends IncorrectCertChainException {
    public VerifyCertChainException(){}
    public VerifyCertChainException(String message) { super(message); }
}
