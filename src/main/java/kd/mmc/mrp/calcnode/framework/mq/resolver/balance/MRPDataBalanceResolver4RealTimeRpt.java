/*
 * Resolver of the real-time report's balance event (MRPDataBalanceEvent4RealTimeRpt, "MRP重算").
 * The report recalculates a material with the new balance path, so the resolver runs
 * MRPDataBalanceNewResolver as it is; the factory creates it through its public no-argument
 * constructor.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.balance;

/**
 * MRP重算（实时报表）平衡
 */
public class MRPDataBalanceResolver4RealTimeRpt extends MRPDataBalanceNewResolver {

    public MRPDataBalanceResolver4RealTimeRpt() {
        super();
    }
}
