/*
 * Stand-in for the host platform's logging API.
 */
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
