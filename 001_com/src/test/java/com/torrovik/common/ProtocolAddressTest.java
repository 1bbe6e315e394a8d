package com.torrovik.common;

import static org.junit.Assert.assertEquals;

import com.sdk.common.services.CaRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolAddressTest {

    @Test
    public void storedProtocolIsReadBackIntoTheServiceUrl() {
        CaRemoteConfig config = new CaRemoteConfig();

        config.updateApiUrl(RuntimeEnvironment.getApplication(), "127.0.0.1", AddressType.IP, "7777", Protocol.HTTPS);

        assertEquals("https://127.0.0.1:7777", config.getApiUrl(RuntimeEnvironment.getApplication()));
        assertEquals(Protocol.HTTPS, config.getProtocol(RuntimeEnvironment.getApplication()));
    }
}
