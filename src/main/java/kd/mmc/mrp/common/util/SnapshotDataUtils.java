/*
 * Reads base data as of a run's data snapshot. Version 0 means the run took no snapshot and the
 * live data is read; otherwise only the rows stamped with that snapshot (dataversion, and hisno
 * when given) are read.
 */
package kd.mmc.mrp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SnapshotDataUtils {

    private SnapshotDataUtils() {
    }

    public static DataSet queryDataSet(String algoKey, Long versionId, Long hisNo, String entity, String fields,
            QFilter[] filters) {
        List<QFilter> all = new ArrayList<>(filters == null ? 2 : filters.length + 2);
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        if (versionId != null && versionId > 0L) {
            all.add(new QFilter("dataversion", "=", versionId));
            if (hisNo != null && hisNo > 0L) {
                all.add(new QFilter("hisno", "=", hisNo));
            }
        }
        return QueryServiceHelper.queryDataSet(algoKey, entity, fields, all.toArray(new QFilter[0]), null);
    }
}
