/*
 * The worker of one MRP run (context id) on a calculation node: the consumer hands it every event
 * of that run. The worker builds the run's environment once, from the run's stored data (a
 * KDCloudASSEnv for a shortage analysis run, else a KDCloudCPSEnv), starts each event on it with
 * no local params of an earlier one, lets the resolver that MRPCalcEventResolverFactory makes for
 * the event run against it, and acknowledges the message
 * once the resolver has run. A failure is logged and thrown on, unacknowledged, so the sender
 * sees the event fail; the replies travel back in the event's own parameters.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPCalcEventResolverFactory;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;

/**
 * MRP运算子节点-运算工作者
 */
public class MRPCalcWorker {
    private static final Log logger = LogFactory.getLog(MRPCalcWorker.class);

    /** context id -> its worker */
    private static final ConcurrentMap<String, MRPCalcWorker> WORKERS = new ConcurrentHashMap<>();

    private final String mrpContextId;
    private volatile KDCloudCPSEnv env;

    private MRPCalcWorker(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    /** The worker of the event's run, created on the first event of the run. */
    public static MRPCalcWorker getOrCreateWorkder(MRPEvent event) {
        return WORKERS.computeIfAbsent(event.getMrpContextId(), MRPCalcWorker::new);
    }

    /**
     * Resolves one event of the run, then acknowledges its message (paramText is the message id).
     */
    public void resolveByMQ(MRPEvent event, MessageAcker acker, String paramText, boolean isResend) throws Exception {
        long start = System.currentTimeMillis();
        if (isResend) {
            logger.warn(String.format("mrprunner-calcworker-event-resend, ctxid: %s, evtid: %s", mrpContextId, event.getEventId()));
        }
        try {
            KDCloudCPSEnv ctx = getEnv();
            ctx.startEvent();
            IEventResolver resolver = MRPCalcEventResolverFactory.initResolver(event);
            resolver.execute(event, ctx);
        } catch (Exception e) {
            logger.error(String.format("mrprunner-calcworker-event-failed, ctxid: %s, evtid: %s, evt-class: %s",
                    mrpContextId, event.getEventId(), event.getClass().getName()), e);
            throw e;
        }
        acker.ack(paramText);
        logger.info(String.format("mrprunner-calcworker-event-done, ctxid: %s, evtid: %s, timecost: %s(ms)", mrpContextId,
                event.getEventId(), System.currentTimeMillis() - start));
    }

    private KDCloudCPSEnv getEnv() {
        if (env == null) {
            synchronized (this) {
                if (env == null) {
                    env = KDCloudCPSEnv.create(mrpContextId);
                }
            }
        }
        return env;
    }
}
