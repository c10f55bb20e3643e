/*
 * Event that recalculates the balance for the real-time report (MRP重算).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceEvent4RealTimeRpt extends MRPEvent {
    public MRPDataBalanceEvent4RealTimeRpt() {
        super();
    }
}
