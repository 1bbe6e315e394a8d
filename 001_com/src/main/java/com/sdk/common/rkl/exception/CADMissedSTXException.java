/*
 * Error whose only constructor fixes the code CADLogic.CADErrors.CAD_MISSED_STX for every
 * instance.
 */
package com.sdk.common.rkl.exception;

import com.sdk.common.rkl.CADLogic;
import com.torrovik.common.BaseCodeException;

public class CADMissedSTXException extends BaseCodeException {

    public CADMissedSTXException() {
        super(CADLogic.CADErrors.CAD_MISSED_STX);
    }
}
