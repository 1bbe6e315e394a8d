package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.view.View;

import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.CSRGenerationException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.EncryptException;
import com.torrovik.cardterminal.hal.exception.rkl.GenerateKeyPairException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPublicKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePrivateKeyException;
import com.torrovik.cardterminal.hal.exception.rkl.SavePublicKeyException;

import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.openssl.PEMKeyPair;

/**
 * Device-side key store and PIN entry. Key injection, KCV, MAC and data crypto methods report
 * device failures as CryptoDeviceException, so callers get no error return value to check.
 */
public interface BaseCryptoDevice {
	
	class PinPadButtons {
	}

	// Just interface for callback view of pin pad
	interface PinPadCallback {

		// triggered when any number pressed
		void onNumPressed();

		// triggered when backspace pressed
		void onBackPressed();

		// triggered when clear pressed
		void onClearPressed();

		// triggered when ok pressed
		void onOkPressed();

		// triggered when cancel pressed
		void onCancelPressed();
	}
	
	/**
	 * Asymmetric key handling. Methods taking a Context work on the key pair kept for the app.
	 * generateClearKeyPair and generateCSR(PEMKeyPair) take no Context and work only on the pair
	 * returned or passed in.
	 */
	interface RemoteKeyLoading {
		/**
		 * Check this before decrypt, sign or getPrivateKey. Those throw LoadPrivateKeyException
		 * when the saved private key cannot be loaded.
		 */
		boolean hasPrivateKey(Context context);
		
		/**
		 * Generation and saving happen in one call. Separate exceptions for generating, saving the
		 * private half and saving the public half let the caller tell which step failed.
		 */
		void generateKeyPair(Context context) throws GenerateKeyPairException,
				SavePrivateKeyException, SavePublicKeyException;
		
		/**
		 * Loads both halves of the saved pair, and each half can fail to load on its own.
		 */
		PEMKeyPair getSavedKeyPair(Context context) throws LoadPublicKeyException, LoadPrivateKeyException;
		
		/**
		 * Nothing is persisted here. Pass the result to saveKeyPair to keep it, or to
		 * generateCSR(PEMKeyPair) to build a request first.
		 */
		PEMKeyPair generateClearKeyPair() throws GenerateKeyPairException;
		
		/**
		 * Either half can fail to save on its own, and each failure has its own exception type.
		 */
		void saveKeyPair(Context context, PEMKeyPair pemKeyPair) throws SavePublicKeyException, SavePrivateKeyException;

		/**
		 * Builds the request from the saved pair, so it throws the Load exceptions when no pair
		 * has been generated or saved yet.
		 */
		String generateCSR(Context context) throws CSRGenerationException, LoadPrivateKeyException,
				LoadPublicKeyException;
		
		/**
		 * Works only on the given pair and declares no load failures, since it never reads saved
		 * keys.
		 */
		String generateCSR(PEMKeyPair pemKeyPair) throws CSRGenerationException;
		
		/**
		 * Declares no exception, so a failed delete is not reported to the caller.
		 */
		void deletePrivateKey(Context context);

		/**
		 * Uses the saved private key, so this depends on hasPrivateKey being true.
		 */
		byte[] decrypt(Context context, byte[] data) throws LoadPrivateKeyException, DecryptException;
		
		byte[] encrypt(Context context, byte[] data) throws LoadPrivateKeyException, EncryptException;
		
		/**
		 * Same as the two-argument form, but the caller supplies the public key info as an
		 * ASN1Object.
		 */
		byte[] encrypt(Context context, byte[] data, ASN1Object publicKeyInfo) throws LoadPrivateKeyException, EncryptException;
		
		/**
		 * Signing failures are reported as EncryptException; there is no separate signing
		 * exception type to catch.
		 */
		byte[] sign(Context context, byte[] data) throws LoadPrivateKeyException, EncryptException;
		
		/**
		 * Returns the BouncyCastle ASN.1 RSAPrivateKey structure, not a java.security key.
		 */
		RSAPrivateKey getPrivateKey(Context context) throws LoadPrivateKeyException;
		
	}

	void setPinPadCallback(PinPadCallback pinPadCallback);

	/**
	 * Buttons are looked up by String key, so the keys must match the names the implementation
	 * expects.
	 */
	void setPinPadUIButtons(HashMap<String, View> uiButtonsMap);

	/**
	 * Replaces the RemoteKeyLoading used by this device; getRKL returns whatever was last set
	 * here.
	 */
	void setRKL(RemoteKeyLoading _rkl);

	RemoteKeyLoading getRKL();
	
	/**
	 * @return pin pad screen id
	 */
	int getPinScreenId();

	/////////////////////////////////////////////////////////////////////////////////
	// Managing temporary key
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Save temp key for injecting keys
	 * @param data - key data
	 * @throws CryptoDeviceException - Crypto device error
	 */
	void saveTempKey(byte[] data) throws CryptoDeviceException;

	/**
	 * Get KCV for saved temp key
	 * @return KCV
	 * @throws CryptoDeviceException - Crypto device error
	 */
	byte[] getTempKeyKcv() throws CryptoDeviceException;

