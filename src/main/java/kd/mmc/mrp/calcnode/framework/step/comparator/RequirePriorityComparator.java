/*
 * Orders requirement rows. When the environment's priority level apply type is dynamic, a higher
 * priority level comes first. Otherwise, or on a tie, the earlier requirement date comes first.
 * The static compareTo lets index-based comparators reuse the rule without an instance.
 */
package kd.mmc.mrp.calcnode.framework.step.comparator;

import java.util.Comparator;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 需求数据排序
 */
public class RequirePriorityComparator implements Comparator<RequireRowData> {

    private IMRPEnvProvider ctx = null;

    public RequirePriorityComparator(IMRPEnvProvider ctx){
        this.ctx = ctx;
    }

    public RequirePriorityComparator(){}

    @Override
    public int compare(RequireRowData o1, RequireRowData o2) {
        return compareTo(ctx, o1, o2);
    }


    public static int compareTo(IMRPEnvProvider ctx, RequireRowData o1, RequireRowData o2){
        // With no ctx, as after the no-argument constructor, the priority step is skipped and only
        // dates are compared.
        PriorityLevelApplyType plat = ctx == null ? null : ctx.getPriorityLevelApplyType();
        if(PriorityLevelApplyType.DYNAMIC == plat){
            // -1 is the fallback value handed to convert for each row's priority level.
            Integer i1 = MRPUtil.convert(o1.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()), -1);
            Integer i2 = MRPUtil.convert(o2.getValue(DefaultField.RequireField.__PRIORITY_LEVEL__.getName()), -1);
            if(!i1.equals(i2)){
                // The arguments are swapped to give descending order, so levels 5 and 2 put the
                // level-5 row first.
                return i2.compareTo(i1);
            }
        }
        // The fallback is the current time, read once per comparison, so two rows without a
        // date compare equal.
        Long now = System.currentTimeMillis();
        Long date1 = MRPUtil.convert(o1.getValue(DefaultField.RequireField.DATE.getName()), now);
        Long date2 = MRPUtil.convert(o2.getValue(DefaultField.RequireField.DATE.getName()), now);
        return date1.compareTo(date2);

    }

}
