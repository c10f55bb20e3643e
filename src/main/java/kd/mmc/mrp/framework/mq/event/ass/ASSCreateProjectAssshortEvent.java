/*
 * Event that builds the project shortage rows (项目缺料).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateProjectAssshortEvent extends MRPEvent {
    public ASSCreateProjectAssshortEvent() {
        super();
    }
}
