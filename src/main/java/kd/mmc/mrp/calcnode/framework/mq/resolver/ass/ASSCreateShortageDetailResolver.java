/*
 * Handles an MRP event by doing nothing: execute accepts the event and environment and returns
 * without reading either.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;

public class ASSCreateShortageDetailResolver implements IEventResolver {

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
    }

}
