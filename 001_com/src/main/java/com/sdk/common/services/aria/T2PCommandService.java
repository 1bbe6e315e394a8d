/*
 * Sends terminal messages to the Aria server and downloads files from it over the native curl
 * bridge inherited from BaseCurlRemoteService. Before sending, each message gets a MAC computed
 * over a key-sorted JSON form of itself. The batch is then serialized with the service's Gson,
 * posted to aria-web/message and checked. The host comes from an encrypted file under conffiles,
 * checked against a stored hash. The preference getters and updateApiUrl keep address type, port,
 * protocol, IP and DNS in AppPreferences. TLS failures when sending, and problems with the host
 * file, are passed to IntegrityFailureHandler.
 */
package com.sdk.common.services.aria;

import android.content.Context;
import android.net.Uri;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.AddressType;
import com.torrovik.common.Files;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.AppConstants;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.MACUtils;
import com.sdk.common.utils.database.preferences.AppPreferences;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.TreeMap;

public class T2PCommandService extends BaseCurlRemoteService {

    public final static T2PCommandService INSTANCE = new T2PCommandService();
    private Gson gson;

    {
        gson = getGson();
    }

    /**
     * setMacs changes the messages in the list in place before serialization, so each MAC or error
     * code travels in the JSON.
     */
    public ResponseMessage sendCommandsSync(List<Message> messagesList) throws NotInitializedException, NetworkException {
        setMacs(messagesList);
        String json = gson.toJson(messagesList, new TypeToken<List<Message>>() {}.getType());
        RemoteResult result = execute("aria-web/message", json, Destination.ARIA);
        // This is checked before checkResponse, so a TLS verification or connect failure (curl 60,
        // 58 or 35) is recorded even though it also ends in a NetworkException.
        if (isFailSSLVerification(result.errorCurlCode)) {
            new IntegrityFailureHandler().writeValue(8, (byte)0x80);
        }
        return checkResponse(result, new JsonResponseParser<ResponseMessage>() {
            @Override
            public ResponseMessage parseInternal() {
                return gson.fromJson(result.responseBody, ResponseMessage.class);
            }
        });
    }

    /**
     * Returns the native bridge's boolean result; the file is written to the absolute path of
     * saveFileName inside dirPath.
     */
    public boolean downloadFileSync(String downloadFileName, String terminalSN, String dirPath, String saveFileName) {
        File saveTo = new File(dirPath, saveFileName);
        // The file name is URL encoded; the terminal serial is inserted as it is.
        return executeGetFile(String.format("%1$s?name=%2$s&terminalSN=%3$s", "aria-web/getFile", Uri.encode(downloadFileName), terminalSN), saveTo.getAbsolutePath(), Destination.ARIA);
    }

    public boolean downloadSoftwareSync(String downloadFileName, String dirPath, String saveFileName, long downloadedBytes, Canceller cancellable) {
        return false;
    }

    @Override
    protected Destination destination() {
        return Destination.ARIA;
    }

    @Override
    public String getIP(Context context) {
        return getPropertiesData(context, AppConstants.KEY_PREF_IP);
    }

    @Override
    public String getDNS(Context context) {
        return getPropertiesData(context, AppConstants.KEY_PREF_DNS);
    }

    @Override
    public AddressType getAddressType(Context context) {
        // Uses the null default, so an unset address type gives null instead of a lookup of an
        // empty string.
        String data = getPropertiesData(context, AppConstants.KEY_PREF_ADDRESS_TYPE, null);
        return data != null ? AddressType.lookup(data) : null;
    }

    @Override
    public String getPort(Context context) {
        return getPropertiesData(context, AppConstants.KEY_PREF_PORT);
    }

    @Override
    public Protocol getProtocol(Context context) {
        // The two-argument getter never returns null, so this check always passes and lookup also
        // receives unset values.
        String data = getPropertiesData(context, AppConstants.KEY_PREF_PROTOCOL);
        return data != null ? Protocol.lookup(data) : null;
    }

