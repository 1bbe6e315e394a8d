/*
 * Error whose only constructor fixes the code CADLogic.CADErrors.CAD_MISSED_ACK for every
 * instance.
 */
package com.sdk.common.rkl.exception;

import com.sdk.common.rkl.CADLogic;
import com.torrovik.common.BaseCodeException;

public class CADMissedACKException extends BaseCodeException {

    public CADMissedACKException() {
        super(CADLogic.CADErrors.CAD_MISSED_ACK);
    }
}
