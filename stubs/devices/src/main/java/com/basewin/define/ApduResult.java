// Stand-in: Basewin APDU answer (response data and status words).
package com.basewin.define;

import com.pos.sdk.utils.PosByteArray;

public class ApduResult {
    private final PosByteArray rep;
    private final PosByteArray sw;

    public ApduResult(PosByteArray rep, PosByteArray sw) {
        this.rep = rep;
        this.sw = sw;
    }

    public PosByteArray getRep() { return rep; }
    public PosByteArray getSw() { return sw; }
}