	/**
	 * Get KCV for saved temp key - hex string
	 * @return KCV
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String getTempKeyKcvStr() throws CryptoDeviceException;

	/////////////////////////////////////////////////////////////////////////////////
	// Managing KLK and data encryption
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Save KLK for injecting keys
	 * @param data - key data
	 * @throws SaveKLKException - Save KLK error
	 */
	void saveKLK(byte[] data) throws SaveKLKException;

	/**
	 * Get KCV for saved KLK
	 * @return KCV
	 * @throws CryptoDeviceException - Get KCV error
	 */
	byte[] getKLKKcv() throws CryptoDeviceException;

	/**
	 * Get KCV for saved KLK - hex string
	 * @return KCV for KLK
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String getKLKKcvStr() throws CryptoDeviceException;

	/////////////////////////////////////////////////////////////////////////////////
	// Managing MMAC - Multiple Purpose key
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Save MMAC for injecting keys
	 * @param data - key MMAC data
	 * @throws CryptoDeviceException - Save MMAC key error
	 */
	void saveMMAC(byte[] data) throws CryptoDeviceException;

	/**
	 * Get KCV for saved MMAC
	 * @return KCV
	 * @throws CryptoDeviceException - Get KCV error
	 */
	byte[] getMMACKcv() throws CryptoDeviceException;

	/**
	 * Get KCV for saved MMAC - hex string
	 * @return KCV for MMAC
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String getMMACKcvStr() throws CryptoDeviceException;

	/////////////////////////////////////////////////////////////////////////////////
	// Managing MPIN - Multiple Purpose key
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Save MPIN for injecting keys
	 * @param data - MPIN key data
	 * @throws CryptoDeviceException - Save MPIN key error
	 */
	void saveMPIN(byte[] data) throws CryptoDeviceException;

	/**
	 * Get KCV for saved MPIN
	 * @return  KCV
	 * @throws CryptoDeviceException - Get KCV error
	 */
	byte[] getMPINKcv() throws CryptoDeviceException;

	/**
	 * Get KCV for saved MPin key - hex string
	 * @return KCV for saved key
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String getMPINKcvStr() throws CryptoDeviceException;

	/////////////////////////////////////////////////////////////////////////////////
	// Managing SMAC - Multiple Purpose key
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Save SMAC(Injecting Multiple Purpose key) for injecting keys
	 * @param data - key data
	 * @throws CryptoDeviceException - Save key error
	 */
	void saveSMAC(byte[] data) throws CryptoDeviceException;
	/**
	 * Get KCV for saved SMAC(Multiple Purpose key)
	 * @return KCV
	 * @throws CryptoDeviceException - Get KCV error
	 */
	byte[] getSMACKcv() throws CryptoDeviceException;

	/**
	 * Get KCV for saved SMAC key - hex string
	 * @return KCV for saved key
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String getSMACKcvStr() throws CryptoDeviceException;


	/////////////////////////////////////////////////////////////////////////////////
	// Managing LOG key - Multiple Purpose key
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Save LOG key(Injecting Multiple Purpose key) for injecting keys
	 * @param data - key data
	 * @throws CryptoDeviceException - Save key error
	 */
	void saveLog(byte[] data) throws CryptoDeviceException;

	/**
	 * Get KCV for saved LOG key(Multiple Purpose key)
	 * @return KCV
	 * @throws CryptoDeviceException - Get KCV error
	 */
	byte[] getLogKcv() throws CryptoDeviceException;

	/**
	 * Get KCV for saved LOG key(Multiple Purpose)
	 * @return KCV for saved key
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String getLogKcvStr() throws CryptoDeviceException;

	/**
	 * Declared beside the LOG key methods. Failures are reported as CryptoDeviceException, like
	 * the other key operations.
	 */
	byte[] encryptLogData(byte[] data) throws CryptoDeviceException;

	byte[] decryptLogData(byte[] data) throws CryptoDeviceException;


	////////////////////////////////////////////////////////////////////////////////////////
	// Managing KSN and DUKPT keys
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Increasing the KSN value for one. The operation will be taken only for DUKPT algorithm
	 * @throws CryptoDeviceException - Crypto device error
	 */
	void increaseKSN() throws CryptoDeviceException;

	/**
	 * Get KSN(Key Serial Number)
	 * @return KSN
	 * @throws CryptoDeviceException - Get KSN error
	 */
	byte[] getKSN() throws CryptoDeviceException;

	/**
	 * Get KSN string
	 * @return KSN string
	 * @throws CryptoDeviceException Crypto Device error
	 */
	String getKSNStr() throws CryptoDeviceException;

	/**
	 * Injects DUKPT initial key.
	 * The DUKPT algorithhm will be chosen automatically after the first key injecting.
	 * Normally the DUKPT initial key is 16 bytes;
	 * @param data - DUKPT initial key data
	 * @throws CryptoDeviceException - Crypto device error
	 */
	void saveDK(byte[] data) throws CryptoDeviceException;

