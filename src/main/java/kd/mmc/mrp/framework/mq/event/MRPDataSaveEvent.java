/*
 * Event that saves calculation results; the save mode travels in KEY_MODEL_ID (数据保存).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveEvent extends MRPEvent {
    public MRPDataSaveEvent() {
        super();
    }
}
