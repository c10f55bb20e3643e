/*
 * Event that marks the key parts of work orders (标记关键部件).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMarkKeyPart4MftEvent extends MRPEvent {
    public ASSMarkKeyPart4MftEvent() {
        super();
    }
}
