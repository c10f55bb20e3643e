/*
 * The safety-stock requirement of one organisation as the new balance step finds it: the
 * requirement row and the period it covers, from its date to its invalid date (or the plan date).
 */
package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.Date;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 安全库存需求统计
 */
public class SafeInvStatistics {

    private RequireRowData requireData;

    private Date start;

    private Date end;

    public void setRequireData(RequireRowData requireData) {
        this.requireData = requireData;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
