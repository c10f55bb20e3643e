/*
 * The requirement rows of the material (group) a balance round works on. Rows are
 * RequireRowData views. Besides the common table members it keeps the locked rows (a locked row
 * takes no further part in balancing: lockAll() closes a balancing pass, rows filled later are
 * unlocked), the demand bill -> bill entry ids of select-bill plans, and the validation and
 * completion the loader applies to a row before it is filled.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

public class RequirementDataTable extends ResDataTable<RequireRowData> {

    private final BitSet locks = new BitSet();

    private final Map<String, Set<String>> bill2billEntrys = new HashMap<>(2);

    public RequirementDataTable(IMRPEnvProvider ctx, Set<String> cols) {
        super(ctx, fieldNames(), cols);
    }

    private static List<String> fieldNames() {
        List<String> names = new ArrayList<>(RequireField.values().length);
        for (RequireField field : RequireField.values()) {
            names.add(field.getName());
        }
        return names;
    }

    @Override
    public RequireRowData fetchRow(int rowIdx) {
        return new RequireRowData(srcDatas, rowIdx, colIdx, srcDatas.getDatas().get(rowIdx));
    }

    public synchronized void lock(Integer rowIdx) {
        locks.set(rowIdx);
    }

    public synchronized boolean isLock(int rowIdx) {
        return locks.get(rowIdx);
    }

    public synchronized void lockAll() {
        locks.set(0, size());
    }

    /**
     * 单据ID -> 分录ID（单据头需求记为""与"0"）
     */
    public Map<String, Set<String>> getBill2billEntrys() {
        return bill2billEntrys;
    }

    /**
     * A row is balanced only with a requirement date; a Date value is stored as its millis.
     */
    public boolean isValidDateImpl(IMRPEnvProvider ctx, Object[] row, String billEntity, String modelId) {
        int idx = colIdx.get(RequireField.DATE.getName());
        Object date = idx < row.length ? row[idx] : null;
        if (date == null) {
            return false;
        }
        if (!(date instanceof Long)) {
            Long millis = MRPUtil.convert(date instanceof Date ? ((Date) date).getTime() : date, 0L);
            if (millis == 0L) {
                return false;
            }
            row[idx] = millis;
        }
        return true;
    }

    /**
     * Completes a row built from another source: its bill entity and data model, and the original
     * demand date that cycle merging reads.
     */
    public void afterFillRowImpl(Object[] row, String billEntity, String modelNumber, String modelId) {
        setIfAbsent(row, RequireField.BILL_ENTITY.getName(), billEntity);
        row[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = modelNumber;
        row[colIdx.get(CommonField.__MODEL_ID__.name())] = modelId;
        setIfAbsent(row, RequireField.__ORIGIN_DEMAND_DATE__.getName(), row[colIdx.get(RequireField.DATE.getName())]);
    }

    private void setIfAbsent(Object[] row, String field, Object value) {
        int idx = colIdx.get(field);
        if (row[idx] == null) {
            row[idx] = value;
        }
    }

    @Override
    public synchronized void clear() {
        super.clear();
        locks.clear();
    }
}
