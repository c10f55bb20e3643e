/*
 * Event that checks the complete set of MPS supplies (MPS供应齐套).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class MPSSupplyAssEvent extends MRPEvent {
    public MPSSupplyAssEvent() {
        super();
    }
}
