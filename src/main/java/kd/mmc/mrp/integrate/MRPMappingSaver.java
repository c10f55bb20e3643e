/*
 * Writes balance results into the plan orders that are saved: the material entries (用料分录) of a
 * plan order, one per dependent requirement, both when the plan-order step caches an order and
 * when a replacement plan order gets the requirements of its replacement materials.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPMappingSaver {

    /**
     * Adds to the material entries of the plan order po one entry per requirement in result (for a
     * replacement order the caller has taken the entries of the replaced materials out of entrys).
     */
    public void createFabPOEntry(IMRPEnvProvider ctx, Map<String, Object> po, List<Map<String, Object>> entrys,
            List<RequireRowData> result) {
        for (RequireRowData require : result) {
            BigDecimal qty = MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
            BigDecimal standQty = MRPUtil.convert(require.getValue(RequireField.STAND_QTY.getName()), qty);
            Map<String, Object> entry = new HashMap<>(16);
            entry.put("entrymaterial", require.getValue(RequireField.MATERIAL.getName()));
            entry.put("entryunit", require.getValue(RequireField.BASEUNIT.getName()));
            entry.put("entrydemanddate", require.getValue(RequireField.DATE.getName()));
            entry.put("entryrequireqty", qty);
            entry.put("entrystandqty", standQty);
            entry.put("entrylossqty", qty.subtract(standQty));
            entry.put("entryscraprate", require.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
            entry.put("entryfixscrap", require.getValue(RequireField.__FIXSCRAP__.getName()));
            entry.put("wastagerateformula", require.getValue(RequireField.__DYNAMICSCRAPFORMULA__.getName()));
            entry.put("entryreplaceplan", require.getValue(RequireField.REPLACEPLAN.getName()));
            entry.put("entryauxproperty", require.getValue(RequireField.__ENTRYAUXPROPERTY__.getName()));
            entry.put("entrydependsourceno", require.getValue(RequireField.DEPEND_SOURCE_BILLNO.getName()));
            entry.put("entryisjumplevel", isJumpRequire(require));
            entry.put("entryisjumpsupply", Boolean.FALSE);
            entrys.add(entry);
        }
    }

    /** A jump-level requirement (跳层需求): a virtual requirement that carries its depend-source number. */
    public static boolean isJumpRequire(RequireRowData require) {
        return require.getValue(RequireField.DEPEND_SOURCE_BILLNO.getName()) != null
                && MRPUtil.convert(require.getValue(RequireField.IS_VIRTUAL_REQUIRE.getName()), Boolean.FALSE);
    }
}
