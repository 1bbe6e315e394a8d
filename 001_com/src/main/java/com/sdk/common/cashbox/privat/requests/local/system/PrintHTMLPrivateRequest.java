/*
 * Prints a receipt supplied as HTML. HTMLParser turns the markup into text, the terminal printer
 * prints it, and the outcome is sent back as an encoded response. Validation requires a non-empty
 * html field. Parse and print failures are caught and turned into response code "1000" with a
 * description, so the caller still gets response bytes in those cases. On success the response
 * code stays an empty string.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.HTMLParser;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.PrintHTMLPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PrintHTMLPrivateRequest extends SystemPrivateRequest<PrintHTMLPrivateRequest.PrintHTMLRequestParams> {
    /**
     * This is the request payload. Gson maps the JSON key "html" onto the field, which stays null
     * when the key is absent.
     */
    public static class PrintHTMLRequestParams extends PrivateParams {
        @Expose @SerializedName("html") private String html = null;
        public String getHtml() {return html;}
        public void setHtml(String html) {this.html = html;}
    }

    @Override
    public boolean variablesFilled() {return params.getHtml() != null && !params.getHtml().isEmpty();}

    @Override
    public String getEmptyVariablesName() {
        if (params.getHtml() == null || params.getHtml().isEmpty()) {
            return "html";
        }
        return "";
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {
        String responseCode = "";
        String errorDescription = "";
        boolean error = false;

        if (isError() || !variablesFilled()) {
            responseCode = "1000";
            error = true;
            if (variablesFilled()) {
                errorDescription = "Неизвестная ошибка.";
            } else {
                errorDescription = "Поле: " + getEmptyVariablesName() + " не заполнено";
            }
        } else {
            try {
                // Parsing runs before printing, so malformed markup throws XmlPullParserException
                // or IOException and nothing is sent to the printer.
                String text = HTMLParser.parse(getParams().getHtml(), CashboxService.getContext());
                AbstractTerminal.getInstance().getPrinter().print(CashboxService.getContext(), text);
            } catch (PrintException e) {
                responseCode = "1000";
                error = true;
                // The printer's numeric error code is added in brackets; for example, code 5
                // yields a description ending in "[5]".
                errorDescription = String.format("Неизвестная ошибка во время печати чека [%d]", e.getErrorCode().getValue());
            } catch (XmlPullParserException | IOException e) {
                responseCode = "1000";
                error = true;
                errorDescription = "Неизвестная ошибка во время парса html";
            }
        }

        PrintHTMLPrivateResponse.PrintHTMLResponseParams requestParams = PrintHTMLPrivateResponse.PrintHTMLResponseParams.newBuilder().setResponseCode(responseCode).build();
        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(requestParams)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(error)
                .setErrorDescription(errorDescription)
                .build();

        byte[] responseBytes = PrivateBytesUtil.getBytesFromPrivateResponse(response);

        return responseBytes;
    }
}
