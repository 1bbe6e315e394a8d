package com.torrovik.cardterminal;

/**
 * The cash register service under the name by which it is started and declared.
 */
public class CashboxService extends com.sdk.common.CashboxService {
}
