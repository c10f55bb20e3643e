/*
 * Result of the new balance step: the collaborate requirements, as MRPDataBalanceResult carries
 * them, plus the safety-stock requirement found for each organisation (keyed by org id).
 */
package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.model.table.RequireRowData;

public class MRPDataBalanceNewResult extends MRPDataBalanceResult {

    /** 组织 -> 安全库存需求 */
    private final HashMap<String, SafeInvStatistics> safeInvs;

    public MRPDataBalanceNewResult(List<RequireRowData> collaborates, HashMap<String, SafeInvStatistics> safeInvs) {
        super(collaborates);
        this.safeInvs = safeInvs;
    }
}
