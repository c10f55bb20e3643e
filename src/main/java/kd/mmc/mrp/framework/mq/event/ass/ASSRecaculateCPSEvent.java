/*
 * Event that recalculates the complete-set check of production plans (生产计划-齐套检查).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRecaculateCPSEvent extends MRPEvent {
    public ASSRecaculateCPSEvent() {
        super();
    }
}
