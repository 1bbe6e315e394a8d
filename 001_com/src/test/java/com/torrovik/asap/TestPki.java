/*
 * Builds a throwaway PKI for tests: one self-signed root, then a client and a server certificate
 * each signed by that root's key. The constructor creates the root first, because its DER bytes
 * feed the SHA-1 fingerprint and get appended after each leaf in the chains. Each leaf's key pair
 * is made just before its certificate. The helpers generate RSA keys, build SHA256withRSA
 * certificates, write PEM text and hex-encode the fingerprint.
 */
package com.torrovik.asap;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Test root CA with a client and a server certificate (PEM chains leaf first, PKCS#8 keys).
 */
class TestPki {
    /**
     * Uppercase hex of the SHA-1 over the root's DER encoding: 20 bytes give 40 characters.
     */
    final String rootSha1;
    final String clientChain;
    final String clientKey;
    final String serverChain;
    final String serverKey;

    TestPki() throws Exception {
        KeyPair root = keyPair();
        X509CertificateHolder rootCert = cert("CN=Test Root", root, "CN=Test Root", root);
        rootSha1 = hex(MessageDigest.getInstance("SHA-1").digest(rootCert.getEncoded()));
        KeyPair client = keyPair();
        // The leaf PEM block comes first and the root block follows, so a reader of the chain
        // meets the end-entity certificate before its issuer.
        clientChain = pem("CERTIFICATE", cert("CN=Client", client, "CN=Test Root", root).getEncoded()) + pem("CERTIFICATE", rootCert.getEncoded());
        clientKey = pem("PRIVATE KEY", client.getPrivate().getEncoded());
        KeyPair server = keyPair();
        serverChain = pem("CERTIFICATE", cert("CN=Server", server, "CN=Test Root", root).getEncoded()) + pem("CERTIFICATE", rootCert.getEncoded());
        serverKey = pem("PRIVATE KEY", server.getPrivate().getEncoded());
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // RSA keys of 1024 bits; every certificate here uses this size.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * The issuer name and the issuer's private key sign the subject's public key; passing the same
     * pair twice gives the self-signed root. The current millisecond count becomes the serial
     * number, and the certificate is valid from one hour before now until 24 hours after.
     */
    private static X509CertificateHolder cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception {
        // new Date() reads the real clock; System.currentTimeMillis() here is Robolectric's.
        long now = new Date().getTime();
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 3600_000L),
                new Date(now + 24 * 3600_000L), new X500Name(subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate()));
    }

    private static String pem(String type, byte[] der) throws Exception {
        StringWriter sw = new StringWriter();
        // Closing the PemWriter flushes it, so the StringWriter is read only after the try block
        // ends.
        try (PemWriter pw = new PemWriter(sw)) {
            pw.writeObject(new PemObject(type, der));
        }
        return sw.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte, %02X prints its unsigned value, so every byte becomes exactly
            // two characters; for example, -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
