/*
 * Interface that reports a tamper message as one string.
 */
package com.torrovik.cardterminal.hal;

public interface TamperStatus {

	String getTamperMessage();
}
