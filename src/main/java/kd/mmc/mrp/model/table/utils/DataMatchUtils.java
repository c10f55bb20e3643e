/*
 * Matching of requirements with supplies and BOMs. findSupplysUtil gives the free supply rows of
 * the requirement's material that its supplying organization (any organization of the plan in the
 * center-warehouse pass) may use and whose dimensions fit: the tracking number, project and WBS
 * when the requirement asks for a match on them, the configuration, the auxiliary property (with
 * material extension properties) and the plan scope (with plan scopes). A dimension fits when the
 * values agree, or, in null-value matching, when the supply has none. findBOM picks the BOM of the
 * requirement's material, preferring the requirement's organization, configuration and auxiliary
 * property; findBOMChildren gives the entry rows of a BOM in entry order. requireToSupply turns a
 * requirement into a new plan-order supply row.
 */
package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public final class DataMatchUtils {

    private DataMatchUtils() {
    }

    public static List<Integer> findSupplysUtil(boolean isCenterWarehouse, RequireRowData require, IMRPEnvProvider ctx) {
        return findSupplysUtil(isCenterWarehouse, require, ctx, false);
    }

    public static List<Integer> findSupplysUtil(boolean isCenterWarehouse, RowData require, IMRPEnvProvider ctx,
            boolean nullValueMatch) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        List<Integer> candidates = supplyTbl.getCol(SupplyField.MATERIAL.getName())
                .get(require.getValue(RequireField.MATERIAL.getName()));
        boolean byAuxProperty = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS), Boolean.FALSE);
        boolean byPlanScope = ctx.getService(PlanModel.class).isEnablePlanScope();
        Long org = supplyOrg(require);
        Set<String> planOrgs = ctx.getRequirorgs();
        List<Integer> supplys = new ArrayList<>(candidates.size());
        for (Integer idx : candidates) {
            RowData supply = supplyTbl.fetchRow(idx);
            if (MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.name()), Boolean.FALSE)) {
                continue;
            }
            Long sOrg = MRPUtil.convert(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()), 0L);
            boolean orgFits = sOrg <= 0L || sOrg.equals(org)
                    || (isCenterWarehouse && planOrgs != null && planOrgs.contains(String.valueOf(sOrg)));
            if (orgFits
                    && dimFits(require, RequireField.IS_TRACK_MATCH, RequireField.TRACKNUMBER, supply, SupplyField.TRACKNUMBER, nullValueMatch)
                    && dimFits(require, RequireField.IS_PROJECT_MATCH, RequireField.PROJECTNUMBER, supply, SupplyField.PROJECTNUMBER, nullValueMatch)
                    && dimFits(require, RequireField.IS_WBS_MATCH, RequireField.WBS, supply, SupplyField.WBS, nullValueMatch)
                    && (isEmpty(require.getValue(RequireField.CONFIGUREDCODE.getName()))
                        || valueFits(require, RequireField.CONFIGUREDCODE, supply, SupplyField.CONFIGUREDCODE, nullValueMatch))
                    && (!byAuxProperty
                        || valueFits(require, RequireField.MATERIALFLEXPROPS, supply, SupplyField.MATERIALFLEXPROPS, nullValueMatch))
                    && (!byPlanScope || planScopeFits(require, supply, nullValueMatch))) {
                supplys.add(idx);
            }
        }
        return supplys;
    }

    /**
     * The requirement's supplying organization, else its production organization (0 when none).
     */
    static Long supplyOrg(RowData require) {
        Long org = MRPUtil.convert(require.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
        return org > 0L ? org : MRPUtil.convert(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()), 0L);
    }

    private static boolean dimFits(RowData require, RequireField matchFlag, RequireField rField, RowData supply,
            SupplyField sField, boolean nullValueMatch) {
        return !MRPUtil.convert(require.getValue(matchFlag.getName()), Boolean.FALSE)
                || valueFits(require, rField, supply, sField, nullValueMatch);
    }

    private static boolean valueFits(RowData require, RequireField rField, RowData supply, SupplyField sField,
            boolean nullValueMatch) {
        Object sValue = supply.getValue(sField.getName());
        if (isEmpty(sValue)) {
            return nullValueMatch || isEmpty(require.getValue(rField.getName()));
        }
        return sameValue(require.getValue(rField.getName()), sValue);
    }

    /** A requirement without plan scope takes any supply; a supply without one fits only in null-value matching. */
    private static boolean planScopeFits(RowData require, RowData supply, boolean nullValueMatch) {
        Long rScope = MRPUtil.convert(require.getValue(RequireField.PLANSCOPE.getName()), 0L);
        Long sScope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        if (sScope <= 0L) {
            return nullValueMatch || rScope <= 0L;
        }
        return rScope <= 0L || rScope.equals(sScope);
    }

    static boolean isEmpty(Object v) {
        String s = v == null ? "" : String.valueOf(v).trim();
        return s.isEmpty() || "0".equals(s) || "null".equals(s);
    }

    private static boolean sameValue(Object a, Object b) {
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        BigDecimal da = MRPUtil.toBigDecimal(a);
        BigDecimal db = MRPUtil.toBigDecimal(b);
        return da != null && db != null ? da.compareTo(db) == 0 : String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * Row index of the BOM of the requirement (its first entry row), or -1. Results are kept in
     * cache by material, organization, configuration and auxiliary property.
     */
    public static int findBOM(IMRPEnvProvider ctx, StringBuilder keyBuffer, HashMap<String, Integer> cache, RowData require) {
        Long material = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        Long org = supplyOrg(require);
        Long config = MRPUtil.convert(require.getValue(RequireField.CONFIGUREDCODE.getName()), 0L);
        Long auxProperty = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS), Boolean.FALSE)
                ? MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L) : 0L;
        keyBuffer.setLength(0);
        keyBuffer.append(material).append('\u0001').append(org).append('\u0001').append(config).append('\u0001')
                .append(auxProperty);
        String key = keyBuffer.toString();
        Integer cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        BOMStructDataTable bomTbl = ctx.bomDatas();
        int best = -1;
        int bestScore = -1;
        for (Integer idx : bomTbl.getCol(BOMField.MATERIAL.getName()).get(material)) {
            RowData bom = bomTbl.fetchRow(idx);
            Long bomConfig = MRPUtil.convert(bom.getValue(BOMField.CONFIGUREDCODE.getName()), 0L);
            Long bomAux = MRPUtil.convert(bom.getValue(BOMField.MATERIALFLEXPROPS.getName()), 0L);
            if ((bomConfig > 0L && !bomConfig.equals(config)) || (auxProperty > 0L && bomAux > 0L && !bomAux.equals(auxProperty))) {
                continue;
            }
            Long bomOrg = MRPUtil.convert(bom.getValue(BOMField.PRODUCTORGUNIT.getName()), 0L);
            int score = (org.equals(bomOrg) ? 4 : 0) + (config > 0L && config.equals(bomConfig) ? 2 : 0)
                    + (auxProperty > 0L && auxProperty.equals(bomAux) ? 1 : 0);
            if (score > bestScore) {
                bestScore = score;
                best = bomTbl.getCol(BOMField.BOMID.getName()).getFirstNoCheck(bom.getValue(BOMField.BOMID.getName()));
            }
        }
        cache.put(key, best);
        return best;
    }

    /**
     * Entry rows (with a child material) of the BOM, in entry order; a new list on every call.
     */
    public static List<Integer> findBOMChildren(IMRPEnvProvider ctx, Map<String, List<Integer>> cache, String bomFID) {
        BOMStructDataTable bomTbl = ctx.bomDatas();
        List<Integer> children = cache.get(bomFID);
        if (children == null) {
            children = new ArrayList<>(8);
            for (Integer idx : bomTbl.getCol(BOMField.BOMID.getName()).get(bomFID)) {
                if (bomTbl.getValue(BOMField.CHILDMATERIAL.getName(), idx) != null) {
                    children.add(idx);
                }
            }
            children.sort(Comparator.comparing((Integer idx) ->
                    MRPUtil.convert(bomTbl.getValue(BOMField.BOMENTRYSEQ.getName(), idx), 0)).thenComparing(idx -> idx));
            cache.put(bomFID, children);
        }
        Predicate<RowData> filter = bomTbl.getFilter();
        List<Integer> result = new ArrayList<>(children.size());
        for (Integer idx : children) {
            if (filter == null || filter.test(bomTbl.fetchRow(idx))) {
                result.add(idx);
            }
        }
        return result;
    }

    /**
     * A new plan-order supply row for the requirement: its material, dimensions, organization and
     * date, the quantity, and a new bill id and number in the plan order entity. Detached.
     */
    public static RowData requireToSupply(IMRPEnvProvider ctx, RequireRowData require, BigDecimal qty) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(),
                new Object[supplyTbl.getColIdx().size()], -1, ResType.SUPPLY);
        Long org = supplyOrg(require);
        Object[][] copies = {
            {RequireField.MATERIAL, SupplyField.MATERIAL},
            {RequireField.BASEUNIT, SupplyField.BASEUNIT},
            {RequireField.MATERIALATTR, SupplyField.MATERIALATTR},
            {RequireField.MATERIALFLEXPROPS, SupplyField.MATERIALFLEXPROPS},
            {RequireField.CONFIGUREDCODE, SupplyField.CONFIGUREDCODE},
            {RequireField.TRACKNUMBER, SupplyField.TRACKNUMBER},
            {RequireField.PROJECTNUMBER, SupplyField.PROJECTNUMBER},
            {RequireField.WBS, SupplyField.WBS},
            {RequireField.PLANSCOPE, SupplyField.PLANSCOPE},
            {RequireField.WAREHOUSE, SupplyField.WAREHOUSE},
            {RequireField.OWNER, SupplyField.OWNER},
            {RequireField.DATE, SupplyField.DATE},
            {RequireField.__PLAN_TAG__, SupplyField.SUPPLANTAG},
        };
        for (Object[] copy : copies) {
            supply.update(((SupplyField) copy[1]).getName(), require.getValue(((RequireField) copy[0]).getName()));
        }
        Long supplier = MRPUtil.convert(require.getValue(RequireField.__QUOTA_SUPPLIER__.getName()), 0L);
        if (supplier > 0L) {
            supply.update(SupplyField.SUPPLIER.getName(), supplier);
        }
        supply.update(SupplyField.SUPPLYORGUNIT.getName(), org);
        supply.update(SupplyField.QTY.getName(), qty);
        supply.update(SupplyField.ORIGINQTY.getName(), qty);
        supply.update(SupplyField.BILL_ENTITY.getName(), ctx.getService(RequireDataModel.class).getOutputType());
        supply.update(SupplyField.BILLID.getName(), ID.genLongId());
        supply.update(SupplyField.BILLNUMBER.getName(), MRPUtil.genPONum(ctx, String.valueOf(org)));
        supply.update(CommonField.__MODEL_NUMBER__.name(),
                ResManager.loadKDString("新建计划订单", "MRPDataBalanceResolver_3", "mmc-mrp-mservice-calcnode", new Object[0]));
        return supply;
    }

    /**
     * Supply rows by supply priority, date, quantity and bill (the balance's default order).
     */
    public static class SupplySortComparator extends kd.mmc.mrp.calcnode.framework.step.comparator.SupplySortComparator {
        public SupplySortComparator(IMRPEnvProvider ctx) {
            super(ctx);
        }
    }

    /**
     * Supply rows by how closely they fit the requirement: more dimensions (tracking number,
     * project, WBS, configuration, auxiliary property) equal to the requirement's first. Rows that
     * fit equally keep their order.
     */
    public static class SupplySortByRequireComparator implements Comparator<Integer> {

        private static final RequireField[] REQUIRE_DIMS = {RequireField.TRACKNUMBER, RequireField.PROJECTNUMBER,
            RequireField.WBS, RequireField.CONFIGUREDCODE, RequireField.MATERIALFLEXPROPS};

        private static final SupplyField[] SUPPLY_DIMS = {SupplyField.TRACKNUMBER, SupplyField.PROJECTNUMBER,
            SupplyField.WBS, SupplyField.CONFIGUREDCODE, SupplyField.MATERIALFLEXPROPS};

        private final IMRPEnvProvider ctx;

        private final RequireRowData require;

        private final Map<Integer, Integer> fits = new HashMap<>(8);

        public SupplySortByRequireComparator(IMRPEnvProvider ctx, RequireRowData require) {
            this.ctx = ctx;
            this.require = require;
        }

        @Override
        public int compare(Integer o1, Integer o2) {
            return Integer.compare(fit(o2), fit(o1));
        }

        private int fit(Integer idx) {
            return fits.computeIfAbsent(idx, i -> {
                RowData supply = ctx.supplyDatas().fetchRow(i);
                int n = 0;
                for (int k = 0; k < REQUIRE_DIMS.length; k++) {
                    Object rValue = require.getValue(REQUIRE_DIMS[k].getName());
                    if (!isEmpty(rValue) && Objects.equals(String.valueOf(rValue),
                            String.valueOf((Object) supply.getValue(SUPPLY_DIMS[k].getName())))) {
                        n++;
                    }
                }
                return n;
            });
        }
    }
}