    /**
     * Reads the host file as hex text, turns it into bytes and decrypts them with the keystore
     * key. If any step throws, the handler is called and the result is an empty string. The value
     * is then compared with the stored HOST_URI hash, and a mismatch also calls the handler. The
     * URI is returned in every case.
     */
    @Override
    public String getApiUrl(Context context) {
        byte[] decryptData = new byte[0];
        try {
            File hostUriFile = FilesUtils.getFile(context, "conffiles", Files.Name.CONF_FILE_HOST_URI);
            byte[] data = FilesUtils.readFile(hostUriFile);
            byte[] encryptData = ByteUtils.hexStringToByteArray(new String(data));
            decryptData = KeyStoreEncrypter.getInstance().decrypt(encryptData);
        } catch (Exception e) {
            new IntegrityFailureHandler().writeValue(8, (byte)0x80);
            e.printStackTrace();
        }
        String uri = new String(decryptData);
        if (!HashSum.compare(context, HashSum.Key.HOST_URI, uri)) new IntegrityFailureHandler().writeValue(8, (byte)0x80);
        return uri;
    }

    /**
     * Type, port and protocol are always stored, but the address is stored only under the IP or
     * DNS key that matches type; any other type stores no address. getApiUrl does not read these
     * values.
     */
    @Override
    protected void updateApiUrl(Context context, String address, AddressType type, String port, Protocol protocol) {
        AppPreferences.saveData(context, AppConstants.KEY_PREF_ADDRESS_TYPE, type.name());
        AppPreferences.saveData(context, AppConstants.KEY_PREF_PORT, port);
        AppPreferences.saveData(context, AppConstants.KEY_PREF_PROTOCOL, protocol.value());
        if (type == AddressType.IP) {
            AppPreferences.saveData(context, AppConstants.KEY_PREF_IP, address);
        } else if (type == AddressType.DNS) {
            AppPreferences.saveData(context, AppConstants.KEY_PREF_DNS, address);
        }
    }

    @Override
    protected Gson getGson() {
        // HTML escaping is off, so characters such as '<', '>' and '=' stay literal in the sent
        // JSON instead of becoming unicode escapes.
        return new GsonBuilder()
                .registerTypeAdapter(Command.class, getSerializer())
                .registerTypeAdapter(Command.class, getDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
    }

    private Object getDeserializer() {
        return new CustomCommandDeserializer();
    }

    private Object getSerializer() {
        return new CustomCommandSerializer();
    }

    /**
     * Both timeouts are set to 60 for this service; the fields belong to the base class.
     */
    private T2PCommandService() {
        CONNECT_TIMEOUT = 60;
        READ_TIMEOUT = 60;
    }

    @Override
    protected String getPropertiesData(Context context, String key, String defaultValue) {
        String value = AppPreferences.getData(context, key);
        return value.isEmpty() ? defaultValue : value;
    }

    @Override
    protected String getPropertiesData(Context context, String key) {
        // Returns the stored string unchanged; an empty value stays empty rather than becoming
        // null.
        String value = AppPreferences.getData(context, key);
        return value.isEmpty() ? "" : value;
    }

    /**
     * A crypto failure on one message does not stop the loop. That message gets the exception's
     * error code instead of a new MAC, an ErrorForm is shown, and the remaining messages still get
     * MACs.
     */
    private void setMacs(List<Message> messagesList) {
        for (int i = 0; i < messagesList.size(); i++) {
            try {
                messagesList.get(i).setMAC(calculateMAC(messagesList.get(i)));
            } catch (CryptoDeviceException e) {
                messagesList.get(i).setErrorCode(e.getErrorCode().code());
                new ErrorForm(e, 5000).show();
            }
        }
    }

    private String calculateMAC(Message message) throws CryptoDeviceException {
        // Works on a copy, so the caller's message stays untouched until setMacs stores the
        // result.
        Message messageCopy = message.copy();
        // The copy's MAC field is set to a constant before serializing, so any MAC the message
        // already holds does not affect the value computed over it.
        messageCopy.setMAC("0000000000000000");
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
        String messageJson = gson.toJson(messageCopy, message.getClass());
        Type collectionType = new TypeToken<TreeMap<String, Object>>() {
        }.getType();
        // Parsing into a TreeMap sorts the top-level keys, so {"b":1,"a":2} is written back as
        // {"a":2,"b":1}. Nested objects come back as LinkedTreeMap and go through
        // CustomSortSerializer. Numbers parsed as Object become doubles, so 5 is written as 5.0.
        TreeMap<String, Object> map = gson.fromJson(messageJson, collectionType);
        messageJson = gson.toJson(map);
        // The MAC is calculated over this re-serialized string, not over the message's original
        // field order.
        return MACUtils.calculateMAC(messageJson);
    }
}
