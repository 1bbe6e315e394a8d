package com.torrovik.common;

import android.content.Context;

import com.torrovik.common.exceptions.IncorrectAddressException;
import com.google.gson.Gson;

/**
 * This class provides basic methods for remote service connection
 */
public abstract class T2PRemoteService {
    /**
     * Tagged with the runtime subclass's name; anonymous and local subclasses have no canonical
     * name and get null.
     */
    protected final String TAG = this.getClass().getCanonicalName();

    /**
     * Not final, and 0 until a subclass assigns them.
     */
    protected long CONNECT_TIMEOUT;
    protected long READ_TIMEOUT;

    protected boolean initialized = false;
    protected final Object serviceLock = new Object();

    /**
     * Initialize service params
     */
    protected abstract void internalInit(Context context) throws IncorrectAddressException;

    /**
     * Shutdown service
     */
    protected abstract void stop();

    /**
     * Get gson instance
     *
     * @return gson instance
     */
    protected abstract Gson getGson();

    /**
     * Update service connection parameters
     *
     * @param context     - android context
     * @param connectAddress - domain name or ip address
     * @param addressType - define type inside addressLine string (network address or dns
     * @param port        - host port
     * @param protocol    - type of protocol (http, https)
     */
    protected abstract void updateApiUrl(Context context, String connectAddress, AddressType addressType,
                                         String port, Protocol protocol);

    /**
     * Get current service IP value
     *
     * @param context - application context
     * @return current service ip
     */
    public abstract String getIP(Context context);

    /**
     * Get current service DNS address
     *
     * @param context - application context
     * @return current service address
     */
    public abstract String getDNS(Context context);

    /**
     * Get current service connection address type (IP or DNS)
     *
     * @param context - application context
     * @return current service address type
     */
    public abstract AddressType getAddressType(Context context);

    /**
     * Get current service connection port
     *
     * @param context - application context
     * @return current service connection port
     */
    public abstract String getPort(Context context);

    /**
     * Get current service connection protocol
     *
     * @param context - application context
     * @return current service connection protocol
     */
    public abstract Protocol getProtocol(Context context);

    /**
     * Get current service url
     *
     * @param context - application context
     * @return current service url
     */
    public abstract String getApiUrl(Context context);

    /**
     * Get string data from properties
     *
     * @param context - application context
     * @param key     - specific key of config param
     * @param defVal  - default value
     * @return property value
     */
    protected abstract String getPropertiesData(Context context, String key, String defVal);

    /**
     * Get string data from properties
     *
     * @param context - application context
     * @param key     - specific key of config param
     * @return property value
     */
    protected abstract String getPropertiesData(Context context, String key);

    /**
     * Initialize provider parameters
     *
     * @param context - application context
     */
    public void init(Context context) throws IncorrectAddressException {
        // initialized is set only after internalInit returns, so an init that throws leaves the
        // flag false and the next call retries. Concurrent callers wait on serviceLock and
        // initialize once.
        synchronized (serviceLock) {
            if (!initialized) {
                internalInit(context);
                initialized = true;
            }
        }
    }

    /**
     * Reload internal api with new config parameters
     *
     * @param context      - application context
     * @param connectAddress  - current connection domain name of server
     * @param addressType  - current connection address type or DNS or IP  address
     * @param port         - current connection port
     * @param protocol     - current connection protocol
     */
    public void reload(Context context, String connectAddress, AddressType addressType, String port,
                       Protocol protocol) throws IncorrectAddressException {
        // The running service is stopped before the URL changes, and is then re-initialized with
        // the new parameters. The initialized flag is not touched here. If internalInit throws,
        // the service stays stopped while the flag keeps its previous value.
        synchronized (serviceLock) {
            stop();
            updateApiUrl(context, connectAddress, addressType, port, protocol);
            internalInit(context);
        }
    }

    public interface Canceller {
        /**
         * Define method for the cancelled operation
         */
        boolean cancelled();
    }

    /**
     * Build address by given params
     *
     * @param addressValue - domain name or ip address
     * @param port         - host port
     * @param protocol     - type of protocol (http, https)
     * @return builder full address
     */
    public static String buildAddress(String addressValue, String port, Protocol protocol) {
        // A missing address or protocol yields "" rather than a partial URL; the port is optional.
        if (addressValue == null || addressValue.isEmpty() || protocol == null) {
            return "";
        }

        if (port == null || port.isEmpty()) {
            return String.format("%1$s://%2$s", protocol.value(), addressValue);
        }

        return String.format("%1$s://%2$s:%3$s", protocol.value(), addressValue, port);
    }
}
