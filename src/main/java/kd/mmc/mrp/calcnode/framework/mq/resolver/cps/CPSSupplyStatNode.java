package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiConsumer;

import kd.bos.exception.KDBizException;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * CPS供给分配结果汇总用统计结构
 */
public class CPSSupplyStatNode {
    // 结构+值
    private Integer supplyRowIdx;
    private BigDecimal maxQty; // 最大值
    private BigDecimal consumeQty4Dep = BigDecimal.ZERO; // 给依赖方的消耗数量
    private BigDecimal consumeQty4BOM = BigDecimal.ZERO; // 给BOM方的消耗数量
    private BigDecimal consumeQty4DepSupply = BigDecimal.ZERO; // 给依赖方供给的消耗数量
    private BigDecimal virtualConsumeQty4DepSupply = BigDecimal.ZERO; // 给依赖方供给的消耗数量-虚料部分

    private Map<String, Map<String, BigDecimal>> consumeQty4Deps = new HashMap<String, Map<String, BigDecimal>>(10); // 结构：{需求行索引&bom单据体索引}->[{层级&路径}->[{消耗数量}]]
    private Map<String, Map<String, BigDecimal>> consumeQty4BOMs = new HashMap<String, Map<String, BigDecimal>>(10); // 结构：{需求行索引&bom单据体索引}->[{层级&路径}->[{消耗数量}]]
    private Map<String, Map<String, BigDecimal>> consumeQty4DepSupplys = new HashMap<String, Map<String, BigDecimal>>(10); // 结构：{需求行索引&bom单据体索引}->[{层级&路径}->[{消耗数量}]]

    private Map<String, Map<String, RequireRowData>> reqDataMap = new HashMap<String, Map<String, RequireRowData>>(10); // 存储与上面的结构对应的业务数据行：{需求行索引&bom单据体索引}->[{层级&路径}->[{业务数据行}]]
    // 下面是用于回滚的结构
    private Stack<Integer> snapshots = new Stack<Integer>();
    private List<Object> actions = new LinkedList<Object>();

    public CPSSupplyStatNode(Integer supplyRowIdx) {
        this.supplyRowIdx = supplyRowIdx;
    }

    public Integer getSupplyRowIdx() {
        return supplyRowIdx;
    }

    public BigDecimal getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(BigDecimal maxQty) {
        this.maxQty = maxQty;
    }

    public BigDecimal getConsumeQty4Dep() {
        return consumeQty4Dep;
    }

