/*
 * Orders the BOM or manufacturing children of a requirement for the kitting (CPS) statistics:
 * purchased parts first, then all others. Purchased parts have no lower level, so their available
 * quantity bounds the complete quantity before any sub-tree is walked. Within each group the
 * comparator returns 0, and List.sort keeps the BOM order.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.util.Comparator;

import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 按物料属性排序子件：采购件在前
 */
public class MaterialAttrCmp2 implements Comparator<RequireRowData> {

    @Override
    public int compare(RequireRowData o1, RequireRowData o2) {
        return Integer.compare(rank(o1), rank(o2));
    }

    private static int rank(RequireRowData row) {
        int attr = MRPUtil.convert(row.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                MaterialAttribute.OTHER.getValue());
        return attr == MaterialAttribute.PURCHASEDPART.getValue() ? 0 : 1;
    }
}