	/**
	 * Injects a PIN key.
	 * If the type of injected key is different with current algorhithm has been
	 * chosen, the current key will be deleted and the injected key become
	 * independent, it means, REGARDLESS of the DUKPT feature
	 * No need DUKPT initial key for this PIN key,
	 * And no need IPEK in common DUKPT project.
	 * @param data - clear pin key data
	 * @throws CryptoDeviceException - Save DK key error
	 */
	void saveSPIN(byte[] data) throws CryptoDeviceException;

	////////////////////////////////////////////////////////////////////////////////////////
	// MAC Calculations
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * MAC calculating procedure.
	 * The operation will be taken only the current algorithm chooses DUKPT algorithm.
	 * @param data - data for calculating MAC
	 * @return calculated MAC
	 * @throws CryptoDeviceException - Crypto device error
	 */
	byte[] calcMAC(byte[] data) throws CryptoDeviceException;

	/**
	 * MAC calculating procedure.
	 * The operation will be taken only the current algorithm chooses DUKPT algorithm.
	 * @param data - data for calculating MAC
	 * @return calculated MAC in the string format
	 * @throws CryptoDeviceException - Crypto device error
	 */
	String calcMACStr(byte[] data) throws CryptoDeviceException;

	////////////////////////////////////////////////////////////////////////////////////////
	// Encryption and decryption operations
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Encrypt data with DUKPT (Data Encryption Key)
	 * @param dataForEncryption - data for encrypting
	 * @return encrypted data
	 * @throws CryptoDeviceException - Crypto device error exception
	 */
	byte[] encryptData(byte[] dataForEncryption) throws CryptoDeviceException;

	/**
	 * Decryption by DEK (Data Encrypting Key)
	 * @param dataForDecryption - data for decryption
	 * @return decrypted data
	 * @throws CryptoDeviceException - Crypto device error exception
	 */
	byte[] decryptData(byte[] dataForDecryption) throws CryptoDeviceException;

	
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Encryption and decryption operations by symmetric key
	////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Injects symmetric key
	 * @param data - data of symmetric key
	 * @throws CryptoDeviceException - Crypto device error exception
	 */
	void saveSymmetricKey(byte[] data) throws CryptoDeviceException;
	
	/**
	 * Encrypting data by symmetric key
	 * @param dataForEncryption - data for encrypting
	 * @return encrypted data
	 * @throws CryptoDeviceException - Crypto device error exception
	 */
	byte[] encryptDataBySymmetricKey(byte[] dataForEncryption) throws CryptoDeviceException;
	
	/**
	 * Decrypting data by symmetric key
	 * @param dataForDecryption - data for decrypting
	 * @return decrypted data
	 * @throws CryptoDeviceException - Crypto device error exception
	 */
	byte[] decryptDataBySymmetricKey(byte[] dataForDecryption) throws CryptoDeviceException;
	
	/**
	 * Decrypting data by symmetric key from local area
	 * @param dataForDecryption - data for decrypting
	 * @return decrypted data
	 * @throws CryptoDeviceException - Crypto device error exception
	 */
	byte[] decryptDataBySymmetricKeyFromLocalArea(byte[] dataForDecryption) throws CryptoDeviceException;

	////////////////////////////////////////////////////////////////////////////////////////
	// PIN Block generation and online pin entry
	////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Showing PIN Entry screen, then entering PIN and return when OK or CANCEL key
	 * pressed or timeout expired.
	 * PIN Block generation by ISO 9564 format, and the PIN Block
	 * will be TRIPLE-DES encrypted by a Data Encrypting Key(DEK)
	 *
	 * @param pan - pan(main account number)
	 * @param pinBlock - encrypted pin block
	 * @return pin length
	 */
	int startOnlinePinEntry(String pan, byte[] pinBlock) throws CryptoDeviceException;

	/**
	 * Finishing online pin procedure
	 * @param decryptedPinBlock - decrypted pin block
	 */
	int onlinePinEntered(byte[] decryptedPinBlock);

	/**
	 * Stop pin pad procedure
	 */
	void stopOnlinePinEntry() throws CryptoDeviceException;
	
	
	// **************** //
	
	/**
	 * Cancel current operation
	 */
	void cancel();

	/**
	 * Is DUKPT enabled
	 * @return true if DUKPT is enabled
	 */
	boolean isEnableDUKPT();

	/**
	 * Inject TIK
	 * 
	 * @param parKey - key data
	 * @param parKSN - KSN
	 * @param parKCV - KCV
	 * @throws CryptoDeviceException - Crypto device error
	 */
	void saveTIK(byte[] parKey, byte[] parKSN, byte[] parKCV) throws CryptoDeviceException;

	/**
	 * Clear all injected keys
	 * @return true if keys were cleared
	 */
	boolean format();
	
	/**
	 * Is this pin pad uses custom keyboard
	 * @return true if custom keyboard is enabled
	 */
	boolean isCustomKeyboard();
	
	/**
	 * Set is custom keyboard
	 */
	void setIsCustomKeyboard(boolean _isCustomKeyboard);

}
