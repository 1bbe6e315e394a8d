/*
 * Routes setup, address reload and command sending to one of two singleton services, chosen again
 * on every call by AbstractLogic.isTap2Phone(). reload hands the new host, address type, port and
 * protocol straight to the chosen service. execute declares NotInitializedException, which the
 * chosen service may raise if it was not set up through init first.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.AbstractLogic;
import com.sdk.common.exception.MacException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.List;

/**
 * Sends the terminal's messages to the command server: through the native curl bridge
 * (T2PCommandService) on Tap2Phone, else through Retrofit with the MAC interceptor
 * (PosCommandsService).
 */
public class CommandsFactory {

    /**
     * Each method repeats the platform check, so init and execute reach the same service only
     * while isTap2Phone() keeps giving the same answer.
     */
    public static void init(Context context) throws IncorrectAddressException {
        if (AbstractLogic.isTap2Phone()) {
            T2PCommandService.INSTANCE.init(context);
        } else {
            PosCommandsService.INSTANCE.init(context);
        }
    }

    public static void reload(Context context, String host, AddressType type, String port, Protocol protocol) throws IncorrectAddressException {
        if (AbstractLogic.isTap2Phone()) {
            T2PCommandService.INSTANCE.reload(context, host, type, port, protocol);
        } else {
            PosCommandsService.INSTANCE.reload(context, host, type, port, protocol);
        }
    }

    /**
     * Returns the chosen service's response; network, crypto-device and MAC failures pass straight
     * up to the caller.
     */
    public static ResponseMessage execute(List<Message> messagesList) throws NotInitializedException, NetworkException, CryptoDeviceException, MacException {
        if (AbstractLogic.isTap2Phone()) {
            return T2PCommandService.INSTANCE.sendCommandsSync(messagesList);
        }
        return PosCommandsService.INSTANCE.sendCommandsSync(messagesList);
    }
}
