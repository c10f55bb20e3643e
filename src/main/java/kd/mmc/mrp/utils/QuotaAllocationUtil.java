/*
 * Purchase supplier quota allocation of the balance's plan orders. A purchased part with a
 * supplier quota (entity mrp_supplierquota: material, org, enable, entries supplier, ratio,
 * leadday, priority) has its orders shared among the suppliers so that, over the run, each
 * supplier's total follows its ratio. The helpers stamp supplier, order id, order number and
 * supplier lead day on mappings, merge mappings into period cycles, use up the surplus ("rich")
 * orders of earlier allocations and split merged orders among the children.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.vo.DynamicCycleVo;

public final class QuotaAllocationUtil {

    private static final String QUOTA_ENTITY = "mrp_supplierquota";

    /** Fields two requirements must share to be merged into one order. */
    private static final String[] MATCH_FIELDS = {
        RequireField.MATERIAL.getName(), RequireField.MATERIALFLEXPROPS.getName(), RequireField.CONFIGUREDCODE.getName(),
        RequireField.TRACKNUMBER.getName(), RequireField.PROJECTNUMBER.getName(), RequireField.WBS.getName(),
        RequireField.PLANSCOPE.getName()};

    private QuotaAllocationUtil() {
    }

    /** One supplier's share of a material's purchases. */
    private static final class Quota {
        private final Long supplier;
        private final BigDecimal ratio;
        private final int leadDay;

        Quota(Long supplier, BigDecimal ratio, int leadDay) {
            this.supplier = supplier;
            this.ratio = ratio;
            this.leadDay = leadDay;
        }
    }

    /** True when the requirement is a purchased part with a supplier quota in its organization. */
    public static boolean isPurchaseQuota(IMRPEnvProvider ctx, RequireRowData require) {
        int attr = MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        return attr == MaterialAttribute.PURCHASEDPART.getValue() && !getQuotas(ctx, require).isEmpty();
    }

    /**
     * qty shared among the quota suppliers (supplier → qty, mutable, empty without a quota), in
     * supplier priority order, so that every supplier's total over the run (kept in history) comes
     * as close to its ratio as qty allows. The shares add up to qty; each supplier's lead day is
     * put into leadDayOut.
     */
    public static Map<Long, BigDecimal> getSupplierRatio(IMRPEnvProvider ctx, RequireRowData require, BigDecimal qty,
            Map<String, Map<String, BigDecimal>> history, Map<Long, Integer> leadDayOut) {
        Map<Long, BigDecimal> ret = new LinkedHashMap<>(4);
        List<Quota> quotas = getQuotas(ctx, require);
        if (qty == null || qty.signum() <= 0 || quotas.isEmpty()) {
            return ret;
        }
        Map<String, BigDecimal> done = history.computeIfAbsent(quotaKey(require), k -> new HashMap<>(4));
        BigDecimal weights = BigDecimal.ZERO;
        BigDecimal total = qty;
        for (Quota quota : quotas) {
            weights = weights.add(quota.ratio);
            total = total.add(done.getOrDefault(String.valueOf(quota.supplier), BigDecimal.ZERO));
        }
        // Each supplier's shortfall against its ratio of the new total decides its share of qty.
        BigDecimal[] gaps = new BigDecimal[quotas.size()];
        BigDecimal sumGaps = BigDecimal.ZERO;
        for (int i = 0; i < quotas.size(); i++) {
            Quota quota = quotas.get(i);
            BigDecimal target = total.multiply(quota.ratio).divide(weights, 10, RoundingMode.HALF_UP);
            BigDecimal gap = target.subtract(done.getOrDefault(String.valueOf(quota.supplier), BigDecimal.ZERO));
            gaps[i] = gap.signum() > 0 ? gap : BigDecimal.ZERO;
            sumGaps = sumGaps.add(gaps[i]);
        }
        if (sumGaps.signum() == 0) {
            for (int i = 0; i < quotas.size(); i++) {
                gaps[i] = quotas.get(i).ratio;
            }
            sumGaps = weights;
        }
        MRPUtil.UnitPrecisionParam unit = MRPUtil.getUnitPrecisionParam(require.getValue(RequireField.BASEUNIT.getName()), ctx);
        int last = -1;
        for (int i = 0; i < quotas.size(); i++) {
            if (gaps[i].signum() > 0) {
                last = i;
            }
        }
        BigDecimal rest = qty;
        for (int i = 0; i <= last; i++) {
            if (gaps[i].signum() <= 0) {
                continue;
            }
            BigDecimal share = i == last ? rest
                : qty.multiply(gaps[i]).divide(sumGaps, unit.scale, RoundingMode.DOWN);
            if (share.signum() <= 0) {
                continue;
            }
            rest = rest.subtract(share);
            Quota quota = quotas.get(i);
            ret.put(quota.supplier, share);
            leadDayOut.put(quota.supplier, quota.leadDay);
            done.merge(String.valueOf(quota.supplier), share, BigDecimal::add);
        }
        return ret;
    }

    /**
     * The mapping's quantity left after the surplus of earlier orders (purQuotaRich) that fit the
     * requirement is used up. The part a surplus order covers becomes a detail-only mapping of that
     * order.
     */
    public static BigDecimal richMappingSupply(IMRPEnvProvider ctx, RSMapping mapping, List<RSMapping> purQuotaRich,
            Map<Integer, Boolean> cache) {
        BigDecimal rQty = mapping.getrQty() == null ? BigDecimal.ZERO : mapping.getrQty();
        if (purQuotaRich == null) {
            return rQty;
        }
        for (RSMapping rich : purQuotaRich) {
            if (rQty.signum() <= 0) {
                break;
            }
            BigDecimal surplus = rich.getrQty();
            if (rich == mapping || surplus == null || surplus.signum() <= 0 || !matches(ctx, rich, mapping, cache)) {
                continue;
            }
            BigDecimal take = surplus.min(rQty);
            rich.setrQty(surplus.subtract(take));
            rQty = rQty.subtract(take);
            RequireRowData order = rich.getRequire();
            RSMapping part = copy(mapping, take);
            setSupplierAndOnlyDetailRSMapping(part, order.getLong(RequireField.__QUOTA_SUPPLIER__.getName()),
                order.getLong(RequireField.__PO_ID__.getName()), order.getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()),
                true, order.getInteger(RequireField.SUPLEADDAY.getName()));
            ctx.calcBalanceDetails().getUnVisitedMappings().add(part);
            BigDecimal merged = mapping.getBeforeMergedQty();
            if (merged != null && merged.signum() > 0) {
                mapping.setBeforeMergedQty(merged.subtract(take.min(merged)));
            }
        }
        return rQty;
    }

    /**
     * A copy of the mapping that carries only qty, for a supplier's surplus (or replenishment)
     * without a requirement of its own. isParent: the copy is an order of its own; otherwise it is
     * a part of another order. The copy is queued as unvisited.
     */
    public static RSMapping createRichEmptyRequire(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier,
            boolean isParent, Integer leadDay) {
        RSMapping rich = copy(mapping, qty);
        RequireRowData require = rich.getRequire();
        require.update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        require.update(RequireField.SUPLEADDAY.getName(), leadDay);
        require.update(RequireField.BATCHPOLICYRICHDATE.getName(), require.getValue(RequireField.DATE.getName()));
        require.update(RequireField.__PO_ID__.getName(), null);
        require.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), null);
        rich.setClearRequire(true);
        rich.setGenPlanOrder(isParent);
        rich.setCreateDepentRequire(isParent);
        ctx.calcBalanceDetails().getUnVisitedMappings().add(rich);
        return rich;
    }

    /**
     * True when the mapping has child mappings; with mergedOnly, only while its own merged
     * quantity is not yet given to a supplier.
     */
    public static boolean isHaveChild(RSMapping mapping, boolean mergedOnly) {
        List<RSMapping> children = mapping.getChildMappings();
        if (children == null || children.isEmpty()) {
            return false;
        }
        return !mergedOnly || checkMergeQtyUpZero(mapping);
    }

    /** True when the mapping's own quantity before merging is above 0. */
    public static boolean checkMergeQtyUpZero(RSMapping mapping) {
        BigDecimal merged = mapping.getBeforeMergedQty();
        return merged != null && merged.signum() > 0;
    }

    /**
     * Makes the mapping the order poId / poNum of the supplier with its lead day; the mapping gets
     * its own copy of the requirement, as copies of one mapping may go to different suppliers.
     */
    public static void setSupplierRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum, Integer leadDay) {
        RequireRowData require = mapping.getRequire().clone();
        require.update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
        require.update(RequireField.SUPLEADDAY.getName(), leadDay);
        require.update(RequireField.__PO_ID__.getName(), poId);
        require.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.setRequire(require);
    }

    /**
     * As setSupplierRSMapping, for a mapping that is only a part of the order: it makes no order
     * and no dependent requirements of its own, and its detail refers to the order (it gives the
     * order's detail even when copied from a mapping that gives none). isSplit: the mapping is a
     * split-off share, so its requirement quantity becomes that share.
     */
    public static void setSupplierAndOnlyDetailRSMapping(RSMapping mapping, Long supplier, Long poId, String poNum,
            boolean isSplit, Integer leadDay) {
        setSupplierRSMapping(mapping, supplier, poId, poNum, leadDay);
        mapping.setGenPlanOrder(false);
        mapping.setCreateDepentRequire(false);
        mapping.setCalDetail(true);
        RequireRowData require = mapping.getRequire();
        if (isSplit) {
            require.update(RequireField.QTY.getName(), mapping.getrQty());
        }
        SimplePlanOrder order = new SimplePlanOrder();
        order.setId(poId == null ? null : String.valueOf(poId));
        order.setNumber(poNum);
        order.setQty(mapping.getrQty());
        order.setSupplier(supplier);
        order.setSupplyDate(require.getLong(RequireField.DATE.getName()));
        List<SimplePlanOrder> orders = new ArrayList<>(1);
        orders.add(order);
        mapping.setPoList(orders);
    }

    /**
     * Gives up to qty of the mapping's children to the order of the supplier: whole children in
     * turn, the last one split when it does not fit. Children given away leave the mapping.
     */
    public static void setSupplierChildMappings(IMRPEnvProvider ctx, RSMapping mapping, BigDecimal qty, Long supplier,
            Long poId, String poNum, Integer leadDay) {
        List<RSMapping> children = mapping.getChildMappings();
        if (children == null || qty == null) {
            return;
        }
        BigDecimal rest = qty;
        Iterator<RSMapping> iter = children.iterator();
        while (rest.signum() > 0 && iter.hasNext()) {
            RSMapping child = iter.next();
            BigDecimal own = checkMergeQtyUpZero(child) ? child.getBeforeMergedQty() : child.getrQty();
            if (own == null || own.signum() <= 0) {
                iter.remove();
                continue;
            }
            if (own.compareTo(rest) <= 0) {
                child.setrQty(own);
                child.setBeforeMergedQty(BigDecimal.ZERO);
                setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum, false, leadDay);
                iter.remove();
                rest = rest.subtract(own);
            } else {
                RSMapping part = copy(child, rest);
                setSupplierAndOnlyDetailRSMapping(part, supplier, poId, poNum, true, leadDay);
                ctx.calcBalanceDetails().getUnVisitedMappings().add(part);
                child.setBeforeMergedQty(own.subtract(rest));
                child.setrQty(own.subtract(rest));
                rest = BigDecimal.ZERO;
            }
        }
    }

    /**
     * Puts the mapping into the cycle of mergeDate: it joins the first order of the cycle it fits
     * (see requireMatch), or it opens a new order of the cycle, dated mergeDate.
     */
    public static void mergeCycleRsMapping(IMRPEnvProvider ctx, Date mergeDate, Map<Long, List<RSMapping>> byDate,
            RSMapping mapping, Map<Integer, Boolean> cache) {
        long date = mergeDate.getTime();
        List<RSMapping> cycle = byDate.computeIfAbsent(date, k -> new ArrayList<>(4));
        for (RSMapping head : cycle) {
            if (head != mapping && requireMatch(ctx, head, mapping, cache)) {
                return;
            }
        }
        mapping.getRequire().update(RequireField.DATE.getName(), date);
        cycle.add(mapping);
    }

    /** Opens a dynamic cycle headed by the mapping on date. */
    public static void addNewDynamicVo(Date date, Map<Long, List<RSMapping>> byDate, List<DynamicCycleVo> cycles,
            RSMapping mapping) {
        byDate.computeIfAbsent(date.getTime(), k -> new ArrayList<>(4)).add(mapping);
        DynamicCycleVo cycle = new DynamicCycleVo();
        cycle.setRsMapping(mapping);
        cycle.setCount(1);
        cycles.add(cycle);
    }

    /**
     * True when the candidate may be merged into the order of head (same material, aux property,
     * configuration, tracking number, project, WBS, plan scope and supplying organization); it is
     * then merged: it becomes a child of head, which takes over its quantity, and makes no order
     * of its own.
     */
    public static boolean requireMatch(IMRPEnvProvider ctx, RSMapping head, RSMapping cand, Map<Integer, Boolean> cache) {
        if (!matches(ctx, head, cand, cache)) {
            return false;
        }
        BigDecimal headQty = head.getrQty() == null ? BigDecimal.ZERO : head.getrQty();
        head.setrQty(headQty.add(cand.getrQty() == null ? BigDecimal.ZERO : cand.getrQty()));
        List<RSMapping> children = head.getChildMappings();
        if (children == null) {
            children = new ArrayList<>(4);
            head.setChildMappings(children);
        }
        children.add(cand);
        cand.setGenPlanOrder(false);
        cand.setCreateDepentRequire(false);
        return true;
    }

    private static boolean matches(IMRPEnvProvider ctx, RSMapping head, RSMapping cand, Map<Integer, Boolean> cache) {
        RequireRowData r1 = head.getRequire();
        RequireRowData r2 = cand.getRequire();
        Integer key = pairKey(r1.getRowIdx(), r2.getRowIdx());
        Boolean cached = key == null || cache == null ? null : cache.get(key);
        if (cached != null) {
            return cached;
        }
        boolean same = same(supplyOrg(r1), supplyOrg(r2));
        for (int i = 0; same && i < MATCH_FIELDS.length; i++) {
            same = same(r1.getValue(MATCH_FIELDS[i]), r2.getValue(MATCH_FIELDS[i]));
        }
        if (key != null && cache != null) {
            cache.put(key, same);
        }
        return same;
    }

    /** An int key of the row pair, or null when the rows are too far out to pair without clashes. */
    private static Integer pairKey(Integer a, Integer b) {
        if (a == null || b == null || a < 0 || b < 0 || a + b > 46000) {
            return null;
        }
        // Cantor pairing: one key per ordered pair.
        return (a + b) * (a + b + 1) / 2 + b;
    }

    private static Object supplyOrg(RequireRowData require) {
        Object org = require.getValue(RequireField.SUPPLYORGUNIT.getName());
        return org != null ? org : require.getValue(RequireField.PRODUCTIONORGUNIT.getName());
    }

    private static boolean same(Object a, Object b) {
        return norm(a).equals(norm(b));
    }

    private static String norm(Object v) {
        String s = v == null ? "" : String.valueOf(v).trim();
        return "0".equals(s) || "null".equals(s) ? "" : s;
    }

    /** A copy of the mapping for qty: own requirement copy, no supplies, no children. */
    private static RSMapping copy(RSMapping mapping, BigDecimal qty) {
        RSMapping copy = mapping.clone();
        copy.setRequire(mapping.getRequire().clone());
        copy.setSupplys(new ArrayList<>(0));
        copy.setChildMappings(null);
        copy.setrQty(qty);
        copy.setBeforeMergedQty(qty);
        return copy;
    }

    private static String quotaKey(RequireRowData require) {
        return String.valueOf((Object) require.getValue(RequireField.MATERIAL.getName())) + '\u0001' + supplyOrg(require);
    }

    /** The quotas of the requirement's material and organization by priority; read once per round. */
    @SuppressWarnings("unchecked")
    private static List<Quota> getQuotas(IMRPEnvProvider ctx, RequireRowData require) {
        Long material = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
        Long org = MRPUtil.convert(supplyOrg(require), 0L);
        Map<String, Object> cache = ctx.getRichQtyMap();
        String key = "supplierquota-" + material + '-' + org;
        Object cached = cache == null ? null : cache.get(key);
        if (cached instanceof List) {
            return (List<Quota>) cached;
        }
        List<Quota> quotas = new ArrayList<>(4);
        if (material > 0L && org > 0L) {
            QFilter[] filters = {new QFilter("material", "=", material), new QFilter("org", "=", org),
                new QFilter("enable", "=", Boolean.TRUE)};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(QuotaAllocationUtil.class.getSimpleName(), QUOTA_ENTITY,
                    "entryentity.supplier supplier,entryentity.ratio ratio,entryentity.leadday leadday,entryentity.priority priority",
                    filters, null)) {
                List<Object[]> rows = new ArrayList<>(4);
                for (Row row : dataSet) {
                    BigDecimal ratio = row.getBigDecimal("ratio");
                    Long supplier = row.getLong("supplier");
                    if (supplier != null && supplier > 0L && ratio != null && ratio.signum() > 0) {
                        rows.add(new Object[] {new Quota(supplier, ratio, MRPUtil.convert(row.get("leadday"), 0)),
                            MRPUtil.convert(row.get("priority"), 0)});
                    }
                }
                rows.sort((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
                for (Object[] row : rows) {
                    quotas.add((Quota) row[0]);
                }
            }
        }
        if (cache != null) {
            cache.put(key, quotas);
        }
        return quotas;
    }
}
