/*
 * Gives RemoteConfig the certification authority endpoint's defaults: a fixed IP address, port
 * 7777, HTTP, IP addressing and 60 for both timeouts. Its settings use the KEY_CA_PREF names,
 * separate from the KEY_PREF names of AriaRemoteConfig.
 */
package com.sdk.common.services;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.AppConstants;

public class CaRemoteConfig extends RemoteConfig {

    private static final long CONNECT_TIMEOUT = 60l;

    private static final long READ_TIMEOUT = 60l;

    /**
     * "http".equals("http") is true, so this resolves to Protocol.HTTP.
     */
    private static final Protocol DEFAULT_PROTOCOL = "http".equals("http") ? Protocol.HTTP : Protocol.HTTPS;

    private static final String DEFAULT_IP = "203.0.113.10";

    private static final String DEFAULT_PORT = "7777";

    /**
     * "ip".equals("ip") is true, giving AddressType.IP.
     */
    private static final AddressType DEFAULT_ADDRESS_TYPE = "ip".equals("ip") ? AddressType.IP : AddressType.DNS;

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

    /**
     * Always true here, whereas AriaRemoteConfig returns false.
     */
    @Override
    protected boolean isUseAsDefault() {

        return true;

    }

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
