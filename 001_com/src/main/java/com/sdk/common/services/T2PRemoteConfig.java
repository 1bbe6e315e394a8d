/*
 * Supplies a RemoteConfig whose defaults are HTTPS over a DNS name on port 7777, with
 * stored-preference keys taken from AppConstants. Both timeouts are 60 seconds. The key and
 * timeout getters are package-private overrides, so only classes in this package can call them.
 */
package com.sdk.common.services;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.AppConstants;

public class T2PRemoteConfig extends RemoteConfig {

    /**
     * RemoteService.internalInit reads both values as seconds, so each timeout is one minute.
     */
    private static final long CONNECT_TIMEOUT = 60L;
    private static final long READ_TIMEOUT = 60L;

    public static final Protocol DEFAULT_PROTOCOL = Protocol.HTTPS;
    public static final AddressType DEFAULT_ADDRESS_TYPE = AddressType.DNS;
    public static final String DEFAULT_IP = "t2p.ca.service.example";
    public static final String DEFAULT_PORT = "7777";

    @Override
    protected String getDefaultIp() {
        return DEFAULT_IP;
    }

    @Override
    protected AddressType getDefaultAddressType() {
        return DEFAULT_ADDRESS_TYPE;
    }

    @Override
    protected String getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected Protocol getDefaultProtocol() {
        return DEFAULT_PROTOCOL;
    }

    @Override
    protected boolean isUseAsDefault() { return true; }

    /**
     * Each key getter returns an AppConstants key, one per address part that RemoteConfig keeps
     * separately.
     */
    @Override
    String getIpKey() {
        return AppConstants.KEY_CA_PREF_IP;
    }

    @Override
    String getDnsKey() {
        return AppConstants.KEY_CA_PREF_DNS;
    }

    @Override
    String getProtocolKey() {
        return AppConstants.KEY_CA_PREF_PROTOCOL;
    }

    @Override
    String getPortKey() {
        return AppConstants.KEY_CA_PREF_PORT;
    }

    @Override
    String getAddressTypeKey() {
        return AppConstants.KEY_CA_PREF_ADDRESS_TYPE;
    }

    @Override
    long getConnectionTimeout() {
        return CONNECT_TIMEOUT;
    }

    @Override
    long getReadTimeout() {
        return READ_TIMEOUT;
    }
}
