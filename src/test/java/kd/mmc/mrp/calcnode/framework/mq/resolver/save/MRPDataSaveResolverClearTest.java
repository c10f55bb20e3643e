/*
 * J16 and J17: clearing plan orders and collaborative bills. The sharding hint of the delete names
 * a hidden (emptied) column (MRPDataSaveResolver.java:752), so every attempt fails: the delete is
 * tried RETRY_CNT_BY_CLEAR_FAILURE times (J16 sets 2), the job still acknowledges, and the bills stay.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.CalcNodeHost;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Runs each clear example through the host and checks only the job's reply and the bills still
 * found afterwards, not how the delete itself is built.
 */
class MRPDataSaveResolverClearTest {

    /**
     * Shared by both tests: runs the example's input, takes its first delivery, and requires it to
     * be acknowledged with no save count in the reply, since a clear job saves nothing; the result
     * is how many rows the example's first query still returns.
     */
    private static int clearAndCount(String example) throws Exception {
        JSONObject input = CalcNodeHost.read(example);
        CalcNodeHost.Delivery d = CalcNodeHost.run(input).get(0);
        assertTrue(d.acked);
        assertNull(d.event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT));
        return CalcNodeHost.query(input.getJSONArray("queries").getString(0)).size();
    }

    @Test
    void planOrderClearStopsAtTheHiddenHintColumn() throws Exception {
        List<String> attempts = new ArrayList<>();
        Logger logger = Logger.getLogger(MRPDataSaveResolver.class.getName());
        // Keeps only records whose message starts with the delete prefix, so each delete attempt
        // shows up as one entry whatever else the resolver logs.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("mrprunner-delete-bills: ")) {
                    attempts.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Attached just around the run and removed in finally, so a failing assertion cannot leave
        // the handler collecting messages from later tests.
        logger.addHandler(handler);
        try {
            assertEquals(2, clearAndCount("examples/J16-clear-plan-orders.json"));
        } finally {
            logger.removeHandler(handler);
        }
        // One captured message per attempt, so two entries mean the delete was tried twice before
        // the job gave up.
        assertEquals(2, attempts.size());
    }

    @Test
    void collaborativeBillClearStopsAtTheHiddenHintColumn() throws Exception {
        assertEquals(1, clearAndCount("examples/J17-clear-collaborative-bills.json"));
    }
}
