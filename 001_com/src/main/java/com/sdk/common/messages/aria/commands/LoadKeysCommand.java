/*
 * Stores MAC and PIN keys sent by the server and then, on devices other than Tap2Phone, checks
 * retained commands against them. execute saves the MMAC, MPIN and SMAC keys from hex in that
 * order. It then recomputes the MAC of each command held in RetrospectiveCommandsStorage. A
 * mismatch or crypto error during that check clears the keys and replaces the reply, and the
 * storage is emptied whether or not the check passed.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.MacException;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LoadKeysCommandDetails;
import com.sdk.common.messages.terminal.LoadKeysMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.CommandMac;
import com.sdk.common.services.RetrospectiveCommandsStorage;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.KeysUtils;
import com.sdk.common.utils.MACUtils;

import java.util.Map;

public class LoadKeysCommand extends Command<LoadKeysCommandDetails> {

    public LoadKeysCommand(LoadKeysCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        // Zero default timeout; nothing here waits.
        return 0;
    }

    @Override
    public Command copy() {
        return new LoadKeysCommand(this);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        LoadKeysMessage message = new LoadKeysMessage();
        // Starts as OK and changes only if saving a key fails.
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());

        // Each key is optional. A crypto error on one key stops the keys after it from being
        // saved, and the reply takes that error code.
        try {
            if (details.getMMAC() != null) {
                byte[] mmacBytes = ByteUtils.hexStringToByteArray(details.getMMAC());
                AbstractTerminal.getInstance().getCryptoDevice().saveMMAC(mmacBytes);
            }
            if (details.getMPIN() != null) {
                byte[] mpinBytes = ByteUtils.hexStringToByteArray(details.getMPIN());
                AbstractTerminal.getInstance().getCryptoDevice().saveMPIN(mpinBytes);
            }
            if (details.getSMAC() != null) {
                byte[] smacBytes = ByteUtils.hexStringToByteArray(details.getSMAC());
                AbstractTerminal.getInstance().getCryptoDevice().saveSMAC(smacBytes);
            }
        } catch (CryptoDeviceException e) {
            message.setErrorCode(e.getErrorCode().code());
            new ErrorForm(e,5000).show();
        }

        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Retrospective checking is skipped on Tap2Phone, and the storage is left as it is in that
        // case.
        if (!AbstractLogic.isTap2Phone()) {
            try {
                checkRetrospectiveCommands();
            } catch (CryptoDeviceException | MacException e) {
                Logger.instance().e(TAG, "Retrospective mac calculation is fail");
                // A fresh reply replaces the one built above, so none of the fields set earlier
                // carry over, and KeysUtils.clearKeys then removes keys.
                message = new LoadKeysMessage();
                KeysUtils.clearKeys(context);
            } finally {
                // Runs on success and failure alike, so each stored command is checked against one
                // key load only.
                RetrospectiveCommandsStorage.clear();
            }
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    /**
     * Entries with no command or no stored MAC are skipped. For the rest, the stored MAC must
     * equal MACUtils.calculateMAC over the saved JSON. The first mismatch throws MacException with
     * ERROR_INVALID_ARG and ends the loop.
     */
    private void checkRetrospectiveCommands() throws CryptoDeviceException, MacException {
        Map<String, CommandMac> commands = RetrospectiveCommandsStorage.getCommands();
        for (Map.Entry<String, CommandMac> entry : commands.entrySet()) {
            if (entry.getValue() == null || entry.getValue().getMac() == null)
                continue;

            if (entry.getValue().getMac().equals(MACUtils.calculateMAC(entry.getValue().getJson())) == false)
                throw new MacException(ErrorCode.CommonErrors.ERROR_INVALID_ARG);
        }
    }

}
