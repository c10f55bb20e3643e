/*
 * The run log (运算日志) of an MRP run: the record of entity mrp_caculate_log whose id is the
 * run's context id.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class RunLogModel {
    private final DynamicObject runLog;

    public RunLogModel(DynamicObject runLog) {
        this.runLog = runLog;
    }

    /** The run's number, which metrics and saved records carry. */
    public String getNumber() {
        return runLog.getString("number");
    }
}
