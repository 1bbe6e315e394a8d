// Stand-in for the native BeginEmvTransactionCommand.BeginTransaction of the "ReadCard" EMV kernel library.
package stubs.natives.readcard;

import android.content.Context;

import com.sdk.common.messages.aria.commands.BeginEmvTransactionCommand;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BeginEmvTransactionCommand.class, isInAndroidSdk = false)
public class ShadowBeginEmvTransactionCommand {

    @Implementation
    protected BeginEmvTransactionMessage BeginTransaction(Context ctx, long timeout, String emvTrxType, String amount,
                                                          String amountOther, String currency, String SPIN) {
        return EmvKernel.beginTransaction(emvTrxType, amount, amountOther, currency);
    }
}
