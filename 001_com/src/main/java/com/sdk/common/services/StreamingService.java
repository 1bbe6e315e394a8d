/*
 * Provides a single shared RemoteService for StreamingRemoteService that streams files to disk
 * through downloadFile. It has no Gson converter and reads its address and timeouts from
 * AriaRemoteConfig. Failures are reported as false results.
 */
package com.sdk.common.services;

import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.sdk.common.services.aria.StreamingRemoteService;

import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;

public class StreamingService extends RemoteService<StreamingRemoteService> {

    /**
     * Initialised after the super constructor returns, so it is not yet set while
     * updateInterceptors runs.
     */
    private final AriaRemoteConfig ariaRemoteConfig = new AriaRemoteConfig();

    public static final StreamingService INSTANCE = new StreamingService();

    StreamingService() {
        super(StreamingRemoteService.class);
    }

    /**
     * Uses a canceller that never cancels and overwrites any existing file. A
     * NotInitializedException is logged and reported as false.
     */
    public boolean  downloadFileSync(String urlToDownload, String terminalId, String folderPath, String fileName) {
        try {
            return downloadFile(new HttpCallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> getHttpCall() {
                    return service.downloadFile(urlToDownload, terminalId);
                }
            }, folderPath, fileName, () -> false, false);
        } catch (NotInitializedException ignored) {
            Logger.instance().e(TAG, String.format("Failed to downloadFile %s, got NotInitializedException", urlToDownload));
            return false;
        }
    }

    public boolean downloadSoftwareSync(String downloadedFile, String folderPath, String fileName, long downloadedBytes, Canceller canceller) {
        // Example: 1024 already downloaded gives "bytes=1024-" and appends to the file. A value of
        // 0 gives "bytes=0-" and overwrites it.
        String range = String.format("bytes=%1$s-", String.valueOf(downloadedBytes));
        try {
            return downloadFile(new HttpCallFactory<ResponseBody>() {
                @Override
                public Call<ResponseBody> getHttpCall() {
                    return service.downloadSoftwareFile(range, downloadedFile);
                }
            }, folderPath, fileName, canceller, downloadedBytes > 0);
        } catch (NotInitializedException ignored) {
            Logger.instance().e(TAG, String.format("Failed to downloadSoftwareFile %s, got NotInitializedException", downloadedFile));
            return false;
        }
    }

    @Override
    protected Gson getGson() {
        // Returning null makes internalInit skip the converter, so responses are handled as raw
        // ResponseBody.
        return null;
    }

    @Override
    protected RemoteConfig getRemoteConfig() {
        return ariaRemoteConfig;
    }

    @Override
    public void updateInterceptors() {
        // Requests BASIC, which calculateLogLevel keeps at BASIC whatever the logger's level.
        addHttpInterceptor(HttpLoggingInterceptor.Level.BASIC);
    }
}
