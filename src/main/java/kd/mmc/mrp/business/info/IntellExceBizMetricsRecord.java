/*
 * One business metrics record of a calculation step: its number, the entity it worked on, the
 * number of ids it handled and the time it took. getLabels gives the labels that are reported,
 * holding those values, for the caller to add its own.
 */
package kd.mmc.mrp.business.info;

import java.util.HashMap;
import java.util.Map;

public class IntellExceBizMetricsRecord {

    private final Map<String, String> labels = new HashMap<>(16);
    private long startTime;

    public void setNumber(String number) {
        labels.put("number", number);
    }

    public void setEntity(String entity) {
        labels.put("entity", entity);
    }

    public void setIdcount(String idcount) {
        labels.put("idcount", idcount);
    }

    /** 开始计时 */
    public void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    /** 结束计时：记录自 recordStartTime 起的耗时（毫秒） */
    public void calQueryTime() {
        labels.put("querytime", String.valueOf(System.currentTimeMillis() - startTime));
    }

    /** The labels to report; the map is live and mutable. */
    public Map<String, String> getLabels() {
        return labels;
    }
}
