/*
 * Carries the requirement rows given at construction. The data amount is not kept: setDataAmount
 * ignores its argument and getDataAmount always returns zero.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

import java.util.List;

import kd.mmc.mrp.framework.step.IMRPResult;
import kd.mmc.mrp.model.table.RequireRowData;

public class MRPDataBalanceResult implements IMRPResult {

    private List<RequireRowData> collaborates;

    public MRPDataBalanceResult(List<RequireRowData> collaborates){
        this.collaborates = collaborates;
    }


    @Override
    public void setDataAmount(int dataAmount) {

    }

    public int getDataAmount() {
        return 0;
    }

    /**
     * Returns the same list reference passed to the constructor, which may be null.
     */
    public List<RequireRowData> getCollaborates(){
        return collaborates;
    }
}
