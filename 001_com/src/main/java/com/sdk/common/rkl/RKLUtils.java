/*
 * Manages the remote key loading trust chain kept in storage by RKLFilesUtils: root, CAD, terminal
 * and KDM certificates, plus an RSA key pair whose private half is held by the terminal's crypto
 * device. Getters return certificates as Bouncy Castle objects or PEM text. The check methods
 * verify each certificate's signature with its parent's key: CAD by root, terminal by CAD, and KDM
 * by root. The root itself is checked against a fixed SHA-1 fingerprint. Save methods write first
 * and then run the matching check, which reads the stored file back. checkCertificatesAndKeys runs
 * the whole chain, and the status methods turn the same checks into ErrorCode values.
 */
package com.sdk.common.rkl;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.NativeBridge;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.dexprotector.loader.IntegrityFailureHandler;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateStatus;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.CADCertificateSaveException;
import com.sdk.common.rkl.exception.CADCertificateSignatureException;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateSaveException;
import com.sdk.common.rkl.exception.KDMCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateBlacklistException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.RootCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateSaveException;
import com.sdk.common.rkl.exception.TerminalCertificateSignatureException;
import com.sdk.common.utils.CertUtils;
import com.sdk.common.utils.RandomGenerator;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;

public class RKLUtils {
	/**
	 * Fingerprint the stored root must match, used both by verifyRootCertificate and by
	 * checkCertificateFingerprint through BaseRKLUtils.checkCertificateFingerprint.
	 */
	private static final String WHITELIST_SHA1 = "9778BDE289549DD6558A3DC90CE069090954D11A";
	private static final String TAG = RKLUtils.class.getCanonicalName();

	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Get CAD certificate
	 * @return String
	 * @throws CADCertificateNotExistsException
	 */
	public static String getCADCert(Context context) throws CADCertificateNotExistsException {
		Certificate cadCert = RKLFilesUtils.getCADCertificate(context);

		// PEM conversion is left to BaseRKLUtils; a missing file has already thrown the declared
		// exception on the previous line.
		return BaseRKLUtils.getPemFromCertificate(cadCert);
	}
	
	/**
	 * Get terminal certificate
	 * @return String
	 * @throws TerminalCertificateNotExistsException
	 */
	public static String getTerminalCert(Context context) throws TerminalCertificateNotExistsException {
		Certificate termCert = RKLFilesUtils.getTerminalCertificate(context);

		return BaseRKLUtils.getPemFromCertificate(termCert);
	}

	/**
	 * Get root certificate
	 * @return String
	 * @throws RootCertificateNotExistsException
	 */
	public static String getRootCert(Context context) throws RootCertificateNotExistsException {
		Certificate rootCert = RKLFilesUtils.getRootCertificate(context);

		return BaseRKLUtils.getPemFromCertificate(rootCert);
	}

	//-----------------------------------------------------------------------------------------------------------------

	public static Certificate getTerminalCertX509(Context context) throws TerminalCertificateNotExistsException {
		return RKLFilesUtils.getTerminalCertificate(context);
	}

	public static Certificate getKKDMCertX509(Context context) throws KDMCertificateNotExistsException {
		return RKLFilesUtils.getKDMCertificate(context);
	}

	public static Certificate getRootCertX509(Context context) throws RootCertificateNotExistsException {
		return RKLFilesUtils.getRootCertificate(context);
	}

	public static Certificate getCADCertX509(Context context) throws CADCertificateNotExistsException {
		return RKLFilesUtils.getCADCertificate(context);
	}
	
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Verify root certificate integrity
	 * @throws RootCertificateNotExistsException
	 * @throws RootCertificateBlacklistException
	 */
	public static void verifyRootCertificate(Context context) throws RootCertificateNotExistsException,
			RootCertificateBlacklistException {
		Certificate root = RKLUtils.getRootCertX509(context);
		
		// On mismatch the integrity token gets byte 8, bit 0x08 before the blacklist exception is
		// thrown; these numbers equal Token.Bytes.INTEGRITY_CHECK_1 and
		// Token.Bits.BREAK_TORROVIK_CERT_CHAIN.
		if (!BaseRKLUtils.checkCertificateFingerprint(root, WHITELIST_SHA1)) {
			new IntegrityFailureHandler().setTokenBit(8, (byte)8);
			throw new RootCertificateBlacklistException();
		}
	}
	
