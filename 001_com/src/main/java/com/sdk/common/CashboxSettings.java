/*
 * Holds the cash-register connection configuration as one object tree made of four nested groups:
 * ECR behaviour, serial COM/USB line parameters, Bluetooth pairing options and Ethernet
 * addressing. Each group is a plain mutable bean whose fields carry Gson's @Expose and Android's
 * @Keep, so the whole tree can be turned into JSON and back with its field names kept through code
 * shrinking. The numeric enums map stored integer codes back to constants through their
 * fromIntValue lookups. Only the top-level getEcrSettings validates anything: it checks the ECR
 * group and its two enum choices and logs an error for the first missing one before returning.
 */
package com.sdk.common;

import androidx.annotation.Keep;

import com.torrovik.utils.logger.Logger;
import com.google.gson.annotations.Expose;
import com.sdk.common.cashbox.transport.TCPTransport;

import java.util.Objects;

/**
 * equals, hashCode and toString delegate to the four groups, and any of them may be null, for
 * example after parsing JSON that lacks that key.
 */
public class CashboxSettings {

    /**
     * Read through getEcrSettings, which validates it; the other three groups are handed out
     * unchecked.
     */
    @Expose
    @Keep
    private ECRSettings ecrSettings;
    @Expose
    @Keep
    private ComUsbSettings comUsbSettings;
    @Expose
    @Keep
    private BluetoothSettings bluetoothSettings;
    @Expose
    @Keep
    private EthernetSettings ethernetSettings;

    private final String TAG = TCPTransport.class.getName();

    /*****************************************************************************************************************
     * Child classes
     *****************************************************************************************************************/

    public static class ECRSettings {

        @Expose
        @Keep
        private boolean allowedToStartTransaction;
        @Expose
        @Keep
        private boolean connectingWithHostViaCashier;
        @Expose
        @Keep
        private Protocol cashRegisterProtocol;
        @Expose
        @Keep
        private CommunicationType communicationType;
        @Expose
        @Keep
        private boolean printChequeOnTerminal;

        /**
         * Each constant carries a fixed integer code from 1 to 5 that fromIntValue maps back. The
         * codes, not the ordinals, are the numbers to store, since COM has ordinal 0 but code 1.
         */
        public enum CommunicationType {
            COM(1),
            USB(2),
            BLUETOOTH(3),
            ETHERNET(4),
            INTENT(5);

            private final int value;

            CommunicationType(final int newValue) {
                value = newValue;
            }

            public int getValue() {
                return value;
            }

            /**
             * Linear scan over the five constants. For example, 3 gives BLUETOOTH while 0 or 6
             * give null, so callers must null-check the result.
             */
            public static CommunicationType fromIntValue(int value) {
                for (CommunicationType my : CommunicationType.values()) {
                    if (my.getValue() == value) {
                        return my;
                    }
                }
                return null;
            }
        }

        /**
         * Codes start at 1: ASAP is 1 and PRIVAT is 2.
         */
        public enum Protocol {
            ASAP(1),
            PRIVAT(2);

            private final int value;

            Protocol(final int newValue) {
                value = newValue;
            }

            public int getValue() {
                return value;
            }

            /**
             * Same lookup as CommunicationType: 2 yields PRIVAT, and anything outside 1 to 2
             * yields null.
             */
            public static Protocol fromIntValue(int value) {
                for (Protocol my : Protocol.values()) {
                    if (my.getValue() == value) {
                        return my;
                    }
                }
                return null;
            }
        }

        @Override
        public String toString() {
            return "ECRSettings{" +
                    "allowedToStartTransaction=" + allowedToStartTransaction +
                    ", connectingWithHostViaCashier=" + connectingWithHostViaCashier +
                    ", cashRegisterProtocol=" + cashRegisterProtocol +
                    ", communicationType=" + communicationType +
                    ", printChequeOnTerminal=" + printChequeOnTerminal +
                    '}';
        }

