/*
 * Event that saves the requirement and supply records of the run (供需保存记录).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveRecordEvent extends MRPEvent {
    public MRPDataSaveRecordEvent() {
        super();
    }
}
