/*
 * Creates the plan orders of one balance round and caches them for the save job. It runs after
 * the batch policy, the inventory plan and the dependent-requirement step, on the unvisited
 * mappings. A mapping that may generate a plan order and still has a net requirement gets one
 * order for that quantity, unless its requirement carries an exception that forbids plan orders;
 * orders the batch policy, the quota allocation or the inventory plan already attached are kept
 * and completed. An order reuses the id and number stamped on its requirement row (inventory
 * level first, then batch policy), else it gets new ones. Every order of a mapping that generates
 * plan orders is cached per material, with the mapping's dependent requirements as entries and
 * its co-products as co-product entries; orders sharing a number are cached once with the summed
 * quantity. Orders of detail-only mappings serve the balance details alone.
 */
package kd.mmc.mrp.calcnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.calcnode.framework.step.result.PlanOrderCreateResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.MRPMappingSaver;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计划订单生成：为未满足的需求生成计划订单，并缓存供保存计划订单使用
 */
public class MRPMCreatePlanOrder extends AbstractMRPSubStep {
    private static final Log logger = LogFactory.getLog(MRPMCreatePlanOrder.class);

    public MRPMCreatePlanOrder(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * Works in two passes over the unvisited mappings. The first pass creates or completes each
     * mapping's orders, numbers the orders that still lack an id or number, and collects the
     * mappings whose orders may be cached. The second pass builds the per-material cache. The
     * result's data amount is the number of distinct orders cached.
     */
    @Override
    protected PlanOrderCreateResult executeImpl() {
        PlanOrderCreateResult result = new PlanOrderCreateResult();
        // 批量拆分、配额分配会把同一映射重复放入列表，每个映射只处理一次
        Set<RSMapping> seen = Collections.newSetFromMap(new IdentityHashMap<RSMapping, Boolean>());
        List<RSMapping> orderMappings = new ArrayList<>(16);
        // 物料 -> (计划订单号 -> 缓存的计划订单)；本轮平衡的物料都会重写缓存
        Map<String, Map<String, Map<String, Object>>> material2Orders = new LinkedHashMap<>(2);
        // 需求组织 -> 待分配id或单号的计划订单
        Map<String, List<SimplePlanOrder>> org2Unnumbered = new LinkedHashMap<>(2);
        for (RSMapping mapping : ctx.calcBalanceDetails().getUnVisitedMappings()) {
            // Duplicates are detected by reference, not by equals, so two distinct mappings that
            // compare equal are both processed.
            if (!seen.add(mapping)) {
                continue;
            }
            RequireRowData require = mapping.getRequire();
            // Every visited material gets an entry, even when none of its mappings yields an
            // order, so the cache write after the second pass replaces that material's cached
            // orders with an empty list.
            material2Orders.computeIfAbsent(String.valueOf((Object) require.getValue(RequireField.MATERIAL.getName())),
                    k -> new LinkedHashMap<>(16));
            boolean isNoPlanOrder =
                    MRPUtil.noPlanOrderException(MRPUtil.convert(require.getValue(RequireField.EXCEPTIONNUMBER.getName()), ""));
            List<SimplePlanOrder> poList = mapping.getPoList();
            if (poList == null || poList.isEmpty()) {
                BigDecimal rQty = mapping.getrQty();
                // A mapping without orders gets a new one only if it may generate plan orders, has
                // no exception forbidding them and has a positive net quantity; a null or zero
                // rQty skips it.
                if (isNoPlanOrder || !mapping.isGenPlanOrder() || rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                Object poId = require.getValue(RequireField.__PO_ID__.getName());
                // The id and number come from the requirement row when present; a null id or
                // number is left for numberPlanOrders.
                addPlanOrder(mapping, poId == null ? null : String.valueOf(poId), getBillNumber(require), rQty);
            } else {
                // Orders attached upstream keep their own quantities and fields; only the fields
                // still null are filled from the requirement.
                for (SimplePlanOrder spo : poList) {
                    fillPlanOrder(spo, require);
                }
            }
            // Orders are grouped by the requirement's production organisation, not by the order's
            // own product organisation, because numbers are generated per that key.
            for (SimplePlanOrder spo : mapping.getPoList()) {
                if (spo.getId() == null || spo.getNumber() == null) {
                    org2Unnumbered.computeIfAbsent(String.valueOf((Object) require.getValue(RequireField.PRODUCTIONORGUNIT.getName())),
                            k -> new ArrayList<>(16)).add(spo);
                }
            }
            // A mapping with an exception forbidding plan orders still has its upstream orders
            // completed and numbered above, but they are never cached.
            if (!isNoPlanOrder) {
                orderMappings.add(mapping);
            }
        }
        // This must run before the second pass, which keys cached orders by number and parses each
        // id as a long.
        numberPlanOrders(org2Unnumbered);

        int count = 0;
        for (RSMapping mapping : orderMappings) {
            RequireRowData require = mapping.getRequire();
            // Only the first order of a mapping that is newly cached carries the mapping's
            // material and co-product entries. The flag stays true while the mapping's orders only
            // merge into already cached ones.
            boolean withEntries = true;
            for (SimplePlanOrder spo : mapping.getPoList()) {
                // 明细取BOM时按计划订单号查找
                if (mapping.getBom() != null) {
                    // The first mapping seen for a number keeps its BOM row index, because later
                    // ones do not overwrite it.
                    ctx.getPo2BomIdx().putIfAbsent(spo.getNumber(), mapping.getBom().getRowIdx());
                }
                // 仅记明细的映射，其订单已随生成计划订单的映射缓存
                if (!mapping.isGenPlanOrder()) {
                    continue;
                }
                // An order without its own quantity takes the mapping's net quantity. Orders whose
                // quantity ends up null or not positive are neither cached nor counted.
                BigDecimal qty = spo.getQty() == null ? mapping.getrQty() : spo.getQty();
                if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                Map<String, Map<String, Object>> orders =
                        material2Orders.get(String.valueOf((Object) require.getValue(RequireField.MATERIAL.getName())));
                // Orders sharing a number merge: with 30 cached under a number and a second order
                // of 20 under the same number, the cached orderqty becomes 50, and count stays 1.
                Map<String, Object> po = orders.get(spo.getNumber());
                if (po == null) {
                    orders.put(spo.getNumber(), toCachedOrder(spo, mapping, qty, withEntries));
                    withEntries = false;
                    count++;
                } else {
                    // A merged order adds only its quantity; its mapping's entries are not
                    // appended to the cached order.
                    po.put("orderqty", ((BigDecimal) po.get("orderqty")).add(qty));
                }
            }
        }
        // Each material's orders are written in the order they were first cached.
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : material2Orders.entrySet()) {
            MRPCacheManager.getInst().setPlanOrders(ctx, entry.getKey(), new ArrayList<>(entry.getValue().values()));
        }
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-createplanorder mids: %s, count: %s",
                    ctx.getMRPContextId(), material2Orders.keySet(), count));
        }
        result.setDataAmount(count);
        return result;
    }

    @Override
    public String getDesc() {
        return ResManager.loadKDString("生成计划订单", "MRPMCreatePlanOrder_0", "mmc-mrp-mservice-calcnode");
    }

    /**
     * 需求行上已确定的计划订单号：库存水位订单号优先，其次批量策略订单号
     */
    private static String getBillNumber(RequireRowData require) {
        String number = require.getString(RequireField.__INVLEVEL_BILLNUMBER__.getName());
        if (StringUtils.isBlank(number)) {
            number = require.getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
        }
        // A blank number becomes null, so numberPlanOrders assigns a generated one.
        return StringUtils.isBlank(number) ? null : number;
    }

    /**
     * 为映射新增一张计划订单；id或单号为空时由计划订单生成步骤分配
     */
    static SimplePlanOrder addPlanOrder(RSMapping mapping, String id, String number, BigDecimal qty) {
        SimplePlanOrder spo = new SimplePlanOrder();
        spo.setId(id);
        spo.setNumber(number);
        spo.setQty(qty);
        // The new order is completed from the requirement before it is attached, so its fields are
        // set even when the step that numbers it runs later.
        fillPlanOrder(spo, mapping.getRequire());
        List<SimplePlanOrder> poList = mapping.getPoList();
        // The list is created on demand, so a mapping that had no list can receive orders from
        // MRPInventoryPlanStep as well as from this step.
        if (poList == null) {
            poList = new ArrayList<>(1);
            mapping.setPoList(poList);
        }
        poList.add(spo);
        return spo;
    }

    /**
     * 按需求行补齐计划订单上未设置的字段
     */
    private static void fillPlanOrder(SimplePlanOrder spo, RequireRowData require) {
        // Each field is set only when still null, so values placed by the batch policy or quota
        // allocation win over the requirement row.
        if (spo.getSupplyDate() == null) {
            // 配额富余的订单按批量富余日期交货
            Long date = require.getLong(RequireField.BATCHPOLICYRICHDATE.getName());
            spo.setSupplyDate(date != null ? date : require.getLong(RequireField.DATE.getName()));
        }
        if (spo.getProductOrgUnit() == null) {
            // The supply organisation is used when present, else the production organisation.
            Object org = require.getValue(RequireField.SUPPLYORGUNIT.getName());
            spo.setProductOrgUnit(org != null ? org : require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        }
        if (spo.getSupplier() == null) {
            Object supplier = require.getValue(RequireField.__QUOTA_SUPPLIER__.getName());
            // The quota supplier is taken only if it converts to a positive long; otherwise the
            // requirement's own supplier is used.
            spo.setSupplier(MRPUtil.convert(supplier, 0L) > 0L ? supplier : require.getValue(RequireField.SUPPLIER.getName()));
        }
        if (spo.getAuxProperty() == null) {
            spo.setAuxProperty(require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        }
        if (spo.getTrackNumber() == null) {
            spo.setTrackNumber(require.getValue(RequireField.TRACKNUMBER.getName()));
        }
        if (spo.getProject() == null) {
            spo.setProject(require.getValue(RequireField.PROJECTNUMBER.getName()));
        }
        if (spo.getWbs() == null) {
            spo.setWbs(require.getValue(RequireField.WBS.getName()));
        }
        if (spo.getPlanScope() == null) {
            spo.setPlanScope(require.getValue(RequireField.PLANSCOPE.getName()));
        }
        if (spo.getExceptionMsg() == null) {
            spo.setExceptionMsg(require.getString(RequireField.EXCEPTIONMESSAGE.getName()));
        }
        if (spo.getExceptionNumber() == null) {
            spo.setExceptionNumber(require.getString(RequireField.EXCEPTIONNUMBER.getName()));
        }
    }

    /**
     * 按需求组织分配计划订单id与单号，单号按批量或逐个生成
     */
    private void numberPlanOrders(Map<String, List<SimplePlanOrder>> org2Unnumbered) {
        for (Map.Entry<String, List<SimplePlanOrder>> entry : org2Unnumbered.entrySet()) {
            List<SimplePlanOrder> noId = new ArrayList<>(entry.getValue().size());
            List<SimplePlanOrder> noNumber = new ArrayList<>(entry.getValue().size());
            for (SimplePlanOrder spo : entry.getValue()) {
                if (spo.getId() == null) {
                    noId.add(spo);
                }
                if (spo.getNumber() == null) {
                    noNumber.add(spo);
                }
            }
            if (!noId.isEmpty()) {
                // One id is generated for each order that lacks one, and the ids are assigned in
                // list order.
                long[] ids = ID.genLongIds(noId.size());
                for (int i = 0; i < ids.length; i++) {
                    noId.get(i).setId(String.valueOf(ids[i]));
                }
            }
            if (!noNumber.isEmpty()) {
                // With getGenBatch() at or below zero the numbers of the organisation are fetched
                // in one batch call; otherwise genPONum is called once per order.
                String[] numbers = ctx.getGenBatch() <= 0
                        ? MRPUtil.genBatchPONum(ctx, entry.getKey(), noNumber.size()) : null;
                for (int i = 0; i < noNumber.size(); i++) {
                    noNumber.get(i).setNumber(numbers != null ? numbers[i] : MRPUtil.genPONum(ctx, entry.getKey()));
                }
            }
        }
    }

    /**
     * 计划订单缓存数据：表头字段，首张订单带上用料（相关需求）与联副产品分录
     */
    private Map<String, Object> toCachedOrder(SimplePlanOrder spo, RSMapping mapping, BigDecimal qty, boolean withEntries) {
        RequireRowData require = mapping.getRequire();
        Map<String, Object> po = new HashMap<>(32);
        // The id must hold a decimal long by now; numberPlanOrders guarantees it is not null, and
        // a non-numeric id would throw NumberFormatException here.
        po.put("id", Long.valueOf(spo.getId()));
        po.put("billno", spo.getNumber());
        po.put("material", require.getValue(RequireField.MATERIAL.getName()));
        po.put("baseunit", require.getValue(RequireField.BASEUNIT.getName()));
        po.put("org", require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        po.put("proorpurorg", spo.getProductOrgUnit());
        po.put("orderqty", qty);
        po.put("availabledate", spo.getSupplyDate());
        po.put("startdate", require.getValue(RequireField.__START_DATE__.getName()));
        po.put("demandbillid", require.getValue(RequireField.BILLID.getName()));
        po.put("demandbillentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        po.put("demandbillno", require.getValue(RequireField.BILLNUMBER.getName()));
        po.put("planoperatenum", ctx.getRunLogNumber());
        po.put("plantags", require.getValue(RequireField.__PLAN_TAG__.getName()));
        po.put("auxproperty", spo.getAuxProperty());
        po.put("supplier", spo.getSupplier());
        po.put("tracknumber", spo.getTrackNumber());
        po.put("project", spo.getProject());
        po.put("wbs", spo.getWbs());
        po.put("planscope", spo.getPlanScope());
        po.put("bomid", require.getValue(RequireField.__BOMID__.getName()));
        // 跳层虚拟件需求的订单为跳转订单，由后处理并入依赖它的订单
        po.put("dependsourceno", require.getValue(RequireField.DEPEND_SOURCE_BILLNO.getName()));
        // Whether the order is a jump order follows MRPMappingSaver.isJumpRequire on the
        // requirement row.
        po.put("isjumporder", MRPMappingSaver.isJumpRequire(require));
        Object replaceKey = require.getValue(RequireField.__PARENT_REPLACE_KEY__.getName());
        // The parent replace key is stored only when present, so cached orders without it carry no
        // such key at all.
        if (replaceKey != null) {
            po.put(RequireField.__PARENT_REPLACE_KEY__.getName(), replaceKey);
        }
        if (withEntries) {
            // 用料分录：映射的相关需求，与替代计划订单保存时补充的分录同一格式
            List<RequireRowData> children = new ArrayList<>(16);
            // The children iterator is drained into a list, so createFabPOEntry can walk the
            // dependent requirements as a list.
            mapping.getChildrenIterator().forEachRemaining(children::add);
            List<Map<String, Object>> entrys = new ArrayList<>(children.size());
            ctx.createMappingSaver().createFabPOEntry(ctx, po, entrys, children);
            // The entry lists are attached only when non-empty, so an order without dependent
            // requirements or co-products carries neither key.
            if (!entrys.isEmpty()) {
                po.put("entryentity", entrys);
            }
            List<Map<String, Object>> copEntrys = new ArrayList<>(2);
            if (mapping.getCops() != null) {
                for (RequireRowData cop : mapping.getCops()) {
                    Map<String, Object> copEntry = new HashMap<>(8);
                    copEntry.put("copentrymaterial", cop.getValue(RequireField.MATERIAL.getName()));
                    copEntry.put("copentryunit", cop.getValue(RequireField.BASEUNIT.getName()));
                    copEntry.put("copentryqty", cop.getValue(RequireField.QTY.getName()));
                    copEntry.put("copentrytype", cop.getValue(RequireField.__COPTYPE__.getName()));
                    copEntry.put("copentryauxproperty", cop.getValue(RequireField.__ENTRYAUXPROPERTY__.getName()));
                    copEntrys.add(copEntry);
                }
            }
            if (!copEntrys.isEmpty()) {
                po.put("copentry", copEntrys);
            }
        }
        return po;
    }
}
