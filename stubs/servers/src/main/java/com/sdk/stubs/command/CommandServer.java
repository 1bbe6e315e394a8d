// Stand-in: the "Aria" command server, an HTTPS server on localhost that answers the terminal's messages with scripted commands signed with the terminal's MAC.
package com.sdk.stubs.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sdk.common.utils.MACUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers {@code POST /aria-web/message} (a JSON array of terminal messages) with
 * {@code {"success":true,"body":[command]}}: the next command queued, else IDLE. An IDLE message
 * whose ECR_OP has a script queues that script (e.g. a sale: READ_CARD ... END_TRX). Each command
 * gets a CMD_ID and the MAC the terminal checks: its JSON with sorted keys and a zero MAC, hashed
 * and MACed by the terminal's crypto device (the keys the terminal holds). GET
 * {@code aria-web/getStopList?list=X}, {@code aria-web/getFile?name=X} and
 * {@code aria-web/getSoftware?file=X} (whole file, no ranges) serve the files put in
 * {@link #files}. Its TLS certificate is for localhost, issued by a root made at start
 * ({@link #getRootPem()}), which the terminal must hold as its root certificate.
 */
public class CommandServer implements Closeable {

    private static final String ZERO_MAC = "0000000000000000";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Every message the terminal sent, in order. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    /** Files served by name (stop lists, conf files). */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    /** When set, the commands are sent with a MAC that does not match them. */
    public volatile boolean badMac;

    private final Map<String, List<JsonObject>> scripts = new HashMap<>();
    private final Deque<JsonObject> pending = new ArrayDeque<>();
    private final HttpsServer server;
    private final String rootPem;
    private int commandId;

    public CommandServer() throws Exception {
        this(null, keyPair());
    }

    /**
     * With a root (e.g. the certification authority's, which an onboarded terminal trusts) the TLS
     * certificate is issued by it; with null, by a root made here.
     */
    public CommandServer(X509Certificate issuer, KeyPair rootKeys) throws Exception {
        KeyPair serverKeys = keyPair();
        X509Certificate root = issuer != null ? issuer
                : certificate("CN=Command Server Root", rootKeys, "CN=Command Server Root", rootKeys);
        X509Certificate cert = certificate("CN=localhost", serverKeys,
                X500Name.getInstance(root.getSubjectX500Principal().getEncoded()).toString(), rootKeys);
        rootPem = pem(root);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverKeys.getPrivate(), new char[0], new Certificate[]{cert, root});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/aria-web/message", this::message);
        server.createContext("/aria-web/getStopList", exchange -> file(exchange, "list"));
        server.createContext("/aria-web/getFile", exchange -> file(exchange, "name"));
        server.createContext("/aria-web/getSoftware", exchange -> file(exchange, "file"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRootPem() {
        return rootPem;
    }

    /** Commands answered one by one after an IDLE message with this ECR_OP. */
    public synchronized void script(String ecrOperation, JsonObject... commands) {
        List<JsonObject> list = new ArrayList<>();
        Collections.addAll(list, commands);
        scripts.put(ecrOperation, list);
    }

    /** Commands answered to the next messages, one by one. */
    public synchronized void next(JsonObject... commands) {
        Collections.addAll(pending, commands);
    }

    /** A command {"CMD": cmd, "DETAILS": details}. */
    public static JsonObject command(String cmd, String detailsJson) {
        JsonObject command = new JsonObject();
        command.addProperty("CMD", cmd);
        command.add("DETAILS", JsonParser.parseString(detailsJson));
        return command;
    }

    /** A sale as the server runs it: card, PIN, EMV, receipt, result to the cash register, end. */
    public static JsonObject[] sale(String amount, String currency) {
        return new JsonObject[]{
                command("READ_CARD", "{\"EMV_TRX_TYPE\":\"00\",\"AMT\":\"" + amount + "\",\"CURR\":\"" + currency + "\",\"ICC\":\"1\",\"MAGSTRIPE\":\"1\",\"CTLS\":\"1\"}"),
                command("ENTER_PIN", "{\"AMT\":\"" + amount + "\",\"CURR\":\"" + currency + "\"}"),
                command("BEGIN_EMV_TRX", "{\"EMV_TRX_TYPE\":\"00\",\"AMT\":\"" + amount + "\",\"CURR\":\"" + currency + "\"}"),
                command("COMPLETE_EMV_TRX", "{\"RC\":\"00\",\"AUTHCODE\":\"123456\"}"),
                command("PRINT", "{\"COPIES\":\"1\",\"RECEIPT\":\"SALE " + amount + " " + currency + "\\nAPPROVED\"}"),
                command("ECR_RESULT", "{\"ERR_CODE\":\"0\",\"ECR\":{\"AMT\":\"" + amount + "\",\"CUR\":\"" + currency + "\",\"RC\":\"00\",\"RRN\":\"000000000001\"}}"),
                command("END_TRX", "{\"RC\":\"00\",\"AUTHCODE\":\"123456\",\"RRN\":\"000000000001\",\"ERR_CODE\":\"0\"}")};
    }

    private void message(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        try {
            JsonArray messages = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
            JsonArray body = new JsonArray();
            body.add(sign(nextCommand(messages)));
            response.addProperty("success", true);
            response.add("body", body);
        } catch (Exception e) {
            response.addProperty("success", false);
        }
        send(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JsonObject nextCommand(JsonArray messages) {
        JsonObject last = null;
        for (JsonElement message : messages) {
            last = message.getAsJsonObject();
            received.add(last);
        }
        if (last != null && last.has("ECR_OP") && scripts.containsKey(last.get("ECR_OP").getAsString())) {
            for (JsonObject command : scripts.get(last.get("ECR_OP").getAsString())) {
                pending.add(command.deepCopy());
            }
        }
        JsonObject command = pending.isEmpty() ? command("IDLE", "{}") : pending.poll();
        if (!command.has("DETAILS")) {
            command.add("DETAILS", new JsonObject());
        }
        command.getAsJsonObject("DETAILS").addProperty("CMD_ID", String.valueOf(++commandId));
        return command;
    }

    private JsonObject sign(JsonObject command) throws Exception {
        TreeMap<String, JsonElement> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : command.entrySet()) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        sorted.put("MAC", new JsonPrimitive(ZERO_MAC));
        String mac = MACUtils.calculateMAC(GSON.toJson(sorted));
        command.addProperty("MAC", badMac ? ZERO_MAC.substring(0, 8) + mac.substring(8) : mac);
        return command;
    }

    private void file(HttpExchange exchange, String nameParameter) throws IOException {
        byte[] data = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals(nameParameter)) {
                data = files.get(URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        send(exchange, data != null ? 200 : 404, data != null ? data : new byte[0]);
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception {
        long now = new Date().getTime(); // wall-clock time: System.currentTimeMillis() follows the Robolectric clock here
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - 3600_000L), new Date(now + 365 * 24 * 3600_000L),
                new X500Name(subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    private static String pem(X509Certificate certificate) throws Exception {
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE", certificate.getEncoded()));
        }
        return out.toString();
    }
}
