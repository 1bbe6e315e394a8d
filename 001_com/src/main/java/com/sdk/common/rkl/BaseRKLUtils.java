/*
 * Certificate helpers built on Bouncy Castle convert between PEM text and ASN.1 certificate
 * objects, match a certificate against an expected SHA-1 fingerprint, and verify that one
 * certificate was signed by another. Every method is static and shares no state.
 */
package com.sdk.common.rkl;

import com.torrovik.common.utils.ByteUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class BaseRKLUtils {

    public static Certificate getCertificateFromPemReader(Reader pemReader) throws IOException {
        PemReader pemRDR = new PemReader(pemReader);
        PemObject pemObject = null;
        try {
            // Only the first PEM object is read, and anything after it in the reader is ignored.
            // Closing the PemReader in finally also closes the caller's reader, and a failure
            // while closing is printed rather than thrown.
            pemObject = pemRDR.readPemObject();
        } finally {
            try {
                pemRDR.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // readPemObject gives null when no PEM block is present, so an empty or non-PEM input
        // becomes an IOException instead of a null certificate.
        if (pemObject == null)
            throw new IOException("No PEM object found in reader");
        return Certificate.getInstance(pemObject.getContent());
    }

    public static String getPemFromCertificate(Certificate terminalCertificate) {
        StringWriter sw = new StringWriter();
        // An IOException from encoding or writing is swallowed, so the caller gets whatever text
        // was written before the failure, possibly an empty string.
        try (PemWriter pw = new PemWriter(sw)) {
            PemObject pemObject = new PemObject("CERTIFICATE", terminalCertificate.getEncoded());
            pw.writeObject(pemObject);
            pw.flush();
        } catch (IOException ignored) {
        }
        return sw.toString();
    }

    public static boolean checkCertificateFingerprint(Certificate certificate, String fingerprint) {
        if (certificate == null || fingerprint == null)
            return false;
        // SHA-1 yields 20 bytes, which are turned into a hex string and compared with
        // String.equals, so the expected fingerprint must match ByteUtils' output exactly, letter
        // case included.
        byte[] certHash = new byte[20];
        try {
            SHA1Digest digest = new SHA1Digest();
            digest.update(certificate.getEncoded(), 0, certificate.getEncoded().length);
            digest.doFinal(certHash, 0);
        } catch (IOException e) {
            return false;
        }
        String calculatedHash = ByteUtils.bytesToHexString(certHash);
        return fingerprint.equals(calculatedHash);
    }

    public static boolean checkSignature(Certificate child, Certificate parent)
            throws OperatorCreationException, CertException {
        X509CertificateHolder childCert = new X509CertificateHolder(child);
        X509CertificateHolder parentCert = new X509CertificateHolder(parent);
        // The verifier is built from the parent's public key. The result is true only when that
        // key verifies the signature on the child.
        return childCert.isSignatureValid(new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(parentCert));
    }
}
