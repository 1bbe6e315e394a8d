// Stand-in: the certification authority, an HTTPS (or plain HTTP) server on localhost that signs the terminal's CSR with its own CA keys (BouncyCastle) and answers the chain root, CAD, terminal.
package com.sdk.stubs.ca;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers {@code POST /aria-web/getCadCert} with body {@code {"csr":"<PEM certificate request>"}}:
 * it checks the request's own signature, issues a terminal certificate for the request's subject
 * and key, signed by its CAD key, and answers
 * {@code {"success":true,"body":{"certificate","cad_certificate","root_certificate"}}} (PEM). A
 * request it cannot read or whose signature is wrong gets {@code {"success":false}}. The root and
 * CAD keys are made at start; over HTTPS its TLS certificate is for localhost, issued by the root.
 */
public class CertificationAuthorityServer implements Closeable {

    private static final String SIGNATURE = "SHA256withRSA";
    private static final long DAY = 24L * 3600 * 1000;

    private final KeyPair rootKeys;
    private final X509Certificate root;
    private final KeyPair cadKeys;
    private final X509Certificate cad;
    private final AtomicLong serial = new AtomicLong(new Date().getTime());
    private final HttpServer server;
    private volatile int requests;

    /** Starts on a free port of 127.0.0.1, over TLS when {@code https} is true. */
    public CertificationAuthorityServer(boolean https) throws Exception {
        rootKeys = newKeys();
        X500Name rootName = new X500Name("CN=Stand-in Root CA, O=STANDIN");
        root = issue(rootName, rootKeys.getPublic(), rootName, rootKeys, true);
        cadKeys = newKeys();
        cad = issue(new X500Name("CN=Stand-in CAD, O=STANDIN"), cadKeys.getPublic(), rootName, rootKeys, true);

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/aria-web/getCadCert", this::getCadCert);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public X509Certificate getRoot() {
        return root;
    }

    public KeyPair getRootKeys() {
        return rootKeys;
    }

    public String getRootPem() {
        return pem(root);
    }

    /**
     * A merchant app's ASAP client certificate for {@code subject}, issued by the CAD:
     * {chain PEM (client, CAD, root), PKCS#8 private key PEM}.
     */
    public String[] issueClient(String subject) throws Exception {
        KeyPair clientKeys = newKeys();
        X509Certificate client = issueByCad(new X500Name(subject), clientKeys.getPublic());
        StringWriter key = new StringWriter();
        try (PemWriter writer = new PemWriter(key)) {
            writer.writeObject(new PemObject("PRIVATE KEY", clientKeys.getPrivate().getEncoded()));
        }
        return new String[]{pem(client) + pem(cad) + pem(root), key.toString()};
    }

    /** Number of CSRs received. */
    public int getRequests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void getCadCert(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "");
                return;
            }
            requests++;
            JsonObject request = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject();
            PemObject csrPem = new PemReader(new StringReader(request.get("csr").getAsString())).readPemObject();
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(csrPem.getContent());
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("CSR signature is wrong");
            }
            PublicKey terminalKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
            X509Certificate terminal = issueByCad(csr.getSubject(), terminalKey);

            JsonObject body = new JsonObject();
            body.addProperty("certificate", pem(terminal));
            body.addProperty("cad_certificate", pem(cad));
            body.addProperty("root_certificate", pem(root));
            answer.addProperty("success", true);
            answer.add("body", body);
        } catch (Exception e) {
            answer = new JsonObject();
            answer.addProperty("success", false);
        }
        send(exchange, 200, answer.toString());
    }

    /** An end certificate (terminal, client) signed by the CAD. */
    private X509Certificate issueByCad(X500Name subject, PublicKey key) throws Exception {
        return issue(subject, key, X500Name.getInstance(cad.getSubjectX500Principal().getEncoded()), cadKeys, false);
    }

    private X509Certificate issue(X500Name subject, PublicKey key, X500Name issuer, KeyPair issuerKeys, boolean ca) throws Exception {
        long now = new Date().getTime(); // not System.currentTimeMillis(): Robolectric fakes it in instrumented classes
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - DAY), new Date(now + 365 * DAY), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE).build(issuerKeys.getPrivate());
        X509CertificateHolder holder = builder.build(signer);
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private SSLContext tlsContext() throws Exception {
        KeyPair tlsKeys = newKeys();
        X509Certificate tls = issue(new X500Name("CN=localhost, O=STANDIN"), tlsKeys.getPublic(),
                X500Name.getInstance(root.getSubjectX500Principal().getEncoded()), rootKeys, false);
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, password);
        keyStore.setKeyEntry("tls", tlsKeys.getPrivate(), password, new Certificate[]{tls, root});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(X509Certificate certificate) {
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
