package com.torrovik.cardterminal.hal;

/**
 * Result of a terminal or SDK initialisation.
 */
public interface InitCallback {

	void wasInit();

	void wasNotInit(Throwable throwable);
}
