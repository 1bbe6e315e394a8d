/*
 * Reruns ExampleRun's session through the inherited @Test. Afterwards the @After method checks
 * each step's answer in the answers map under the name it was printed with. The assertions cast to
 * the types that print stored, so renaming a step or changing what it stores breaks them.
 */
package com.sdk.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.sdk.pos.certificate.CertificateChain;

import org.junit.After;

import java.util.List;

/**
 * The merchant app's session as the start command runs it (init, onboarding, each payment
 * operation, format): each AriaPaymentSDK job answers with the values of the run.
 */
public class MerchantSessionTest extends ExampleRun {

    @After
    public void eachJobAnswersFromTheRun() {
        // Without a CA port, init throws and initState holds the SDKException code's name.
        assertEquals("NOT_CONFIGURABLE_CA_ADDRESS", answers.get("init without CA"));
        assertEquals("init", answers.get("init"));
        assertFalse(((Response) answers.get("sale before onboarding")).isSuccess());
        assertEquals("success", answers.get("onboarding"));
        // checkOnboarding's result is stored boxed, so it is compared with the boxed true.
        assertEquals(true, answers.get("checkOnboarding"));
        assertTrue(((CertificateChain[]) answers.get("certificates")).length > 0);
        assertTrue(((List<?>) answers.get("permissions")).contains("android.permission.INTERNET"));

        SaleResponse sale = (SaleResponse) answers.get("sale");
        assertTrue(sale.isSuccess());
        // 1250 and 643 are the amount and currency given to sdk.sale and to the sale script.
        assertEquals(1250, sale.getAmount());
        assertEquals(643, sale.getCurrency());
        assertEquals("476173******0010", sale.getPan());
        assertEquals("123456", sale.getAuthCode());
        // ExampleRun adds only the PAN, approval code and invoice, so this reference number comes
        // from the script built by CommandServer.sale.
        assertEquals("000000000001", sale.getRefNumber());
        assertEquals("000001", sale.getUniqTrxNumber());
        // The same APPROVED text that ExampleRun waited for on the printed paper.
        assertTrue(sale.getPrintData().contains("APPROVED"));

        // The invoice carried by the void's scripted END_TRX.
        assertEquals("000002", ((VoidResponse) answers.get("cancel")).getUniqTrxNumber());
        assertTrue(((Response) answers.get("refund")).isSuccess());
        assertEquals(100000, ((BalanceResponse) answers.get("balance")).getAmount());
        assertTrue(((Response) answers.get("reconciliation")).isSuccess());
        LogResponse log = (LogResponse) answers.get("log");
        // The log is scripted with the sale's own ECR result, so its transaction number and PAN
        // must match the sale's.
        assertEquals(sale.getUniqTrxNumber(), log.getUniqTrxNumber());
        assertEquals(sale.getPan(), log.getPan());
        assertTrue(((ReportResponse) answers.get("report")).getPrintData().contains("REPORT"));

        assertEquals("success", answers.get("format"));
        // After format, the terminal is no longer onboarded.
        assertEquals(false, answers.get("checkOnboarding after format"));
    }
}
