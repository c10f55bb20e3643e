/*
 * The BOM entry rows of the run: each row is one child entry of a BOM and carries the BOM's own
 * fields (BOMID, MATERIAL, ...). Rows whose entry belongs to a replacement plan are gathered, as
 * they are added, into the plan's ReplaceStruct (getMainMaterialGroup(), keyed by
 * MRPRuntimeConsts.getReplaceKey(BOM, plan), the super BOM standing in for the BOM when set). The
 * low-level code of a material is its depth in the parent -> child structure of the rows; the
 * "original" one is taken from the first full structure and survives clear(), which dynamic BOM
 * restore uses between rounds.
 */
package kd.mmc.mrp.model.table.res;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.replace.CpsReplaceType;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class BOMStructDataTable extends ResDataTable<RowData> {

    private final HashMap<String, ReplaceStruct> mainMaterialGroup = new HashMap<>(4);

    private final Set<String> alreadyDynamicRestoreBOMMaterial = new HashSet<>(4);

    private Map<String, Integer> llcs;

    private Map<String, Integer> origLlcs;

    private Predicate<RowData> filter;

    public BOMStructDataTable(IMRPEnvProvider ctx, Set<String> cols) {
        super(ctx, fieldNames(), cols);
    }

    private static List<String> fieldNames() {
        List<String> names = new ArrayList<>(BOMField.values().length);
        for (BOMField field : BOMField.values()) {
            names.add(field.getName());
        }
        return names;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        return new RowData(srcDatas, colIdx, srcDatas.getDatas().get(rowIdx), rowIdx, ResType.BOM);
    }

    /**
     * 替代方案键 -> 替代方案
     */
    public HashMap<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }

    /**
     * Materials whose BOM rows were already restored on demand (dynamic BOM).
     */
    public Set<String> getAlreadyDynamicRestoreBOMMaterial() {
        return alreadyDynamicRestoreBOMMaterial;
    }

    /**
     * Restricts the child rows found for a BOM; null lifts the restriction.
     */
    public void setFilter(Predicate<RowData> filter) {
        this.filter = filter;
    }

    public Predicate<RowData> getFilter() {
        return filter;
    }

    /**
     * 物料低层码，物料不在BOM结构中时返回 prevLlc
     */
    public synchronized int getMaterialLLc(String materialId, int prevLlc) {
        if (llcs == null) {
            llcs = computeLlcs();
            if (origLlcs == null && !llcs.isEmpty()) {
                origLlcs = llcs;
            }
        }
        return llcs.getOrDefault(materialId, prevLlc);
    }

    /**
     * 物料在首次完整BOM结构中的低层码，未知时返回 prevLlc
     */
    public synchronized int getMaterialOrigLLc(String materialId, int prevLlc) {
        if (origLlcs == null) {
            getMaterialLLc(materialId, prevLlc);
        }
        return origLlcs == null ? prevLlc : origLlcs.getOrDefault(materialId, prevLlc);
    }

    private Map<String, Integer> computeLlcs() {
        int parentCol = colIdx.get(BOMField.MATERIAL.getName());
        int childCol = colIdx.get(BOMField.CHILDMATERIAL.getName());
        List<String[]> edges = new ArrayList<>(size());
        Map<String, Integer> levels = new HashMap<>(size());
        for (int i = 0; i < size(); i++) {
            Object[] row = srcDatas.getDatas().get(i);
            Object parent = parentCol < row.length ? row[parentCol] : null;
            Object child = childCol < row.length ? row[childCol] : null;
            if (parent != null) {
                levels.putIfAbsent(String.valueOf(parent), 0);
            }
            if (parent != null && child != null) {
                edges.add(new String[] {String.valueOf(parent), String.valueOf(child)});
                levels.putIfAbsent(String.valueOf(child), 0);
            }
        }
        // a child sits one level below its deepest parent; the round limit stops on cycles
        boolean changed = true;
        for (int round = 0; changed && round <= levels.size(); round++) {
            changed = false;
            for (String[] edge : edges) {
                int level = levels.get(edge[0]) + 1;
                if (levels.get(edge[1]) < level) {
                    levels.put(edge[1], level);
                    changed = true;
                }
            }
        }
        return levels;
    }

    @Override
    protected synchronized void afterAppend(int rowIdx, Object[] values) {
        llcs = null;
        Long planId = MRPUtil.convert(value(values, BOMField.REPLACEPLAN), 0L);
        if (planId <= 0L) {
            return;
        }
        Object superBom = value(values, BOMField.__SUPER_BOMID__);
        Object bomId = MRPUtil.convert(superBom, 0L) > 0L ? superBom : value(values, BOMField.BOMID);
        String key = MRPRuntimeConsts.getReplaceKey(String.valueOf(bomId), String.valueOf(value(values, BOMField.REPLACEPLAN)));
        ReplaceStruct struct = mainMaterialGroup.get(key);
        if (struct == null) {
            boolean benchMark = CpsReplaceType.BENCH_MARK_CPS.getValue().equals(value(values, BOMField.CPSREPLACETYPE));
            struct = new ReplaceStruct(MRPUtil.convert(bomId, 0L), planId,
                    text(values, BOMField.REPLACESTRA), text(values, BOMField.REPLACEMETHOD), benchMark);
            mainMaterialGroup.put(key, struct);
        }
        ReplaceMaterialStruct material = new ReplaceMaterialStruct(String.valueOf(value(values, BOMField.CHILDMATERIAL)),
                MRPUtil.convert(value(values, BOMField.ENTRYMATERIALFLEXPROP), 0L),
                MRPUtil.convert(value(values, BOMField.REPLACEPRIORITY), 0),
                MRPUtil.convert(value(values, BOMField.REPLACERATIO), BigDecimal.ZERO),
                text(values, BOMField.REPLACEMETHOD), text(values, BOMField.GROUPREPCLASS),
                MRPUtil.convert(value(values, BOMField.ISRATIOSPLIT), Boolean.FALSE),
                MRPUtil.convert(value(values, BOMField.ISREPLACEPLANMM), Boolean.FALSE));
        struct.addMaterial(material, material.isMarkMainMaterial());
    }

    private Object value(Object[] values, BOMField field) {
        int idx = colIdx.get(field.getName());
        return idx < values.length ? values[idx] : null;
    }

    private String text(Object[] values, BOMField field) {
        Object v = value(values, field);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        llcs = null;
        mainMaterialGroup.clear();
        alreadyDynamicRestoreBOMMaterial.clear();
    }
}
