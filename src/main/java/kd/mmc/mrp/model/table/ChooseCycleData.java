/*
 * One specified cycle (cycle entry) of a demand merge rule; see MergeCycleVo.
 */
package kd.mmc.mrp.model.table;

import java.util.Date;

import kd.mmc.mrp.vo.MergeCycleVo;

public class ChooseCycleData extends MergeCycleVo {

    public ChooseCycleData(Date startDate, Date endDate, Date mergeDate) {
        super(startDate, endDate, mergeDate);
    }
}
