/*
 * Forwards asset-file and token crypto operations to the KeyStoreEncrypter instance for one of two
 * aliases. Asset decrypt, open, write, read and close use ASSETS_KEY. Locker, token encrypt and
 * decrypt, and hash saving use TOKEN_KEY. The helper keeps no state of its own and looks the
 * instance up again on every call. Any exception from the encrypter passes straight to the caller.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.sdk.common.rkl.KeyStoreEncrypter;

class KeyStoreHelper {

    /**
     * Each call returns a new helper; since it holds no fields, any number of them behave the
     * same.
     */
    public static KeyStoreHelper create() {
        return new KeyStoreHelper();
    }

    public byte[] decryptAssetFile(byte[] encryptedData, byte[] name, byte[] test1, byte[] fileData, Context context) throws Exception {
        return  (KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY).decrypt(encryptedData, name, test1, fileData, context));
    }

    public void openAssetFile(String filePath) throws Exception {
        KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY).open(filePath);
    }

    public void closeAssetFile() throws Exception {
        KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY).close();
    }

    public long writeAssetFile(byte[] data) throws Exception {
        return  KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY).write(data);
    }

    public byte[] readAssetFile(String filePath) throws Exception {
        return  (KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.ASSETS_KEY).read(filePath));
    }

    /**
     * Hands the TOKEN_KEY locker to the caller wrapped in a TokenLocker.
     */
    public TokenLocker getTokenLocker() throws Exception {
        return new TokenLocker(KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY).getLocker());
    }

    public byte[] decryptToken(byte[] tokenEnc) throws Exception {
        return (KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY).decrypt(tokenEnc));
    }

    public byte[] encryptToken(byte[] token) throws Exception{
        return (KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY).encrypt(token));
    }

    /**
     * Saves the given value through the TOKEN_KEY instance's saveTokenHash; nothing is returned or
     * checked here.
     */
    public void saveTokenHash2(byte[] val) throws Exception {
        KeyStoreEncrypter.getInstance(KeyStoreEncrypter.KeyStoreKeyAlias.TOKEN_KEY).saveTokenHash(val);
    }
}
