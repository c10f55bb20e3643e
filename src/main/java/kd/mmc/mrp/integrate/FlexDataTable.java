/*
 * The flexible dimension (弹性维度) values of the rows of a balance round. A material with a flex
 * metric (bd_material.flexmetric) is matched on that dimension: every requirement and supply row
 * of it gets the metric (FLEXMETRICID) and its value, the row's auxiliary property
 * (FLEXMETRICVALUE). Only plans that match by flexible dimension load them.
 */
package kd.mmc.mrp.integrate;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.ResDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class FlexDataTable {
    private final IMRPEnvProvider ctx;

    public FlexDataTable(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    public void loadFlexValues() {
        if (!ctx.getService(RequireDataModel.class).isByFlex()) {
            return;
        }
        load(ctx.requireDatas(), RequireField.MATERIAL.getName(), RequireField.MATERIALFLEXPROPS.getName(),
                RequireField.FLEXMETRICID.getName(), RequireField.FLEXMETRICVALUE.getName());
        load(ctx.supplyDatas(), SupplyField.MATERIAL.getName(), SupplyField.MATERIALFLEXPROPS.getName(),
                SupplyField.FLEXMETRICID.getName(), SupplyField.FLEXMETRICVALUE.getName());
    }

    private void load(ResDataTable<? extends RowData> tbl, String material, String flexProps, String metricId,
            String metricValue) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        for (int i = 0; i < tbl.size(); i++) {
            RowData row = tbl.fetchRow(i);
            if (row.getValue(metricId) != null) {
                continue;
            }
            Long metric = MRPUtil.convert(cacheDatas.getMaterial(String.valueOf((Object) row.getValue(material))).get("flexmetric"), 0L);
            if (metric > 0L) {
                row.update(metricId, metric);
                row.update(metricValue, row.getValue(flexProps));
            }
        }
    }
}
