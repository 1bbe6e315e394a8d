/*
 * Carries the MESSAGE, SECURE and DK strings of a command, which Gson reads and writes under those
 * JSON names, on top of the fields BaseCommandDetails holds. The copy constructor hands the source
 * to the base class first and then copies the three strings, and copy() returns a copy built that
 * way.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter @Setter @ToString @NoArgsConstructor
@Accessors(chain = false)
public class ScanCodeCommandDetails extends BaseCommandDetails {
    @Expose @SerializedName("MESSAGE")private String message;
    @Expose @SerializedName("SECURE")private String secure;
    @Expose @SerializedName("DK")private String dk;

    public ScanCodeCommandDetails(ScanCodeCommandDetails commandDetails){
        super(commandDetails);
        this.message = commandDetails.message;
        this.secure = commandDetails.secure;
        this.dk = commandDetails.dk;
    }

    @Override
    public ScanCodeCommandDetails copy() {
        return new ScanCodeCommandDetails(this);
    }
}
