/*
 * Stand-in for the host platform's transactions: a scope that runs outside any transaction, which
 * is how every statement of this stand-in runs.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
