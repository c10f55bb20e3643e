/*
 * One specified cycle of a demand merge rule: requirements dated from the start date to the end
 * date (both inclusive) are merged onto the merge date.
 */
package kd.mmc.mrp.model.table;

import java.util.Date;

public class ChooseCycleData {

    private final Date startDate;

    private final Date endDate;

    private final Date mergeDate;

    public ChooseCycleData(Date startDate, Date endDate, Date mergeDate) {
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
