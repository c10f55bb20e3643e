/*
 * Compact text of a period series for the supply analysis columns: only the periods that carry a
 * value are written (sparse), each as a JSON array instead of an object (compact):
 * [seq,"date",demand,supply,shortage], or [seq,"date","endDate",demand,supply,shortage] for weeks
 * and months. Quantities are plain decimals without trailing zeros.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

public final class ASSSparseCompactJsonUtils {

    private ASSSparseCompactJsonUtils() {
    }

    public static String compress(List<PeriodData> dataList, boolean withEndDate) {
        JSONArray array = new JSONArray(dataList == null ? 0 : dataList.size());
        if (dataList != null) {
            for (PeriodData pd : dataList) {
                JSONArray item = new JSONArray(6);
                item.add(pd.getSeq());
                item.add(pd.getDate());
                if (withEndDate) {
                    item.add(pd.getEndDate());
                }
                item.add(plain(pd.getDemand()));
                item.add(plain(pd.getSupply()));
                item.add(plain(pd.getShortage()));
                array.add(item);
            }
        }
        return array.toJSONString();
    }

    private static BigDecimal plain(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal v = value.stripTrailingZeros();
        return v.scale() < 0 ? v.setScale(0) : v;
    }

    /**
     * One period of a series: its number, first (and last) day as yyyy-MM-dd and its quantities.
     */
    public static class PeriodData {
        private int seq;
        private String date;
        private String endDate;
        private BigDecimal demand = BigDecimal.ZERO;
        private BigDecimal supply = BigDecimal.ZERO;
        private BigDecimal shortage = BigDecimal.ZERO;

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public BigDecimal getDemand() {
            return demand;
        }

        public void setDemand(BigDecimal demand) {
            this.demand = demand;
        }

        public BigDecimal getSupply() {
            return supply;
        }

        public void setSupply(BigDecimal supply) {
            this.supply = supply;
        }

        public BigDecimal getShortage() {
            return shortage;
        }

        public void setShortage(BigDecimal shortage) {
            this.shortage = shortage;
        }
    }
}
