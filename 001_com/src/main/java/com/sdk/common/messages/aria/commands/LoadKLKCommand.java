/*
 * Installs a key-loading key (KLK) sent by the server, validating the request in a fixed order.
 * The salt must decode from Base64, and the signature over the salt must verify against the KDM
 * certificate's public key. The encrypted KLK must then decrypt through the device's RKL to at
 * least 20 bytes. The key is derived by the Tap2Phone crypto device or cut from the decrypted
 * block, then saved, and its check value is returned. Each failure returns at once with a
 * LoadKLKErrors code after clearing the current-command flag.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.RSAUtils;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LoadKLKCommandDetails;
import com.sdk.common.messages.terminal.LoadKLKMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.utils.ErrorForm;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

public class LoadKLKCommand  extends Command<LoadKLKCommandDetails>{

    /**
     * Command-specific errors. code() combines the module value and the error value as module *
     * 1000 + value, so with a module value of 7, KLK_SIZE_ERROR would read "7005".
     */
    enum LoadKLKErrors implements ErrorCode {
        RAND_EMPTY_ERROR(1), LOAD_KDM_CRT_ERROR(2), VERIFY_SIGNATURE_ERROR(3),
        DECODE_KLK_ERROR(4), KLK_SIZE_ERROR(5), KLK_LOAD_ERROR(6);

        private final int code;

        LoadKLKErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_LOAD_KLK;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public LoadKLKCommand(LoadKLKCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        // Zero default timeout; execute does no waiting of its own.
        return 0;
    }

    @Override
    public Command copy() {
        return new LoadKLKCommand(this);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        LoadKLKMessage loadKLKMessage = new LoadKLKMessage();
        loadKLKMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        loadKLKMessage.setCommandId(details.getCommandId());

        // A missing or empty salt and a salt that fails to decode both end with RAND_EMPTY_ERROR;
        // the decode failure reaches it through the null check below.
        byte[] salt = null;
        if (details.getSalt() != null && !details.getSalt().isEmpty()) {
            try {
                salt = Base64.decode(details.getSalt().getBytes());
            } catch (Exception e) {
                Logger.instance().e(TAG,"Base64 decode error " + Log.getStackTraceString(e));
            }
        } else {
            loadKLKMessage.setErrorCode(LoadKLKErrors.RAND_EMPTY_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return loadKLKMessage;
        }

        if (salt == null) {
            loadKLKMessage.setErrorCode(LoadKLKErrors.RAND_EMPTY_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return loadKLKMessage;
        }

        // The salt is the signed data, and the signature is verified before anything is decrypted.
        byte[] signatureChallenge = null;
        if (details.getSignature() != null && !details.getSignature().isEmpty()) {
            try {
                // A decode failure leaves signatureChallenge null. checkSignature is still called
                // with it, and the null test below then rejects the request with
                // VERIFY_SIGNATURE_ERROR.
                signatureChallenge = Base64.decode(details.getSignature());
            } catch (Exception e) {
                Logger.instance().e(TAG, "Base64 decode error " + Log.getStackTraceString(e));
            }

            try {
                // An absent KDM certificate raises KDMCertificateNotExistsException, which becomes
                // LOAD_KDM_CRT_ERROR.
                SubjectPublicKeyInfo kdmPublicKey = RKLUtils.getKKDMCertX509(context)
                        .getSubjectPublicKeyInfo();

                boolean isCorrectSignature = RSAUtils.checkSignature(kdmPublicKey, signatureChallenge, salt);
                if ( !(signatureChallenge != null && isCorrectSignature) ) {
                    loadKLKMessage.setErrorCode(LoadKLKErrors.VERIFY_SIGNATURE_ERROR.code());
                    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                    return loadKLKMessage;
                }
            } catch (KDMCertificateNotExistsException e) {
                Logger.instance().e(TAG,"KDM Cert loading error: " + Log.getStackTraceString(e));
                loadKLKMessage.setErrorCode(LoadKLKErrors.LOAD_KDM_CRT_ERROR.code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return loadKLKMessage;
            }
        } else {
            // A missing or empty signature is reported the same way as a failed verification.
            loadKLKMessage.setErrorCode(LoadKLKErrors.VERIFY_SIGNATURE_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return loadKLKMessage;
        }

        byte[] decryptedKLK = null;
        if (details.getEncryptedKLK() != null && !details.getEncryptedKLK().isEmpty()) {
            try {
                // Base64 decoding errors, a missing private key and decryption failures all map to
                // DECODE_KLK_ERROR.
                byte[] encryptedKLK = Base64.decode(details.getEncryptedKLK());
                decryptedKLK = AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedKLK);
            } catch (LoadPrivateKeyException | DecryptException | DecoderException e) {
                Logger.instance().e(TAG,"KLK decription error " + Log.getStackTraceString(e));
                loadKLKMessage.setErrorCode(LoadKLKErrors.DECODE_KLK_ERROR.code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return loadKLKMessage;
            }
        } else {
            loadKLKMessage.setErrorCode(LoadKLKErrors.DECODE_KLK_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return loadKLKMessage;
        }

        // At least 20 bytes are required, because the non-Tap2Phone branch reads 16 bytes starting
        // at offset 4.
        if (decryptedKLK == null) {
            loadKLKMessage.setErrorCode(LoadKLKErrors.DECODE_KLK_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return loadKLKMessage;
        } else if (decryptedKLK.length < 20) {
            loadKLKMessage.setErrorCode(LoadKLKErrors.KLK_SIZE_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return loadKLKMessage;
        }

        byte[] klk;
        // Tap2Phone devices derive the key from the whole decrypted block with calcKLK; other
        // devices use a fixed slice of it.
        if (AbstractLogic.isTap2Phone()) {
            BaseTap2PhoneCryptoDevice baseTap2PhoneCryptoDevice =  (BaseTap2PhoneCryptoDevice)AbstractTerminal.getInstance().getCryptoDevice();
            try {
                klk = baseTap2PhoneCryptoDevice.calcKLK(decryptedKLK);
                baseTap2PhoneCryptoDevice.saveKLK(klk);
            } catch (SaveKLKException e) {
                Logger.instance().e(TAG,"Save KLK in RKL error " + Log.getStackTraceString(e));
                loadKLKMessage.setErrorCode(LoadKLKErrors.KLK_LOAD_ERROR.code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return loadKLKMessage;
            }

            // The KLK is already saved by this point. A failure reading the check value only sets
            // that error code and shows an error form; the stored key stays.
            String kcv = null;
            try {
                kcv = baseTap2PhoneCryptoDevice.getHexKCVForKLK();
                loadKLKMessage.setKlkKCV(kcv);
                loadKLKMessage.setErrorCode(ErrorCode.success());
            } catch (CryptoDeviceException e) {
                loadKLKMessage.setErrorCode(e.getErrorCode().code());
                new ErrorForm(e,5000).show();
            }

        } else {
            // Takes bytes 4 to 19 of the decrypted block. From a 20-byte block only the first four
            // bytes are dropped; from a 24-byte block, bytes 20 to 23 are dropped as well.
            klk = new byte[16];
            System.arraycopy(decryptedKLK, 4, klk, 0, 16);

            try {
                AbstractTerminal.getInstance().getCryptoDevice().saveKLK(klk);
            } catch (SaveKLKException e) {
                Logger.instance().e(TAG,"Save KLK in RKL error " + Log.getStackTraceString(e));
                loadKLKMessage.setErrorCode(LoadKLKErrors.KLK_LOAD_ERROR.code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return loadKLKMessage;
            }

            String kcv = null;
            try {
                kcv = AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr();
                loadKLKMessage.setKlkKCV(kcv);
                // Success is written as "0" here, while the Tap2Phone branch uses
                // ErrorCode.success().
                loadKLKMessage.setErrorCode("0");
            } catch (CryptoDeviceException e) {
                loadKLKMessage.setErrorCode(e.getErrorCode().code());
                new ErrorForm(e,5000).show();
            }
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return loadKLKMessage;
    }
}
