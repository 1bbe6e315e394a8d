/*
 * Retrofit-based client for the Aria server's message and stop-list endpoints, held as one shared
 * instance. Requests go through the base RemoteService's execute and downloadFile. The address
 * comes from AriaRemoteConfig, Gson has custom Command handling, and updateInterceptors installs
 * both the HTTP and MAC interceptors. Failures surface as exceptions from sendCommandsSync, while
 * downloadStopListsSync reduces them to a boolean.
 */
package com.sdk.common.services.aria;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.exception.MacException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.AriaRemoteConfig;
import com.sdk.common.services.RemoteConfig;
import com.sdk.common.services.RemoteService;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class PosCommandsService extends RemoteService<CommandsRemoteService> {

    public final static PosCommandsService INSTANCE = new PosCommandsService();
    private final AriaRemoteConfig ariaRemoteConfig = new AriaRemoteConfig();

    /**
     * Returns the parsed reply or throws; this method itself sets no MAC on the messages, unlike
     * the curl path in T2PCommandService.
     */
    public ResponseMessage sendCommandsSync(List<Message> messagesList) throws NotInitializedException, NetworkException, CryptoDeviceException, MacException {
        ResponseMessage responseMessage = execute(new HttpCallFactory<ResponseMessage>() {
            @Override
            public Call<ResponseMessage> getHttpCall() {
                return service.sendMessages(messagesList);
            }
        });
        return responseMessage;
    }

    /**
     * Writes the body to saveFileName inside dirPath through the base downloadFile. The canceller
     * always answers false, so nothing here cancels the download. A service that was not
     * initialized yields false instead of an exception.
     */
    public boolean downloadStopListsSync(String supplier, String type, Long lastUpdate, String dirPath, String saveFileName) {
        try {
            return downloadFile(new HttpCallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> getHttpCall() {
                    return service.downloadStopLists(supplier, type, lastUpdate);
                }
            }, dirPath, saveFileName, () -> false, false);
        } catch (NotInitializedException e) {
            return false;
        }
    }

    @Override
    protected Gson getGson() {
        // Command values go through the custom serializer and deserializer, and only @Expose
        // fields are written or read. This matches T2PCommandService's setup except for HTML
        // escaping, which stays on here.
        return new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandSerializer())
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    @Override
    public RemoteConfig getRemoteConfig() {
        return ariaRemoteConfig;
    }

    @Override
    public void updateInterceptors() {
        addHttpInterceptor();
        addMacInterceptor();
    }

    private PosCommandsService() {
        super(CommandsRemoteService.class);
    }
}
