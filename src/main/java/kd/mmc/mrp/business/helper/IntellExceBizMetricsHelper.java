/*
 * Reports business metrics of the calculation. The node has no metrics service, so a record is
 * written to the log: the metric name, the execution start and the labels.
 */
package kd.mmc.mrp.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class IntellExceBizMetricsHelper {

    private static final Log logger = LogFactory.getLog(IntellExceBizMetricsHelper.class);

    private IntellExceBizMetricsHelper() {
    }

    public static void bizMetrics(String metric, Date execStart, Map<String, String> labels) {
        String start = execStart == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(execStart);
        logger.info(String.format("bizmetrics %s start: %s, labels: %s", metric, start,
                labels == null ? "{}" : new TreeMap<>(labels)));
    }
}
