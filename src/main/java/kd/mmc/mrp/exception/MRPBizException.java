/*
 * Business error of an MRP calculation: an error code from Errors with the arguments formatted
 * into its message.
 */
package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * MRP业务异常
 */
public class MRPBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
