/*
 * Holds per-client session state: certificates, the auth random, the last init and auth values
 * with their cached responses and ids, the exchange random, and the last request id and response.
 * It has no logic of its own. Every getter returns the stored reference as is, so byte arrays and
 * lists are shared with the caller.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.protocol.ResponseWrapper;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

class ClientData {
    private List<Certificate> certificates;
    private String authRandom;
    /**
     * Defaults to 0 until setLastInit is called; the same holds for lastAuth.
     */
    private long lastInit;
    private byte[] lastInitResponse;
    private String lastInitId;
    private long lastAuth;
    private byte[] lastAuthResponse;
    private String lastAuthId;
    private String xchgRandom;
    private String lastRequestId;
    private ResponseWrapper lastResponse;

    List<Certificate> getCertificates() {
        return certificates;
    }

    void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    String getAuthRandom() {
        return authRandom;
    }

    public void setAuthRandom(String authRandom) {
        this.authRandom = authRandom;
    }

    long getLastInit() {
        return lastInit;
    }

    void setLastInit(long init) {
        this.lastInit = init;
    }

    byte[] getLastInitResponse() {
        return lastInitResponse;
    }

    /**
     * Stores the array itself, not a copy, so later changes made by the caller show up here too.
     */
    void setLastInitResponse(byte[] initResponse) {
        this.lastInitResponse = initResponse;
    }

    String getLastInitId() {
        return lastInitId;
    }

    void setLastInitId(String initId) {
        this.lastInitId = initId;
    }

    long getLastAuth() {
        return lastAuth;
    }

    void setLastAuth(long auth) {
        this.lastAuth = auth;
    }

    byte[] getLastAuthResponse() {
        return lastAuthResponse;
    }

    void setLastAuthResponse(byte[] authResponse) {
        this.lastAuthResponse = authResponse;
    }

    String getLastAuthId() {
        return lastAuthId;
    }

    void setLastAuthId(String authId) {
        this.lastAuthId = authId;
    }

    String getXchgRandom() {
        return xchgRandom;
    }

    void setXchgRandom(String xchgRandom) {
        this.xchgRandom = xchgRandom;
    }

    String getLastRequestId() {
        return lastRequestId;
    }

    void setLastRequestId(String lastRequestId) {
        this.lastRequestId = lastRequestId;
    }

    public void setLastResponse(ResponseWrapper lastResponse) {
        this.lastResponse = lastResponse;
    }

    public ResponseWrapper getLastResponse() {
        return lastResponse;
    }
}
