/*
 * The balance result of a round (the environment's calcBalanceDetails()): one RSMapping per
 * balanced requirement row, holding the requirement, the supply rows it occupies and whether the
 * demand is met (EQUAL) or a shortfall remains (LESS). Mappings are found by requirement row
 * index; addMapping for a row that has one adds the new supplies to it. The unvisited list holds
 * the mappings the later steps (lot sizing, dependent requirements, plan orders) still work on;
 * those steps append mappings to it (the lots and supplier shares split off a mapping), so the
 * round's mappings, whose details are saved, are those of the unvisited list. Each addMapping is
 * one calculation step: the supplies it occupies are stamped with the step's sequence, and
 * getCalcSeq() gives the next free one.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;

public class DataBalanceTable {

    /**
     * EQUAL: 需求已满足；LESS: 仍有短缺
     */
    public enum MatchType {
        EQUAL,
        LESS
    }

    private final List<RSMapping> unVisited = new ArrayList<>(16);

    private final Map<Integer, RSMapping> require2Mapping = new HashMap<>(16);

    private int calcSeq = 1;

    /**
     * Registers the requirement's occupation of the supplies. A new mapping records the
     * requirement quantity it was made for in __SUPPLY_QTY__; an existing one takes the supplies
     * it does not hold yet and the new match type.
     */
    public synchronized void addMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {
        int seq = calcSeq++;
        for (RowData supply : supplys) {
            if (supply.getValue(SupplyField.__BALANCE_CALC_SEQ__.getName()) == null) {
                supply.update(SupplyField.__BALANCE_CALC_SEQ__.getName(), seq);
            }
        }
        int rowIdx = require.getRowIdx();
        RSMapping mapping = rowIdx >= 0 ? require2Mapping.get(rowIdx) : null;
        if (mapping != null) {
            if (mapping.getSupplys() == null) {
                mapping.setSupplys(new ArrayList<>(supplys.size()));
            }
            for (RowData supply : supplys) {
                if (!contains(mapping.getSupplys(), supply)) {
                    mapping.getSupplys().add(supply);
                }
            }
            mapping.setMt(mt);
            return;
        }
        mapping = new RSMapping();
        mapping.setRequire(require);
        mapping.setSupplys(new ArrayList<>(supplys));
        mapping.setMt(mt);
        require.update(RequireField.__SUPPLY_QTY__.getName(), require.getValue(RequireField.QTY.getName()));
        if (rowIdx >= 0) {
            require2Mapping.put(rowIdx, mapping);
        }
        unVisited.add(mapping);
    }

    private static boolean contains(List<RowData> supplys, RowData supply) {
        for (RowData s : supplys) {
            if (s == supply || (s.getRowIdx() >= 0 && s.getRowIdx().equals(supply.getRowIdx()))) {
                return true;
            }
        }
        return false;
    }

    public synchronized RSMapping getMappingByRequireRowIdx(int rowIdx) {
        return require2Mapping.get(rowIdx);
    }

    public synchronized void removeRsMapping(int rowIdx, RSMapping mapping) {
        if (require2Mapping.get(rowIdx) == mapping) {
            require2Mapping.remove(rowIdx);
        }
        unVisited.remove(mapping);
    }

    /**
     * 全部匹配关系：待处理列表中的映射，每个只列一次（副本）
     */
    public synchronized List<RSMapping> getMappings() {
        Set<RSMapping> seen = Collections.newSetFromMap(new IdentityHashMap<>(unVisited.size()));
        List<RSMapping> all = new ArrayList<>(unVisited.size());
        for (RSMapping mapping : unVisited) {
            if (seen.add(mapping)) {
                all.add(mapping);
            }
        }
        return all;
    }

    /**
     * 待后续步骤处理的匹配关系（可直接修改）
     */
    public List<RSMapping> getUnVisitedMappings() {
        return unVisited;
    }

    /**
     * The unvisited mappings from startIdx (inclusive) to endIdx (exclusive).
     */
    public synchronized Iterator<RSMapping> getUnVisitedMappings(int startIdx, int endIdx) {
        int end = Math.min(endIdx, unVisited.size());
        if (startIdx >= end) {
            return Collections.emptyIterator();
        }
        return new ArrayList<>(unVisited.subList(startIdx, end)).iterator();
    }

    public int getUnVisitedSize() {
        return unVisited.size();
    }

    public int getCalcSeq() {
        return calcSeq;
    }

    public synchronized void clear() {
        unVisited.clear();
        require2Mapping.clear();
        calcSeq = 1;
    }

    /**
     * 需求与供应的匹配关系
     */
    public static class RSMapping implements Cloneable {

        private RequireRowData require;

        private List<RowData> supplys;

        private MatchType mt;

        /** 净需求量 */
        private BigDecimal rQty;

        /** 批量分配前的需求量 */
        private BigDecimal beforeMergedQty;

        private RowData bom;

        private List<Integer> children;

        private List<RequireRowData> childRows = new ArrayList<>(0);

        private List<RequireRowData> cops;

        private List<SimplePlanOrder> poList;

        private List<RSMapping> childMappings;

        private List<RequireRowData> benchMarkDependRequire;

        private boolean benchMarkMapping;

        private boolean calDetail = true;

        private boolean clearRequire;

        private boolean copied;

        private boolean createDepentRequire = true;

        private boolean genPlanOrder = true;

        private boolean noBatchMapping;

        private String exceptionMsg;

        private String exceptionNumber;

        public RequireRowData getRequire() {
            return require;
        }

        public void setRequire(RequireRowData require) {
            this.require = require;
        }

        public List<RowData> getSupplys() {
            return supplys;
        }

        public void setSupplys(List<RowData> supplys) {
            this.supplys = supplys;
        }

        public MatchType getMt() {
            return mt;
        }

        public void setMt(MatchType mt) {
            this.mt = mt;
        }

        public BigDecimal getrQty() {
            return rQty;
        }

        public void setrQty(BigDecimal rQty) {
            this.rQty = rQty;
        }

        public BigDecimal getBeforeMergedQty() {
            return beforeMergedQty;
        }

        public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
            this.beforeMergedQty = beforeMergedQty;
        }

        /**
         * Quantity of the virtual supplies (supplier capacity) among the occupied supplies.
         */
        public BigDecimal getVirtualQty() {
            BigDecimal qty = BigDecimal.ZERO;
            if (supplys != null) {
                for (RowData supply : supplys) {
                    if (Boolean.TRUE.equals(supply.getBoolean(SupplyField.__VIRTUAL_SUPPLY__.getName()))) {
                        BigDecimal sQty = supply.getBigDecimal(SupplyField.QTY.getName());
                        qty = sQty == null ? qty : qty.add(sQty);
                    }
                }
            }
            return qty;
        }

        public RowData getBom() {
            return bom;
        }

        public void setBom(RowData bom) {
            this.bom = bom;
        }

        /**
         * 依赖需求的行号
         */
        public List<Integer> getChildren() {
            return children;
        }

        public void setChildren(List<Integer> children) {
            this.children = children;
            this.childRows = new ArrayList<>(children == null ? 0 : children.size());
        }

        /**
         * Adds a dependent requirement row that is already in the requirement table.
         */
        public void addChild(RequireRowData child) {
            if (children == null) {
                setChildren(new ArrayList<>(4));
            }
            children.add(child.getRowIdx());
            childRows.add(child);
        }

        public Iterator<RequireRowData> getChildrenIterator() {
            return new ArrayList<>(childRows).iterator();
        }

        public List<RequireRowData> getCops() {
            return cops;
        }

        public void setCops(List<RequireRowData> cops) {
            this.cops = cops;
        }

        public List<SimplePlanOrder> getPoList() {
            return poList;
        }

        public void setPoList(List<SimplePlanOrder> poList) {
            this.poList = poList;
        }

        public List<RSMapping> getChildMappings() {
            return childMappings;
        }

        public void setChildMappings(List<RSMapping> childMappings) {
            this.childMappings = childMappings;
        }

        public List<RequireRowData> getBenchMarkDependRequire() {
            return benchMarkDependRequire;
        }

        public void addBenchMarkDependRequire(RequireRowData require) {
            if (benchMarkDependRequire == null) {
                benchMarkDependRequire = new ArrayList<>(4);
            }
            benchMarkDependRequire.add(require);
        }

        public boolean isBenchMarkMapping() {
            return benchMarkMapping;
        }

        public void setBenchMarkMapping(boolean benchMarkMapping) {
            this.benchMarkMapping = benchMarkMapping;
        }

        public boolean isCalDetail() {
            return calDetail;
        }

        public void setCalDetail(boolean calDetail) {
            this.calDetail = calDetail;
        }

        public boolean isClearRequire() {
            return clearRequire;
        }

        public void setClearRequire(boolean clearRequire) {
            this.clearRequire = clearRequire;
        }

        public boolean isCopied() {
            return copied;
        }

        public boolean isCreateDepentRequire() {
            return createDepentRequire;
        }

        public void setCreateDepentRequire(boolean createDepentRequire) {
            this.createDepentRequire = createDepentRequire;
        }

        public boolean isGenPlanOrder() {
            return genPlanOrder;
        }

        public void setGenPlanOrder(boolean genPlanOrder) {
            this.genPlanOrder = genPlanOrder;
        }

        public boolean isNoBatchMapping() {
            return noBatchMapping;
        }

        public void setNoBatchMapping(boolean noBatchMapping) {
            this.noBatchMapping = noBatchMapping;
        }

        public void setExceptionMsg(String exceptionMsg) {
            this.exceptionMsg = exceptionMsg;
        }

        public void setExceptionNumber(String exceptionNumber) {
            this.exceptionNumber = exceptionNumber;
        }

        /**
         * Whether an exception was recorded on the mapping itself.
         */
        public boolean isExceptionData() {
            return exceptionNumber != null && !exceptionNumber.isEmpty();
        }

        /**
         * Copy for a split of the mapping: it has its own copy of the requirement row (a split may
         * go to another supplier or order) and lists of its own, and counts as a copy.
         */
        @Override
        public RSMapping clone() {
            try {
                RSMapping copy = (RSMapping) super.clone();
                copy.require = require == null ? null : require.clone();
                copy.supplys = copyOf(supplys);
                copy.children = copyOf(children);
                copy.childRows = new ArrayList<>(childRows);
                copy.cops = copyOf(cops);
                copy.poList = copyOf(poList);
                copy.childMappings = copyOf(childMappings);
                copy.benchMarkDependRequire = copyOf(benchMarkDependRequire);
                copy.copied = true;
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        private static <E> List<E> copyOf(List<E> list) {
            return list == null ? null : new ArrayList<>(list);
        }
    }
}