    public void setConsumeQty4Dep(int reqRowIdx, int level, BigDecimal consumeQty4Dep, String path, RequireRowData reqData) {
        if (consumeQty4Dep.compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        this.consumeQty4Dep = this.consumeQty4Dep.add(consumeQty4Dep);
        addAction(ActionType.addQty4Dep, consumeQty4Deps, reqRowIdx, level, consumeQty4Dep, path, reqData);
    }

    public BigDecimal getConsumeQty4BOM() {
        return consumeQty4BOM;
    }

    public void setConsumeQty4BOM(int reqRowIdx, int level, BigDecimal consumeQty4BOM, String path, RequireRowData reqData) {
        if (consumeQty4BOM.compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        this.consumeQty4BOM = this.consumeQty4BOM.add(consumeQty4BOM);
        addAction(ActionType.addQty4BOM, consumeQty4BOMs, reqRowIdx, level, consumeQty4BOM, path, reqData);
    }

    public BigDecimal getConsumeQty4DepSupply() {
        return consumeQty4DepSupply;
    }

    public BigDecimal getVirtualConsumeQty4DepSupply() {
        return virtualConsumeQty4DepSupply;
    }

    public void setConsumeQty4DepSupply(int reqRowIdx, int level, BigDecimal consumeQty4DepSupply, RequireRowData reqData, String path) {
        setConsumeQty4DepSupply(reqRowIdx, level, consumeQty4DepSupply, reqData, path, false);
    }

    public void setConsumeQty4DepSupply(int reqRowIdx, int level, BigDecimal consumeQty4DepSupply, RequireRowData reqData, String path, boolean isVirtual) {
        if (consumeQty4DepSupply.compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        this.consumeQty4DepSupply = this.consumeQty4DepSupply.add(consumeQty4DepSupply);
        addAction(ActionType.addQty4DepSupply, consumeQty4DepSupplys, reqRowIdx, level, consumeQty4DepSupply, reqData, path, isVirtual);
        if (isVirtual) {
            this.virtualConsumeQty4DepSupply = this.virtualConsumeQty4DepSupply.add(consumeQty4DepSupply);
        }
    }

    /**
     * 保存快照
     *
     * @param records 可以回滚的所有供给对象（CPSSupplyStatNode）
     */
    public void doSnap(List<CPSSupplyStatNode> records) {
        snapshots.push(actions.size());
        records.add(this);
    }

    /**
     * 回滚逻辑
     */
    public void doRollback() {
        if (snapshots.isEmpty()) {
            return;
        }
        Integer size = snapshots.pop();
        if (actions.size() == size) {
            // 没有分配到供给，还是原始状态
            return;
        }

        // 开始处理动作
        ActionType action;
        for (int i = actions.size() - 1; i > size; i -= action.getArgCount()) {
            action = consumeParam(actions, i);
            switch (action) {
                case addQty4Dep: {
                    this.consumeQty4Dep = this.consumeQty4Dep.subtract((BigDecimal) removeQtyImpl(i, action.getArgCount(), 4));
                    break;
                }
                case addQty4BOM: {
                    this.consumeQty4BOM = this.consumeQty4BOM.subtract((BigDecimal) removeQtyImpl(i, action.getArgCount(), 4));
                    break;
                }
                case addQty4DepSupply: {
                    Boolean isVirtual = consumeParam(actions, i - 1);
                    BigDecimal qty = removeQtyImpl(i - 1, action.getArgCount() - 1, 4);
                    this.consumeQty4DepSupply = this.consumeQty4DepSupply.subtract(qty);
                    if (isVirtual) {
                        this.virtualConsumeQty4DepSupply = this.virtualConsumeQty4DepSupply.subtract(qty);
                    }
                    break;
                }
                default:
                    throw new KDBizException("no rollback handler for action: " + action.name());
            }
        }
    }

    /**
     * 做最终处理
     */
    public void finish() {
        snapshots.clear();
        RequireRowData reqData = null;
        BigDecimal qty;
        Integer reqRowIdx;
        Integer level;
        String path;
        String reqKey;
        String key;
        for (int i = actions.size() - 1; i > 0; ) {
            ActionType action = consumeParam(actions, i);
            switch (action) {
                case addQty4Dep: {
                    i -= action.getArgCount();
                    reqData = consumeParam(actions, i + 6);
                    path = consumeParam(actions, i + 5);
                    qty = consumeParam(actions, i + 4);
                    level = consumeParam(actions, i + 3);
                    reqRowIdx = consumeParam(actions, i + 2);
                    Map<String, Map<String, BigDecimal>> container = consumeParam(actions, i + 1);

                    if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                        // 剔除数量为0的
                        continue;
                    }

                    reqKey = reqData == null ? reqRowIdx + "\u0001" + (String) null : reqRowIdx + "\u0001" + (reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()) == null ? reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()) : reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()));
                    key = level + "\u0001" + path;

                    this.reqDataMap.computeIfAbsent(reqKey, k -> new HashMap<String, RequireRowData>(1)).put(key, reqData);
                    addQtyImpl(container, reqRowIdx, level, qty, path, reqData, reqKey);
                    break;
                }
                case addQty4BOM: {
                    i -= action.getArgCount();
                    reqData = consumeParam(actions, i + 6);
                    path = consumeParam(actions, i + 5);
                    qty = consumeParam(actions, i + 4);
                    level = consumeParam(actions, i + 3);
                    reqRowIdx = consumeParam(actions, i + 2);
                    Map<String, Map<String, BigDecimal>> container = consumeParam(actions, i + 1);

                    if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    reqKey = reqData == null ? reqRowIdx + "\u0001" + (String) null : reqRowIdx + "\u0001" + reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName());
                    key = level + "\u0001" + path;

                    this.reqDataMap.computeIfAbsent(reqKey, k -> new HashMap<String, RequireRowData>(1)).put(key, reqData);
                    addQtyImpl(container, reqRowIdx, level, qty, path, reqData, reqKey);
                    break;
                }
                case addQty4DepSupply: {
                    Boolean isVirtual;
                    i -= action.getArgCount();
                    isVirtual = consumeParam(actions, i + 7);
                    path = consumeParam(actions, i + 6);
                    reqData = consumeParam(actions, i + 5);
                    qty = consumeParam(actions, i + 4);
                    level = consumeParam(actions, i + 3);
                    reqRowIdx = consumeParam(actions, i + 2);
                    Map<String, Map<String, BigDecimal>> container = consumeParam(actions, i + 1);

                    if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }

                    if (!isVirtual && virtualConsumeQty4DepSupply.compareTo(BigDecimal.ZERO) > 0) {
                        virtualConsumeQty4DepSupply = virtualConsumeQty4DepSupply.subtract(qty);
                    }

                    reqKey = reqData == null ? reqRowIdx + "\u0001" + (String) null : reqRowIdx + "\u0001" + (reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()) == null ? reqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()) : reqData.getValue(DefaultField.RequireField.__BOM_IDX__.getName()));
                    key = level + "\u0001" + path;

                    this.reqDataMap.computeIfAbsent(reqKey, k -> new HashMap<String, RequireRowData>(1)).put(key, reqData);
                    addQtyImpl(container, reqRowIdx, level, qty, path, reqData, reqKey);
                    break;
                }
                default:
                    throw new KDBizException("unknown action name: " + action.name());
            }
        }
    }

    public RequireRowData getRequireData(String reqKey, String key) {
        Map<String, RequireRowData> dates = reqDataMap.get(reqKey);
        if (dates == null) {
            return null;
        }
        return dates.get(key);
    }

    public void visitConsume4Deps(BiConsumer<String, Map<String, BigDecimal>> action) {
        consumeQty4Deps.forEach(action);
    }

    public void visitConsume4BOMs(BiConsumer<String, Map<String, BigDecimal>> action) {
        consumeQty4BOMs.forEach(action);
    }

    public void visitConsumeQty4DepSupplys(BiConsumer<String, Map<String, BigDecimal>> action) {
        consumeQty4DepSupplys.forEach(action);
    }

    private <T> T removeQtyImpl(int i, int argCount, int retPos) {
        T ret = null;
        i -= argCount;
        Object p;
        for (int pos = argCount - 1; pos > 0; pos--) {
            p = actions.remove(i + pos);
            if (retPos == pos) {
                ret = (T) p;
            }
        }
        return ret;
    }

    private void addQtyImpl(Map<String, Map<String, BigDecimal>> container, int reqRowIdx, int level, BigDecimal qty, String path, RequireRowData reqData, String reqKey) {
        Map<String, BigDecimal> supplys = container.get(reqKey);
        if (supplys == null) {
            supplys = new HashMap<String, BigDecimal>(10);
            container.put(reqKey, supplys);
        }
        String key = level + "\u0001" + path;
        BigDecimal old = supplys.get(key);
        supplys.put(key, old == null ? qty : old.add(qty));
    }

    private void addAction(ActionType action, Object... args) {
        for (int i = 0; i < args.length; i++) {
            actions.add(args[i]);
        }
        actions.add(action);
    }

    private <T> T consumeParam(List<?> actions, int pos) {
        return (T) actions.remove(pos);
    }
}
