/*
 * Reads a magnetic-stripe card as a command. It marks the command active, enables the terminal's
 * card reader and shows form 144. It then polls every 100 ms until a swipe, a user cancel or
 * timeout reported through the form result, an interruption, or a reader error ends the wait. On a
 * swipe the three track strings are appended to the command's setVars and the message keeps its OK
 * code. Once the try block is entered, the finally block disables the reader and clears the active
 * state, however the loop ended.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LocalReadCardCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.LocalReadCardMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalReadCardCommand extends Command<LocalReadCardCommandDetails> {

    /**
     * Copy constructor that copy() relies on to clone this command.
     */
    public LocalReadCardCommand(LocalReadCardCommand command) {
        super(command);
    }

    public LocalReadCardCommand() {}

    @Override
    public Message execute(Context context) {
        // Marks the command as running; the matching false call sits in the finally block so it
        // also runs when the wait fails.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        LocalReadCardMessage localReadCardMessage = new LocalReadCardMessage();
        // Starts as OK, so a successful swipe returns the message without touching the code again.
        localReadCardMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        BaseCardReader cardReader = AbstractTerminal.getInstance().getCardReader();

        try {
            cardReader.enable(context, true, true, true);

            AbstractLogic.getInstance().showForm(144);

            // The loop sets no time limit of its own and exits only through a return or an
            // exception, so a timeout has to arrive as ERROR_USER_TIMEOUT in the form result.
            while (true) {

                if (cardReader.magneticCardSwiped()) {
                    BaseCardReader.MagneticCardInfo info = new BaseCardReader.MagneticCardInfo();
                    cardReader.readMagneticCard(info);

                    String track1 = new String(
                            Utils.subArray(info.getTrack1(), (byte) 0),
                            StandardCharsets.UTF_8);
                    String track2 = new String(
                            Utils.subArray(info.getTrack2(), (byte)0),
                            StandardCharsets.UTF_8);
                    String track3 = new String(
                            Utils.subArray(info.getTrack3(), (byte) 0),
                            StandardCharsets.UTF_8);

                    // The new track values are appended after any setVars the command already
                    // holds, not put in their place.
                    List<CommandAction.SetVar> commandSetVars = getSetVars();
                    List<CommandAction.SetVar> messageSetVars = getCurrentSetVars(
                            track1,
                            track2,
                            track3);

                    if (!messageSetVars.isEmpty()) {
                        commandSetVars.addAll(messageSetVars);
                    }

                    setSetVars(commandSetVars);
                    return localReadCardMessage;
                }

                // A null result, or an error code other than cancel or timeout, keeps the loop
                // polling.
                FormResult result = AbstractLogic.getInstance().getResult();
                if (result != null && result.getErrorCode() != null) {
                    if (result.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code())
                            || result.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code())) {
                        localReadCardMessage.setErrorCode(result.getErrorCode());
                        return localReadCardMessage;
                    }
                }

                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that the caught exception cleared, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            localReadCardMessage.setErrorCode(ErrorCode.CommonErrors.ERROR_PROCESSING.code());
        } catch (CardReaderException e) {
            e.printStackTrace();
            // Passes the reader's own error code through to the reply.
            localReadCardMessage.setErrorCode(e.getErrorCode().code());
        } finally {
            try {
                // A failure while disabling is only printed, so the command state below is still
                // reset.
                cardReader.disable();
            } catch (CardReaderException e) {
                e.printStackTrace();
            }
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        }

        // Reached only after an interruption or a reader exception, whose error the message
        // carries.
        return localReadCardMessage;
    }

    /**
     * Builds track1, track2 and track3 setVars. The strings passed in from execute are built with
     * new String and are never null, so all three are added there.
     */
    private List<CommandAction.SetVar> getCurrentSetVars(String track1, String track2, String track3) {

        List<CommandAction.SetVar> list = new ArrayList<>();
        if (track1 != null) list.add(new CommandAction.SetVar("track1", track1));
        if (track2 != null) list.add(new CommandAction.SetVar("track2", track2));
        if (track3 != null) list.add(new CommandAction.SetVar("track3", track3));

        return list;
    }

    @Override
    public Command copy() {
        return new LocalReadCardCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        // 45 * 1000 ms, that is 45 seconds.
        return 45 * 1000;
    }
}
