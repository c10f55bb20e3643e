/*
 * Event that runs the tracking-number timeline adjustment (EDC协同库存计算).
 */
package kd.mmc.mrp.framework.mq.event.edc;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class EDCCalcEvent extends MRPEvent {
    public EDCCalcEvent() {
        super();
    }
}
