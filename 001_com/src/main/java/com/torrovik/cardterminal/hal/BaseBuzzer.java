/*
 * Two audible signals a terminal gives: one for an error and one for success.
 */
package com.torrovik.cardterminal.hal;

public interface BaseBuzzer {

	void beepError();

	void beepSuccess();
}
