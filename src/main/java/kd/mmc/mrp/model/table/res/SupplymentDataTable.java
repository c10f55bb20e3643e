/*
 * The supply rows of the material (group) a balance round works on. Besides the common table
 * members: supply rows are locked (occupied) to the requirement that takes them; split() carves
 * a quantity off a supply into a detached copy; fillNoIndex() appends a row that no column index
 * sees (virtual supplies); and the reservation bookkeeping read from the reserve records:
 * requirement key -> row, supply key -> column, "row-col" -> ReserveData of that pair, supply key
 * -> ReserveData of the whole supply, and supply key -> quantity of its supply rows.
 * A reserve record is {requirement bill id, requirement bill entry id, supply bill id, supply bill
 * entry id, reserved qty, is weak}; a key is "billId-entryId", with the bill id standing in for a
 * missing entry id.
 */
package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class SupplymentDataTable extends ResDataTable<RowData> {

    private final Map<String, ReserveData> reserveDatas = new HashMap<>(2);

    private final Map<String, Integer> r2Row = new HashMap<>(2);

    private final Map<String, Integer> s2Col = new HashMap<>(2);

    private final Map<String, ReserveData> s2Reserve = new HashMap<>(2);

    private final Map<String, BigDecimal> singleSpSumQty = new HashMap<>(2);

    public SupplymentDataTable(IMRPEnvProvider ctx, Set<String> cols) {
        super(ctx, fieldNames(), cols);
    }

    private static List<String> fieldNames() {
        List<String> names = new ArrayList<>(SupplyField.values().length);
        for (SupplyField field : SupplyField.values()) {
            names.add(field.getName());
        }
        return names;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, colIdx, srcDatas.getDatas().get(rowIdx), rowIdx, ResType.SUPPLY);
    }

    /**
     * With isClone, detached copies holding the values the rows have now.
     */
    public List<RowData> fetchRow(List<Integer> rowIdxs, boolean isClone) {
        List<RowData> rows = fetchRow(rowIdxs);
        if (isClone) {
            rows.replaceAll(RowData::clone);
        }
        return rows;
    }

    /**
     * Appends a row that the column indexes leave out, so no lookup finds it.
     */
    public int fillNoIndex(RowData row) {
        return append(valuesOf(row), false);
    }

    /**
     * Marks the supply rows occupied by the requirement row.
     */
    public void lock(List<Integer> supplyIdxs, Integer requireIdx) {
        for (Integer idx : supplyIdxs) {
            if (idx != null && idx >= 0) {
                updateValue(SupplyField.__IS_OCCUPIED__.name(), idx, Boolean.TRUE);
            }
        }
    }

    public void unlock(Collection<Integer> supplyIdxs) {
        for (Integer idx : supplyIdxs) {
            updateValue(SupplyField.__IS_OCCUPIED__.name(), idx, null);
        }
    }

    /**
     * Carves qty off the supply: returns a detached copy holding qty (to be filled by the caller)
     * while the supply keeps the rest. The copy records the row it was split from, and both keep
     * the quantity of the whole supply before its first split; the original (pre-yield) quantity
     * is shared between them in proportion, as each part's own.
     */
    public RowData split(RowData supply, BigDecimal qty, IMRPEnvProvider ctx) {
        BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
        if (supply.getValue(SupplyField.__INTERNALE_SRC_QTY__.getName()) == null) {
            supply.update(SupplyField.__INTERNALE_SRC_QTY__.getName(), sQty);
        }
        RowData copy = supply.clone();
        Object srcId = supply.getValue(SupplyField.__SPLIT_SRC_ID__.name());
        copy.update(SupplyField.__SPLIT_SRC_ID__.name(), srcId != null ? srcId : supply.getRowIdx());
        copy.update(SupplyField.QTY.getName(), qty);
        supply.update(SupplyField.QTY.getName(), sQty.subtract(qty));
        BigDecimal origin = MRPUtil.toBigDecimal(supply.getValue(SupplyField.ORIGINQTY.getName()));
        if (origin != null && sQty.signum() != 0) {
            BigDecimal part = origin.compareTo(sQty) == 0 ? qty : origin.multiply(qty).divide(sQty, 10, RoundingMode.HALF_UP);
            copy.update(SupplyField.ORIGINQTY.getName(), part);
            supply.update(SupplyField.ORIGINQTY.getName(), origin.subtract(part));
        }
        return copy;
    }

    /**
     * Orders supply rows by the supply priority of the requirement's org (see the environment).
     */
    public List<Integer> sortByPriority(String supplyOrgId, List<Integer> supplyIdxs, String requireType) {
        return ctx.sortByPriority(this, supplyOrgId, supplyIdxs, requireType, false);
    }

    /**
     * Puts the free supply rows reserved for the requirement first (adding reserved rows the
     * list lacks), followed by the other rows in their order.
     */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider ctx, List<Integer> supplyIdxs, RequireRowData require) {
        Integer row = r2Row.get(requireKey(require));
        if (row == null) {
            return supplyIdxs;
        }
        Set<Integer> sorted = new LinkedHashSet<>(supplyIdxs.size() + 2);
        for (int i = 0; i < size(); i++) {
            RowData supply = fetchRow(i);
            Integer col = s2Col.get(supplyKey(supply));
            ReserveData data = col == null ? null : reserveDatas.get(row + "-" + col);
            if (data != null && data.getAllQty().compareTo(BigDecimal.ZERO) > 0
                    && !MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.name()), Boolean.FALSE)) {
                sorted.add(i);
            }
        }
        sorted.addAll(supplyIdxs);
        return new ArrayList<>(sorted);
    }

    /**
     * Builds the reservation bookkeeping from the reserve records of the round and marks the
     * reserved supply rows.
     */
    public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> reserveRows) {
        if (reserveRows == null || reserveRows.isEmpty()) {
            return;
        }
        Map<String, BigDecimal[]> pairQtys = new HashMap<>(reserveRows.size());
        Map<String, BigDecimal[]> supplyQtys = new HashMap<>(reserveRows.size());
        for (Object[] rec : reserveRows) {
            String rKey = key(rec[0], rec[1]);
            String sKey = key(rec[2], rec[3]);
            Integer row = r2Row.computeIfAbsent(rKey, k -> r2Row.size());
            Integer col = s2Col.computeIfAbsent(sKey, k -> s2Col.size());
            BigDecimal qty = MRPUtil.convert(rec[4], BigDecimal.ZERO);
            int part = MRPUtil.convert(rec.length > 5 ? rec[5] : null, Boolean.FALSE) ? 1 : 0;
            BigDecimal[] pairQty = pairQtys.computeIfAbsent(row + "-" + col, k -> zeros());
            pairQty[part] = pairQty[part].add(qty);
            BigDecimal[] supplyQty = supplyQtys.computeIfAbsent(sKey, k -> zeros());
            supplyQty[part] = supplyQty[part].add(qty);
        }
        for (Map.Entry<String, BigDecimal[]> e : pairQtys.entrySet()) {
            reserveDatas.put(e.getKey(), new ReserveData(e.getValue()[0], e.getValue()[1]));
        }
        for (Map.Entry<String, BigDecimal[]> e : supplyQtys.entrySet()) {
            s2Reserve.put(e.getKey(), new ReserveData(e.getValue()[0], e.getValue()[1]));
        }
        for (int i = 0; i < size(); i++) {
            RowData supply = fetchRow(i);
            String sKey = supplyKey(supply);
            if (s2Reserve.containsKey(sKey)) {
                BigDecimal qty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
                singleSpSumQty.merge(sKey, qty, BigDecimal::add);
                supply.update(SupplyField._IS_RESERVE_SUPPLY_.getName(), Boolean.TRUE);
            }
        }
    }

    private static BigDecimal[] zeros() {
        return new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
    }

    private static String key(Object billId, Object entryId) {
        Long bill = MRPUtil.convert(billId, 0L);
        Long entry = MRPUtil.convert(entryId, 0L);
        return String.format("%s-%s", bill, entry > 0L ? entry : bill);
    }

    private static String requireKey(RequireRowData require) {
        return key(require.getValue(RequireField.BILLID.getName()), require.getValue(RequireField.BILLENTRYID.getName()));
    }

    private static String supplyKey(RowData supply) {
        return key(supply.getValue(SupplyField.BILLID.getName()), supply.getValue(SupplyField.BILLENTRYID.getName()));
    }

    public Map<String, ReserveData> getReserveDatas() {
        return reserveDatas;
    }

    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    public Map<String, BigDecimal> getSingleSpSumQty() {
        return singleSpSumQty;
    }

    public void clearReserveDataCache() {
        reserveDatas.clear();
        r2Row.clear();
        s2Col.clear();
        s2Reserve.clear();
        singleSpSumQty.clear();
    }
}
