/*
 * Retrofit endpoints for large downloads from the Aria server. Both are marked @Streaming, so the
 * body is read as a stream instead of being buffered in memory.
 */
package com.sdk.common.services.aria;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface StreamingRemoteService {

    @Streaming
    @GET("aria-web/getFile")
    Call<ResponseBody> downloadFile(@Query("name") String fileName, @Query("terminalSN") String terminalSN);

    /**
     * The Range header lets a caller ask for only part of the file, for example the bytes after
     * those already saved.
     */
    @Streaming
    @GET("aria-web/getSoftware")
    Call<ResponseBody> downloadSoftwareFile(@Header("Range") String range, @Query("file") String fileName);

}
