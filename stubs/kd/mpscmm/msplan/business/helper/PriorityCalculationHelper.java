/*
 * Stand-in for the other application (supply chain planning, msplan): requirement priorities by
 * a priority model (msplan_priority_model). The model names a requirement dimension (dbfieldval)
 * and has ordered rules (entry entryentity: dimvalue, sortfield, sorttype "desc" or ascending).
 * A requirement falls under the first rule whose value matches its dimension value; earlier rules
 * rank higher, and within a rule requirements are ordered by the rule's field. Rows are maps of
 * column name to value.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

public final class PriorityCalculationHelper {

    /** Key under which a row carries its rule rank (see getPlaceHolder). */
    private static final String ROW_SORT_FACTORS = "_____ROW_SORT_FACTORS_____";

    private PriorityCalculationHelper() {
    }

    /** The rules of the priority model in their sequence. */
    public static List<PriorityModelData> getPriorityModelDataListByModel(DynamicObject priorityModel) {
        List<PriorityModelData> rules = new ArrayList<>(4);
        if (priorityModel == null) {
            return rules;
        }
        DynamicObjectCollection entries = priorityModel.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return rules;
        }
        List<DynamicObject> sorted = new ArrayList<>(entries);
        sorted.sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
        for (DynamicObject entry : sorted) {
            rules.add(new PriorityModelData(entry.getString("dimvalue"), entry.getString("sortfield"),
                !"desc".equalsIgnoreCase(entry.getString("sorttype"))));
        }
        return rules;
    }

    /** Per rule the direction of its field: 1 ascending, -1 descending. */
    public static List<Integer> initMaskByPriorityModelData(List<PriorityModelData> rules) {
        List<Integer> masks = new ArrayList<>(rules.size());
        for (PriorityModelData rule : rules) {
            masks.add(rule.isAscending() ? 1 : -1);
        }
        return masks;
    }

    /**
     * The rank of the first rule the row falls under by its value of the dimension requireDim;
     * the number of rules when none applies.
     */
    public static int getPlaceHolder(List<PriorityModelData> rules, String requireDim, Map<String, Object> row) {
        String value = text(value(row, requireDim));
        for (int i = 0; i < rules.size(); i++) {
            String dimValue = rules.get(i).getDimValue();
            if (dimValue == null || dimValue.trim().isEmpty() || dimValue.trim().equals(value)) {
                return i;
            }
        }
        return rules.size();
    }

    /** Value of a column given by its name or its lower-case name. */
    private static Object value(Map<String, Object> row, String field) {
        if (field == null || field.isEmpty()) {
            return null;
        }
        Object v = row.get(field);
        return v != null ? v : row.get(field.toLowerCase(Locale.ENGLISH));
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }

    /**
     * Orders rows by priority, highest first: rule rank, the rule's field in its direction, then the
     * row (equals, else the hash: a requirement row wrapper hashes to its row index), so that two
     * different rows never compare equal and the order is the same each run.
     */
    public static class PriorityComparator implements Comparator<Map<String, Object>> {

        private final List<Integer> masks;
        private final List<PriorityModelData> rules;

        public PriorityComparator(List<Integer> masks, List<PriorityModelData> rules) {
            this.masks = masks;
            this.rules = rules;
        }

        public List<PriorityModelData> getRuleList() {
            return rules;
        }

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            if (o1 == o2) {
                return 0;
            }
            int rank1 = rank(o1);
            int rank2 = rank(o2);
            if (rank1 != rank2) {
                return Integer.compare(rank1, rank2);
            }
            if (rank1 < rules.size()) {
                String field = rules.get(rank1).getSortField();
                int c = compareValues(value(o1, field), value(o2, field));
                if (c != 0) {
                    return rank1 < masks.size() ? c * masks.get(rank1) : c;
                }
            }
            return o1.equals(o2) ? 0 : Integer.compare(o1.hashCode(), o2.hashCode());
        }

        private int rank(Map<String, Object> row) {
            Object v = row.get(ROW_SORT_FACTORS);
            return v instanceof Number ? ((Number) v).intValue() : rules.size();
        }

        /** Nulls last; numbers and dates by value, other values by their text. */
        private static int compareValues(Object a, Object b) {
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            if (a instanceof Number && b instanceof Number) {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
            if (a instanceof Date && b instanceof Date) {
                return ((Date) a).compareTo((Date) b);
            }
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
