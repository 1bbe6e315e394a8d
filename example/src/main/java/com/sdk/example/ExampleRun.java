/*
 * Runs the whole merchant session under Robolectric against a local certification authority and a
 * command server that answers from scripts. First it scripts the server's commands for each
 * operation and starts MerchantActivity, once without and once with the CA. Then it drives init,
 * onboarding, a chip-card sale, the card-less operations, format and close, in that order. Cancel,
 * refund, log and report reuse the sale's transaction number, so they must come after the sale.
 * Host pumps the main looper while each step is awaited, and print stores every step's answer
 * under its name.
 */
package com.sdk.example;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.pos.AriaPaymentActivity;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.stubs.ca.CertificationAuthorityServer;
import com.sdk.stubs.command.CommandServer;
import com.sdk.stubs.devices.Paper;
import com.sdk.stubs.devices.TestCard;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.payneteasy.tlv.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** The merchant app's session: init, onboarding, each payment operation, format, close. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Used only by print, to render answers that are not strings.
     */
    private static final Gson GSON = new Gson();

    /** Each step's answer, by the name it is printed under. */
    protected final Map<String, Object> answers = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // Built first: the Host constructor moves the device clock to real time, which the
        // certificate checks need.
        Host host = new Host();
        // Try-with-resources closes both servers when the session ends, including when a step
        // throws. The command server is given the CA's root and keys.
        try (CertificationAuthorityServer ca = new CertificationAuthorityServer(false);
             CommandServer aria = new CommandServer(ca.getRoot(), ca.getRootKeys())) {
            // ShadowRootPin compares against this value, so it must be set before init checks any
            // certificate. The PEM is parsed to get the DER bytes that are hashed.
            ShadowRootPin.rootSha1 = ShadowRootPin.sha1(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(ca.getRootPem().getBytes())).getEncoded());
            // The server ends each transaction with END_TRX, which carries the result for the cash
            // register (ECR); its sale runs card, PIN, EMV and receipt first.
            JsonObject[] saleScript = CommandServer.sale("1250", "643");
            saleScript[1].getAsJsonObject("DETAILS").addProperty("SPIN", "0123456789ABCDEF0123456789ABCDEF");
            JsonObject ecr = saleScript[5].getAsJsonObject("DETAILS").getAsJsonObject("ECR");
            ecr.addProperty("PAN_MASKED", "476173******0010");
            ecr.addProperty("APPROVAL_CODE", "123456");
            ecr.addProperty("INVOICE", "000001");
            // The ECR result enriched on command 5 is copied into command 6. The script below then
            // sends commands 0 to 4 and 6, leaving command 5 out.
            saleScript[6].getAsJsonObject("DETAILS").add("ECR", ecr);
            aria.script("1", saleScript[0], saleScript[1], saleScript[2], saleScript[3], saleScript[4], saleScript[6]);
            // Each of these keys gets a receipt and an END_TRX from withoutCard; the receipts read
            // void, refund, balance, reconciliation, sale (the log, reusing the sale's ECR) and
            // report. The void's invoice 000002 is what the test expects as the cancel's
            // transaction number.
            aria.script("4", withoutCard("{\"AMT\":\"1250\",\"CUR\":\"643\",\"RC\":\"00\",\"RRN\":\"000000000002\",\"INVOICE\":\"000002\"}", "VOID 1250 643"));
            aria.script("29", withoutCard("{\"AMT\":\"1250\",\"CUR\":\"643\",\"RC\":\"00\",\"RRN\":\"000000000003\",\"INVOICE\":\"000003\"}", "REFUND 1250 643"));
            aria.script("13", withoutCard("{\"AMT\":\"100000\",\"CUR\":\"643\",\"RC\":\"00\"}", "BALANCE 100000 643"));
            aria.script("59", withoutCard("{\"RC\":\"00\"}", "RECONCILIATION\nSALE 1 1250"));
            aria.script("101", withoutCard(ecr.toString(), "SALE 1250 643"));
            aria.script("102", withoutCard("{\"RC\":\"00\",\"INVOICE\":\"000001\",\"ECR_PARAM\":\"0\"}", "REPORT\nSALE 1250 643"));
            // Element 0 is the client chain PEM and element 1 its private key, passed to
            // MerchantActivity as extras.
            String[] client = ca.issueClient("CN=Example merchant, O=STANDIN");
            Intent start = new Intent(host.app, MerchantActivity.class)
                    .putExtra(MerchantActivity.EXTRA_ARIA_PORT, String.valueOf(aria.getPort()))
                    .putExtra(MerchantActivity.EXTRA_CA_PORT, String.valueOf(ca.getPort()))
                    .putExtra(MerchantActivity.EXTRA_CLIENT_CHAIN, client[0])
                    .putExtra(MerchantActivity.EXTRA_CLIENT_KEY, client[1]);
            // Only the port is set, so MerchantActivity sets no CA address and init throws at
            // once. initState then holds the error code, which is why it can be read straight
            // after setup.
            Intent withoutCa = new Intent(host.app, MerchantActivity.class)
                    .putExtra(MerchantActivity.EXTRA_ARIA_PORT, String.valueOf(aria.getPort()));
            print("init without CA", Robolectric.buildActivity(MerchantActivity.class, withoutCa).setup().get().initState);
            MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class, start).setup().get();
            // Init with a CA completes asynchronously, so this waits up to two minutes while
            // running the looper.
            host.runUntil(() -> merchant.initState != null, 120000);
            print("init", merchant.initState);

            AriaPaymentSDK sdk = merchant.sdk;
            // Expected to fail, since the terminal is not onboarded yet.
            pay(host, merchant, "sale before onboarding", sdk.sale("1250", "643", null));
            // A one-element array lets the anonymous callback set a value that the lambda below
            // can poll.
            String[] onboarding = new String[1];
            sdk.startOnboarding(merchant, new AriaPaymentSDK.OnboardingCallback() {
                @Override
                public void success() {
                    onboarding[0] = "success";
                }

                @Override
                public void error(Throwable e) {
                    onboarding[0] = "error " + e;
                }
            });
            host.runUntil(() -> onboarding[0] != null, 60000);
            print("onboarding", onboarding[0]);
            print("checkOnboarding", sdk.checkOnboarding(merchant));
            print("certificates", sdk.getCertificateInfo(merchant));
            print("permissions", Arrays.asList(sdk.getPermissions()));

            // The terminal's keys, as a key-loading session leaves them (the server MACs its commands
            // with them), and a chip card in the reader: its GENERATE AC answers an ARQC, then a TC.
            BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
            // Saved before the sale, whose server commands are MACed with these keys.
            cryptoDevice.saveKLK(HexUtil.parseHex("0123456789ABCDEFFEDCBA9876543210"));
            cryptoDevice.saveMMAC(HexUtil.parseHex("89ABCDEF0123456776543210FEDCBA98"));
            cryptoDevice.saveSMAC(HexUtil.parseHex("00112233445566778899AABBCCDDEEFF"));
            cryptoDevice.saveMPIN(HexUtil.parseHex("FFEEDDCCBBAA99887766554433221100"));
            TestCard.inserted = true;
            TestCard.answers.put("80AE80", HexUtil.parseHex("800B800001A1A2A3A4A5A6A7A89000"));
            TestCard.answers.put("80AE40", HexUtil.parseHex("800B400001B1B2B3B4B5B6B7B89000"));

            merchant.pay(sdk.sale("1250", "643", null), 1);
            // Only started, not answered: the sale's activity finishes only after the card is
            // removed, and the card must stay in until the receipt is printed.
            Host.Started started = host.start(merchant);
            // the customer takes the card out once the receipt is printed, as the terminal asks
            host.runUntil(() -> Paper.text().contains("APPROVED"), 180000);
            TestCard.inserted = false;
            // Hands the finished activity's result to MerchantActivity.onActivityResult, which
            // parses it into response.
            host.answer(merchant, started, 180000);
            print("sale", merchant.response);
            SaleResponse sale = (SaleResponse) merchant.response;
            // A failed sale gives no transaction number, so the operations below then run with
            // null.
            String trx = sale == null ? null : sale.getUniqTrxNumber();
            pay(host, merchant, "cancel", sdk.cancel("1250", "643", trx, null));
            pay(host, merchant, "refund", sdk.refund("1250", "643", trx, null));
            pay(host, merchant, "balance", sdk.balance("643", null));
            pay(host, merchant, "reconciliation", sdk.reconciliation(null));
            pay(host, merchant, "log", sdk.log(trx));
            pay(host, merchant, "report", sdk.report(trx, 0));

            String[] format = new String[1];
            sdk.format(merchant, new AriaPaymentSDK.FormatingCallback() {
                @Override
                public void success() {
                    format[0] = "success";
                }

                @Override
                public void failure() {
                    format[0] = "failure";
                }
            });
            // Format reports through its callback; waits up to 30 seconds.
            host.runUntil(() -> format[0] != null, 30000);
            print("format", format[0]);
            // Expected false once format has run.
            print("checkOnboarding after format", sdk.checkOnboarding(merchant));
            sdk.close(merchant);
            print("close", "done");
        }
    }

    /**
     * Clears response, starts the operation, waits up to three minutes for its activity to finish,
     * then passes the result back. On a timeout, response stays null and null is what gets printed
     * and stored.
     */
    private void pay(Host host, MerchantActivity merchant, String name, AriaPaymentActivity.Initable operation) throws Exception {
        merchant.pay(operation, 1);
        host.answer(merchant, 180000);
        print(name, merchant.response);
    }

    /** A transaction without a card: its receipt, then its end with the result for the cash register. */
    private static JsonObject[] withoutCard(String ecr, String receipt) {
        // PRINT first and then END_TRX. The ecr text is spliced in as raw JSON, so it must be an
        // object literal.
        return new JsonObject[]{
                CommandServer.command("PRINT", "{\"COPIES\":\"1\",\"RECEIPT\":\"" + receipt + "\"}"),
                CommandServer.command("END_TRX", "{\"RC\":\"00\",\"ERR_CODE\":\"0\",\"ECR\":" + ecr + "}")};
    }

    /**
     * Stores the answer before printing it. Strings are printed as they are and anything else as
     * JSON; for example, Boolean true prints as true.
     */
    private void print(String name, Object value) {
        answers.put(name, value);
        System.out.println(name + ": " + (value instanceof String ? value : GSON.toJson(value)));
    }
}
