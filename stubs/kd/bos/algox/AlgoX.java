/*
 * Stand-in for the host platform's distributed dataset engine (AlgoX): creates job sessions.
 */
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