        /**
         * The getClass comparison means a subclass instance never equals an ECRSettings. Enum
         * fields compare by identity, which is exact for enum constants, and hashCode below uses
         * the same five fields, so equal objects hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ECRSettings that = (ECRSettings) o;
            return allowedToStartTransaction == that.allowedToStartTransaction && connectingWithHostViaCashier == that.connectingWithHostViaCashier && cashRegisterProtocol == that.cashRegisterProtocol && communicationType == that.communicationType && printChequeOnTerminal == that.printChequeOnTerminal;
        }

        @Override
        public int hashCode() {
            return Objects.hash(allowedToStartTransaction, connectingWithHostViaCashier, cashRegisterProtocol, communicationType, printChequeOnTerminal);
        }

        public boolean isAllowedToStartTransaction() {
            return allowedToStartTransaction;
        }

        public boolean isConnectingWithHostViaCashier() {
            return connectingWithHostViaCashier;
        }

        public Protocol getCashRegisterProtocol() {
            return cashRegisterProtocol;
        }

        public CommunicationType getCommunicationType() {
            return communicationType;
        }

        public void setAllowedToStartTransaction(boolean allowedToStartTransaction) {
            this.allowedToStartTransaction = allowedToStartTransaction;
        }

        public void setConnectingWithHostViaCashier(boolean connectingWithHostViaCashier) {
            this.connectingWithHostViaCashier = connectingWithHostViaCashier;
        }

        public void setCashRegisterProtocol(Protocol cashRegisterProtocol) {
            this.cashRegisterProtocol = cashRegisterProtocol;
        }

        public void setCommunicationType(CommunicationType communicationType) {
            this.communicationType = communicationType;
        }

        public boolean isPrintChequeOnTerminal() {
            return printChequeOnTerminal;
        }

        public void setPrintChequeOnTerminal(boolean printChequeOnTerminal) {
            this.printChequeOnTerminal = printChequeOnTerminal;
        }
    }

    /**
     * Serial line parameters. baudrate is kept as a String while the port number and data bits are
     * ints, so no numeric check is applied to the rate here.
     */
    public static class ComUsbSettings {

        @Expose
        @Keep
        private int portNumber;
        @Expose
        @Keep
        private String baudrate;
        @Expose
        @Keep
        private int numberOfBits;
        @Expose
        @Keep
        private Parity parity;
        @Expose
        @Keep
        private StopBits stopBits;


        /**
         * Codes start at 0 here, unlike the ECR enums, so NONE is 0, EVEN is 1 and ODD is 2.
         */
        public enum Parity {
            NONE(0),
            EVEN(1),
            ODD(2);

            private final int value;

            Parity(final int newValue) {
                value = newValue;
            }

            public int getValue() {
                return value;
            }

            public static Parity fromIntValue(int value) {
                for (Parity my : Parity.values()) {
                    if (my.getValue() == value) {
                        return my;
                    }
                }
                return null;
            }
        }

        /**
         * Codes are positions, not stop-bit counts: _1 is 0, _2 is 1 and _1_5 is 2. A stored 2
         * therefore means one and a half stop bits, not two.
         */
        public enum StopBits {
            _1(0),
            _2(1),
            _1_5(2);

            private final int value;

            StopBits(final int newValue) {
                value = newValue;
            }

            public int getValue() {
                return value;
            }

            /**
             * fromIntValue(1) yields _2, and any code outside 0 to 2 yields null.
             */
            public static StopBits fromIntValue(int value) {
                for (StopBits my : StopBits.values()) {
                    if (my.getValue() == value) {
                        return my;
                    }
                }
                return null;
            }
        }

        @Override
        public String toString() {
            return "ComUsbSettings{" +
                    "portNumber=" + portNumber +
                    ", baudrate='" + baudrate + '\'' +
                    ", numberOfBits=" + numberOfBits +
                    ", party=" + parity +
                    ", stopBits=" + stopBits +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ComUsbSettings that = (ComUsbSettings) o;
            // baudrate goes through Objects.equals, so two null rates compare equal; the numeric
            // and enum fields compare with ==.
            return portNumber == that.portNumber && numberOfBits == that.numberOfBits && Objects.equals(baudrate, that.baudrate) && parity == that.parity && stopBits == that.stopBits;
        }

        @Override
        public int hashCode() {
            return Objects.hash(portNumber, baudrate, numberOfBits, parity, stopBits);
        }

        public int getPortNumber() {
            return portNumber;
        }

        public String getBaudrate() {
            return baudrate;
        }

        public int getNumberOfBits() {
            return numberOfBits;
        }

        /**
         * This accessor pair uses the name party, but the field it reads and writes is named
         * parity.
         */
        public Parity getParty() {
            return parity;
        }

        public StopBits getStopBits() {
            return stopBits;
        }

        public void setPortNumber(int portNumber) {
            this.portNumber = portNumber;
        }

        public void setBaudrate(String baudrate) {
            this.baudrate = baudrate;
        }

        public void setNumberOfBits(int numberOfBits) {
            this.numberOfBits = numberOfBits;
        }

        public void setParty(Parity party) {
            this.parity = party;
        }

        public void setStopBits(StopBits stopBits) {
            this.stopBits = stopBits;
        }
    }

    /**
     * pinCode is stored independently of requirePinCode; nothing here clears one or checks it
     * against the other.
     */
    public static class BluetoothSettings {

