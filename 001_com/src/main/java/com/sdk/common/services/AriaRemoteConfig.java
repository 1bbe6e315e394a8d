/*
 * Supplies fixed defaults, AppConstants setting keys and timeouts for one remote endpoint to the
 * RemoteConfig base class. Unlike CaRemoteConfig, it reports isUseAsDefault as false.
 */
package com.sdk.common.services;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.AppConstants;

public class AriaRemoteConfig extends RemoteConfig {

    /**
     * Both the connect and read timeouts are 60; the unit is whatever RemoteConfig applies to
     * these values.
     */
    private static final long CONNECT_TIMEOUT = 60l;

    private static final long READ_TIMEOUT = 60l;

    /**
     * "http".equals("https") is false, so this resolves to Protocol.HTTP.
     */
    private static final Protocol DEFAULT_PROTOCOL = "http".equals("https") ? Protocol.HTTPS : Protocol.HTTP;

    private static final String DEFAULT_IP = "config-demo.example";

    private static final String DEFAULT_PORT = "5443";

    /**
     * "ip".equals("dns") is false, so the default address type is AddressType.IP.
     */
    private static final AddressType DEFAULT_ADDRESS_TYPE = "ip".equals("dns") ? AddressType.DNS : AddressType.IP;

    private static final boolean USE_AS_DEFAULT = false;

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
    protected boolean isUseAsDefault() {

        return USE_AS_DEFAULT;

    }

    /**
     * This getter and the four after it return the AppConstants KEY_PREF names for the IP, DNS,
     * protocol, port and address type settings.
     */
    @Override
    protected String getIpKey() {

        return AppConstants.KEY_PREF_IP;

    }

    @Override
    protected String getDnsKey() {

        return AppConstants.KEY_PREF_DNS;

    }

    @Override
    protected String getProtocolKey() {

        return AppConstants.KEY_PREF_PROTOCOL;

    }

    @Override
    protected String getPortKey() {

        return AppConstants.KEY_PREF_PORT;

    }

    @Override
    protected String getAddressTypeKey() {

        return AppConstants.KEY_PREF_ADDRESS_TYPE;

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
