/*
 * Event that fetches the requirement rows of one resource model into the run's cache (查需求).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Require extends MRPEvent {
    public MRPDataFetchEvent4Require() {
        super();
    }
}
