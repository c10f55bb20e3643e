/*
 * Event that builds the layered shortage detail of production plans, top down (生产计划-分层缺料分析).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateMaterialDetailEvent extends MRPEvent {
    public ASSCreateMaterialDetailEvent() {
        super();
    }
}
