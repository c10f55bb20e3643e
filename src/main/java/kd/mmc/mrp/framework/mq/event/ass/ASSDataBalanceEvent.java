/*
 * Event that balances requirements and supplies for a shortage analysis run (拆并单-重新缺料分析).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSDataBalanceEvent extends MRPEvent {
    public ASSDataBalanceEvent() {
        super();
    }
}
