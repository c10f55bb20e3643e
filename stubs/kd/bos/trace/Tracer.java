/*
 * Stand-in for the host platform's tracer: spans record nothing.
 */
package kd.bos.trace;

public final class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
