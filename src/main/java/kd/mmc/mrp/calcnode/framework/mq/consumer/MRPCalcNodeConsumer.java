/*
 * Takes each MRP event off the queue and passes it, along with the acker, the parameter text and
 * the resend flag, to the worker that MRPCalcWorker.getOrCreateWorkder returns for that event.
 */
package kd.mmc.mrp.calcnode.framework.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * MRP运算子节点MQ订阅
 */
public class MRPCalcNodeConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(MRPCalcNodeConsumer.class);

    @Override
    public void onMessage(Object message, String paramText, boolean isResend, MessageAcker acker) {
        // The cast and the worker lookup sit outside the try, so a failure in either propagates to
        // the caller.
        MRPEvent event = (MRPEvent)message;

        MRPCalcWorker worker = MRPCalcWorker.getOrCreateWorkder(event);
        try {
            worker.resolveByMQ(event, acker, paramText, isResend);
        } catch (Exception e) {
            // Resolve errors are only logged, and the consumer never calls the acker itself.
            logger.error("mrprunner-calcworker-event-resolve-error", e);
        }

        logger.warn(String.format(
                "mrprunner-calcworker-event-resolve, evt-class: %s, id: %s, nodeId: %s, mrpId: %s, paramStr: %s, isResend: %s",
                event.getClass().getName(), event.getEventId(), event.getNodeId(), event.getMrpContextId(), paramText,
                isResend));
    }

}
