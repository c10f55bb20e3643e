/*
 * Stand-in for the host platform's transaction scope. Each statement of this stand-in commits on
 * its own, so closing the scope has nothing left to do.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
