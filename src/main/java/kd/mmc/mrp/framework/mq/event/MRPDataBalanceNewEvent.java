/*
 * Event that balances requirements and supplies on the new balance path (平衡).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceNewEvent extends MRPEvent {
    public MRPDataBalanceNewEvent() {
        super();
    }
}
