/*
 * Event that fetches the supply rows of one resource model into the run's cache (查供应).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Supply extends MRPEvent {
    public MRPDataFetchEvent4Supply() {
        super();
    }
}
