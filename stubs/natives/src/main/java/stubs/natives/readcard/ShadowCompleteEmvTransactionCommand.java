// Stand-in for the native CompleteEmvTransactionCommand.CompleteTransaction of the "ReadCard" EMV kernel library.
package stubs.natives.readcard;

import android.content.Context;

import com.sdk.common.messages.aria.commands.CompleteEmvTransactionCommand;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CompleteEmvTransactionCommand.class, isInAndroidSdk = false)
public class ShadowCompleteEmvTransactionCommand {

    @Implementation
    protected CompleteEmvTransactionMessage CompleteTransaction(Context ctx, String CID2, String RC, String IAD,
                                                                String authCode, String SCR) {
        return EmvKernel.completeTransaction(RC);
    }
}
