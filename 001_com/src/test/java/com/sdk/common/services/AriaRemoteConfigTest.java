package com.sdk.common.services;

import static org.junit.Assert.assertEquals;

import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AriaRemoteConfigTest {

    /** The configured defaults are "http" and "ip": they must give HTTP and an IP address. */
    @Test
    public void defaultsFollowTheConfiguredProtocolAndAddressType() {
        AriaRemoteConfig config = new AriaRemoteConfig();
        assertEquals(Protocol.HTTP, config.getDefaultProtocol());
        assertEquals(AddressType.IP, config.getDefaultAddressType());
    }
}
