/*
 * Event that builds the layered shortage detail of work orders, top down (工单齐套-分层缺料分析).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateMaterialDetail4OrderEvent extends MRPEvent {
    public ASSCreateMaterialDetail4OrderEvent() {
        super();
    }
}
