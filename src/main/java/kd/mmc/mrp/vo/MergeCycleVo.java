/*
 * One merge cycle (of a specified period, or a cycle entry of a demand merge rule): requirements
 * dated from the start date to the end date (both inclusive) are merged onto the merge date.
 */
package kd.mmc.mrp.vo;

import java.util.Date;

public class MergeCycleVo {

    private final Date startDate;

    private final Date endDate;

    private final Date mergeDate;

    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mergeDate = mergeDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMergeDate() {
        return mergeDate;
    }
}
