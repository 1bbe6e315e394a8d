/*
 * Parses and writes PEM certificate chains as BouncyCastle Certificate structures and validates a
 * chain held with the leaf first and the root last. checkChainValid pins the last certificate by
 * its SHA-1 fingerprint, then walks from root toward leaf, checking each pair's validity dates and
 * that each child is signed by the certificate after it. The date check reads hourValidationDate,
 * a static shared by the whole class and set through setHourCertValidationStock, so that setting
 * affects every later check. cloneCetificates copies a list by writing it to PEM and parsing it
 * back.
 */
package com.torrovik.asap.utils.crypto;

import androidx.annotation.NonNull;

import com.torrovik.asap.exception.IncompleteCertChainException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.VerifyCertChainException;
import com.torrovik.asap.utils.HexUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class X509Utils {

    /* Certificate whitelist: 9778BDE289549DD6558A3DC90CE069090954D11A */
    private static final String WHITELIST_SHA1 = "9778BDE289549DD6558A3DC90CE069090954D11A";

    /* Hours to check certificate expiration is going to occur */
    private static int hourValidationDate = 0;

    /**
     * Clamps the value into 0..24: 30 stores 24, −5 stores 0, 6 stores 6.
     */
    public static void setHourCertValidationStock(int hourValidationStock) {
        if (hourValidationStock > 24)
            hourValidationDate = 24;
        else if (hourValidationStock < 0)
            hourValidationDate = 0;
        else
            hourValidationDate = hourValidationStock;
    }

    public static void checkChainValid(@NonNull List<Certificate> chain) throws IncorrectCertChainException {
        // A single certificate also counts as incomplete, because the signature loop needs at
        // least one child–parent pair.
        if (chain.isEmpty() || chain.size() == 1) {
            throw new IncompleteCertChainException("Certificate chain is empty");
        }

        // Check root (last) cert is valid with the certificates whitelist -----------
        if (!checkCertificateFingerprint(chain.get(chain.size() - 1))) {
            throw new VerifyCertChainException("Root certificate not whitelisted");
        }

        // Check all certificates chain signatures ------------------------------
        for (int position = chain.size() - 1; position >= 1; position--) {
            if (chain.get(position-1) == null || chain.get(position) == null)
            {
                throw new IncompleteCertChainException("Empty or invalid certificate in chain");
            }
            X509CertificateHolder parentCert = new X509CertificateHolder(chain.get(position));
            X509CertificateHolder childCert = new X509CertificateHolder(chain.get(position-1));

            // Check certificates expiration date ---------------------------------------------------
            if (certIsNotValid(parentCert) || certIsNotValid(childCert)) throw new IncorrectCertChainException("Certificate expired");

            // Any exception from building the verifier or checking the signature, including the
            // VerifyCertChainException thrown inside, ends up as the same VerifyCertChainException
            // message.
            try {
                // The verifier uses the parent's RSA public key and looks up the digest matching
                // the child's signature algorithm.
                boolean isValid = childCert.isSignatureValid(
                        new BcRSAContentVerifierProviderBuilder(
                                new DefaultDigestAlgorithmIdentifierFinder()).build(parentCert));
                if (!isValid) {
                    throw new VerifyCertChainException("Incorrect certificate chain (cannot verify signature)");
                }
            } catch (Exception e) {
                throw new VerifyCertChainException("Incorrect certificate chain (cannot verify signature)");
            }
        }
    }

    @NonNull
    public static List<Certificate> certificatesFromPem(@NonNull String pemChain)
            throws IncorrectCertChainException {
        if (pemChain.isEmpty()) {
            throw new IncompleteCertChainException("Certificate chain (PEM string) is empty");
        }
        // getPemObjects already throws when no PEM block is found, so this loop sees at least one
        // object.
        List<PemObject> pemObjects = getPemObjects(pemChain);
        ArrayList<Certificate> resultCerts = new ArrayList<>();
        try {
            for (PemObject pemObject : pemObjects) {
                // getContent is the decoded body of the block; the PEM label is not checked, so a
                // non-certificate block fails to parse here and becomes
                // IncorrectCertChainException.
                resultCerts.add(Certificate.getInstance(pemObject.getContent()));
            }
            return resultCerts;
        } catch (Exception e) {
            throw new IncorrectCertChainException("Incorrect certificate chain (cannot read PEM)");
        }
    }

    @NonNull
    public static String pemFromCertificates(@NonNull List<Certificate> certificates) throws IncorrectCertChainException {
        if (certificates.isEmpty()) {
            throw new IncompleteCertChainException("Certificate chain is empty");
        }
        StringBuilder builder = new StringBuilder();
        for (Certificate certificate : certificates) {
            if (certificate == null)
            {
                throw new IncompleteCertChainException("Empty or invalid certificate in chain");
            }
            // Each certificate adds its own BEGIN/END block, and the joined text reads back
            // through certificatesFromPem.
            builder.append(pemFromCertificate(certificate));
        }
        return builder.toString();
    }

    public static List<Certificate> cloneCetificates(@NonNull List<Certificate> serverCertificateChain) throws IncorrectCertChainException {
        // The returned list is built from re-parsed bytes, not from the input objects themselves.
        String pem = pemFromCertificates(serverCertificateChain);
        return certificatesFromPem(pem);
    }

    @NonNull
    private static String pemFromCertificate(@NonNull Certificate terminalCertificate) {
        StringWriter sw = new StringWriter();
        // The writer is closed by try-with-resources; an IOException from encoding or writing is
        // swallowed, and whatever reached sw, possibly an empty string, is returned.
        try (PemWriter pw = new PemWriter(sw)) {
            PemObject pemObject = new PemObject("CERTIFICATE", terminalCertificate.getEncoded());
            pw.writeObject(pemObject);
            pw.flush();
        } catch (IOException e) {
            // nothing to do
        }
        return sw.toString();
    }

    @NonNull
    private static List<PemObject> getPemObjects(@NonNull String pemChain) throws IncorrectCertChainException {
        StringReader stringReader = new StringReader(pemChain);
        PemReader pemReader = new PemReader(stringReader);
        List<PemObject> pemObjects = new ArrayList<>();
        try {
            PemObject pemObject;
            // readPemObject returns null at end of input, which ends the loop.
            while ((pemObject = pemReader.readPemObject()) != null) {
                pemObjects.add(pemObject);
            }
        } catch (IOException e) {
            throw new IncorrectCertChainException("Cannot read PemObject from PEM string");
        } finally {
            try {
                pemReader.close();
            } catch (IOException e) {
                // nothing to do
            }
            stringReader.close();
        }
        // Input with no BEGIN line reads cleanly but yields an empty list, which is rejected here.
        if (pemObjects.isEmpty()) {
            throw new IncompleteCertChainException("Incorrect or empty PEM string (PemObject list empty)");
        }
        return pemObjects;
    }

    private static boolean checkCertificateFingerprint(Certificate certificate) {
        if (certificate == null) return false;

        try {
            byte[] certHash;
            try {
                // The hash covers the full DER encoding; the string comparison below is
                // case-sensitive, so the hex text from HexUtils must match the upper-case constant
                // exactly.
                certHash = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            } catch (IOException e) {
                return false;
            }

            if (certHash == null) return false;
            String calculatedHash = HexUtils.bytesToHexString(certHash);

            if (!WHITELIST_SHA1.equals(calculatedHash)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    /**
     * Returns true when the certificate is not yet valid at now plus the configured hours, or has
     * already expired at now; with 6 hours, a start date 3 hours ahead still passes, while the end
     * date is judged against the present moment only.
     */
    private static boolean certIsNotValid(X509CertificateHolder cert) {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();

        // calendar.add changes the calendar in place, so currentDate must be captured before this
        // line to keep the present time.
        if (hourValidationDate != 0)
            calendar.add(Calendar.HOUR, hourValidationDate);

        Date dateAfter = calendar.getTime();
        Certificate certificate = cert.toASN1Structure();
        return certificate.getStartDate().getDate().after(dateAfter)
                || certificate.getEndDate().getDate().before(currentDate);
    }
}
