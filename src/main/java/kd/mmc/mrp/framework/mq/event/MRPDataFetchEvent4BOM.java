/*
 * Event that fetches and expands the BOM rows into the run's cache (查BOM).
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4BOM extends MRPEvent {
    public MRPDataFetchEvent4BOM() {
        super();
    }
}
