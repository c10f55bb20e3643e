/*
 * One open dynamic cycle of purchase-quota merging: the mapping the cycle merges into and how
 * many demand dates the cycle has taken so far.
 */
package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

public class DynamicCycleVo {

    private RSMapping rsMapping;

    private int count;

    public RSMapping getRsMapping() {
        return rsMapping;
    }

    public void setRsMapping(RSMapping rsMapping) {
        this.rsMapping = rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
