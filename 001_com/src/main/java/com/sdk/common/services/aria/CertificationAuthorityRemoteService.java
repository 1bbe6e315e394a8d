package com.sdk.common.services.aria;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit view of the certification authority: the CSR goes in, the chain comes back. The path
 * is the one CARemoteServiceImpl posts to.
 */
public interface CertificationAuthorityRemoteService {

    @POST("aria-web/getCadCert")
    Call<CAResponseMessage> getCert(@Body CACertRequestMessage certRequestMessage);
}
