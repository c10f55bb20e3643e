/*
 * The inventory balance a storage supply row belongs to, as the storage supply match rule of the
 * environment compares it: the organization holding the stock.
 */
package kd.mmc.mrp.model.struct;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;

public class InvRealBalanceStruct {

    private final Long org;

    public InvRealBalanceStruct(IMRPEnvProvider ctx, RowData supply) {
        this.org = supply.getLong(SupplyField.SUPPLYORGUNIT.getName());
    }

    public Long getOrg() {
        return org;
    }
}
