/*
 * Event that post-processes the plan orders after the calculation (MRP运算后处理).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderAfterProcessEvent extends MRPEvent {
    public MRPPlanOrderAfterProcessEvent() {
        super();
    }
}
