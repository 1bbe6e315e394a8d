/*
 * Process-wide Retrofit client for the certificate authority, built on RemoteService with
 * CaRemoteConfig supplying its address settings. getCert wraps one call of
 * CertificationAuthorityRemoteService.getCert in an HttpCallFactory. It hands that factory to the
 * base execute, which returns the parsed CAResponseMessage or throws.
 */
package com.sdk.common.services.aria;

import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.CaRemoteConfig;
import com.sdk.common.services.RemoteConfig;
import com.sdk.common.services.RemoteService;

import retrofit2.Call;

public class CertificationAuthorityService extends RemoteService<CertificationAuthorityRemoteService> {

    public final static CertificationAuthorityService INSTANCE = new CertificationAuthorityService();
    private final CaRemoteConfig caRemoteConfig = new CaRemoteConfig();

    public CAResponseMessage getCert(CACertRequestMessage certRequestMessage) throws NotInitializedException, NetworkException {
        // The Call is built inside the factory from the base's service field, leaving it to
        // execute to decide when to create it.
        return execute(new HttpCallFactory<CAResponseMessage>() {
            @Override
            public Call<CAResponseMessage> getHttpCall() {
                return service.getCert(certRequestMessage);
            }
        });
    }

    @Override
    protected Gson getGson() {
        // Only @Expose fields are written or read, and CAResponseMessage relies on this for its
        // mapping.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    @Override
    public RemoteConfig getRemoteConfig() {
        return caRemoteConfig;
    }

    @Override
    public void updateInterceptors() {
        // Only the HTTP interceptor is added here; unlike PosCommandsService, no MAC interceptor
        // is installed.
        addHttpInterceptor();
    }

    private CertificationAuthorityService() {
        super(CertificationAuthorityRemoteService.class);
    }
}
