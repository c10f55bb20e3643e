/*
 * Order BOMs of configured products. A variant material, or a configurable material ordered with
 * a configured code, has no BOM of its own: one is generated from the BOM of the configurable
 * (super) material, copied under a new BOM id for the variant material or with the configured
 * code, and appended to the run's BOM table so that the BOM lookups of the dependent requirement
 * step find it.
 */
package kd.mmc.mrp.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.MemoryGrid;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public final class GenOrderBomService {

    private GenOrderBomService() {
    }

    /**
     * Generates the BOM of each variant material from bomId, or, when bomId is not set, from the
     * BOM of the variant's configurable material (bd_material.relconfigmaterial). Returns variant
     * material → [new BOM id]; materials without a source BOM are left out.
     */
    public static Map<Long, List<Long>> genOrderBomByVitCode(IMRPEnvProvider ctx, String entity, Long org, Long bomId,
            List<Long> materialIds, MemoryGrid grid, Map<String, Object> cache, BOMStructDataTable bomTbl,
            Map<String, Integer> bomColIdx, Object last) {
        Map<Long, List<Long>> ret = new LinkedHashMap<>(materialIds.size());
        Map<Long, Long> configMaterials = bomId != null && bomId > 0L ? new HashMap<>(0) : getConfigMaterials(materialIds);
        for (Long material : materialIds) {
            Long srcBomId = bomId != null && bomId > 0L ? bomId : findBomId(bomTbl, configMaterials.get(material));
            if (srcBomId == null) {
                continue;
            }
            Long newBomId = copyBom(bomTbl, bomColIdx, srcBomId, material, null);
            if (newBomId != null) {
                List<Long> ids = new ArrayList<>(1);
                ids.add(newBomId);
                ret.put(material, ids);
            }
        }
        return ret;
    }

    /**
     * Generates for each configured code the BOM of the material with that code, from bomId or,
     * when not set, from the material's own BOM. Returns configured code → [new BOM id].
     */
    public static Map<Long, List<Long>> genOrderBomBySingleConfigCode(IMRPEnvProvider ctx, String entity, Long org,
            Long materialId, Long bomId, List<Long> configIds, MemoryGrid grid, Map<String, Object> cache,
            BOMStructDataTable bomTbl, Map<String, Integer> bomColIdx, Object last) {
        Map<Long, List<Long>> ret = new LinkedHashMap<>(configIds.size());
        Long srcBomId = bomId != null && bomId > 0L ? bomId : findBomId(bomTbl, materialId);
        if (srcBomId == null) {
            return ret;
        }
        for (Long configId : configIds) {
            Long newBomId = copyBom(bomTbl, bomColIdx, srcBomId, materialId, configId);
            if (newBomId != null) {
                List<Long> ids = new ArrayList<>(1);
                ids.add(newBomId);
                ret.put(configId, ids);
            }
        }
        return ret;
    }

    /** The id of the first BOM of the material in the table, or null. */
    private static Long findBomId(BOMStructDataTable bomTbl, Long material) {
        if (material == null || material <= 0L) {
            return null;
        }
        List<Integer> rows = bomTbl.getCol(BOMField.MATERIAL.getName()).get(material);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Long id = MRPUtil.convert(bomTbl.getValue(BOMField.BOMID.getName(), rows.get(0)), 0L);
        return id > 0L ? id : null;
    }

    /**
     * Copies every row of the source BOM under a new BOM id, for material (and configId when
     * given), remembering the source as super BOM; returns the new id, or null when the source BOM
     * has no rows in the table.
     */
    private static Long copyBom(BOMStructDataTable bomTbl, Map<String, Integer> colIdx, Long srcBomId, Long material,
            Long configId) {
        List<Integer> rows = bomTbl.getCol(BOMField.BOMID.getName()).get(srcBomId);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        long newBomId = ID.genLongId();
        List<Object[]> copies = new ArrayList<>(rows.size());
        for (Integer idx : rows) {
            Object[] src = bomTbl.fetchRow(idx).getValues();
            Object[] row = Arrays.copyOf(src, Math.max(src.length, colIdx.size()));
            set(row, colIdx, BOMField.BOMID.getName(), newBomId);
            set(row, colIdx, BOMField.MATERIAL.getName(), material);
            set(row, colIdx, BOMField.__SUPER_BOMID__.getName(), srcBomId);
            if (configId != null) {
                set(row, colIdx, BOMField.CONFIGUREDCODE.getName(), configId);
            }
            copies.add(row);
        }
        bomTbl.restoreDatas(copies);
        return newBomId;
    }

    private static void set(Object[] row, Map<String, Integer> colIdx, String field, Object value) {
        Integer idx = colIdx.get(field);
        if (idx != null && idx < row.length) {
            row[idx] = value;
        }
    }

    /** variant material → its configurable material. */
    private static Map<Long, Long> getConfigMaterials(List<Long> materialIds) {
        Map<Long, Long> ret = new HashMap<>(materialIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(GenOrderBomService.class.getSimpleName(), "bd_material",
                "id,relconfigmaterial", new QFilter[] {new QFilter("id", "in", new ArrayList<>(materialIds))}, null)) {
            for (Row row : dataSet) {
                Long config = row.getLong("relconfigmaterial");
                if (config != null && config > 0L) {
                    ret.put(row.getLong("id"), config);
                }
            }
        }
        return ret;
    }
}
