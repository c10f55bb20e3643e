/*
 * Event that builds the material progress report for a batch of materials (物料进度表).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMaterialRPTEvent extends MRPEvent {
    public ASSMaterialRPTEvent() {
        super();
    }
}
