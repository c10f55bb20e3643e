/*
 * Stand-in for the host platform's request context. Every request of the stand-in runs as the one
 * user the host names in the system property kd.bos.userid (0 when it names none).
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext(Long.getLong("kd.bos.userid", 0L));

    private final long currUserId;

    private RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
