/*
 * Resolves a remote server's address settings from stored preferences, with subclasses supplying
 * the preference keys and the default values. When isUseAsDefault is true, lookups fall back to
 * those defaults. Otherwise they return only what is stored. getApiUrl picks the DNS name or the
 * IP by the stored address type, then joins protocol, host and port through buildAddress.
 * updateApiUrl writes the same keys back.
 */
package com.sdk.common.services;

import android.content.Context;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.sdk.common.utils.database.preferences.AppPreferences;

public abstract class RemoteConfig {
    abstract String getDefaultIp();
    abstract String getDefaultPort();
    abstract AddressType getDefaultAddressType();
    abstract Protocol getDefaultProtocol();
    abstract boolean isUseAsDefault ();
    abstract String getIpKey();
    abstract String getDnsKey();
    abstract String getProtocolKey();
    abstract String getPortKey();
    abstract String getAddressTypeKey();
    abstract long getConnectionTimeout();
    abstract long getReadTimeout();

    public String getIP(Context context) {
        return getProperty(context, getIpKey(), getDefaultIp());
    }

    public String getDNS(Context context) {
        // The fallback is the default IP, because no separate DNS default is declared.
        return getProperty(context, getDnsKey(), getDefaultIp());
    }

    public String getPort(Context context) {
        return getProperty(context, getPortKey(), getDefaultPort());
    }

    public Protocol getProtocol(Context context) {
        // An empty stored protocol with no default gives "" here, which is passed to
        // Protocol.lookup. Null is returned only if getProperty yields null.
        String protocolStr = getProperty(context, getProtocolKey(), getDefaultProtocol().value());

        if (protocolStr != null) {
            return Protocol.lookup(protocolStr);
        }

        return null;
    }

    protected static String buildAddress(String ip, String port, Protocol protocol) {
        if (ip == null || ip.isEmpty() || protocol == null) {
            return "";
        }
        if (port != null && !port.isEmpty()) {
            return String.format("%1$s://%2$s:%3$s", protocol.value(), ip, port);
        } else {
            return String.format("%1$s://%2$s", protocol.value(), ip);
        }
    }

    /**
     * Unlike getIP and getPort, this reads through getAppPreference, which leaves default handling
     * to AppPreferences.getData.
     */
    public String getApiUrl(Context context) {
        String ip = getHostAddress(context);
        String port = getAppPreference(context, getPortKey(), getDefaultPort());
        String protocolString = getAppPreference(context, getProtocolKey(), getDefaultProtocol().value());
        Protocol protocol = Protocol.lookup(protocolString);

        return buildAddress(ip, port, protocol);
    }

    private String getHostAddress (Context context){
        String IP = getAppPreference(context, getIpKey(), getDefaultIp());
        String DNS = getAppPreference(context, getDnsKey(), getDefaultIp());
        String addressTypeString = getAppPreference(context, getAddressTypeKey(), getDefaultAddressType().name());
        AddressType addressType = AddressType.lookup(addressTypeString);
        // An address type that is neither DNS nor IP yields "", so getApiUrl then returns "".
        if (addressType == AddressType.DNS) {
            return DNS;
        } else if (addressType == AddressType.IP) {
            return IP;
        } else {
            return "";
        }
    }

    public void updateApiUrl(Context context, String IP, AddressType addressType, String port, Protocol protocol) {
        AppPreferences.saveData(context, getAddressTypeKey(), addressType.name());
        AppPreferences.saveData(context, getPortKey(), port);
        AppPreferences.saveData(context, getProtocolKey(), protocol.value());

        // The host text goes to either the IP key or the DNS key, so the other stored host is
        // kept. Any other address type stores no host at all.
        if (addressType == AddressType.IP) {
            AppPreferences.saveData(context, getIpKey(), IP);
        } else if (addressType == AddressType.DNS) {
            AppPreferences.saveData(context, getDnsKey(), IP);
        }
    }

    public AddressType getAddressType(Context context) {
        String addressTypeString = getProperty(context, getAddressTypeKey(), getDefaultAddressType().name());

        if (addressTypeString != null) {
            return AddressType.lookup(addressTypeString);
        }
        return null;
    }

    /**
     * isUseAsDefault chooses between applying the subclass default and returning only the stored
     * value.
     */
    private String getProperty (Context context, String key, String defaultVal) {
        String PropVal;
        if (isUseAsDefault()){
            PropVal = getPropertiesData(context, key, defaultVal);
        }
        else {
            PropVal = getPropertiesData(context, key);
        }
        return PropVal;
    }

    private String getAppPreference (Context context, String key, String defaultVal) {
        String propertyVal;
        if (isUseAsDefault()){
            propertyVal = AppPreferences.getData(context, key, defaultVal);
        }
        else {
            propertyVal = AppPreferences.getData(context, key);
        }
        return propertyVal;
    }

    private String getPropertiesData (Context context, String key, String defaultVal) {
        String tmpVal = AppPreferences.getData(context, key);
        // An empty stored value counts as unset and is replaced by the default.
        if (tmpVal.isEmpty()) {
            tmpVal = defaultVal;
        }
        return tmpVal;
    }

    private String getPropertiesData (Context context, String key) {
        String tmpVal = AppPreferences.getData(context, key);
        if (tmpVal.isEmpty()) {
            tmpVal = "";
        }
        return tmpVal;
    }

}
