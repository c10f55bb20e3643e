/*
 * Sorts requirement row indexes. With no priority comparator, it fetches both rows from
 * ctx.requireDatas() and defers to RequirePriorityComparator.compareTo. Otherwise it wraps each
 * index in a MapWrapper and stamps it with a placeholder computed from the comparator's rule list
 * and the requirement dimension. PriorityCalculationHelper's comparator then orders the wrappers.
 * The static getMapWrapper lets other code build the same wrappers outside a sort.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.MapWrapper;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

/**
 * 需求排序
 */
public class RequirePriorityComparatorByIdx implements Comparator<Integer> {

    /**
     * Must be non-null for compare to work, since both branches read ctx.requireDatas().
     */
    private IMRPEnvProvider ctx = null;

    private PriorityCalculationHelper.PriorityComparator priorityComparator;

    /**
     * Passed unchanged to PriorityCalculationHelper.getPlaceHolder with every wrapper built by
     * this instance.
     */
    private String requireDim = "";

    public RequirePriorityComparatorByIdx(IMRPEnvProvider ctx, PriorityCalculationHelper.PriorityComparator priorityComparator, String requireDim) {
        this.ctx = ctx;
        this.priorityComparator = priorityComparator;
        this.requireDim = requireDim;
    }

    /**
     * Compares its two arguments for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     * <p>
     * <p>The implementor must ensure that {@code sgn(compare(x, y)) ==
     * -sgn(compare(y, x))} for all {@code x} and {@code y}.  (This
     * implies that {@code compare(x, y)} must throw an exception if and only
     * if {@code compare(y, x)} throws an exception.)
     * <p>
     * <p>The implementor must also ensure that the relation is transitive:
     * {@code ((compare(x, y)>0) && (compare(y, z)>0))} implies
     * {@code compare(x, z)>0}.
     * <p>
     * <p>Finally, the implementor must ensure that {@code compare(x, y)==0}
     * implies that {@code sgn(compare(x, z))==sgn(compare(y, z))} for all
     * {@code z}.
     * <p>
     * <p>It is generally the case, but <i>not</i> strictly required that
     * {@code (compare(x, y)==0) == x.equals(y)}.  Generally speaking,
     * any comparator that violates this condition should clearly indicate
     * this fact.  The recommended language is "Note: this comparator
     * imposes orderings that are inconsistent with equals."
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * first argument is less than, equal to, or greater than the
     * second.
     * @throws NullPointerException if an argument is null and this
     *                              comparator does not permit null arguments
     * @throws ClassCastException   if the arguments' types prevent them from
     *                              being compared by this comparator.
     */
    @Override
    public int compare(Integer o1, Integer o2) {
        // A null priority comparator selects the plain ordering: dynamic priority level if
        // configured, then requirement date.
        if (priorityComparator == null) {
            RequireRowData r1 = ctx.requireDatas().fetchRow(o1);
            RequireRowData r2 = ctx.requireDatas().fetchRow(o2);
            return RequirePriorityComparator.compareTo(ctx, r1, r2);
        }

        // New wrappers are built on every comparison, so the placeholder is recomputed for each
        // index each time it is compared during a sort.
        MapWrapper mapWrapper1 = getMapWrapper(o1);
        MapWrapper mapWrapper2 = getMapWrapper(o2);
        return priorityComparator.compare(mapWrapper1, mapWrapper2);
    }

    public PriorityCalculationHelper.PriorityComparator getPriorityComparator() {
        return priorityComparator;
    }

    /**
     * Valid only when priorityComparator is non-null, because its rule list is read here.
     */
    public MapWrapper getMapWrapper(Integer o1) {
        return getMapWrapper(ctx, priorityComparator.getRuleList(), requireDim, o1);
    }

    /**
     * Builds a wrapper over ctx.requireDatas() for row index o1. The placeholder depends on the
     * rule list, the dimension and the wrapper itself.
     */
    public static MapWrapper getMapWrapper(IMRPEnvProvider ctx, List<PriorityModelData> ruleList, String requireDim, Integer o1){
        MapWrapper mapWrapper = new MapWrapper(ctx.requireDatas(), o1);
        int placeHolder = PriorityCalculationHelper.getPlaceHolder(ruleList, requireDim, mapWrapper);
        // The placeholder is stored under a fixed key inside the wrapper, and the wrapper is what
        // the priority comparator later receives.
        mapWrapper.put("_____ROW_SORT_FACTORS_____", placeHolder);

        return mapWrapper;
    }
}
