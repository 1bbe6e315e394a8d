/*
 * Subtype of IncorrectCertChainException, so catching the parent also catches this one.
 */
package com.torrovik.asap.exception;

public class IncompleteCertChainException extends IncorrectCertChainException {
    public IncompleteCertChainException(){}
    public IncompleteCertChainException(String message) { super(message); }
}
