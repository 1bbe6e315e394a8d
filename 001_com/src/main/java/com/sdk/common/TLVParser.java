/*
 * Reads terminal configuration stored as BER-TLV in two files and turns it into objects.
 * saveMainTlvToPreferences loads MAIN.TLV from the conffiles directory and looks for the ECR,
 * COM/USB, Bluetooth and Ethernet container tags. It hands each container it finds to a private
 * get…Settings helper, which copies the known child tags into one CashboxSettings section, and
 * then stores the result through CashboxSettingsPreferences. getCurrencyFromTLV parses CURR.TLV
 * into Currency objects and returns the first one whose code matches the request. The nested enums
 * hold the byte values of every settings tag the helpers look up, and the class keeps no state
 * between calls.
 */
package com.sdk.common;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.utils.HexUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.sdk.common.entities.Currency;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLVParser {

    private static final String TAG = TLVParser.class.getCanonicalName();

    /**
     * MAIN.TLV under this directory is the only input saveMainTlvToPreferences reads; the currency
     * file is named separately in getCurrencyTlv.
     */
    private static final String FILE_NAME = "MAIN.TLV";
    private static final String DIR_NAME = "conffiles";

    /**
     * Loads MAIN.TLV and persists whatever settings sections it contains. A null file, or a
     * failure opening or sizing it, leaves bytes null and returns before anything is saved. Any
     * exception while parsing or building the settings is logged and skips the call to
     * saveCashboxSettings.
     */
    public static void saveMainTlvToPreferences(Context context) {
        byte[] bytes = null;
        File file = FilesUtils.getFile(context, DIR_NAME, FILE_NAME);
        try {
            if (file != null) {

                try (InputStream is = new FileInputStream(file)) {
                    // available() is taken as the file length, and the whole file goes into one
                    // buffer with a single read call.
                    int size = is.available();
                    bytes = new byte[size];
                    is.read(bytes);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bytes == null) return;

        try {
            BerTlvParser berTlvParser = new BerTlvParser();
            // Parses the entire buffer as a sequence of top-level BER-TLV objects.
            BerTlvs tlVs = berTlvParser.parse(bytes, 0, bytes.length);

            // The code treats a null from find as an absent tag, so every section is optional. The
            // print-cheque flag is searched in the whole parse result rather than inside the ECR
            // container, but it is applied only when the ECR container exists.
            BerTlv ecr = tlVs.find(new BerTag(ECRTags.ECR_SETTINGS.getValue()));
            BerTlv comUsb = tlVs.find(new BerTag(ComUsbTags.COM_USB_SETTINGS.getValue()));
            BerTlv bluetooth = tlVs.find(new BerTag(BluetoothTags.BLUETOOTH_SETTINGS.getValue()));
            BerTlv ethernet = tlVs.find(new BerTag(EthernetTags.ETHERNET_SETTINGS.getValue()));
            BerTlv printChequeOnTerminal = tlVs.find(new BerTag(ECRTags.PRINT_CHEQUE_ON_TERMINAL.getValue()));

            // Sections whose container is missing are never set on this object before it is saved.
            CashboxSettings cashboxSettings = new CashboxSettings();
            if (ecr != null) {
                cashboxSettings.setEcrSettings(getEcrSettings(ecr, printChequeOnTerminal));
            }

            if (comUsb != null) {
                cashboxSettings.setComUsbSettings(getComUsbSettings(comUsb));
            }

            if (bluetooth != null) {
                cashboxSettings.setBluetoothSettings(getBluetoothSettings(bluetooth));
            }

            if (ethernet != null) {
                cashboxSettings.setEthernetSettings(getEthernetSettings(ethernet));
            }

            CashboxSettingsPreferences.saveCashboxSettings(cashboxSettings, context);

        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the currency for the given code from CURR.TLV. It returns a new empty Currency when
     * the parse yields null or no entry matches. Each constructed top-level TLV becomes one
     * currency, and primitive top-level items are ignored.
     */
    public static Currency getCurrencyFromTLV(Context context, String currencyCode) {
        BerTlvs berTlvs = getCurrencyTlv(context);
        if (berTlvs == null) {
            return new Currency();
        }
        ArrayList<Currency> currencies = new ArrayList<>();

        // Child tags are compared as hex strings built from the tag bytes, so these constants only
        // match if HexUtils.bytesToHexString produces the same letters and case.
        String currencyCodeTag = "5F2A"; // Currency code
        String currencyTitleTag = "DF05"; // Currency title
        String currencyExponentTag = "5F36";

        List<BerTlv> list = berTlvs.getList();
        Currency currency;

        for (int i = 0; i < list.size(); i++) {
            BerTlv item = list.get(i); //Currency
            if (item.isConstructed()) {
                currency = new Currency();
                // Unknown child tags are ignored, and a repeated known tag overwrites the value
                // read earlier.
                for (int k = 0; k < item.getValues().size(); k++) {
                    BerTlv currencyItem = item.getValues().get(k);
                    String tag = HexUtils.bytesToHexString(currencyItem.getTag().bytes);
                    if (tag.equals(currencyCodeTag)) {
                        currency.setCode(currencyItem.getHexValue());
                    } else if (tag.equals(currencyTitleTag)) {
                        // Title bytes are decoded with the CP866 code page.
                        currency.setTitle(currencyItem.getTextValue(Charset.forName("CP866")));
                    } else if (tag.equals(currencyExponentTag)) {
                        // The exponent's hex digits are parsed as a decimal number. For example,
                        // byte 0x02 gives "02" and then 2, and 0x10 gives 10. A byte such as 0x0A
                        // throws NumberFormatException, which is not caught in this method.
                        currency.setExponent(Integer.parseInt(currencyItem.getHexValue()));
                    }
                }
                // A currency is added even when none of the three tags were present in it.
                currencies.add(currency);
            }
        }

        for (Currency currencyItem : currencies) {
            // Entries without a code can never be returned, not even for an empty request.
            if (currencyItem.getCode() != null) {
                // Match on the hex code ignoring leading zeros, first in file order wins, e.g.
                // "643" matches "0643"; an empty code takes the first currency in the file.
                if (currencyCode.isEmpty() || stripLeadingZeros(currencyItem.getCode()).equalsIgnoreCase(stripLeadingZeros(currencyCode))) {
                    return currencyItem;
                }
            }
        }
        return new Currency();
    }

    private static String stripLeadingZeros(String code) {
        // Removes only the leading run of zeros. For example, "0643" becomes "643" and "000"
        // becomes "", so all-zero codes match each other.
        return code.replaceFirst("^0+", "");
    }

    /**
     * Reads CURR.TLV through FilesUtils and parses the whole file. Unlike MAIN.TLV, no directory
     * name is passed here.
     */
    private static BerTlvs getCurrencyTlv(Context context) {
        BerTlvParser berTlvParser = new BerTlvParser();
        byte[] tlvBytes = FilesUtils.readBytesFromFile(context, "CURR.TLV");
        return berTlvParser.parse(tlvBytes);
    }

    /**
     * Builds Ethernet settings from the children of the given container, setting each field only
     * when its tag is present. Flags are true for any nonzero integer value, and addresses are
     * taken as text. Port and timeout are kept as the hex digits of their value bytes, so bytes
     * 0x00 0x30 give "0030".
     */
    private static CashboxSettings.EthernetSettings getEthernetSettings(BerTlv berTlv) {
        CashboxSettings.EthernetSettings ethernetSettings = new CashboxSettings.EthernetSettings();

        BerTlv whoIsInitiatorOfConnection = berTlv.find(new BerTag(EthernetTags.WHO_IS_INITIATOR_OF_CONNECTION.getValue()));
        BerTlv equalsNetworkInterface = berTlv.find(new BerTag(EthernetTags.EQUALS_NETWORK_INTERFACE.getValue()));
        BerTlv useDHSP = berTlv.find(new BerTag(EthernetTags.USE_DHCP.getValue()));
        BerTlv terminalIp = berTlv.find(new BerTag(EthernetTags.TERMINAL_IP.getValue()));
        BerTlv subnetMask = berTlv.find(new BerTag(EthernetTags.SUBNET_MASK.getValue()));
        BerTlv defaultGateway = berTlv.find(new BerTag(EthernetTags.DEFAULT_GATEWAY.getValue()));
        BerTlv mainDNS = berTlv.find(new BerTag(EthernetTags.MAIN_DNS.getValue()));
        BerTlv secondDNS = berTlv.find(new BerTag(EthernetTags.SECOND_DNS.getValue()));
        BerTlv ipAddressOfCashRegister = berTlv.find(new BerTag(EthernetTags.IP_ADDRESS_OF_CASH_REGISTER.getValue()));
        BerTlv tcpIpPort = berTlv.find(new BerTag(EthernetTags.TCP_IP_PORT.getValue()));
        BerTlv timeout = berTlv.find(new BerTag(EthernetTags.TIMEOUT.getValue()));

        if (whoIsInitiatorOfConnection != null) {
            ethernetSettings.setConnectingInitiatorIsCashier(whoIsInitiatorOfConnection.getIntValue() != 0);
        }

        if (equalsNetworkInterface != null) {
            ethernetSettings.setEqualsNetworkInterface(equalsNetworkInterface.getIntValue() != 0);
        }

        if (useDHSP != null) {
            ethernetSettings.setUseDHCP(useDHSP.getIntValue() != 0);
        }

        if (terminalIp != null) {
            // getTextValue turns the value bytes into a string, so the file must hold addresses as
            // characters rather than raw address bytes.
            ethernetSettings.setTerminalIp(terminalIp.getTextValue());
        }

        if (subnetMask != null) {
            ethernetSettings.setSubnetMask(subnetMask.getTextValue());
        }

        if (defaultGateway != null) {
            ethernetSettings.setDefaultGateway(defaultGateway.getTextValue());
        }

        if (mainDNS != null) {
            ethernetSettings.setMainDNS(mainDNS.getTextValue());
        }

        if (secondDNS != null) {
            ethernetSettings.setSecondDNS(secondDNS.getTextValue());
        }

        if (ipAddressOfCashRegister != null) {
            ethernetSettings.setCashierIp(ipAddressOfCashRegister.getTextValue());
        }

        if (tcpIpPort != null) {
            ethernetSettings.setTcpIpPort(tcpIpPort.getHexValue());
        }

        if (timeout != null) {
            ethernetSettings.setTimeout(timeout.getHexValue());
        }

        return ethernetSettings;
    }

    /**
     * Reads the device name and PIN code as text and the two flags as nonzero integers. A missing
     * tag leaves the matching field unset.
     */
    private static CashboxSettings.BluetoothSettings getBluetoothSettings(BerTlv berTlv) {
        CashboxSettings.BluetoothSettings bluetoothSettings = new CashboxSettings.BluetoothSettings();

        BerTlv deviceName = berTlv.find(new BerTag(BluetoothTags.DEVICE_NAME.getValue()));
        BerTlv requirePinCode = berTlv.find(new BerTag(BluetoothTags.REQUIRE_PIN_COD.getValue()));
        BerTlv pinCode = berTlv.find(new BerTag(BluetoothTags.PIN_CODE.getValue()));
        BerTlv deviceVisibilityIndicator = berTlv.find(new BerTag(BluetoothTags.DEVICE_VISIBILITY_INDICATOR.getValue()));

        if (deviceName != null) {
            bluetoothSettings.setDeviceName(deviceName.getTextValue());
        }

        if (requirePinCode != null) {
            bluetoothSettings.setRequirePinCode(requirePinCode.getIntValue() != 0);
        }

        if (pinCode != null) {
            bluetoothSettings.setPinCode(pinCode.getTextValue());
        }

        if (deviceVisibilityIndicator != null) {
            bluetoothSettings.setDeviceVisibilityIndicator(deviceVisibilityIndicator.getIntValue() != 0);
        }

        return bluetoothSettings;
    }

    /**
     * Port number and number of bits are stored as integers, and baudrate as the hex digits of its
     * bytes. Parity and stop bits are mapped through their enums' fromIntValue methods.
     */
    private static CashboxSettings.ComUsbSettings getComUsbSettings(BerTlv berTlv) {
        CashboxSettings.ComUsbSettings comUsbSettings = new CashboxSettings.ComUsbSettings();

        BerTlv portNumberOnTerminal = berTlv.find(new BerTag(ComUsbTags.PORT_NUMBER_ON_TERMINAL.getValue()));
        BerTlv baudrate = berTlv.find(new BerTag(ComUsbTags.BAUDRATE.getValue()));
        BerTlv numberOfBits = berTlv.find(new BerTag(ComUsbTags.NUMBER_OF_BITS.getValue()));
        BerTlv party = berTlv.find(new BerTag(ComUsbTags.PARTY.getValue()));
        BerTlv stopBits = berTlv.find(new BerTag(ComUsbTags.STOP_BITS.getValue()));

        if (portNumberOnTerminal != null) {
            comUsbSettings.setPortNumber(portNumberOnTerminal.getIntValue());
        }

        if (baudrate != null) {
            comUsbSettings.setBaudrate(baudrate.getHexValue());
        }

        if (numberOfBits != null) {
            comUsbSettings.setNumberOfBits(numberOfBits.getIntValue());
        }

        if (party != null) {
            comUsbSettings.setParty(CashboxSettings.ComUsbSettings.Parity.fromIntValue(party.getIntValue()));
        }

        if (stopBits != null) {
            comUsbSettings.setStopBits(CashboxSettings.ComUsbSettings.StopBits.fromIntValue(stopBits.getIntValue()));
        }

        return comUsbSettings;
    }

    /**
     * Reads the four ECR child tags from the container. printChequeOnTerminal is passed in
     * separately because the caller finds it outside this container.
     */
    private static CashboxSettings.ECRSettings getEcrSettings(BerTlv berTlv, BerTlv printChequeOnTerminal) {

        CashboxSettings.ECRSettings ecrSettings = new CashboxSettings.ECRSettings();

        BerTlv allowedToStartTransaction = berTlv.find(new BerTag(ECRTags.ALLOWED_TO_START_TRANSACTION.getValue()));
        BerTlv methodOfConnecting = berTlv.find(new BerTag(ECRTags.METHOD_OF_CONNECTING.getValue()));
        BerTlv cashRegisterProtocol = berTlv.find(new BerTag(ECRTags.CASH_REGISTER_PROTOCOL.getValue()));
        BerTlv communicationType = berTlv.find(new BerTag(ECRTags.COMMUNICATION_TYPE.getValue()));

        if (allowedToStartTransaction != null) {
            ecrSettings.setAllowedToStartTransaction(allowedToStartTransaction.getIntValue() != 0);
        }

        if (methodOfConnecting != null) {
            ecrSettings.setConnectingWithHostViaCashier(methodOfConnecting.getIntValue() != 0);
        }

        if (cashRegisterProtocol != null) {
            ecrSettings.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.fromIntValue(cashRegisterProtocol.getIntValue()));
        }

        if (communicationType != null) {
            ecrSettings.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.fromIntValue(communicationType.getIntValue()));
        }

        if (printChequeOnTerminal != null){
            ecrSettings.setPrintChequeOnTerminal(printChequeOnTerminal.getIntValue() != 0);
        }

        return ecrSettings;
    }

    /**
     * Коды TLV настроек ECR.
     */
    public enum ECRTags {

        /**
         * Общие настройки.
         */
        ECR_SETTINGS(new byte[]{(byte) 0xFF, (byte) 0x20}),

        /**
         * Разрешено стартовать транзакцию.
         */
        ALLOWED_TO_START_TRANSACTION(new byte[]{(byte) 0x9F, (byte) 0x20}),

        /**
         * Способ подключения к хосту.
         */
        METHOD_OF_CONNECTING(new byte[]{(byte) 0x9F, (byte) 0x21}),

        /**
         * Протокол кассового аппарата.
         */
        CASH_REGISTER_PROTOCOL(new byte[]{(byte) 0x9F, (byte) 0x22}),

        /**
         * Тип коммуникации.
         */
        COMMUNICATION_TYPE(new byte[]{(byte) 0x9F, (byte) 0x23}),

        /**
         * Печать чека на пинпаде.
         */
        PRINT_CHEQUE_ON_TERMINAL(new byte[]{(byte) 0xDF, (byte) 0x80, (byte) 0x30});

        /**
         * Raw tag bytes as they appear in the file. The 0xFF-prefixed value is the container the
         * caller searches for first.
         */
        private final byte[] value;

        /**
         * Returns the enum's own array, not a copy, so changing it would alter the tag that every
         * later lookup uses.
         */
        public byte[] getValue() {
            return this.value;
        }

        ECRTags(byte[] value) {
            this.value = value;
        }

        /**
         * Linear search comparing array contents. It returns null for an unknown array or for
         * null.
         */
        public static ECRTags fromByteValue(byte[] value) {
            ECRTags[] tags = ECRTags.values();
            for (ECRTags tag : tags) {
                if (Arrays.equals(tag.value, value)) {
                    return tag;
                }
            }
            return null;
        }
    }

    /**
     * Коды TLV настроек COM/USB.
     */
    public enum ComUsbTags {

        /**
         * Общие настройки.
         */
        COM_USB_SETTINGS(new byte[]{(byte) 0xFF, (byte) 0x21}),

        /**
         * Номер порта на терминале.
         */
        PORT_NUMBER_ON_TERMINAL(new byte[]{(byte) 0x9F, (byte) 0x24}),

        /**
         * Baudrate.
         */
        BAUDRATE(new byte[]{(byte) 0x9F, (byte) 0x25}),

        /**
         * Количество бит.
         */
        NUMBER_OF_BITS(new byte[]{(byte) 0x9F, (byte) 0x26}),

        /**
         * Parity.
         */
        PARTY(new byte[]{(byte) 0x9F, (byte) 0x27}),

        /**
         * Стоп-биты.
         */
        STOP_BITS(new byte[]{(byte) 0x9F, (byte) 0x28});

        /**
         * COM/USB children are 0x9F24 to 0x9F28, looked up inside the 0xFF21 container by
         * getComUsbSettings.
         */
        private final byte[] value;

        public byte[] getValue() {
            return this.value;
        }

        ComUsbTags(byte[] value) {
            this.value = value;
        }

        /**
         * Same content-based lookup as for the ECR tags, returning null when no constant matches.
         */
        public static ComUsbTags fromByteValue(byte[] value) {
            ComUsbTags[] tags = ComUsbTags.values();
            for (ComUsbTags tag : tags) {
                if (Arrays.equals(tag.value, value)) {
                    return tag;
                }
            }
            return null;
        }
    }

    /**
     * Коды TLV настроек Bluetooth.
     */
    public enum BluetoothTags {

        /**
         * Общие настройки.
         */
        BLUETOOTH_SETTINGS(new byte[]{(byte) 0xFF, (byte) 0x22}),

        /**
         * Имя устройства.
         */
        DEVICE_NAME(new byte[]{(byte) 0x9F, (byte) 0x2A}),

        /**
         * Требовать пин-код.
         */
        REQUIRE_PIN_COD(new byte[]{(byte) 0x9F, (byte) 0x2B}),

        /**
         * Пин-код.
         */
        PIN_CODE(new byte[]{(byte) 0x9F, (byte) 0x2C}),

        /**
         * Индикатор видимости устройства.
         */
        DEVICE_VISIBILITY_INDICATOR(new byte[]{(byte) 0x9F, (byte) 0x2D});

        /**
         * Bluetooth children 0x9F2A to 0x9F2D are searched inside the 0xFF22 container.
         */
        private final byte[] value;

        public byte[] getValue() {
            return this.value;
        }

        BluetoothTags(byte[] value) {
            this.value = value;
        }

        /**
         * Returns the first constant whose bytes equal the argument, or null.
         */
        public static BluetoothTags fromByteValue(byte[] value) {
            BluetoothTags[] tags = BluetoothTags.values();
            for (BluetoothTags tag : tags) {
                if (Arrays.equals(tag.value, value)) {
                    return tag;
                }
            }
            return null;
        }
    }

    /**
     * Коды TLV настроек Ethernet.
     */
    public enum EthernetTags {

        /**
         * Общие настройки.
         */
        ETHERNET_SETTINGS(new byte[]{(byte) 0xFF, (byte) 0x23}),

        /**
         * Кто инициализатор подключения.
         */
        WHO_IS_INITIATOR_OF_CONNECTION(new byte[]{(byte) 0x9F, (byte) 0x30}),

        /**
         * Использовать IP-адреса сетевого интерфейса.
         */
        EQUALS_NETWORK_INTERFACE(new byte[]{(byte) 0x9F, (byte) 0x31}),

        /**
         * Использовать DHCP.
         */
        USE_DHCP(new byte[]{(byte) 0x9F, (byte) 0x32}),

        /**
         * IP-адрес терминала.
         */
        TERMINAL_IP(new byte[]{(byte) 0x9F, (byte) 0x33}),

        /**
         * Маска подсети.
         */
        SUBNET_MASK(new byte[]{(byte) 0x9F, (byte) 0x34}),

        /**
         * Шлюз по-умолчанию.
         */
        DEFAULT_GATEWAY(new byte[]{(byte) 0x9F, (byte) 0x35}),

        /**
         * Основной сервер DNS.
         */
        MAIN_DNS(new byte[]{(byte) 0x9F, (byte) 0x36}),

        /**
         * Резервный сервер DNS.
         */
        SECOND_DNS(new byte[]{(byte) 0x9F, (byte) 0x37}),

        /**
         * ip-адрес кассы.
         */
        IP_ADDRESS_OF_CASH_REGISTER(new byte[]{(byte) 0x9F, (byte) 0x38}),

        /**
         * TCP/IP Port.
         */
        TCP_IP_PORT(new byte[]{(byte) 0x9F, (byte) 0x39}),

        /**
         * Таймаут.
         */
        TIMEOUT(new byte[]{(byte) 0x9F, (byte) 0x3A});

        /**
         * Ethernet children are 0x9F30 to 0x9F3A, all looked up inside the 0xFF23 container by
         * getEthernetSettings.
         */
        private final byte[] value;

        public byte[] getValue() {
            return this.value;
        }

        EthernetTags(byte[] value) {
            this.value = value;
        }

        /**
         * Content comparison through Arrays.equals, so a fresh array with the same bytes still
         * finds the constant.
         */
        public static EthernetTags fromByteValue(byte[] value) {
            EthernetTags[] tags = EthernetTags.values();
            for (EthernetTags tag : tags) {
                if (Arrays.equals(tag.value, value)) {
                    return tag;
                }
            }
            return null;
        }
    }
}
