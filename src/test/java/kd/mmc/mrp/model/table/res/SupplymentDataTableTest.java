/*
 * The split rule of a supply and the column indexes it must keep in step with.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RowData;

class SupplymentDataTableTest {

    @Test
    void splitKeepsTheRestOnTheSupplyAndIndexesBothRows() {
        SupplymentDataTable tbl = new SupplymentDataTable(null, new HashSet<>());
        // A row is a plain array sized to the column map; unset columns stay null, and only
        // material and quantity are set here.
        Object[] row = new Object[tbl.getColIdx().size()];
        row[tbl.getColIdx().get(SupplyField.MATERIAL.getName())] = 7L;
        row[tbl.getColIdx().get(SupplyField.QTY.getName())] = new BigDecimal("100");
        int src = tbl.fill(row);
        ColumnDatas qtyCol = tbl.getCol(SupplyField.QTY.getName());

        // Splitting 30 off a supply of 100 leaves 70 on the source row; the returned part is not
        // in the table until fill adds it as a new row.
        RowData part = tbl.split(tbl.fetchRow(src), new BigDecimal("30"), null);
        int idx = tbl.fill(part);

        assertEquals(0, new BigDecimal("70").compareTo(tbl.getValue(SupplyField.QTY.getName(), src)));
        assertEquals(0, new BigDecimal("30").compareTo(tbl.getValue(SupplyField.QTY.getName(), idx)));
        assertEquals(0, new BigDecimal("100").compareTo(tbl.getValue(SupplyField.__INTERNALE_SRC_QTY__.getName(), idx)));
        // The quantity index must follow the new value: a lookup by 70.0 finds the source row, and
        // the old value 100 maps to no row.
        assertEquals(Arrays.asList(src), qtyCol.get(new BigDecimal("70.0")));
        assertTrue(qtyCol.get(100).isEmpty());
        // The split-source column maps the source row index to each row split from it.
        assertEquals(Arrays.asList(idx), tbl.getCol(SupplyField.__SPLIT_SRC_ID__.name()).get(src));
        // The material index is keyed by the text "7" although the cell holds 7L, and the split
        // part carries the same material.
        assertEquals(Arrays.asList(src, idx), tbl.getCol(SupplyField.MATERIAL.getName()).get("7"));
    }
}
