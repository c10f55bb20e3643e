/*
 * Helpers for replacement (substitute) materials. A replace key names a material within a
 * replacement group: the material id, followed by its auxiliary property when material extension
 * properties are on. The replacement plan of a requirement travels in __REPLACE_STRUCT__, as the
 * object or Java-serialized (Base64); its ratio to the main material in __MAIN_REPLACE_RATIO__.
 * During BOM explosion the rows created for the materials of a plan are put into a copy of the
 * plan: the main material's row stays in the requirement table, the other rows wait in the plan.
 * After balancing, the rows a replacement group ends with make up the parent's plan-order
 * components and the replacement log (entity mrp_replacelog).
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.replace.ReplaceMethod;
import kd.mmc.mrp.model.struct.ByQtyStruct;
import kd.mmc.mrp.model.struct.Fraction;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public final class ReplaceUtil {

    private static final String REPLACE_LOG = "mrp_replacelog";

    private ReplaceUtil() {
    }

    // ------------------------------------------------------------------ keys

    public static String getReplaceKey(IMRPEnvProvider ctx, RequireRowData require) {
        return replaceKey(ctx, require.getValue(RequireField.MATERIAL.getName()),
                require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
    }

    public static String getReplaceKey(IMRPEnvProvider ctx, ReplaceMaterialStruct struct) {
        return replaceKey(ctx, struct.getMaterial(), struct.getMaterialAuxproperty());
    }

    public static String getSupplyReplaceKey(IMRPEnvProvider ctx, RowData supply) {
        return replaceKey(ctx, supply.getValue(SupplyField.MATERIAL.getName()),
                supply.getValue(SupplyField.MATERIALFLEXPROPS.getName()));
    }

    private static String replaceKey(IMRPEnvProvider ctx, Object material, Object auxProperty) {
        String key = String.valueOf(MRPUtil.convert(material, 0L));
        return isByAuxProperty(ctx) ? key + '\u0001' + MRPUtil.convert(auxProperty, 0L) : key;
    }

    private static boolean isByAuxProperty(IMRPEnvProvider ctx) {
        return ctx != null && MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS), Boolean.FALSE);
    }

    // ------------------------------------------------------------------ the plan of a requirement

    /**
     * The replacement plan carried by the requirement, or null.
     */
    public static ReplaceStruct getReplaceStructByRequire(RequireRowData require) {
        Object v = require.getValue(RequireField.__REPLACE_STRUCT__.getName());
        if (v instanceof ReplaceStruct) {
            return (ReplaceStruct) v;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            return (ReplaceStruct) SerializationUtils.deSerializeFromBase64((String) v);
        }
        return null;
    }

    /**
     * The requirement's quantity ratio to the main material of its group (ONE for the main one).
     */
    public static Fraction getMainReplaceRatio(RequireRowData require) {
        Object v = require.getValue(RequireField.__MAIN_REPLACE_RATIO__.getName());
        if (v instanceof Fraction) {
            return (Fraction) v;
        }
        if (v instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) v;
            BigDecimal num = MRPUtil.toBigDecimal(map.get("numerator"));
            BigDecimal den = MRPUtil.toBigDecimal(map.get("denominator"));
            if (num != null && den != null && den.signum() != 0) {
                return new Fraction(num.toBigInteger(), den.toBigInteger());
            }
        }
        return Fraction.ONE;
    }

    /**
     * The materials of the plan: main, replacements and combination members.
     */
    public static Set<String> getReplaceMaterialCol(ReplaceStruct struct) {
        Set<String> materials = new LinkedHashSet<>(4);
        for (ReplaceMaterialStruct m : allStructs(struct)) {
            materials.add(m.getMaterial());
            materials.addAll(m.getMemberMaterials());
            for (RequireRowData row : m.getRepMaterials().values()) {
                if (row != null) {
                    materials.add(String.valueOf((Object) row.getValue(RequireField.MATERIAL.getName())));
                }
            }
        }
        materials.remove(null);
        return materials;
    }

    public static Set<String> getReplaceMaterialCol(RequireRowData require) {
        ReplaceStruct struct = getReplaceStructByRequire(require);
        return struct == null ? new LinkedHashSet<>(0) : getReplaceMaterialCol(struct);
    }

    private static List<ReplaceMaterialStruct> allStructs(ReplaceStruct struct) {
        List<ReplaceMaterialStruct> all = new ArrayList<>(struct.getReplaceMs() == null ? 1 : struct.getReplaceMs().size() + 1);
        if (struct.getMainReplaceM() != null) {
            all.add(struct.getMainReplaceM());
        }
        if (struct.getReplaceMs() != null) {
            all.addAll(struct.getReplaceMs());
        }
        return all;
    }

    /**
     * The material struct of the plan the requirement row belongs to: the one holding the row,
     * else the one of its material (and auxiliary property).
     */
    public static ReplaceMaterialStruct getReplaceMaterialStructByReplaceRequire(IMRPEnvProvider ctx, ReplaceStruct struct,
            RequireRowData require, boolean isFlexPropMatch) {
        List<ReplaceMaterialStruct> all = allStructs(struct);
        for (ReplaceMaterialStruct m : all) {
            RequireRowData row = m.getRequireRowData();
            if (row != null && row.getRowIdx() >= 0 && row.getRowIdx().equals(require.getRowIdx())) {
                return m;
            }
        }
        for (ReplaceMaterialStruct m : all) {
            if (sameMaterial(m, require, isFlexPropMatch)) {
                return m;
            }
        }
        return null;
    }

    private static boolean sameMaterial(ReplaceMaterialStruct m, RequireRowData require, boolean byAuxProperty) {
        String material = String.valueOf(MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L));
        if (!Objects.equals(m.getMaterial(), material)) {
            return false;
        }
        long aux = MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);
        return !byAuxProperty || m.getMaterialAuxproperty() <= 0L || m.getMaterialAuxproperty() == aux;
    }

    /**
     * The requirement is the plan's main material (and not one of its replacements).
     */
    public static boolean isNoReplaceMaterialAndMainMaterial(IMRPEnvProvider ctx, ReplaceStruct struct, RequireRowData require) {
        return struct.getMainReplaceM() != null && sameMaterial(struct.getMainReplaceM(), require, isByAuxProperty(ctx));
    }

    /**
     * Puts the requirement row of a replacement material into the plan (by material).
     */
    public static void initRequireData4Replace(ReplaceStruct struct, RequireRowData row) {
        putRow(null, struct, row, false);
    }

    /**
     * Puts the requirement row of a replacement material into the plan (by material and auxiliary
     * property).
     */
    public static void initRequireData4ReplaceByAuxProperty(IMRPEnvProvider ctx, ReplaceStruct struct, RequireRowData row) {
        putRow(ctx, struct, row, true);
    }

    private static void putRow(IMRPEnvProvider ctx, ReplaceStruct struct, RequireRowData row, boolean byAuxProperty) {
        String material = String.valueOf(MRPUtil.convert(row.getValue(RequireField.MATERIAL.getName()), 0L));
        for (ReplaceMaterialStruct m : allStructs(struct)) {
            if (sameMaterial(m, row, byAuxProperty) && m.getRequireRowData() == null) {
                m.setRequireRowData(row);
                return;
            }
        }
        for (ReplaceMaterialStruct m : allStructs(struct)) {
            if (m.getMemberMaterials().contains(material) || sameMaterial(m, row, byAuxProperty)) {
                m.getRepMaterials().put(getReplaceKey(byAuxProperty ? ctx : null, row), row);
                return;
            }
        }
    }

    /**
     * Drops the replacement materials no requirement row was created for.
     */
    public static void removeInvalidationData(ReplaceStruct struct) {
        if (struct.getReplaceMs() != null) {
            struct.getReplaceMs().removeIf(m -> m.getRequireRowData() == null);
        }
        for (ReplaceMaterialStruct m : allStructs(struct)) {
            m.getRepMaterials().values().removeIf(Objects::isNull);
        }
    }

    /**
     * Quantity of a combination member for qty of the group's material: in proportion to their
     * BOM quantities, at the member's unit precision.
     */
    public static BigDecimal calcReplaceMaterialQty(BigDecimal qty, BigDecimal mQty, RequireRowData repRow, IMRPEnvProvider ctx) {
        BigDecimal childQty = MRPUtil.toBigDecimal(repRow.getValue(RequireField.__CHILDQTY__.getName()));
        BigDecimal newQty = qty;
        if (mQty != null && mQty.signum() != 0 && childQty != null) {
            newQty = qty.multiply(childQty).divide(mQty, 10, RoundingMode.HALF_UP);
        }
        MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(repRow.getValue(RequireField.BASEUNIT.getName()), ctx);
        return newQty.setScale(unit.scale, unit.roundingMode);
    }

    // ------------------------------------------------------------------ by-quantity substitution

    public static boolean isByQtySub(RequireRowData require) {
        return ReplaceMethod.SUBSTITUTE.getValue().equals(require.getString(RequireField.REPLACEMETHOD.getName()))
                && MRPUtil.convert(require.getValue(RequireField.ISBYQTY.getName()), Boolean.FALSE);
    }

    /**
     * The by-quantity substitution of the requirement's material under its parent product in its
     * organization, or null.
     */
    public static ByQtyStruct getByQtyStruct(IMRPEnvProvider ctx, RequireRowData require) {
        Long org = MRPUtil.convert(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
        Long product = MRPUtil.convert(require.getValue(RequireField.__PARENT_MATERIAL__.getName()), 0L);
        if (product <= 0L) {
            product = MRPUtil.convert(require.getValue(RequireField.PRODUCT.getName()), 0L);
        }
        Map<String, ByQtyStruct> allocates = ctx.getProduct2MAllocateQty().get(String.format("%s\u0001%s", org, product));
        return allocates == null ? null
                : allocates.get(String.valueOf(MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L)));
    }

    // ------------------------------------------------------------------ plan settings

    /**
     * The plan's field named after the configuration item, else the run's configuration value,
     * as the type of def.
     */
    public static Object getPlanFiledValueByCfgItem(IMRPEnvProvider ctx, EnvCfgItem item, boolean def) {
        Object v = ctx.getService(PlanModel.class).getPlanDataByParam(item.name().toLowerCase(), null);
        if (v == null) {
            v = ctx.getCfgValue(item);
        }
        return MRPUtil.convert(v, def);
    }

    /**
     * Dependent requirements of a replacement plan are split by replace ratio (plan setting
     * isreplacesplitbyratio).
     */
    public static boolean isByRatioSplitReplaceRequire(IMRPEnvProvider ctx) {
        return MRPUtil.convert(ctx.getService(PlanModel.class).getPlanDataByParam("isreplacesplitbyratio", Boolean.FALSE), Boolean.FALSE);
    }

    /**
     * Virtual (phantom, jumped) requirements are balanced against supplies instead of being
     * passed through (plan setting isvirmatchsupply).
     */
    public static boolean isVirRequireMatchSupply(IMRPEnvProvider ctx) {
        return MRPUtil.convert(ctx.getService(PlanModel.class).getPlanDataByParam("isvirmatchsupply", Boolean.FALSE), Boolean.FALSE);
    }

    /**
     * The orders of jumped requirements are deleted once merged into their parents' orders; they
     * exist when virtual requirements match supplies.
     */
    public static boolean isDeleteJumpOrder(IMRPEnvProvider ctx) {
        return isVirRequireMatchSupply(ctx);
    }

    // ------------------------------------------------------------------ results

    /**
     * The component rows the parent's plan order takes for the group: the rows the group ended
     * with, or, when none carries a quantity, the main material at the original quantity.
     */
    public static List<RequireRowData> restorePlanOrderByReplaceLog(List<RequireRowData> children, ReplaceStruct struct,
            BigDecimal oriQty, IMRPEnvProvider ctx) {
        List<RequireRowData> result = new ArrayList<>(children.size());
        for (RequireRowData row : children) {
            if (MRPUtil.convert(row.getValue(RequireField.QTY.getName()), BigDecimal.ZERO).signum() > 0) {
                result.add(row);
            }
        }
        if (result.isEmpty() && struct.getMainReplaceM() != null && struct.getMainReplaceM().getRequireRowData() != null
                && oriQty != null && oriQty.signum() > 0) {
            RequireRowData main = struct.getMainReplaceM().getRequireRowData().clone();
            main.update(RequireField.QTY.getName(), oriQty);
            result.add(main);
        }
        return result;
    }

    /**
     * One replacement log record per material the group ends with.
     */
    public static List<DynamicObject> createReplaceLog(IMRPEnvProvider ctx, ReplaceStruct struct, List<RequireRowData> result,
            BigDecimal oriQty) {
        List<DynamicObject> logs = new ArrayList<>(result.size());
        String mainMaterial = struct.getMainReplaceM() == null ? null : struct.getMainReplaceM().getMaterial();
        for (RequireRowData row : result) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(REPLACE_LOG);
            log.set("calclogno", ctx.getRunLogNumber());
            log.set("replaceplan", struct.getId());
            log.set("replacekey", row.getValue(RequireField.__REPLACE_KEY__.getName()));
            log.set("parentmaterial", row.getValue(RequireField.__PARENT_MATERIAL__.getName()));
            log.set("mainmaterial", mainMaterial == null ? null : MRPUtil.convert(mainMaterial, 0L));
            log.set("material", row.getValue(RequireField.MATERIAL.getName()));
            log.set("replacepriority", row.getValue(RequireField.REPLACEPRIORITY.getName()));
            log.set("demandorg", row.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
            Long date = MRPUtil.convert(row.getValue(RequireField.DATE.getName()), 0L);
            log.set("demanddate", date > 0L ? new Date(date) : null);
            log.set("mainqty", oriQty);
            log.set("qty", row.getValue(RequireField.QTY.getName()));
            logs.add(log);
        }
        return logs;
    }
}
