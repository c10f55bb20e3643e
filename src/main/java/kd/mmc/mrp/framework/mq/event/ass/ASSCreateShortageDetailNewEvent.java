/*
 * Event that builds the production-plan shortage detail (生产计划缺料).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateShortageDetailNewEvent extends MRPEvent {
    public ASSCreateShortageDetailNewEvent() {
        super();
    }
}