	/**
	 * Check Certificate Authorith and Root certificates
	 * @throws RootCertificateNotExistsException
	 * @throws CADCertificateNotExistsException
	 * @throws CADCertificateSignatureException
	 */
	public static void checkRootCertificates(Context context) throws RootCertificateNotExistsException,
			CADCertificateNotExistsException,
			CADCertificateSignatureException {
		// Both certificates are read before the try block, so their not-exists exceptions reach
		// the caller with their own types instead of being turned into a signature exception by
		// the catch below.
		Certificate root = RKLUtils.getRootCertX509(context);
		Certificate certificateAuthority = RKLUtils.getCADCertX509(context);

		try {
			X509CertificateHolder childHolder = new X509CertificateHolder(certificateAuthority);
			X509CertificateHolder parentHolder = new X509CertificateHolder(root);
			
			BcRSAContentVerifierProviderBuilder builder = new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder());
			
			// The verifier is built from the parent (root) holder's public key, so
			// isSignatureValid tests whether the root signed the CAD certificate.
			ContentVerifierProvider provider = builder.build(parentHolder);
			
			if(!childHolder.isSignatureValid(provider)) {
				new IntegrityFailureHandler().setTokenBit(8, (byte)8);

				throw new CADCertificateSignatureException();
			}
		} catch (Exception exception) {
			// Every failure inside the try is replaced here by a fresh
			// CADCertificateSignatureException, including the mismatch thrown above and any parse
			// or algorithm error.
			exception.printStackTrace();
			
			throw new CADCertificateSignatureException();
		}
	}

	/**
	 * Check Certificate Authorith certificate
	 * @throws CADCertificateSignatureException
	 * @throws CADCertificateNotExistsException
	 */
	public static void checkCADCertificate(Context context) throws CADCertificateSignatureException,
			CADCertificateNotExistsException {

		// Get certs
		Certificate certificateAuthority = RKLUtils.getCADCertX509(context);
		Certificate root = null;

		// A missing root is reported as a signature failure, so this method never throws
		// RootCertificateNotExistsException; otherwise it runs the same root-to-CAD test as
		// checkRootCertificates.
		try {
			root = RKLUtils.getRootCertX509(context);
		} catch (RootCertificateNotExistsException e) {
			throw new CADCertificateSignatureException();
		}

		try {
				X509CertificateHolder childHolder = new X509CertificateHolder(certificateAuthority);
				X509CertificateHolder parentHolder = new X509CertificateHolder(root);
				
				BcRSAContentVerifierProviderBuilder builder = new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder());
				
				ContentVerifierProvider provider = builder.build(parentHolder);
				
				if(!childHolder.isSignatureValid(provider)) {
					new IntegrityFailureHandler().setTokenBit(8, (byte)8);
					throw new CADCertificateSignatureException();
				}
		} catch (Exception exception) {
			exception.printStackTrace();
			
			throw new CADCertificateSignatureException();
		}
	}

	/**
	 * Check Terminal certificate
	 * @throws TerminalCertificateSignatureException
	 * @throws CADCertificateNotExistsException
	 */
	public static void checkTerminalCertificate(Context context) throws TerminalCertificateSignatureException,
			CADCertificateNotExistsException, TerminalCertificateNotExistsException {
		// Read outside the try so that a missing terminal or CAD certificate keeps its own
		// exception type.
		Certificate termCert = RKLUtils.getTerminalCertX509(context);
		Certificate certificateAuthority = RKLUtils.getCADCertX509(context);

		try {
			X509CertificateHolder childHolder = new X509CertificateHolder(termCert);
			X509CertificateHolder parentHolder = new X509CertificateHolder(certificateAuthority);
			
			BcRSAContentVerifierProviderBuilder builder = new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder());
			
			// Here the parent is the CAD certificate, so this verifies the second link of the
			// chain, after root to CAD.
			ContentVerifierProvider provider = builder.build(parentHolder);
			
			if(!childHolder.isSignatureValid(provider)) {
				new IntegrityFailureHandler().setTokenBit(8, (byte)8);

				throw new TerminalCertificateSignatureException();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			
			throw new TerminalCertificateSignatureException();
		}
	}
	
	/**
	 * Check KDM certificate
	 * @throws RootCertificateNotExistsException
	 * @throws KDMCertificateSignatureException
	 */
	private static void checkKDMCertificate(Context context) throws RootCertificateNotExistsException,
			KDMCertificateSignatureException,
			KDMCertificateNotExistsException {
		// Reached only from saveKDMCertificate in this class; unlike the other signature checks, a
		// bad signature here sets no integrity token bit.
		Certificate kdmCert = RKLUtils.getKKDMCertX509(context);
		Certificate root = RKLUtils.getRootCertX509(context);

		try {
			X509CertificateHolder childHolder = new X509CertificateHolder(kdmCert);
			X509CertificateHolder parentHolder = new X509CertificateHolder(root);
			
			BcRSAContentVerifierProviderBuilder builder = new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder());
			
			ContentVerifierProvider provider = builder.build(parentHolder);
			
			if(!childHolder.isSignatureValid(provider)) {
				throw new KDMCertificateSignatureException();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			
			throw new KDMCertificateSignatureException();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SAVE CERTIFICATES
	//-----------------------------------------------------------------------------------------------------------------

	/**
	 * Save new terminal certificate in PEM format
	 * @param pem
	 * @throws TerminalCertificateSaveException
	 * @throws CADCertificateNotExistsException
	 * @throws TerminalCertificateSignatureException
	 * @throws TerminalCertificateNotExistsException
	 */
	public static void saveTerminalCertificate(Context context, String pem) throws TerminalCertificateSaveException,
			CADCertificateNotExistsException,
			TerminalCertificateSignatureException,
			TerminalCertificateNotExistsException {
		// Saving must come first, because checkTerminalCertificate reads the terminal certificate
		// back from storage, not from pem.
		RKLFilesUtils.saveTerminalCertificate(context, pem);
		
		// Throws exception if wrongly signed!
		RKLUtils.checkTerminalCertificate(context);
	}
	
	/**
	 * Save new root certificate in PEM format
	 * @param pem
	 * @throws RootCertificateSaveException
	 */
	public static void saveRootCertificate(Context context, String pem) throws RootCertificateSaveException {
		// No signature or fingerprint test runs here; the root is compared with WHITELIST_SHA1
		// only when verifyRootCertificate is called.
		RKLFilesUtils.saveRootCertificate(context, pem);
	}
	
	/**
	 * Save new certificate authority certificate in PEM format
	 * @param pem
	 * @throws RootCertificateNotExistsException
	 * @throws CADCertificateNotExistsException
	 * @throws CADCertificateSignatureException
	 * @throws CADCertificateSaveException
	 */
	public static void saveCADCertificate(Context context, String pem) throws RootCertificateNotExistsException,
			CADCertificateNotExistsException,
			CADCertificateSignatureException,
			CADCertificateSaveException {
		// Checks the newly stored CAD against the stored root; a missing root throws
		// RootCertificateNotExistsException.
		RKLFilesUtils.saveCADCertificate(context, pem);

		// Throws exception if wrongly signed!		
		RKLUtils.checkRootCertificates(context);
	}
	
	/**
	 * Save new KDM certificate in PEM format
	 * @param pem
	 * @throws KDMCertificateSaveException
	 * @throws KDMCertificateSignatureException
	 * @throws RootCertificateNotExistsException
	 */
	public static void saveKDMCertificate(Context context, String pem) throws KDMCertificateSaveException,
			KDMCertificateSignatureException,
			RootCertificateNotExistsException,
			KDMCertificateNotExistsException {
		// Checks the newly stored KDM certificate against the stored root through the private
		// checkKDMCertificate.
		RKLFilesUtils.saveKDMCertificate(context, pem);
		
		// Throws exception if wrongly signed!		
		RKLUtils.checkKDMCertificate(context);
	}
	
	/**
	 * Check keys pair
	 * @return boolean
	 */
	public static boolean checkKeyPair(Context context) {
		// Both the public key PEM file and a device-held private key must exist; this flag is kept
		// separate, so a passing round trip still returns false without it.
		boolean privateKeyExist	= RKLFilesUtils.hasPublicKeyPemFile(context) &&
				AbstractTerminal.getInstance().getCryptoDevice().getRKL().hasPrivateKey(context);

		boolean checkFingerprint = false;

		try {
			RSAPublicKey publicKey = RKLFilesUtils.getSavedPublicKey(context);
			byte[] data;

			// In Tap2Phone mode the test plaintext comes from NativeBridge, otherwise it is 16
			// random bytes; either way it is encrypted and expected back unchanged.
			if (AbstractLogic.isTap2Phone()){
				data = new NativeBridge().getBytes();
			} else {
				data = RandomGenerator.generateRandom(16);
			}
			
			if (publicKey == null) {
				throw new IncorrectKeyException("Public key is null");
			}
				
			// PKCS#1 v1.5 padding over raw RSA, used to encrypt with the saved public key.
			PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
			
			CipherParameters keyParam = null;
			
			// The false flag marks these parameters as a public key, built from the saved modulus
			// and exponent.
			keyParam = new RSAKeyParameters(false, publicKey.getModulus(), publicKey.getPublicExponent());
			
			rsa.init(true, keyParam);
			
			byte[] encryptedData = rsa.processBlock(data, 0, data.length);

			// The crypto device decrypts with its private key; equal bytes show the two halves
			// belong together, for example 16 random bytes in and the same 16 bytes out.
			byte[] decrypted = AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedData);

			checkFingerprint = (decrypted != null) && Arrays.equals(data, decrypted);
		} catch (Exception e) {
			// Any failure, including the IncorrectKeyException for a null public key, leaves
			// checkFingerprint false, so the method returns false rather than throwing.
			e.printStackTrace();
		}

		return privateKeyExist && checkFingerprint;
	}

	/**
	 * Clear keys pair
	 */
	public static void clearKeyPair(Context context) {
		// Removes the private key from the crypto device and the public key PEM file, the two
		// items checkKeyPair requires.
		AbstractTerminal.getInstance().getCryptoDevice().getRKL().deletePrivateKey(context);
		RKLFilesUtils.deletePublicKeyPemFile(context);
	}

    /**
     * Method checks Rkl files: root, CAD, terminal certs, private and public keys
     * @return true if all files is exists and valid
     */
    public static boolean checkCertificatesAndKeys(Context context) {
		// The checks run in chain order: root fingerprint, CAD signed by root, terminal signed by
		// CAD; the first failure throws out of the block.
		try {
			// Throw exception if one of certs is not existed
			RKLUtils.verifyRootCertificate(context);
			RKLUtils.checkRootCertificates(context);
			RKLUtils.checkTerminalCertificate(context);

			//check keys pair
			if (!RKLUtils.checkKeyPair(context)) {
				return false;
			}

			//check public keys equals
			ASN1BitString pemPublickeyStructure = RKLUtils.getTerminalCertX509(context).getSubjectPublicKeyInfo().getPublicKeyData();
			RSAPublicKey publicKey = RKLFilesUtils.getSavedPublicKey(context);

			String encodedPubKeyFromCert = ByteUtils.bytesToHexString(pemPublickeyStructure.getBytes());
			String encodedPubKey = ByteUtils.bytesToHexString(publicKey.getEncoded());

			if (!encodedPubKey.equals(encodedPubKeyFromCert)) {
				Logger.instance().d(TAG, "Public keys is not equals");
				Logger.instance().d(TAG, "encodedPubKeyFromCert = " + encodedPubKeyFromCert);
				Logger.instance().d(TAG, "encodedPubKey = " + encodedPubKey);

				return false;
			}

			return true;
		} catch (RootCertificateNotExistsException|TerminalCertificateNotExistsException ex) {
			// Only a missing root or terminal certificate is logged here; a missing CAD or any
			// signature failure goes to the generic catch and then to the final return false.
			String certificateName = (ex instanceof RootCertificateNotExistsException)?"Root":"Terminal";
			Logger.instance().d(TAG, String.format("%s certificate is not existed. Must be loaded new one", certificateName));

			return false;
		} catch (Exception e){
			Logger.instance().d(TAG, "While checking certificates and keys has happened exception: " + Log.getStackTraceString(e));
		}

		return false;
	}

	public static boolean checkTerminalCertificateCN(Context context){
		try {
			// Converted to a java.security certificate so the subject can be read through
			// JcaX509CertificateHolder; a null conversion result counts as a mismatch.
			X509Certificate terminalCertificate = (X509Certificate) CertUtils.convertFromBouncyToJava(RKLFilesUtils.getTerminalCertificate(context));
			if (terminalCertificate == null){
				return false;
			}
			JcaX509CertificateHolder jcaCert = new JcaX509CertificateHolder(terminalCertificate);
			X500Name x500name = jcaCert.getSubject();
			// Takes the first CN; a subject with no CN gives an empty array, the indexing throws,
			// and the generic catch leads to false.
			RDN cn = x500name.getRDNs(BCStyle.CN)[0];
			String cnStr = IETFUtils.valueToString(cn.getFirst().getValue());
			// Passes only when the CN text equals the value of AbstractTerminal's getSN().
			if (AbstractTerminal.getInstance().getSN().equals(cnStr)){
				return true;
			}
		} catch (TerminalCertificateNotExistsException ex){
			Logger.instance().w(TAG, "Terminal certificate is not exists");
		} catch (Exception e){
			Logger.instance().w(TAG, "While checking terminal certificate has happened exception: " + Log.getStackTraceString(e));
		}
		return false;
	}


	//-----------------------------------------------------------------------------------------------------------------

	/**
	 *
	 * @return ErrorCode (ERROR_OK or status error)
	 */
	public static ErrorCode getRootStatus(Context context) {
		try {
			// Turns the fingerprint check into an ErrorCode: the exception's own code on failure,
			// ERROR_OK otherwise.
			RKLUtils.verifyRootCertificate(context);
		} catch (RootCertificateNotExistsException | RootCertificateBlacklistException e) {
			return e.getErrorCode();
		}
		return ErrorCode.CommonErrors.ERROR_OK;
	}

	/**
	 *
	 * @return ErrorCode (ERROR_OK or status error)
	 */
	public static ErrorCode getCADStatus(Context context) {
		try {
			// Uses checkCADCertificate, so a missing root comes back as the CAD signature error
			// code.
			RKLUtils.checkCADCertificate(context);
		} catch (CADCertificateSignatureException | CADCertificateNotExistsException e) {
			return e.getErrorCode();
		}
		return ErrorCode.CommonErrors.ERROR_OK;
	}

	/**
	 *
	 * @return ErrorCode (ERROR_OK or status error)
	 */
	public static ErrorCode getTerminalStatus(Context context) {
		try {
			RKLUtils.checkTerminalCertificate(context);
		} catch (TerminalCertificateSignatureException | TerminalCertificateNotExistsException e) {
			return e.getErrorCode();
		} catch (CADCertificateNotExistsException cadE){
			// A missing CAD certificate has no terminal-specific code, so it is reported as
			// RKLErrors.ERROR_VERIFY_CERT.
			return RKLErrors.ERROR_VERIFY_CERT;
		}
		return ErrorCode.CommonErrors.ERROR_OK;
	}

	/**
	 * Check whether BouncyCastle is enabled
	 * @return true if the SDK version is 23 or lower
	 */
	public static boolean isEnableBC() {
        // Compares the API level with 23: 23 gives true, 24 gives false.
        return android.os.Build.VERSION.SDK_INT <= 23;
    }

	/**
	 * Delete terminal certificate
	 */
	public static void deleteTerminalCertificate(Context context) {
		RKLFilesUtils.deleteTerminalCertificate(context);
	}
	
	/**
	 * Delete root certificate
	 */
	public static void deleteRootCertificate(Context context) {
		RKLFilesUtils.deleteRootCertificate(context);
	}
	
	/**
	 * Delete CAD certificate
	 */
	public static void deleteCADCertificate(Context context) {
		RKLFilesUtils.deleteCADCertificate(context);
	}

	public static boolean checkCertificateFingerprint(Certificate certificate){
		// Same fingerprint test as verifyRootCertificate, for any certificate, but it only returns
		// the result and neither sets a token bit nor throws.
		return BaseRKLUtils.checkCertificateFingerprint(certificate, WHITELIST_SHA1);
	}

	public static boolean format(Context context) {
		try {
			// Deletes the root, CAD and terminal certificates and then the key pair, leaving the
			// KDM certificate in place; an exception stops the sequence and returns false, keeping
			// the deletions already done.
			deleteRootCertificate(context);
			deleteCADCertificate(context);
			deleteTerminalCertificate(context);
			clearKeyPair(context);

			return true;
		}catch (Exception exception){
			return false;
		}
	}

	public static CertificateInfo createCertificationInfo(CertificateType certificateType, Context context){
		CertificateInfo certificateInfo = new CertificateInfo();
		certificateInfo.setType(certificateType);

		try {
			Certificate certificate = null;

			// Any type other than ROOT, CAD or TERMINAL leaves certificate null and is reported as
			// MISSING.
			if (certificateType == CertificateType.ROOT) {
				certificate = RKLUtils.getRootCertX509(context);
			} else if (certificateType == CertificateType.CAD) {
				certificate = RKLUtils.getCADCertX509(context);
			} else if (certificateType == CertificateType.TERMINAL) {
				certificate = RKLUtils.getTerminalCertX509(context);
			}

			if (certificate == null){
				certificateInfo.setStatus(CertificateStatus.MISSING);

				return certificateInfo;
			}

			// Status depends only on the end date; the start date is not checked.
			certificateInfo.setStatus(getCertificateStatus(certificate));
			certificateInfo.setExpirationDate(certificate.getEndDate().getDate());
		}catch (BaseCodeException e){
			// A thrown BaseCodeException marks the info as MISSING; the logged name falls back to
			// Terminal for any exception that is neither the root nor the CAD kind.
			certificateInfo.setStatus(CertificateStatus.MISSING);
			String certificateName = (e instanceof RootCertificateNotExistsException)?"Root":
					(e instanceof CADCertificateNotExistsException)?"CAD":"Terminal";

			Logger.instance().i(TAG, String.format("%s certificate is not existed. Must be loaded new one", certificateName));
		}

		return certificateInfo;
	}

	private static CertificateStatus getCertificateStatus(Certificate certificate){
		long currentDate = new Date().getTime();
		// Expired only when the end date is strictly before now in milliseconds: an end of 1,000
		// against now 1,001 gives EXPIRED, and equal values give OK.
		boolean isExpire = certificate.getEndDate().getDate().getTime() < currentDate;

		return isExpire ? CertificateStatus.EXPIRED : CertificateStatus.OK;
	}
}
