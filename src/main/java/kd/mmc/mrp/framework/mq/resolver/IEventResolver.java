/*
 * Handles one MRP event against the run's environment. MRPCalcEventResolverFactory creates a new
 * instance for every event through the public no-argument constructor.
 */
package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * MQ事件解析器
 */
public interface IEventResolver {
    void execute(MRPEvent event, IMRPEnvProvider ctx);
}
