/*
 * Declares encryption and decryption of data either as whole byte arrays or pulled through a
 * DataCallback, plus access to Bouncy Castle buffered block ciphers so callers can drive a cipher
 * themselves; a DataCallback couples the input source, a cancellation check and an output sink.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import java.io.IOException;

import org.bouncycastle.crypto.BufferedBlockCipher;

public interface BaseKeystoreEncrypter {

	interface DataCallback {

		byte[] dataForPrepare() throws IOException;

		boolean cancelled();

		void preparedData(byte[] data);
	}
	
	byte[] decrypt(byte[] data, byte[] key, byte[] iv, byte[] tag, Context appContext)
			throws Exception;
	
	void decrypt(DataCallback dataCallback)
			throws Exception;
	
	void encrypt(DataCallback dataCallback)
			throws Exception;

	byte[] decrypt(byte[] data)
			throws Exception;
	
	byte[] encrypt(byte[] data)
			throws Exception;
	
	BufferedBlockCipher encryptCipher()
			throws Exception;
	
	BufferedBlockCipher decryptCipher()
			throws Exception;
}
