/*
 * Sends MRP calculation events of a run to the calculation nodes through the host's queue.
 */
package kd.mmc.mrp.integrate;

import kd.bos.mq.MessagePublisher;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MRPMQManager {
    /** The queue the calculation nodes (MRPCalcNodeConsumer) listen on. */
    public static final String CALC_QUEUE = "mmc_mrp_calcnode";

    private final String mrpContextId;

    public MRPMQManager(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    /** Publishes the event for this run (an event without a run id gets this one). */
    public void publishCalcEvent(MRPEvent event) {
        if (event.getMrpContextId() == null) {
            event.setMrpContextId(mrpContextId);
        }
        MessagePublisher.create(CALC_QUEUE).publish(event);
    }
}
