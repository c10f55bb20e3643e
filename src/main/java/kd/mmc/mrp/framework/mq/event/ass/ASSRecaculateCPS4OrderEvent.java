/*
 * Event that recalculates the complete-set check of work orders (工单齐套-齐套检查).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRecaculateCPS4OrderEvent extends MRPEvent {
    public ASSRecaculateCPS4OrderEvent() {
        super();
    }
}
