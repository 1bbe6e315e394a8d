package com.sdk.common.services.aria;

import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;

/**
 * Sets bits in one byte of the security token (byte index, bit mask): writeValue is the
 * IntegrityFailureHandler's, which writes the token through NativeBridge.
 */
public class SecurityTokenWriter extends IntegrityFailureHandler {
}
