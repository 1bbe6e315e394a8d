/*
 * Retrofit endpoints of the Aria server. One posts a batch of terminal messages as a JSON body;
 * the other fetches a stop list as a raw body. A null lastUpdate is left out of the query string,
 * because Retrofit skips null @Query values.
 */
package com.sdk.common.services.aria;

import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CommandsRemoteService {

    @POST("aria-web/message")
    Call<ResponseMessage> sendMessages(@Body List<Message> messagesList);

    @GET("aria-web/getStopList")
    Call<ResponseBody> downloadStopLists(@Query("supplier") String supplier, @Query("list") String list, @Query("lastUpdate") Long lastUpdate);
}
