/*
 * Error whose only constructor fixes the code CADLogic.CADErrors.CAD_FRAME_ERROR.
 */
package com.sdk.common.rkl.exception;

import com.sdk.common.rkl.CADLogic;
import com.torrovik.common.BaseCodeException;

public class CADFrameException extends BaseCodeException {

    public CADFrameException() {
        super(CADLogic.CADErrors.CAD_FRAME_ERROR);
    }
}
