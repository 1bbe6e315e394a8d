package com.torrovik.asap.client;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.HostData;

/**
 * Implemented by the client application: sends the server's host request (address, method,
 * header, data) to the host and returns the host's answer.
 */
public interface HostDataExchanger {
    HostData exchange(HostData request) throws ASAPException;
}
