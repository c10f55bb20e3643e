/*
 * Balance state of the benchmark (kit) replacement groups of a round, keyed by benchmark key.
 * A sub struct holds the main benchmark tree and the trees of the other materials, the open and
 * original group quantity, the tree node of each requirement row, and the quantities the
 * benchmark balance books while it walks the trees: occupied per requirement row and per replace
 * requirement key (own, and own plus the descendants'), the largest occupation per
 * organization under a parent, and per replace group the net demand and the occupation of each
 * replacement material that rely on the group. Besides the groups, the struct keeps the source
 * bills of normal benchmark requirements with the supply row of each, the old materials of each
 * replacement plan per level, and the materials outside them.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparatorByIdx;

public class BenchMarkBalanceStruct {

    private final Map<String, BenchMarkBalanceSubStruct> subStructs = new LinkedHashMap<>(4);

    private final Set<String> srcBillIds = new LinkedHashSet<>(4);

    private final Map<String, Integer> srcBill2Idx = new HashMap<>(4);

    private final Map<Long, List<Set<String>>> levelOldMaterials = new LinkedHashMap<>(2);

    private final Set<String> otherMaterials = new HashSet<>(4);

    public BenchMarkBalanceSubStruct getSubStruct(String key) {
        return subStructs.get(key);
    }

    public void setSubStruct(String key, BenchMarkBalanceSubStruct subStruct) {
        subStructs.put(key, subStruct);
    }

    public List<BenchMarkBalanceSubStruct> getAllBenchMarkBalanceSubStruct() {
        return new ArrayList<>(subStructs.values());
    }

    /**
     * The groups ordered by the requirement row at the top of their main tree.
     */
    public List<BenchMarkBalanceSubStruct> getAllBenchMarkBalanceSubStruct(RequirePriorityComparatorByIdx comparator) {
        List<BenchMarkBalanceSubStruct> list = getAllBenchMarkBalanceSubStruct();
        list.sort((s1, s2) -> comparator.compare(s1.getmBenchMarkMaterialStruct().getRequireNode().getRequireIdx(),
                s2.getmBenchMarkMaterialStruct().getRequireNode().getRequireIdx()));
        return list;
    }

    public int size() {
        return subStructs.size();
    }

    public void addSrcBillId(String billId) {
        srcBillIds.add(billId);
    }

    public boolean containSrcBillId(String billId) {
        return srcBillIds.contains(billId);
    }

    public Set<String> getSrcBillIds() {
        return srcBillIds;
    }

    public void removeSrcBill(String billId) {
        srcBillIds.remove(billId);
        srcBill2Idx.remove(billId);
    }

    /**
     * Supply row of a source bill.
     */
    public void putIdxBySrcBill(String billId, int supplyIdx) {
        srcBill2Idx.put(billId, supplyIdx);
    }

    public Integer getIdxBySrcBill(String billId) {
        return srcBill2Idx.get(billId);
    }

    /**
     * Old materials of the replacement plan per level (live; levels are added as needed).
     */
    public List<Set<String>> getLevelOldMaterialsById(Long replaceId) {
        return levelOldMaterials.computeIfAbsent(replaceId, k -> new ArrayList<>(2));
    }

    public List<List<Set<String>>> getAllLevelOldMaterials() {
        return new ArrayList<>(levelOldMaterials.values());
    }

    public void addOtherMaterials(String materialId) {
        otherMaterials.add(materialId);
    }

    public Set<String> getOtherMaterials() {
        return otherMaterials;
    }

    public void clear() {
        subStructs.clear();
        srcBillIds.clear();
        srcBill2Idx.clear();
        levelOldMaterials.clear();
        otherMaterials.clear();
    }

    /**
     * 标杆替代组的平衡状态
     */
    public static class BenchMarkBalanceSubStruct {

        private final BenchMarkMaterialStruct mBenchMarkMaterialStruct;

        private final List<BenchMarkMaterialStruct> benchMarkMaterialStructList;

        private BigDecimal qty = BigDecimal.ZERO;

        private BigDecimal origQty = BigDecimal.ZERO;

        private final Map<Integer, BenchMarkMaterialStruct.Node> require2Node = new LinkedHashMap<>(8);

        private final Map<Integer, BigDecimal> occupyByRequire = new HashMap<>(8);

        private final Map<Integer, BigDecimal> sumOccupyByRequire = new HashMap<>(8);

        private final Map<String, BigDecimal> replaceOccupyByRKey = new HashMap<>(4);

        private final Map<String, BigDecimal> sumReplaceOccupyByRKey = new HashMap<>(4);

        private final Map<String, BigDecimal> maxCpsOccupy = new HashMap<>(4);

        private final Map<String, Map<String, BigDecimal>> relyRequireOccupy = new HashMap<>(2);

        private final Map<String, Map<String, BigDecimal>> relyRequire2NetDemand = new HashMap<>(2);

        public BenchMarkBalanceSubStruct(BenchMarkMaterialStruct mBenchMarkMaterialStruct,
                List<BenchMarkMaterialStruct> benchMarkMaterialStructList) {
            this.mBenchMarkMaterialStruct = mBenchMarkMaterialStruct;
            this.benchMarkMaterialStructList = benchMarkMaterialStructList;
        }

        public BenchMarkMaterialStruct getmBenchMarkMaterialStruct() {
            return mBenchMarkMaterialStruct;
        }

        public List<BenchMarkMaterialStruct> getBenchMarkMaterialStructList() {
            return benchMarkMaterialStructList;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getOrigQty() {
            return origQty;
        }

        /**
         * Sets the open and the original quantity.
         */
        public void setQty(BigDecimal qty) {
            this.qty = qty;
            this.origQty = qty;
        }

        public void subQty(BigDecimal qty) {
            this.qty = this.qty.subtract(qty);
        }

        public void putNodeByRequire(Integer requireIdx, BenchMarkMaterialStruct.Node node) {
            require2Node.put(requireIdx, node);
        }

        public BenchMarkMaterialStruct.Node getNodeByRequire(int requireIdx) {
            return require2Node.get(requireIdx);
        }

        public Set<Integer> getAllRequireIdxs() {
            return new LinkedHashSet<>(require2Node.keySet());
        }

        public void addOccupyQtyByRequire(Integer requireIdx, BigDecimal qty) {
            occupyByRequire.merge(requireIdx, qty, BigDecimal::add);
            sumOccupyByRequire.merge(requireIdx, qty, BigDecimal::add);
        }

        public BigDecimal getOccupyQtyByRequire(Integer requireIdx) {
            return occupyByRequire.getOrDefault(requireIdx, BigDecimal.ZERO);
        }

        public void addSumOccupyQtyByRequire(Integer requireIdx, BigDecimal qty) {
            sumOccupyByRequire.merge(requireIdx, qty, BigDecimal::add);
        }

        public BigDecimal getSumOccupyQtyByRequire(Integer requireIdx) {
            return sumOccupyByRequire.getOrDefault(requireIdx, BigDecimal.ZERO);
        }

        public void addReplaceOccupyQtyByRKey(String replaceRequireKey, BigDecimal qty) {
            replaceOccupyByRKey.merge(replaceRequireKey, qty, BigDecimal::add);
            sumReplaceOccupyByRKey.merge(replaceRequireKey, qty, BigDecimal::add);
        }

        public BigDecimal getReplaceOccupyQtyByRKey(String replaceRequireKey) {
            return replaceOccupyByRKey.getOrDefault(replaceRequireKey, BigDecimal.ZERO);
        }

        public void addSumReplaceOccupyQtyByRKey(String replaceRequireKey, BigDecimal qty) {
            sumReplaceOccupyByRKey.merge(replaceRequireKey, qty, BigDecimal::add);
        }

        public BigDecimal getSumReplaceOccupyQtyByRKey(String replaceRequireKey) {
            return sumReplaceOccupyByRKey.getOrDefault(replaceRequireKey, BigDecimal.ZERO);
        }

        /**
         * Largest occupation booked for the organization under the parent requirement row.
         */
        public BigDecimal getMaxCpsOccupyQtyByParentAndOrg(Long org, int parentIdx) {
            return maxCpsOccupy.getOrDefault(org + "\u0001" + parentIdx, BigDecimal.ZERO);
        }

        public void setMaxCpsOccupyQtyByParentAndOrg(Long org, int parentIdx, BigDecimal qty) {
            maxCpsOccupy.put(org + "\u0001" + parentIdx, qty);
        }

        public void addRelyRequireOccupyQtyByReplaceKey(String key, String replaceKey, BigDecimal qty) {
            relyRequireOccupy.computeIfAbsent(key, k -> new HashMap<>(2)).merge(replaceKey, qty, BigDecimal::add);
        }

        public BigDecimal getRelyRequireOccupyQtyByReplaceKey(String key, String replaceKey) {
            Map<String, BigDecimal> map = relyRequireOccupy.get(key);
            return map == null ? BigDecimal.ZERO : map.getOrDefault(replaceKey, BigDecimal.ZERO);
        }

        public boolean isHavRelyRequireOccupyQty(String key) {
            Map<String, BigDecimal> map = relyRequireOccupy.get(key);
            return map != null && !map.isEmpty();
        }

        public void setRelyRequire2NetDemandQty(String key, String replaceKey, BigDecimal qty) {
            relyRequire2NetDemand.computeIfAbsent(key, k -> new LinkedHashMap<>(2)).put(replaceKey, qty);
        }

        public BigDecimal getRelyRequire2NetDemandQty(String key, String replaceKey) {
            return getRelyRequire2NetDemandQtyMap(key).getOrDefault(replaceKey, BigDecimal.ZERO);
        }

        public Map<String, BigDecimal> getRelyRequire2NetDemandQtyMap(String key) {
            Map<String, BigDecimal> map = relyRequire2NetDemand.get(key);
            return map == null ? new LinkedHashMap<>(0) : map;
        }

        public boolean isHavRelyRequireNetDemandQty(String key) {
            Map<String, BigDecimal> map = relyRequire2NetDemand.get(key);
            return map != null && !map.isEmpty();
        }

        /**
         * The net demand left in the replace group: the sum over its replacement materials once
         * any is recorded, else defQty.
         */
        public BigDecimal getRelyQty(String key, BigDecimal defQty) {
            if (!isHavRelyRequireNetDemandQty(key)) {
                return defQty;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (BigDecimal qty : relyRequire2NetDemand.get(key).values()) {
                sum = sum.add(qty);
            }
            return sum;
        }
    }
}
