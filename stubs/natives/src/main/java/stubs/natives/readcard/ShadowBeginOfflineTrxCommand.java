// Stand-in for the native BeginOfflineTrxCommand.BeginOfflineTransaction of the "ReadCard" EMV kernel library.
package stubs.natives.readcard;

import android.content.Context;

import com.sdk.common.messages.aria.commands.BeginOfflineTrxCommand;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BeginOfflineTrxCommand.class, isInAndroidSdk = false)
public class ShadowBeginOfflineTrxCommand {

    @Implementation
    protected BeginOfflineTrxMessage BeginOfflineTransaction(Context ctx, long timeout, String emvTrxType,
                                                             String amount, String currency) {
        return EmvKernel.beginOffline(emvTrxType, amount, currency);
    }
}
