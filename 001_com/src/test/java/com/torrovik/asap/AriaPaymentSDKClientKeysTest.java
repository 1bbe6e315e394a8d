package com.torrovik.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.SDKErrorCode;
import com.sdk.pos.SDKException;
import com.torrovik.asap.client.ASAPClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * AriaPaymentSDK hands the client certificate chain and private key to the ASAP client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowX509Utils.class)
public class AriaPaymentSDKClientKeysTest {

    @Test
    public void goodChainAndKeyAreAcceptedMalformedOnesGiveSDKException() throws Exception {
        TestPki pki = new TestPki();
        ShadowX509Utils.pinnedRootSha1 = pki.rootSha1;
        ASAPClient.getInstance().clear();
        AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();

        sdk.setClientCertificates(pki.clientChain);
        sdk.setClientPrivateKey(pki.clientKey);

        assertError(SDKErrorCode.CERT_INCORRECT_CHAIN, () -> sdk.setClientCertificates("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n"));
        // A chain that ends in another root than the pinned one.
        String otherRootChain = new TestPki().clientChain;
        assertError(SDKErrorCode.CERT_INCORRECT_CHAIN, () -> sdk.setClientCertificates(otherRootChain));
        assertError(SDKErrorCode.INCORRECT_KEY, () -> sdk.setClientPrivateKey("-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----\n"));
    }

    private interface Call {
        void run() throws SDKException;
    }

    private static void assertError(SDKErrorCode expected, Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (SDKException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }
}
