/*
 * Event that builds the material shortage rows (物料缺料).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMaterialtAssshortEvent extends MRPEvent {
    public ASSMaterialtAssshortEvent() {
        super();
    }
}
