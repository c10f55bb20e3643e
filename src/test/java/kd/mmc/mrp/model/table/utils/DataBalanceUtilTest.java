/*
 * The net demand of a requirement mapping that was balanced in two passes, and the details its
 * plan order and its lots are saved from.
 */
package kd.mmc.mrp.model.table.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

class DataBalanceUtilTest {

    @Test
    void netDemandLeavesOutVirtualSuppliesOfTheMergedMapping() {
        // A requirement of 100 is the only row; the mappings are looked up by its index, rIdx.
        RequirementDataTable requireTbl = new RequirementDataTable(null, new HashSet<>());
        Object[] r = new Object[requireTbl.getColIdx().size()];
        r[requireTbl.getColIdx().get(RequireField.QTY.getName())] = new BigDecimal("100");
        int rIdx = requireTbl.fill(r);
        SupplymentDataTable supplyTbl = new SupplymentDataTable(null, new HashSet<>());
        // Supplies of 30, 20 and 10, of which only the 20 is flagged virtual.
        RowData s1 = supply(supplyTbl, "30", false);
        RowData s2 = supply(supplyTbl, "20", true);
        RowData s3 = supply(supplyTbl, "10", false);

        DataBalanceTable details = new DataBalanceTable();
        RequireRowData require = requireTbl.fetchRow(rIdx);
        details.addMapping(require, Arrays.asList(s1, s2), MatchType.LESS);
        // A second pass for the same requirement row merges into the first mapping: one unvisited
        // mapping remains, and s1, present in both lists, is held once, which gives three
        // supplies.
        details.addMapping(requireTbl.fetchRow(rIdx), Arrays.asList(s1, s3), MatchType.LESS);

        RSMapping mapping = details.getMappingByRequireRowIdx(rIdx);
        assertEquals(1, details.getUnVisitedSize());
        assertEquals(3, mapping.getSupplys().size());
        // The requirement's supply-quantity cell reads 100, its full demand, after both passes.
        assertEquals(0, new BigDecimal("100").compareTo(requireTbl.getValue(RequireField.__SUPPLY_QTY__.getName(), rIdx)));
        // Net demand counts s1 once and leaves out the virtual s2: 100 - 30 - 10 = 60, while the
        // virtual 20 is reported apart as the mapping's virtual quantity.
        assertEquals(0, new BigDecimal("60").compareTo(DataBalanceUtil.calcNetDemand(mapping)));
        assertEquals(0, new BigDecimal("20").compareTo(mapping.getVirtualQty()));
        // the plan order of 60 shows 40 in its detail, the supplier capacity the other 20
        assertEquals(0, new BigDecimal("40").compareTo(DataBalanceUtil.getDetailQty(new BigDecimal("60"), mapping.getVirtualQty(), require)));

        // a lot split off the mapping (queued once or twice) has its details saved once
        RSMapping lot = mapping.clone();
        // clone gives a lot of the mapping; even when queued twice, the lot is listed once by
        // getMappings, after the mapping itself.
        details.getUnVisitedMappings().add(lot);
        details.getUnVisitedMappings().add(lot);
        assertEquals(Arrays.asList(mapping, lot), details.getMappings());
    }

    /**
     * Fills one supply row with the given quantity and virtual flag, then returns it as fetched
     * from the table, the form addMapping takes.
     */
    private static RowData supply(SupplymentDataTable tbl, String qty, boolean virtual) {
        Object[] s = new Object[tbl.getColIdx().size()];
        s[tbl.getColIdx().get(SupplyField.QTY.getName())] = new BigDecimal(qty);
        s[tbl.getColIdx().get(SupplyField.__VIRTUAL_SUPPLY__.getName())] = virtual;
        return tbl.fetchRow(tbl.fill(s));
    }
}
