/*
 * Merges jump plan orders of the current run into the plan orders that depend on them, one level
 * at a time. execute starts from the depend-source numbers carried by the event. It loads the jump
 * orders whose header dependsourceno matches and the orders whose entries reference those numbers.
 * Copies of the jump order entries are spliced in after each matching jump-requirement entry;
 * addJumpOrderChild and calcStandQty split off any excess quantity as a jump-supply entry. The
 * orders are then saved and the jump orders are deleted if configured. The loop repeats with the
 * next-level numbers gathered from the copied entries, and finally the total number of jump order
 * ids is written back to the event.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计划订单跳转后处理
 * <p>
 * 将跳转订单的分录逐级并入依赖它的计划订单，并按参数删除跳转订单
 * </p>
 */
public class MRPPlanOrderAfterProcessResovler implements IEventResolver {
    private MRPEvent event;

    /**
     * Set at the start of execute; calcStandQty and getOrderIds read it, so they only work after
     * execute has stored it.
     */
    private IMRPEnvProvider ctx;

    /**
     * Adds up the jump order ids of every level; the total is published as the reply save count.
     */
    private int dataAmount = 0;

    @Override
    public void execute(MRPEvent event, IMRPEnvProvider ctx) {
        this.event = event;
        this.ctx = ctx;
        // Only an Object[] parameter is read; anything else leaves the set empty, so the loop is
        // skipped and 0 is reported.
        Object rows = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS);
        Set<String> sourceNos = new HashSet<>(16);
        if (rows instanceof Object[]) {
            Object[] sourceNoObjs = (Object[]) rows;
            for (Object sourceNoObj : sourceNoObjs) {
                sourceNos.add(String.valueOf(sourceNoObj));
            }
        }
        // The output entity type is used for load, save and delete, while getOrderIds always
        // queries mrp_planorder.
        RequireDataModel require = ctx.getService(RequireDataModel.class);
        String outputType = require.getOutputType();
        MainEntityType outPutEntityType = EntityMetadataCache.getDataEntityType(outputType);
        // 逐级处理，直到没有下一级依赖源标识
        while (!sourceNos.isEmpty()) {
            // 查询本次运算中依赖源标识在sourceNos内的跳转订单id
            Set<Long> ids = getOrderIds(sourceNos, false);
            // 按依赖源标识索引跳转订单
            DynamicObject[] jumpOrders = BusinessDataServiceHelper.load(ids.toArray(), outPutEntityType);
            // Keyed by header dependsourceno; if two jump orders share a number, the one loaded
            // later wins.
            Map<String, DynamicObject> sourceNo2JumpOrder = new HashMap<>(jumpOrders.length);
            for (DynamicObject order : jumpOrders) {
                String sourceNo = order.getString("dependsourceno");
                sourceNo2JumpOrder.put(sourceNo, order);
            }
            // 查询分录依赖源标识在sourceNos内的订单id
            Set<Long> updateIds = getOrderIds(sourceNos, true);
            // 原始的sourceNos
            Set<String> origSourceNods = new HashSet<>(sourceNos);
            // Cleared here so that addJumpOrderChild can refill it with next-level numbers;
            // origSourceNods keeps the current level for matching.
            sourceNos.clear();
            if (!updateIds.isEmpty()) {
                // 更新跳转需求分录
                DynamicObject[] updateOrders = BusinessDataServiceHelper.load(updateIds.toArray(), outPutEntityType);
                // Both maps are reused for every order and cleared per order, so entries of one
                // order never leak into another.
                Map<String, List<DynamicObject>> sourceNo2newEntry = new HashMap<>(2);
                Map<String, DynamicObject> jumpSupplyEntry = new HashMap<>(2);
                for (DynamicObject updateOrder : updateOrders) {
                    DynamicObjectCollection entrys = updateOrder.getDynamicObjectCollection("entryentity");
                    sourceNo2newEntry.clear();
                    jumpSupplyEntry.clear();
                    // 收集各跳转需求分录要插入的跳转订单分录与跳转供应分录
                    for (DynamicObject entry : entrys) {
                        boolean isJumpEntry = entry.getBoolean("entryisjumplevel");
                        boolean isJumpSupplyEntry = entry.getBoolean("entryisjumpsupply");
                        String sourceNo = entry.getString("entrydependsourceno");
                        // A jump-supply entry already in the order is only recorded; a requirement
                        // entry met after it will not be split again for that source number.
                        if (isJumpEntry && origSourceNods.contains(sourceNo)) {
                            if (!isJumpSupplyEntry) {
                                List<DynamicObject> newEntrys = sourceNo2newEntry.computeIfAbsent(sourceNo, k -> new ArrayList<>(2));
                                addJumpOrderChild(sourceNo2JumpOrder, entry, sourceNos, newEntrys, jumpSupplyEntry);
                            } else {
                                jumpSupplyEntry.put(sourceNo, entry);
                            }
                        }
                    }
                    // 在跳转需求分录处插入跳转供应分录与跳转订单分录
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        String sourceNo = entry.getString("entrydependsourceno");
                        boolean isJumpEntry = entry.getBoolean("entryisjumplevel");
                        boolean isJumpSupplyEntry = entry.getBoolean("entryisjumpsupply");
                        if (isJumpEntry && origSourceNods.contains(sourceNo) && !isJumpSupplyEntry) {
                            // 新拆出的跳转供应分录插入到需求分录之前
                            DynamicObject jEntry = jumpSupplyEntry.get(sourceNo);
                            // Only a newly cloned supply entry (no pk or id 0) is inserted; an
                            // entry loaded from the database already sits in the collection.
                            if (jEntry != null && (jEntry.getPkValue() == null || jEntry.getLong("id") == 0)) {
                                entrys.add(i, jEntry);
                                i++;
                            }
                            // 跳转订单的分录插入到需求分录之后
                            List<DynamicObject> newEntrys = sourceNo2newEntry.get(sourceNo);
                            if (newEntrys != null) {
                                entrys.addAll(i + 1, newEntrys);
                                i += newEntrys.size();
                            }
                        }
                    }
                    // 重新设置序号
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("seq", i + 1);
                    }
                }
                SaveServiceHelper.save(updateOrders);
            }
            // 删除跳转订单
            if (ReplaceUtil.isDeleteJumpOrder(ctx) && !ids.isEmpty()) {
                DeleteServiceHelper.delete(outPutEntityType, ids.toArray());
            }
            dataAmount += ids.size();
        }
        event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, dataAmount);
    }

    /**
     * 为跳转需求分录准备跳转订单的分录副本
     * <p>
     * 无对应跳转订单时，分录本身标为跳转供应；需求数量超过跳转订单数量时，超出部分拆为跳转供应分录
     * </p>
     *
     * @param sourceNo2JumpOrder 依赖源标识对应的跳转订单
     * @param entry              跳转需求分录
     * @param sourceNos          下一级依赖源标识集合
     * @param newEntrys          待插入的跳转订单分录副本
     * @param jumpSupplyEntry    依赖源标识对应的跳转供应分录
     */
    private void addJumpOrderChild(Map<String, DynamicObject> sourceNo2JumpOrder, DynamicObject entry, Set<String> sourceNos, List<DynamicObject> newEntrys, Map<String, DynamicObject> jumpSupplyEntry) {
        // Called once per jump-requirement entry in the first pass of execute; it fills newEntrys,
        // jumpSupplyEntry and the next-level sourceNos in place.
        String sourceNo = entry.getString("entrydependsourceno");
        BigDecimal entryQty = entry.getBigDecimal("entryrequireqty");
        if (sourceNo2JumpOrder.get(sourceNo) != null) {
            DynamicObject jumpOrder = sourceNo2JumpOrder.get(sourceNo);
            BigDecimal orderQty = jumpOrder.getBigDecimal("orderqty");
            // The split happens at most once per source number within an order, and only when the
            // requirement exceeds the jump order. Example: requirement 100 against order quantity
            // 80 gives a supply clone of 20, and the original entry is reset to 80.
            if (jumpSupplyEntry.get(sourceNo) == null && entryQty.compareTo(orderQty) > 0) {
                // 需求数量超过跳转订单数量，超出部分拆为跳转供应分录
                DynamicObject clone = (DynamicObject) OrmUtils.clone(entry, entry.getDataEntityType(), true, true);
                // 标记为跳转供应
                clone.set("entryisjumpsupply", true);
                BigDecimal rQty = entryQty.subtract(orderQty);
                calcStandQty(clone, rQty);
                // 原分录数量调整为跳转订单数量
                calcStandQty(entry, orderQty);
                jumpSupplyEntry.put(sourceNo, clone);
            }
            // 复制跳转订单的分录，并收集下一级依赖源标识
            DynamicObjectCollection jumpEntrys = jumpOrder.getDynamicObjectCollection("entryentity");
            // Every non-empty depend-source number on a copied entry becomes part of the next
            // level, which keeps execute looping until no copied entry carries one.
            if (!jumpEntrys.isEmpty()) {
                for (DynamicObject jumpEntry : jumpEntrys) {
                    String nextSourceNo = jumpEntry.getString("entrydependsourceno");
                    if (StringUtils.isNotEmpty(nextSourceNo)) {
                        sourceNos.add(nextSourceNo);
                    }
                    // 每次复制新分录，避免同一分录被多处共用
                    DynamicObject newCloneEntry = (DynamicObject) OrmUtils.clone(jumpEntry, jumpEntry.getDataEntityType(), true, true);
                    newEntrys.add(newCloneEntry);
                }
            }
        } else {
            // 无对应跳转订单时，本分录作为跳转供应分录
            entry.set("entryisjumpsupply", true);
            jumpSupplyEntry.put(sourceNo, entry);
        }
    }

    // 按损耗设置计算标准用量、需求数量和损耗数量
    private void calcStandQty(DynamicObject entry, BigDecimal qty) {
        // Without scrap ration, the standard quantity equals qty and loss is zero; the same holds
        // for formula values other than A and B.
        boolean isScrapRation = this.ctx.isScrapRation();
        BigDecimal startQty = qty;
        if (isScrapRation) {
            BigDecimal scraprate = entry.getBigDecimal("entryscraprate");
            BigDecimal fixedscrap = entry.getBigDecimal("entryfixscrap");
            String wastagerateformula = entry.getString("wastagerateformula");
            MRPUtil.UnitPrecisionParam unitPrecisionParam = MRPUtil.getUnitPrecisionParam(entry.get("entryunit"), this.ctx);
            if (wastagerateformula.equals("A")) {
                // Formula A example: qty 110, fixed scrap 10, rate 0.1 gives (110−10)×0.9 = 90
                // standard and 20 loss, scaled to the unit precision.
                startQty = MRPUtil.multiply(qty.subtract(fixedscrap), (BigDecimal.ONE.subtract(scraprate))).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            } else if (wastagerateformula.equals("B")) {
                // Formula B example: qty 110, fixed 10, rate 0.1 gives 100/1.1, which is 90.91 at
                // scale 2, leaving 19.09 as loss.
                startQty = qty.subtract(fixedscrap).divide(BigDecimal.ONE.add(scraprate), unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
            }
        }
        entry.set("entrystandqty", startQty);
        entry.set("entryrequireqty", qty);
        entry.set("entrylossqty", qty.subtract(startQty));
    }

    /**
     * 查询本次运算的计划订单id
     *
     * @param sourceNos       依赖源标识
     * @param isEntrySourceNo 按分录的依赖源标识查询（否则按单据头查询跳转订单）
     * @return 满足条件订单id
     */
    private Set<Long> getOrderIds(Set<String> sourceNos, boolean isEntrySourceNo) {
        // Header mode finds jump orders by their own dependsourceno; entry mode finds any order
        // with a matching entry and drops the jump-order flag filter.
        String sourceField = "dependsourceno";
        // Collected into a set, so an id returned more than once is kept once.
        Set<Long> ids = new HashSet<>(sourceNos.size());
        // 本次运算生成的订单
        QFilter qFilter = new QFilter("planoperatenum", "=", ctx.getRunLogNumber());
        QFilter qFilterJump = new QFilter("isjumporder", "=", true);
        if (isEntrySourceNo) {
            qFilterJump = null;
            sourceField = "entryentity.entrydependsourceno";
        }
        QFilter qFilterSourceNo = new QFilter(sourceField, "in", sourceNos);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mrp_planorder", "id", new QFilter[]{qFilter, qFilterJump, qFilterSourceNo}, null)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                ids.add(id);
            }
        }
        return ids;
    }

}
