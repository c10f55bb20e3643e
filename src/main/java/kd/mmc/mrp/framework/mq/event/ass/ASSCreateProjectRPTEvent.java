/*
 * Event that builds the project progress report for a batch of materials (项目进度表).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCreateProjectRPTEvent extends MRPEvent {
    public ASSCreateProjectRPTEvent() {
        super();
    }
}
