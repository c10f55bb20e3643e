/*
 * Stand-in for the host platform's query timeout scope; the embedded database times out nothing.
 */
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {

    @Override
    public void close() {
    }
}
