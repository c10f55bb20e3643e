/*
 * Stand-in for the host platform's application parameters: the rows of table t_bas_appparam
 * (application, organisation, name, value) of one application and organisation, as a map of name
 * to value text. An empty application id names no application and throws.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.Database;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        if (param.getAppId() == null || param.getAppId().isEmpty()) {
            throw new IllegalArgumentException("unknown application '" + param.getAppId() + "'");
        }
        Map<String, Object> values = new HashMap<>();
        try (DataSet dataSet = Database.query("SELECT fname, fvalue FROM t_bas_appparam WHERE fappid = ? AND forgid = ?",
                new Object[] {param.getAppId(), param.getOrgId()})) {
            for (Row row : dataSet) {
                values.put(row.getString("fname"), row.get("fvalue"));
            }
        }
        return values;
    }
}
