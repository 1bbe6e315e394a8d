/*
 * Sends registration requests as JSON to the certificate-authority destination and parses each
 * reply into a CAT2PResponseMessage. Each method serializes its request with a Gson that leaves
 * HTML characters unescaped, posts it through the inherited execute to a "reg/..." path, and
 * passes the result to checkResponse with an anonymous parser that reads the response body. Before
 * sending, init and hello make sure a generic key file exists under the "rkl" folder of the app's
 * files directory, extracting it from an image and saving it when absent. Both then pass the curl
 * error code to isFailSSLVerification and call an integrity handler on failure, while getCerts and
 * check go straight to the request.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.common.Files;
import com.torrovik.common.exceptions.NotInitializedException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.services.aria.BaseCurlRemoteService;
import com.sdk.common.services.aria.RemoteResult;
import com.sdk.common.utils.steg.ImageSteganography;
import com.sdk.common.utils.steg.TextDecoding;

import java.io.File;

public abstract class CAT2PRemoteServiceImpl extends BaseCurlRemoteService {
    /**
     * Name of the subfolder of the files directory that holds the generic key file; init and hello
     * both build their path from it.
     */
    private String rkl="rkl";

    public CAT2PRemoteServiceImpl(Object options) {
    }


    /**
     * On a fresh install the first call extracts and saves the key, and later calls find the file
     * and go straight to the request.
     */
    public CAT2PResponseMessage init(final CAInitRequestMessage initRequestMessage) throws NotInitializedException, NetworkException {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = gson.toJson(initRequestMessage, CAInitRequestMessage.class);

        File dirRkl = new File(context.getFilesDir(), rkl);
        // Only the file's existence is tested, not its content, so any file already at this path
        // stops extraction.
        File file = new File(dirRkl, Files.Name.GENERIC_KEY.fileName());
        // Extract the generic key from the embedded image if it is not stored yet
        if (!file.exists()) {
            ImageSteganography imageSteganography = new ImageSteganography();
            imageSteganography.update(context);
            TextDecoding textDecoding = new TextDecoding();
            // The decoded bytes go to CAKeySaver unchanged.
            byte[] result = textDecoding.execute(imageSteganography);
            new CAKeySaver().save(context, result);
        }
        // The returned RemoteResult carries both the curl error code checked next and the body
        // parsed below.
        final RemoteResult result = execute("reg/init", json, BaseCurlRemoteService.Destination.CA);

        // Decided from the curl code alone. If the handler returns, parsing still goes ahead.
        boolean isFailed = isFailSSLVerification(result.errorCurlCode);
        if (isFailed) {
            new IntegrityFailureHandler().handle((int) 8, (byte) ('@'));
        }

        // checkResponse is given a parser rather than a parsed value, so it decides whether
        // parsing runs; result and gson are final so the anonymous class can capture them.
        return checkResponse(result, new JsonResponseParser<CAT2PResponseMessage>() {
            @Override
            public CAT2PResponseMessage parseInternal() {

                // This Gson has no @Expose filter, so every field of the reply class is filled
                // from the matching key.
                return gson.fromJson(result.responseBody, CAT2PResponseMessage.class);
            }
        });
    }

    /**
     * Same four steps as init (key-file check, request, curl check, parse) but against
     * "reg/hello"; a change to one normally needs the same change in the other.
     */
    public CAT2PResponseMessage hello(final CAInitRequestMessage initRequestMessage) throws NotInitializedException, NetworkException {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = gson.toJson(initRequestMessage, CAInitRequestMessage.class);

        File dirRkl = new File(context.getFilesDir(), rkl);
        File file = new File(dirRkl, Files.Name.GENERIC_KEY.fileName());
        // Extract the generic key from the embedded image if it is not stored yet
        if (!file.exists()) {
            ImageSteganography imageSteganography = new ImageSteganography();
            imageSteganography.update(context);
            TextDecoding textDecoding = new TextDecoding();
            byte[] result = textDecoding.execute(imageSteganography);
            new CAKeySaver().save(context, result);
        }
        final RemoteResult result = execute("reg/hello", json, BaseCurlRemoteService.Destination.CA);

        boolean isFailed = isFailSSLVerification(result.errorCurlCode);
        if (isFailed) {
            new IntegrityFailureHandler().handle((int) 8, (byte) ('@'));
        }

        return checkResponse(result, new JsonResponseParser<CAT2PResponseMessage>() {
            @Override
            public CAT2PResponseMessage parseInternal() {

                return gson.fromJson(result.responseBody, CAT2PResponseMessage.class);
            }
        });
    }

    /**
     * Posts the certificate request to "reg/certs" directly; no key-file or curl-code step runs
     * here.
     */
    public CAT2PResponseMessage getCerts(final CAT2PCertRequestMessage certRequestMessage) throws NotInitializedException, NetworkException {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = gson.toJson(certRequestMessage, CAT2PCertRequestMessage.class);
        final RemoteResult result = execute("reg/certs", json, BaseCurlRemoteService.Destination.CA);
        return checkResponse(result, new JsonResponseParser<CAT2PResponseMessage>() {
            @Override
            public CAT2PResponseMessage parseInternal() {
                return gson.fromJson(result.responseBody, CAT2PResponseMessage.class);
            }
        });
    }

    /**
     * Same shape as getCerts, posted to "reg/check".
     */
    public CAT2PResponseMessage check(final CAT2PCertRequestMessage certRequestMessage) throws NotInitializedException, NetworkException {
        final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        final String json = gson.toJson(certRequestMessage, CAT2PCertRequestMessage.class);
        final RemoteResult result = execute("reg/check", json, BaseCurlRemoteService.Destination.CA);
        return checkResponse(result, new JsonResponseParser<CAT2PResponseMessage>() {
            @Override
            public CAT2PResponseMessage parseInternal() {
                return gson.fromJson(result.responseBody, CAT2PResponseMessage.class);
            }
        });
    }

}
