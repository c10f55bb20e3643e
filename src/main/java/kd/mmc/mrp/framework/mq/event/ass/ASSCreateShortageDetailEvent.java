/*
 * Event of the production-plan shortage detail on its original path (生产计划缺料).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateShortageDetailEvent extends MRPEvent {
    public ASSCreateShortageDetailEvent() {
        super();
    }
}
