/*
 * Orders supply rows by a chain of keys. Higher priority level comes first, then earlier date,
 * then smaller quantity. Bill id and then bill entry id serve as final tie-breakers.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class SupplyDataSortComparator implements Comparator<RowData> {

    @Override
    public int compare(RowData o1, RowData o2) {
        return SupplyDataSortComparator.compareTo(o1, o2);
    }

    public static int compareTo(RowData o1, RowData o2){
        Integer p1 = MRPUtil.convert(o1.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
        Integer p2 = MRPUtil.convert(o2.getValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName()), -1);
        int priority = p1.compareTo(p2);
        if(priority != 0){
            // Negation makes the priority descending: with p1 = 3 and p2 = 1, compareTo gives 1,
            // so -1 is returned and o1 goes first.
            return -priority;
        }
        // The date fallback handed to convert is 0L, which ranks below any positive epoch time.
        Long date1 = MRPUtil.convert(o1.getValue(DefaultField.SupplyField.DATE.getName()), 0L);
        Long date2 = MRPUtil.convert(o2.getValue(DefaultField.SupplyField.DATE.getName()), 0L);
        priority = date1.compareTo(date2);
        if(priority != 0 ){
            return priority;
        }
        // Quantities use BigDecimal.compareTo, so 1.0 and 1.00 tie and fall through to the bill
        // ids.
        BigDecimal qty1 = MRPUtil.convert(o1.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
        BigDecimal qty2 = MRPUtil.convert(o2.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
        priority = qty1.compareTo(qty2);
        if(priority != 0){
            return priority;
        }
        // Ids are compared as strings, so "10" sorts before "9". The entry id is consulted only
        // when the bill ids are equal.
        String billId1 = MRPUtil.convert(o1.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
        String billId2 = MRPUtil.convert(o2.getValue(DefaultField.SupplyField.BILLID.getName()), "0");
        String billEntryId1 = MRPUtil.convert(o1.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
        String billEntryId2 = MRPUtil.convert(o2.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), "0");
        if(billId1.equals(billId2)){
            return billEntryId1.compareTo(billEntryId2);
        }
        return billId1.compareTo(billId2);
    }
}
