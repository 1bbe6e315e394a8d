/*
 * Requests a certificate from the CA. The request is serialized with the class's Gson instance and
 * posted to aria-web/getCadCert. checkResponse then receives the raw result together with a parser
 * that maps the response body to the sdk package's CAResponseMessage.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.aria.BaseCurlRemoteService;
import com.sdk.common.services.aria.CACertRequestMessage;
import com.sdk.common.services.aria.CAResponseMessage;
import com.sdk.common.services.aria.RemoteResult;

public abstract class CARemoteServiceImpl extends BaseCurlRemoteService {

    /**
     * The context argument is not stored.
     */
    public CARemoteServiceImpl(Object context) {

    }

    public CAResponseMessage getCert(final CACertRequestMessage message) throws NotInitializedException, NetworkException {

        final Gson gson = getGson();
        final String body = gson.toJson(message, CACertRequestMessage.class);

        RemoteResult result = execute("aria-web/getCadCert", body, Destination.CA);

        // The body is parsed only when checkResponse calls parseInternal, which reads
        // result.responseBody.
        return checkResponse(result, new JsonResponseParser<CAResponseMessage>() {

            @Override
            public CAResponseMessage parseInternal() {

                return gson.fromJson(result.responseBody, CAResponseMessage.class);
            }
        });
    }
}
