/*
 * Looks up a value from the command details in the stop list stored in the Room database and
 * reports whether it was found. execute starts from the common OK code and branches on the
 * details' method. One branch queries by list type and prefix with the raw data. The other hashes
 * the data with MACUtils, hex-encodes it and queries by type and hash. A non-null row sets
 * FOUND_STOP_LIST, and any other method leaves the OK code.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.utils.ByteUtils;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CheckStopListCommandDetails;
import com.sdk.common.messages.terminal.CheckStopListMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.MACUtils;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

@SuppressWarnings("unused")
public class CheckStopListCommand extends Command<CheckStopListCommandDetails> {

    public CheckStopListCommand(Command c) { super(c); }

    @Override
    public Message execute(Context applicationContext) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        CheckStopListMessage checkStopListMessage = new CheckStopListMessage();
        // OK is the default, so only a hit changes the result; a lookup miss is not an error.
        checkStopListMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());

        StopListsDAO stopListsDAO = DatabaseService.getInstance().getService().stopListsDAO();
        CheckStopListCommandDetails checkStopListCommandDetails = getDetails();
        CheckStopListCommandDetails.Method method = checkStopListCommandDetails.getMethod();

        String data = checkStopListCommandDetails.getData();
        String type = checkStopListCommandDetails.getList();

        String stopListData;

        switch (method) {
            case STR_PREFIX:
                if(stopListsDAO.getByTypeAndPrefix(type, data) != null) {
                    checkStopListMessage.setErrorCode(CheckStopListErrors.FOUND_STOP_LIST.code());
                }
                break;
            case SHA256:
                // Only the hex form of the hash is queried, so stored entries must hold hashes in
                // the same hex format that ByteUtils.bytesToHexString produces.
                stopListData = ByteUtils.bytesToHexString(MACUtils.calculateHash(data));
                if(stopListsDAO.getByTypeAndHash(type, stopListData) != null)
                    checkStopListMessage.setErrorCode(CheckStopListErrors.FOUND_STOP_LIST.code());
                break;
            default:
                break;
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return checkStopListMessage;
    }

    @Override
    public CheckStopListCommand copy() {
        return new CheckStopListCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000; // 5min
    }

    enum CheckStopListErrors implements ErrorCode {
        FOUND_STOP_LIST(1);

        private final int code;

        CheckStopListErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CHECK_STOP_LIST;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // With a module value of 7, for example, FOUND_STOP_LIST would yield "7001".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue()); // ModuleCode*1000 + ErrorCode
        }
    }
}
