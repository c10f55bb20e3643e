/*
 * Stand-in for the host platform's business exception (unchecked).
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? "" : errorCode.getMessage();
        return args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }
}
