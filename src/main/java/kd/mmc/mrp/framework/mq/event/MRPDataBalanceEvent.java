/*
 * Event that balances the requirements and supplies of one material or material group (平衡).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceEvent extends MRPEvent {
    public MRPDataBalanceEvent() {
        super();
    }
}
