/*
 * Stand-in for the host platform's error code: a code and its message pattern (the code names the
 * error to the platform; only the pattern is read here).
 */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