        @Expose
        @Keep
        private String deviceName;
        @Expose
        @Keep
        private boolean requirePinCode;
        @Expose
        @Keep
        private String pinCode;
        @Expose
        @Keep
        private boolean deviceVisibilityIndicator;


        @Override
        public String toString() {
            return "BluetoothSettings{" +
                    "deviceName='" + deviceName + '\'' +
                    ", requirePinCode=" + requirePinCode +
                    ", pinCode='" + pinCode + '\'' +
                    ", deviceVisibilityIndicator=" + deviceVisibilityIndicator +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BluetoothSettings that = (BluetoothSettings) o;
            // Booleans are compared first, then the two strings through null-safe Objects.equals,
            // so two null names or PINs count as equal.
            return requirePinCode == that.requirePinCode && deviceVisibilityIndicator == that.deviceVisibilityIndicator && Objects.equals(deviceName, that.deviceName) && Objects.equals(pinCode, that.pinCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceName, requirePinCode, pinCode, deviceVisibilityIndicator);
        }

        public String getDeviceName() {
            return deviceName;
        }

        public boolean isRequirePinCode() {
            return requirePinCode;
        }

        public String getPinCode() {
            return pinCode;
        }

        public boolean isDeviceVisibilityIndicator() {
            return deviceVisibilityIndicator;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setRequirePinCode(boolean requirePinCode) {
            this.requirePinCode = requirePinCode;
        }

        public void setPinCode(String pinCode) {
            this.pinCode = pinCode;
        }

        public void setDeviceVisibilityIndicator(boolean deviceVisibilityIndicator) {
            this.deviceVisibilityIndicator = deviceVisibilityIndicator;
        }
    }

    /**
     * Every address, port and timeout value is a String, stored as given with no parsing or format
     * check. useDHCP and the static address fields sit side by side, and setting one does not
     * change the other.
     */
    public static class EthernetSettings {

        @Expose
        @Keep
        private boolean connectingInitiatorIsCashier;
        @Expose
        @Keep
        private boolean equalsNetworkInterface;
        @Expose
        @Keep
        private boolean useDHCP;
        @Expose
        @Keep
        private String terminalIp;
        @Expose
        @Keep
        private String subnetMask;
        @Expose
        @Keep
        private String defaultGateway;
        @Expose
        @Keep
        private String mainDNS;
        @Expose
        @Keep
        private String secondDNS;
        @Expose
        @Keep
        private String cashierIp;
        @Expose
        @Keep
        private String tcpIpPort;
        @Expose
        @Keep
        private String timeout;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            EthernetSettings that = (EthernetSettings) o;
            // Compares all eleven fields, and hashCode below hashes the same eleven, so equal
            // objects always produce equal hashes.
            return connectingInitiatorIsCashier == that.connectingInitiatorIsCashier
                    && equalsNetworkInterface == that.equalsNetworkInterface
                    && useDHCP == that.useDHCP
                    && Objects.equals(terminalIp, that.terminalIp)
                    && Objects.equals(subnetMask, that.subnetMask)
                    && Objects.equals(defaultGateway, that.defaultGateway)
                    && Objects.equals(mainDNS, that.mainDNS)
                    && Objects.equals(secondDNS, that.secondDNS)
                    && Objects.equals(cashierIp, that.cashierIp)
                    && Objects.equals(tcpIpPort, that.tcpIpPort)
                    && Objects.equals(timeout, that.timeout);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    connectingInitiatorIsCashier,
                    equalsNetworkInterface,
                    useDHCP,
                    terminalIp,
                    subnetMask,
                    defaultGateway,
                    mainDNS,
                    secondDNS,
                    cashierIp,
                    tcpIpPort,
                    timeout
            );
        }

        @Override
        public String toString() {
            return "EthernetSettings{" +
                    "connectingInitiatorIsCashier=" + connectingInitiatorIsCashier +
                    ", equalsNetworkInterface=" + equalsNetworkInterface +
                    ", useDHCP=" + useDHCP +
                    ", terminalIp='" + terminalIp + '\'' +
                    ", subnetMask='" + subnetMask + '\'' +
                    ", defaultGateway='" + defaultGateway + '\'' +
                    ", mainDNS='" + mainDNS + '\'' +
                    ", secondDNS='" + secondDNS + '\'' +
                    ", cashierIp='" + cashierIp + '\'' +
                    ", tcpIpPort='" + tcpIpPort + '\'' +
                    ", timeout='" + timeout + '\'' +
                    '}';
        }

        public boolean isConnectingInitiatorIsCashier() {
            return connectingInitiatorIsCashier;
        }

        public boolean isEqualsNetworkInterface() {
            return equalsNetworkInterface;
        }

        public boolean isUseDHCP() {
            return useDHCP;
        }

        public String getTerminalIp() {
            return terminalIp;
        }

