/*
 * Retrofit declaration of two CA POST endpoints that send the request object as the body and read
 * the reply as CAT2PResponseMessage.
 */
package com.torrovik.cardterminal.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface T2PCertificationAuthorityApi {

    @POST("reg/init")
    Call<CAT2PResponseMessage> init(@Body CAInitRequestMessage infoRequest);

    @POST("reg/certs")
    Call<CAT2PResponseMessage> getCerts( @Body CAT2PCertRequestMessage requestMessage);

}
