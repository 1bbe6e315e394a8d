/*
 * Singleton CA client that supplies the host settings the base class needs, read from and written
 * to app preferences, and forwards each request method to its parent unchanged. Address type, port
 * and protocol fall back to defaults when no preference is saved. getApiUrl assembles the URL from
 * the stored address, port and protocol, and switches to the default host, port and protocol
 * whenever the chosen address is empty. updateApiUrl is the write side, saving type, port and
 * protocol and storing the address under the IP or DNS key picked by the type.
 */
package com.torrovik.cardterminal.service;

import android.content.Context;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.AppConstants;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.T2PRemoteConfig;
import com.sdk.common.utils.database.preferences.AppPreferences;

public class T2PCertificationAuthorityService extends CAT2PRemoteServiceImpl {
    /**
     * Monitor guarding the first creation in getInstance.
     */
    private static final Object lock = new Object();

    /**
     * volatile so that under double-checked locking a thread seeing a non-null value also sees a
     * fully constructed object.
     */
    private static volatile T2PCertificationAuthorityService ourInstance;

    public static T2PCertificationAuthorityService getInstance() {
        // One volatile read into a local keeps the fast path to a single read.
        T2PCertificationAuthorityService localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                // Re-read under the lock because another thread may have created the instance
                // between the first check and taking the lock.
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new T2PCertificationAuthorityService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Pure delegation; the key-file and curl-code steps of init and hello all run in the parent.
     */
    @Override
    public CAT2PResponseMessage init(CAInitRequestMessage initRequestMessage) throws NotInitializedException, NetworkException {
        return super.init(initRequestMessage);
    }

    @Override
    public CAT2PResponseMessage hello(CAInitRequestMessage initRequestMessage) throws NotInitializedException, NetworkException {
        return super.hello(initRequestMessage);
    }

    @Override
    public CAT2PResponseMessage getCerts(CAT2PCertRequestMessage certRequestMessage) throws NotInitializedException, NetworkException {
        return super.getCerts(certRequestMessage);
    }

    @Override
    public CAT2PResponseMessage check(CAT2PCertRequestMessage certRequestMessage) throws NotInitializedException, NetworkException {
        return super.check(certRequestMessage);
    }

    @Override
    protected String getPropertiesData(Context context, String key, String altData) {
        String data = AppPreferences.getData(context, key);
        if (data.isEmpty())
            return altData;
        else
            return data;
    }

    @Override
    protected String getPropertiesData(Context context, String key) {
        String data = AppPreferences.getData(context, key);
        if (data.isEmpty())
            return "";
        else
            return data;
    }

    @Override
    public String getIP(Context context) {
        // Falls back to the default host when no IP is saved.
        return getPropertiesData(context, AppConstants.KEY_CA_PREF_IP, "ca.host.example");
    }

    @Override
    public String getDNS(Context context) {
        // No fallback: an unset DNS key yields "".
        return getPropertiesData(context, AppConstants.KEY_CA_PREF_DNS);
    }

    @Override
    public AddressType getAddressType(Context context) {
        // The default is the name of T2PRemoteConfig.DEFAULT_ADDRESS_TYPE, and AddressType.lookup
        // turns the stored name back into a value.
        String data = getPropertiesData(context, AppConstants.KEY_CA_PREF_ADDRESS_TYPE, T2PRemoteConfig.DEFAULT_ADDRESS_TYPE.name());
        if (data != null) {
            return AddressType.lookup(data);
        }
        return null;
    }

    @Override
    public String getPort(Context context) {
        // Default port "7777", the same value getApiUrl falls back to.
        return getPropertiesData(context, AppConstants.KEY_CA_PREF_PORT, "7777");
    }

    @Override
    public Protocol getProtocol(Context context) {
        String data = getPropertiesData(context, AppConstants.KEY_CA_PREF_PROTOCOL, T2PRemoteConfig.DEFAULT_PROTOCOL.value());
        if (data != null) {
            return Protocol.lookup(data);
        }
        return null;
    }

    @Override
    protected void updateApiUrl(Context context, String address, AddressType adressType, String port, Protocol protocol) {
        // adressType and protocol are dereferenced here, so neither may be null; type, port and
        // protocol are saved for every type.
        AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_ADDRESS_TYPE, adressType.name());
        AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_PORT, port);
        AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_PROTOCOL, protocol.value());

        // For a type other than IP or DNS no address is saved, so getHostAddress returns "" and
        // getApiUrl uses the defaults.
        if(adressType == AddressType.IP) {
            AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_IP, address);
        } else if(adressType == AddressType.DNS) {
            AppPreferences.saveData(context, AppConstants.KEY_CA_PREF_DNS,address);
        }
    }

    @Override
    protected Gson getGson() {
        // Unlike the per-call Gson in the parent's request methods, this one skips fields without
        // @Expose; every field of CAT2PResponseMessage carries it.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    @Override
    protected Destination destination() {
        return Destination.CA;
    }

    private String getHostAddress(Context context) {
        String addressIp = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_IP);
        String addressDNS = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_DNS);
        String addressTypeStr = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_ADDRESS_TYPE);
        AddressType adressType = AddressType.lookup(addressTypeStr);
        // A null from lookup (for an unknown or missing type) selects the default address type.
        if (adressType == null) {
            adressType = T2PRemoteConfig.DEFAULT_ADDRESS_TYPE;
        }

        String address = "";
        if (adressType == AddressType.DNS)
            address = addressDNS;
        else if (adressType == AddressType.IP)
            address = addressIp;
        return address;
    }

    @Override
    public String getApiUrl(Context context) {
        String address = getHostAddress(context);
        String portData = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_PORT);
        String protocolData = AppPreferences.getData(context, AppConstants.KEY_CA_PREF_PROTOCOL);
        Protocol protocolType = Protocol.lookup(protocolData);

        // Only the address is checked: a saved address with an empty port or unknown protocol goes
        // to buildAddress as is, while an empty address discards any saved port and protocol.
        if (address.isEmpty()) {
            return buildAddress("ca.host.example", "7777", T2PRemoteConfig.DEFAULT_PROTOCOL);
        }
        return buildAddress(address, portData, protocolType);
    }

    private T2PCertificationAuthorityService() {
        // Passes the Retrofit interface as the options argument.
        super(T2PCertificationAuthorityApi.class);
        // Replaces the inherited connect and read timeouts with 60, in the unit the base class
        // uses, after the parent constructor has run.
        CONNECT_TIMEOUT = 60L;
        READ_TIMEOUT = 60L;
    }
}
