/*
 * Checks whether a card PAN falls into any of the BIN ranges in the command details and reports
 * the outcome only as an error code. execute calls checkRanges, which stops at the first range
 * that checkRange accepts. The message carries the common OK code on a match and
 * CHECK_BIN_IS_NOT_SUCCESS otherwise, including when the range list is empty.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CheckBinRangeCommandDetails;
import com.sdk.common.messages.terminal.CheckBinRangeMessage;
import com.sdk.common.messages.terminal.Message;

import java.math.BigInteger;
import java.util.List;

@SuppressWarnings("unused")
public class CheckBinRangeCommand extends Command<CheckBinRangeCommandDetails> {

    public CheckBinRangeCommand(Command c) { super(c); }

    @Override
    public Message execute(Context applicationContext) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        CheckBinRangeMessage checkBinRangeMessage = new CheckBinRangeMessage();

        boolean result = checkRanges();

        if(result)
            checkBinRangeMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        else
            checkBinRangeMessage.setErrorCode(CheckBinRangeErrors.CHECK_BIN_IS_NOT_SUCCESS.code());

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return checkBinRangeMessage;
    }

    private boolean checkRanges() {
        List<CheckBinRangeCommandDetails.Ranges> ranges = getDetails().getRanges();
        boolean result = false;
        String pan = getDetails().getPan();

        for(CheckBinRangeCommandDetails.Ranges range : ranges) {
            if(checkRange(pan, range)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * A range matches only when the PAN has exactly the range's digit count and, read as a whole
     * number, lies between the low and high bounds inclusive. For example, PAN 4111111111111111
     * (16 digits) matches length 16 with low 4000000000000000 and high 4999999999999999, but not
     * the same bounds with length 19. BigInteger avoids overflow for long PANs. All values are
     * parsed before the length test, so a non-numeric PAN or bound throws NumberFormatException
     * out of execute even when the lengths differ.
     */
    private boolean checkRange(String pan, CheckBinRangeCommandDetails.Ranges range) {
        int panLength;
        boolean result;

        BigInteger intPan = new BigInteger(pan);

        int rangeLength = Integer.parseInt(range.getLength());

        BigInteger lowRange = new BigInteger(range.getRangeLow());
        BigInteger highRange = new BigInteger(range.getRangeHigh());

        panLength = pan.length();

        result = panLength == rangeLength;

        result = result && (intPan.compareTo(lowRange) >= 0 && intPan.compareTo(highRange) <= 0);

        return result;
    }

    @Override
    public CheckBinRangeCommand copy() {
        return new CheckBinRangeCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000; // 5min
    }

    enum CheckBinRangeErrors implements ErrorCode {
        CHECK_BIN_IS_NOT_SUCCESS(1);

        private final int code;

        CheckBinRangeErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_CHECK_BIN_RANGE;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // With a module value of 12, for example, CHECK_BIN_IS_NOT_SUCCESS would yield
            // "12001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue()); // ModuleCode*1000 + ErrorCode
        }
    }
}
