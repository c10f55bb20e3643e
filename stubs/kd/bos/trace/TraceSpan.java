/*
 * Stand-in for the host platform's tracing span: records nothing.
 */
package kd.bos.trace;

public final class TraceSpan implements AutoCloseable {
    TraceSpan() {
    }

    @Override
    public void close() {
    }
}
