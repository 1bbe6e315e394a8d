// Stand-in for the native EnterPinCommand.EnterPin of the "ReadCard" EMV kernel library.
package stubs.natives.readcard;

import android.content.Context;

import com.sdk.common.messages.aria.commands.EnterPinCommand;
import com.sdk.common.messages.terminal.EnterPinMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = EnterPinCommand.class, isInAndroidSdk = false)
public class ShadowEnterPinCommand {

    /** The command's default timeout; the native call gets none. */
    private static final long PIN_TIMEOUT = 30 * 1000;

    @Implementation
    protected EnterPinMessage EnterPin(Context context, String amount, String currency, String langCode,
                                       String message, String spin, String pan) {
        return EmvKernel.enterPin(pan, spin, PIN_TIMEOUT);
    }
}
