/*
 * Base for requests that are turned into a Request, run, and mapped back into a PrivateResponse.
 * Subclasses supply getAriaRequest and getResponse. It also supplies two helpers that convert
 * amounts between minor units and decimal text.
 */
package com.sdk.common.cashbox.privat.requests.local.logic;

import com.sdk.common.cashbox.privat.IncorrectValueException;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.LocalPrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.Response;

import java.math.BigDecimal;

public abstract class LogicPrivateRequest<T_PARAMS extends PrivateParams> extends LocalPrivateRequest<T_PARAMS> {

    public LogicPrivateRequest() {
        super();
    }

    protected abstract Request getAriaRequest(PrivateRequest request);
    protected abstract PrivateResponse getResponse(Response ariaResponse, PrivateRequest request);

    @Override
    public boolean isOneAtTime() {
        // Overrides the local default so these requests run one at a time.
        return true;
    }

    /**
     * Splits minor units into whole and hundredths parts, so 12345 gives "123.45" and 5 gives
     * "0.05".
     */
    protected String getAmount(long amount) {
        String strAmount = String.format("%d.%02d", amount / 100, amount % 100);
        return strAmount;
    }

    /**
     * Returns the amount in minor units. A null or empty string throws IncorrectValueException
     * before any parsing.
     */
    protected Long getAmount(String strAmount) throws IncorrectValueException {
        if(strAmount == null || strAmount.isEmpty()) {
            throw new IncorrectValueException("Поле amount не заполнено");
        }

        try {
            // A comma decimal separator is accepted, so "12,5" becomes "12.5" and then 1250.
            strAmount = strAmount.replace(",", ".");
            // movePointRight(2) scales by 100, and longValue drops any further fraction, so
            // "1.239" gives 123. Text that BigDecimal rejects throws NumberFormatException, which
            // becomes IncorrectValueException.
            BigDecimal amountValue = new BigDecimal(strAmount.trim()).movePointRight(2);

            return amountValue.longValue();
        }catch (NumberFormatException ex) {
            throw new IncorrectValueException("Оперція неможлива");
        }
    }
}
