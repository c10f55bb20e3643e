/*
 * Balance state of the replacement groups of a round, keyed by replace requirement key
 * (__REPLACE_REQUIRE_KEY__). A sub struct holds the group's replacement plan, its quantity still
 * open and its original quantity (both in main-material units), and per replacement material (by
 * replace key) the quantity occupied and the by-quantity substitution quantity still available.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.calcnode.framework.step.comparator.RequirePriorityComparator;
import kd.mmc.mrp.model.table.RequireRowData;

public class ReplaceDataBalanceStruct {

    private final Map<String, ReplaceDataBalanceSubStruct> subStructs = new LinkedHashMap<>(4);

    public ReplaceDataBalanceSubStruct getSubStruct(String key) {
        return subStructs.get(key);
    }

    public void setSubStruct(String key, ReplaceDataBalanceSubStruct subStruct) {
        subStructs.put(key, subStruct);
    }

    public ReplaceDataBalanceSubStruct removeSubStruct(String key) {
        return subStructs.remove(key);
    }

    public List<ReplaceDataBalanceSubStruct> getAllSubStruct() {
        return new ArrayList<>(subStructs.values());
    }

    /**
     * The groups ordered by their main requirement; groups without one come last.
     */
    public List<ReplaceDataBalanceSubStruct> getAllSubStruct(RequirePriorityComparator comparator) {
        List<ReplaceDataBalanceSubStruct> list = getAllSubStruct();
        list.sort((s1, s2) -> {
            RequireRowData r1 = mainRequire(s1);
            RequireRowData r2 = mainRequire(s2);
            if (r1 == null || r2 == null) {
                return r1 == null ? (r2 == null ? 0 : 1) : -1;
            }
            return comparator.compare(r1, r2);
        });
        return list;
    }

    private static RequireRowData mainRequire(ReplaceDataBalanceSubStruct sub) {
        ReplaceStruct struct = sub.getReplaceStruct();
        return struct == null || struct.getMainReplaceM() == null ? null : struct.getMainReplaceM().getRequireRowData();
    }

    public int size() {
        return subStructs.size();
    }

    public void clear() {
        subStructs.clear();
    }

    /**
     * 替代组的平衡状态
     */
    public static class ReplaceDataBalanceSubStruct {

        private ReplaceStruct replaceStruct;

        private BigDecimal qty = BigDecimal.ZERO;

        private BigDecimal oriQty = BigDecimal.ZERO;

        private final Map<String, BigDecimal> occupyQtys = new HashMap<>(4);

        private final Map<String, BigDecimal> byQtys = new HashMap<>(2);

        public ReplaceStruct getReplaceStruct() {
            return replaceStruct;
        }

        public void setReplaceStruct(ReplaceStruct replaceStruct) {
            this.replaceStruct = replaceStruct;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public BigDecimal getOriQty() {
            return oriQty;
        }

        /**
         * Sets the open and the original quantity.
         */
        public void setQty(BigDecimal qty) {
            setQty(qty, qty);
        }

        public void setQty(BigDecimal qty, BigDecimal oriQty) {
            this.qty = qty;
            this.oriQty = oriQty;
        }

        /**
         * Takes qty off the open quantity and books it as occupied by the replacement material.
         */
        public void subQty(String repMaterialKey, BigDecimal qty) {
            this.qty = this.qty.subtract(qty);
            addOccupyQtyByRepMaterialKey(repMaterialKey, qty);
        }

        public BigDecimal getOccupyQtyByRepMaterialKey(String key) {
            return occupyQtys.getOrDefault(key, BigDecimal.ZERO);
        }

        public void addOccupyQtyByRepMaterialKey(String key, BigDecimal qty) {
            occupyQtys.merge(key, qty, BigDecimal::add);
        }

        public void initOccupyQtyByRepMaterialKey(String key, BigDecimal qty) {
            occupyQtys.put(key, qty);
        }

        /**
         * By-quantity substitution quantity of the material, null when it has none.
         */
        public BigDecimal getByQtyByRepMaterialKey(String key) {
            return byQtys.get(key);
        }

        public void addByQtyByRepMaterialKey(String key, BigDecimal qty) {
            byQtys.merge(key, qty, BigDecimal::add);
        }

        public void subByQtyByRepMaterialKey(String key, BigDecimal qty) {
            byQtys.merge(key, qty.negate(), BigDecimal::add);
        }
    }
}
