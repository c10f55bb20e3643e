/*
 * The worker behind MRPCalcNodeConsumer: one environment per run, each event starting without an
 * earlier event's local params, the resolver an event names by KEY_CUSTOM_CLASS_NAME, and a failing
 * event that is logged, handed back to the consumer and left unacknowledged.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import host.CalcNodeHost.Delivery;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.calcnode.framework.mq.consumer.MRPCalcNodeConsumer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Drives the worker through the host with two resolvers defined below, each event choosing its
 * resolver by KEY_CUSTOM_CLASS_NAME rather than by its event class.
 */
public class MRPCalcWorkerTest {

    /**
     * Static and never cleared, so it holds the environment of every Recording call in the class,
     * in delivery order; tests compare its entries by identity.
     */
    private static final List<IMRPEnvProvider> SEEN = new ArrayList<>();

    /** Records its environment; replies with the run number and the local param an earlier event left. */
    public static class Recording implements IEventResolver {
        @Override
        public void execute(MRPEvent event, IMRPEnvProvider ctx) {
            SEEN.add(ctx);
            // The run number shows which run log the environment was built from, e.g. "RUN-80200"
            // for context 80200.
            event.setParam(MultiThreadCacheKey.KEY_REPLY_RC, ctx.getRunLogNumber());
            // Reads what an earlier event stored under "left" before this event stores its own id,
            // so a non-null reply would mean local params survived from one event to the next.
            event.setParam(MultiThreadCacheKey.KEY_REPLY_SC, ctx.getLocalParams("left"));
            ctx.putLocalParam("left", event.getEventId());
        }
    }

    public static class Failing implements IEventResolver {
        @Override
        public void execute(MRPEvent event, IMRPEnvProvider ctx) {
            // The message carries the failing event's id, so the test can match the logged
            // throwable to this resolver.
            throw new KDBizException("failing-80290");
        }
    }

    @BeforeAll
    static void seed() {
        // Three runs on one plan: 80200 and 80210 are ordinary, while 80220 has fisass '1', the
        // run the first test expects to get a kitting environment.
        CalcNodeHost.seed(JSON.parseObject("{'tables': {"
                + "'t_mrp_plansetting': [{'fid': 80201, 'fplanmode': 'B'}],"
                + "'t_mrp_caculate_log': [{'fid': 80200, 'fnumber': 'RUN-80200', 'fplan': 80201, 'fisass': '0'},"
                + "  {'fid': 80210, 'fnumber': 'RUN-80210', 'fplan': 80201, 'fisass': '0'},"
                + "  {'fid': 80220, 'fnumber': 'RUN-80220', 'fplan': 80201, 'fisass': '1'}]}}"));
    }

    /**
     * Each delivery differs only in run context, event id and named resolver; the event class
     * stays the same.
     */
    private static Delivery deliver(String context, String eventId, Class<?> resolver) throws Exception {
        // a registered event class: the custom class name wins over the resolver registered for it
        return CalcNodeHost.deliver(new JSONObject().fluentPut("class", "kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent")
                .fluentPut("context", context).fluentPut("id", eventId)
                .fluentPut("params", new JSONObject().fluentPut("KEY_CUSTOM_CLASS_NAME", resolver.getName())));
    }

    @Test
    void eventsOfOneRunShareItsEnvironmentAndReachTheirCustomResolver() throws Exception {
        Delivery first = deliver("80200", "80202", Recording.class);
        Delivery second = deliver("80200", "80203", Recording.class);
        Delivery other = deliver("80210", "80211", Recording.class);
        Delivery kitting = deliver("80220", "80221", Recording.class);

        // Every delivery is acknowledged and each one reached Recording exactly once, giving four
        // environments.
        assertTrue(first.acked && second.acked && other.acked && kitting.acked);
        assertEquals(4, SEEN.size());
        assertEquals("RUN-80200", first.event.getParam(MultiThreadCacheKey.KEY_REPLY_RC));
        assertEquals("RUN-80210", other.event.getParam(MultiThreadCacheKey.KEY_REPLY_RC));
        // Both events of run 80200 got the very same environment object, while run 80210 gets
        // another one.
        assertSame(SEEN.get(0), SEEN.get(1));
        // each event starts without the local params of the one before
        assertNull(second.event.getParam(MultiThreadCacheKey.KEY_REPLY_SC));
        assertNotSame(SEEN.get(0), SEEN.get(2));
        // Only the run flagged fisass '1' gets a KDCloudASSEnv, the others a plain environment.
        assertFalse(SEEN.get(0) instanceof KDCloudASSEnv);
        assertTrue(SEEN.get(3) instanceof KDCloudASSEnv);
    }

    @Test
    void aFailingEventIsLoggedHandedBackAndNotAcknowledged() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        // Keeps only records that carry a throwable, so error logging from both classes is
        // compared while ordinary messages are ignored.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getThrown() != null) {
                    records.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger worker = Logger.getLogger(MRPCalcWorker.class.getName());
        Logger consumer = Logger.getLogger(MRPCalcNodeConsumer.class.getName());
        // One handler on both loggers gathers their records into one list in publish order, so
        // index 0 is the worker's record and index 1 the consumer's.
        worker.addHandler(handler);
        consumer.addHandler(handler);
        try {
            Delivery failed = deliver("80200", "80290", Failing.class);

            assertFalse(failed.acked);
            // Exactly two error records: one from the worker and one from the consumer, with no
            // further logging of the failure.
            assertEquals(2, records.size());
            // the worker logs the resolver's failure and throws it on to the consumer, which logs it again
            assertEquals(MRPCalcWorker.class.getName(), records.get(0).getLoggerName());
            assertTrue(records.get(0).getMessage().contains("evtid: 80290"));
            assertEquals(MRPCalcNodeConsumer.class.getName(), records.get(1).getLoggerName());
            // Both records carry the same throwable object, so the consumer logs what the worker
            // threw rather than a wrapped copy.
            assertSame(records.get(0).getThrown(), records.get(1).getThrown());
            assertEquals("failing-80290", records.get(0).getThrown().getMessage());
        } finally {
            // Removed in finally so later deliveries are not captured if an assertion fails.
            worker.removeHandler(handler);
            consumer.removeHandler(handler);
        }
        // the run's worker goes on with its next event
        assertTrue(deliver("80200", "80292", Recording.class).acked);
    }
}
