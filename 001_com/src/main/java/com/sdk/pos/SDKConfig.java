/*
 * Plain settings holder that `PaymentLogic` reads in `init` and in its service reload methods: the
 * command server address, the certification authority address, the launcher flag and the
 * `Application` details. `Address` values are set once through their constructors, while
 * `Application` uses setters that return itself so calls can be chained.
 */
package com.sdk.pos;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;

public class SDKConfig {

    /**
     * May be null; `reloadCommandSteamService` then uses only values from the stored host file, or
     * nulls.
     */
    private Address ariaAddress;
    /**
     * Must be set before `init`, because `reloadCAService` calls its getters with no null check.
     */
    private Address caAddress;
    private String packageName;
    private boolean isLauncher;
    private Application application;
    /**
     * The default is read from `ASAPConfig` when the object is built; later changes there do not
     * reach this instance.
     */
    private long requestTimeout = ASAPConfig.getRequestTimeout();

    public Address getAriaAddress() {
        return ariaAddress;
    }

    public void setAriaAddress(Address ariaAddress) {
        this.ariaAddress = ariaAddress;
    }

    public Address getCaAddress() {
        return caAddress;
    }

    public void setCaAddress(Address caAddress) {
        this.caAddress = caAddress;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isLauncher() {
        return isLauncher;
    }

    public void setLauncher(boolean launcher) {
        isLauncher = launcher;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /**
     * Host and port are fixed at construction; protocol and type keep their defaults unless a
     * constructor that takes them is used.
     */
    public static class Address {
        private final String host;
        private final String port;
        private Protocol protocol = Protocol.HTTP;
        private AddressType type = AddressType.DNS;

        public Address(String host, String port) {
            this.host = host;
            this.port = port;
        }

        public Address(String host, String port, AddressType type) {
            this(host, port);
            this.type = type;
        }

        public Address(String host, String port, Protocol protocol) {
            this(host, port);
            this.protocol = protocol;
        }

        public Address(String host, String port, Protocol protocol, AddressType type) {
            this(host, port);
            this.protocol = protocol;
            this.type = type;
        }

        /**
         * Package-private getters, so only code in `com.sdk.pos` can read an address.
         */
        String getHost() {
            return host;
        }

        String getPort() {
            return port;
        }

        Protocol getProtocol() {
            return protocol;
        }

        AddressType getType() {
            return type;
        }
    }

    /**
     * Package-private, so only code in `com.sdk.pos` can build or read it.
     */
    static class Application {
        private String id;
        private String flavor;
        private Class activityClass;
        private String flagStartService;
        private String finishActivityAction;
        private String version;
        /**
         * Compared with `Device.TAP2PHONE` in `init` to switch tap-to-phone mode on or off.
         */
        private Device device;

        public String getId() {
            return id;
        }

        /**
         * Each setter returns this instance, so a whole `Application` can be configured in one
         * chained expression.
         */
        public Application setId(String id) {
            this.id = id;
            return this;
        }

        public String getFlavor() {
            return flavor;
        }

        public Application setFlavor(String flavor) {
            this.flavor = flavor;
            return this;
        }

        public Class getActivityClass() {
            return activityClass;
        }

        public Application setActivityClass(Class activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public String getFlagStartService() {
            return flagStartService;
        }

        public Application setFlagStartService(String flagStartService) {
            this.flagStartService = flagStartService;
            return this;
        }

        public String getFinishActivityAction() {
            return finishActivityAction;
        }

        public Application setFinishActivityAction(String finishActivityAction) {
            this.finishActivityAction = finishActivityAction;
            return this;
        }

        public String getVersion() {
            return version;
        }

        public Application setVersion(String version) {
            this.version = version;
            return this;
        }

        public Device getDevice() {
            return device;
        }

        public Application setDevice(Device device) {
            this.device = device;
            return this;
        }
    }
}
