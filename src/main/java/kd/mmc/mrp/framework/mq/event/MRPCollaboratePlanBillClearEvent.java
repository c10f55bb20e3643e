/*
 * Event that logically deletes the run's old collaborative plan bills (mrp协同计划单逻辑删除).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPCollaboratePlanBillClearEvent extends MRPEvent {
    public MRPCollaboratePlanBillClearEvent() {
        super();
    }
}
