/*
 * Event that restores the recalculated detail of a project optimisation (项目优化缺料).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSRestoreReCalcDetailEvent extends MRPEvent {
    public ASSRestoreReCalcDetailEvent() {
        super();
    }
}
