/*
 * Rules over the resource data models of an MRP run that the balance asks about supply rows.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;

import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class ResDataModelCollection {

    /**
     * Whether a storage (inventory) supply may serve a requirement whose organisation has the
     * plan relation s: its inventory organisation is one the plan supplies from (any in a
     * center-warehouse cycle, or when the plan names none), and with plan scopes on, it lies in
     * the organisation's plan scope (scope 0 takes any). A matching row's index is added to out.
     */
    public boolean isStorageSupplyMatch(SupplymentDataTable t, SupplyStruct s, InvRealBalanceStruct inv, RowData supply,
            boolean isCenterWarehouseCycle, PlanModel pm, int next, ArrayList<Object> out) {
        if (s == null) {
            return false;
        }
        if (!isCenterWarehouseCycle && !pm.getSupplyorgs().isEmpty()
                && !pm.getSupplyorgs().contains(String.valueOf(inv.getOrg()))) {
            return false;
        }
        if (pm.isEnablePlanScope()) {
            long scope = MRPUtil.convert(s.getPlanScope(), 0L);
            long supplyScope = MRPUtil.convert(supply.getValue(SupplyField.PLANSCOPE.getName()), 0L);
            if (scope != 0L && scope != supplyScope) {
                return false;
            }
        }
        out.add(next);
        return true;
    }
}
