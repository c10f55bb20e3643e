/*
 * Event that logically deletes the run's old plan orders (mrp计划订单逻辑删除).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderClearEvent extends MRPEvent {
    public MRPPlanOrderClearEvent() {
        super();
    }
}
