package com.torrovik.asap.protocol;

/**
 * Sync or async server with V1 (CDATA) or V2 (text) fields, as chosen from the client's version
 * string.
 */
public enum API {
    VERSION_SYNC_FIELD_V1,
    VERSION_ASNC_FIELD_V1,
    VERSION_SYNC_FIELD_V2,
    VERSION_ASNC_FIELD_V2,
    UNSUPPORTED
}
