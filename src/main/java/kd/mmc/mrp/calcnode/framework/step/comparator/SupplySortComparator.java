/*
 * Orders supply row indexes by fetching each row from ctx.supplyDatas() and applying
 * SupplyDataSortComparator.compareTo. ctx must be non-null, since compare reads it directly.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RowData;

public class SupplySortComparator implements Comparator<Integer> {

    private IMRPEnvProvider ctx;


    public SupplySortComparator(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public int compare(Integer o1, Integer o2) {
        RowData supply1 = ctx.supplyDatas().fetchRow(o1);
        RowData supply2 = ctx.supplyDatas().fetchRow(o2);

        return SupplyDataSortComparator.compareTo(supply1,supply2);
    }
}
