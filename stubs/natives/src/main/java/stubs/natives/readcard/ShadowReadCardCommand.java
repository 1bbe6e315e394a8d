// Stand-in for the native ReadCardCommand.ReadCard of the "ReadCard" EMV kernel library.
package stubs.natives.readcard;

import android.content.Context;

import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.terminal.ReadCardMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadCardCommand.class, isInAndroidSdk = false)
public class ShadowReadCardCommand {

    @Implementation
    protected ReadCardMessage ReadCard(Context context, long formId, long timeOut, String readCardTagData,
                                       String amount, String amountOther, String currency,
                                       boolean ICC, boolean magstripe, boolean CTLS, boolean manualEntry,
                                       String DK, boolean isFlow, boolean isIgnore, Option[] options) {
        return EmvKernel.readCard(context, formId, timeOut, ICC, magstripe, CTLS, options);
    }
}
