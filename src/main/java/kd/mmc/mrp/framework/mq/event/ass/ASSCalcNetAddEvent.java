/*
 * Event that merges the net requirements of a shortage run (净需求合一).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSCalcNetAddEvent extends MRPEvent {
    public ASSCalcNetAddEvent() {
        super();
    }
}
