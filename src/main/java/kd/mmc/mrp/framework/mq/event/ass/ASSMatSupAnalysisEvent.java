/*
 * Event that analyses the material supply of a shortage run (物料供料分析).
 */
package kd.mmc.mrp.framework.mq.event.ass;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ASSMatSupAnalysisEvent extends MRPEvent {
    public ASSMatSupAnalysisEvent() {
        super();
    }
}