        public String getSubnetMask() {
            return subnetMask;
        }

        public String getDefaultGateway() {
            return defaultGateway;
        }

        public String getMainDNS() {
            return mainDNS;
        }

        public String getSecondDNS() {
            return secondDNS;
        }

        public String getCashierIp() {
            return cashierIp;
        }

        /**
         * Returned as the raw String, so callers converting it to a number must handle null or
         * non-numeric text; getTimeout behaves the same way.
         */
        public String getTcpIpPort() {
            return tcpIpPort;
        }

        public String getTimeout() {
            return timeout;
        }

        public void setConnectingInitiatorIsCashier(boolean connectingInitiatorIsCashier) {
            this.connectingInitiatorIsCashier = connectingInitiatorIsCashier;
        }

        public void setEqualsNetworkInterface(boolean equalsNetworkInterface) {
            this.equalsNetworkInterface = equalsNetworkInterface;
        }

        public void setUseDHCP(boolean useDHCP) {
            this.useDHCP = useDHCP;
        }

        public void setTerminalIp(String terminalIp) {
            this.terminalIp = terminalIp;
        }

        public void setSubnetMask(String subnetMask) {
            this.subnetMask = subnetMask;
        }

        public void setDefaultGateway(String defaultGateway) {
            this.defaultGateway = defaultGateway;
        }

        public void setMainDNS(String mainDNS) {
            this.mainDNS = mainDNS;
        }

        public void setSecondDNS(String secondDNS) {
            this.secondDNS = secondDNS;
        }

        public void setCashierIp(String cashierIp) {
            this.cashierIp = cashierIp;
        }

        public void setTcpIpPort(String tcpIpPort) {
            this.tcpIpPort = tcpIpPort;
        }

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }
    }

    /*****************************************************************************************************************
     * Object methods, getters and setters
     *****************************************************************************************************************/

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CashboxSettings that = (CashboxSettings) o;
        // Null-safe per group: two settings objects missing the same groups compare equal, and
        // each group that is present defers to its own equals.
        return Objects.equals(ecrSettings, that.ecrSettings)
                && Objects.equals(comUsbSettings, that.comUsbSettings)
                && Objects.equals(bluetoothSettings, that.bluetoothSettings)
                && Objects.equals(ethernetSettings, that.ethernetSettings);
    }

    @Override
    public int hashCode() {
        // Objects.hash counts a null group as 0, which matches the null-safe comparison in equals.
        return Objects.hash(ecrSettings, comUsbSettings, bluetoothSettings, ethernetSettings);
    }

    @Override
    public String toString() {
        return "CashboxSettings{" +
                "ecrSettings=" + ecrSettings +
                ", comUsbSettings=" + comUsbSettings +
                ", bluetoothSettings=" + bluetoothSettings +
                ", ethernetSettings=" + ethernetSettings +
                '}';
    }

    /**
     * The checks run in order and stop at the first gap. A null group is logged and nothing else
     * is checked, and a null communication type skips the protocol check. For example, if the
     * group is set but both enums are null, only the communication-type error is logged. The field
     * is returned in every case, so the result can still be null.
     */
    public ECRSettings getEcrSettings() {
        if (ecrSettings == null) {
            Logger.instance().e(TAG, "EcrSettings is null. Transport isn't created.");
        } else {
            if (ecrSettings.getCommunicationType() == null) {
                Logger.instance().e(TAG, "ecrSettings.getCommunicationType() is null. Transport isn't created.");
            } else {
                if (ecrSettings.getCashRegisterProtocol() == null) {
                    Logger.instance().e(TAG, "ecrSettings.getCashRegisterProtocol() is null. Transport isn't created.");
                }
            }
        }

        return ecrSettings;
    }

    /**
     * Returned without any check and may be null, as may the Bluetooth and Ethernet groups below.
     */
    public ComUsbSettings getComUsbSettings() {
        return comUsbSettings;
    }

    public BluetoothSettings getBluetoothSettings() {
        return bluetoothSettings;
    }

    public EthernetSettings getEthernetSettings() {
        return ethernetSettings;
    }

    /**
     * Nothing is validated on set; the only checks run when getEcrSettings is read.
     */
    public void setEcrSettings(ECRSettings ecrSettings) {
        this.ecrSettings = ecrSettings;
    }

    public void setComUsbSettings(ComUsbSettings comUsbSettings) {
        this.comUsbSettings = comUsbSettings;
    }

    public void setBluetoothSettings(BluetoothSettings bluetoothSettings) {
        this.bluetoothSettings = bluetoothSettings;
    }

    public void setEthernetSettings(EthernetSettings ethernetSettings) {
        this.ethernetSettings = ethernetSettings;
    }
}
