/*
 * Reads the field mapping of a resource model (mrp_resource_dataconfig): its bill field transfer
 * (mrp_billfieldtransfer) maps fields of the source entity (srcfield) onto MRP columns
 * (targetfield, e.g. "entryentity.material").
 */
package kd.mmc.mrp.utils;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class DataSourceUtil {

    private static final String ENTRY_PREFIX = "entryentity.";

    private DataSourceUtil() {
    }

    /**
     * The source entity's field that feeds the MRP column mrpField ("material" or
     * "entryentity.material"; compared case-insensitively), or null when the model maps none.
     */
    public static String getSrcMaterialField(DynamicObject mrpResourceDataConfig, String mrpField) {
        if (mrpResourceDataConfig == null || mrpField == null) {
            return null;
        }
        DynamicObject transfer = mrpResourceDataConfig.getDynamicObject("billfieldtransfer");
        if (transfer == null) {
            return null;
        }
        // the reference holds the transfer's header only; its field entries come with the full record
        transfer = BusinessDataServiceHelper.loadSingleFromCache(transfer.getPkValue(), "mrp_billfieldtransfer");
        if (transfer == null) {
            return null;
        }
        DynamicObjectCollection entries = transfer.getDynamicObjectCollection("entryentity");
        if (entries == null) {
            return null;
        }
        String field = bareName(mrpField);
        for (DynamicObject entry : entries) {
            String target = entry.getString("targetfield");
            if (target != null && field.equalsIgnoreCase(bareName(target))) {
                return entry.getString("srcfield");
            }
        }
        return null;
    }

    private static String bareName(String field) {
        String f = field.trim();
        return f.toLowerCase(Locale.ENGLISH).startsWith(ENTRY_PREFIX) ? f.substring(ENTRY_PREFIX.length()) : f;
    }
}
