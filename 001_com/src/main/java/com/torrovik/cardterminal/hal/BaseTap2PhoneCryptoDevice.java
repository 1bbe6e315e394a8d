package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

/**
 * Adds handle and key-type overloads of the base symmetric operations, plus KCV, MAC and KSN
 * getters under their own names.
 */
public interface BaseTap2PhoneCryptoDevice extends BaseCryptoDevice{

	byte[] getKCVForTempKey() throws CryptoDeviceException;

	String getHexKCVForTempKey() throws CryptoDeviceException;

	byte[] getKCVForKLK() throws CryptoDeviceException;

	String getHexKCVForKLK() throws CryptoDeviceException;

	byte[] getKCVForMMAC() throws CryptoDeviceException;

	String getHexKCVForMMAC() throws CryptoDeviceException;

	byte[] getKCVForMPIN() throws CryptoDeviceException;

	String getHexKCVForMPIN() throws CryptoDeviceException;

	byte[] getKCVForSMAC() throws CryptoDeviceException;

	String getHexKCVForSMAC() throws CryptoDeviceException;

	byte[] calculateMAC(byte[] dataForMacCalculating) throws CryptoDeviceException;

	String calculateHexMAC(byte[] dataForMacCalculating) throws CryptoDeviceException;

	/**
	 * Declares no exception, unlike the other key methods here, so a device failure cannot surface
	 * as CryptoDeviceException.
	 */
	byte[] calcKLK(byte[] clearData);


	/// Symmetric keys
	/**
	 * Save symmetric key
	 * @param data - symmetric key
	 * @param handle - key handle
	 * @throws CryptoDeviceException device exception
	 */
	void saveSymmetricKey(byte[] data, int handle) throws CryptoDeviceException;

	/**
	 * Encrypt data by Symmetric key
	 * @param dataCallback - callback object for getting encrypting data
	 * @throws CryptoDeviceException device exception
	 */
	void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback) throws CryptoDeviceException;
	/**
	 * The flag chooses whether padding is stripped from the result. With false the caller receives
	 * the full decrypted output and must strip padding itself.
	 */
	byte[] decryptDataBySymmetricKey(byte[] data, boolean toRemovePadding) throws CryptoDeviceException;

	/**
	 * Decrypt data by Symmetric key
	 * @param dataCallback - callback object for getting decrypting data
	 * @throws CryptoDeviceException device exception
	 */
	void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback) throws CryptoDeviceException;

	/**
	 * Encrypt data with keyType
	 * @param dataForEncryption data for encrypting
	 * @param keyType key type
	 * @return encrypted data
	 * @throws CryptoDeviceException device exception
	 */
	byte[] encryptDataBySymmetricKey(byte[] dataForEncryption, int keyType) throws CryptoDeviceException;

	/**
	 * Encrypt data by symmetric key from data callback
	 *
	 * @param dataCallback data callback
	 * @param keyType key type
	 * @throws CryptoDeviceException device exception
	 */
	void encryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback, int keyType) throws CryptoDeviceException;

	/**
	 * Decrypt data by symmetric key and provided key type
	 * @param dataForDecryption Data for decryption
	 * @param keyType Key type
	 * @return bytes of decrypted data
	 * @throws CryptoDeviceException device exception
	 */
	byte[] decryptDataBySymmetricKey(byte[] dataForDecryption, int keyType) throws CryptoDeviceException;
	/**
	 * Combines a key-type choice with the same padding flag as the two-argument boolean overload.
	 */
	byte[] decryptDataBySymmetricKey(byte[] dataForDecryption, int keyType, boolean removePadding) throws CryptoDeviceException;

	/**
	 * Decrypt data from data callback provided
	 * @param dataCallback Data callback
	 * @param keyType Key type to decrypt data with
	 * @throws CryptoDeviceException device exception
	 */
	void decryptDataBySymmetricKey(BaseKeystoreEncrypter.DataCallback dataCallback, int keyType) throws CryptoDeviceException;

	/**
	 * Hex form of the KSN, alongside getKSN and getKSNStr from the base interface.
	 */
	String getHexKSN() throws CryptoDeviceException;

	/**
	 * Get type of algorithm
	 * @return algorithm type
	 */
	String getAlgType();
}
