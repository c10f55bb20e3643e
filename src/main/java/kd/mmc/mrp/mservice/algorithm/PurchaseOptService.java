/*
 * Re-allocates the purchased-part supplies that the demands of one demand group and material
 * hold between those demands. Demands are served in order of need (earliest date, then higher
 * priority); each takes the supplies that are available first (inventory, then earliest date,
 * then higher priority), splitting a supply between demands where needed.
 */
package kd.mmc.mrp.mservice.algorithm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PurchaseOptService {

    private PurchaseOptService() {
    }

    /**
     * demand id → (supply id → quantity the demand takes from the supply). A demand takes at most
     * its quantity; supply left over after all demands is not allocated.
     */
    public static Map<String, Map<String, BigDecimal>> purchaseOptCalc(List<Demand> demands, List<Supply> supplies) {
        Map<String, Map<String, BigDecimal>> result = new LinkedHashMap<>(demands.size());
        List<Demand> sortedDemands = new ArrayList<>(demands);
        sortedDemands.sort(Comparator.comparingLong((Demand d) -> d.date)
            .thenComparing((a, b) -> Integer.compare(b.priority, a.priority))
            .thenComparing(d -> d.id));
        List<Supply> sortedSupplies = new ArrayList<>(supplies);
        sortedSupplies.sort(Comparator.comparing((Supply s) -> !s.isStorage)
            .thenComparingLong(s -> s.date)
            .thenComparing((a, b) -> Integer.compare(b.priority, a.priority))
            .thenComparing(s -> s.id));
        BigDecimal[] left = new BigDecimal[sortedSupplies.size()];
        for (int i = 0; i < left.length; i++) {
            left[i] = sortedSupplies.get(i).qty;
        }
        int next = 0;
        for (Demand demand : sortedDemands) {
            BigDecimal need = demand.qty;
            Map<String, BigDecimal> taken = result.computeIfAbsent(demand.id, k -> new LinkedHashMap<>(2));
            while (need.signum() > 0 && next < left.length) {
                if (left[next].signum() <= 0) {
                    next++;
                    continue;
                }
                BigDecimal take = left[next].min(need);
                taken.merge(sortedSupplies.get(next).id, take, BigDecimal::add);
                left[next] = left[next].subtract(take);
                need = need.subtract(take);
            }
        }
        return result;
    }

    /** A demand: requirement row index (as text), quantity, priority level and date (millis). */
    public static class Demand {
        private final String id;
        private final BigDecimal qty;
        private final int priority;
        private final long date;

        public Demand(String id, BigDecimal qty, Integer priority, Long date) {
            this.id = id;
            this.qty = qty == null ? BigDecimal.ZERO : qty;
            this.priority = priority == null ? 0 : priority;
            this.date = date == null ? 0L : date;
        }
    }

    /** A supply: supply row index (as text), quantity, priority level, date and inventory flag. */
    public static class Supply {
        private final String id;
        private final BigDecimal qty;
        private final int priority;
        private final long date;
        private final boolean isStorage;

        public Supply(String id, BigDecimal qty, Integer priority, Long date, boolean isStorage) {
            this.id = id;
            this.qty = qty == null ? BigDecimal.ZERO : qty;
            this.priority = priority == null ? 0 : priority;
            this.date = date == null ? 0L : date;
            this.isStorage = isStorage;
        }
    }
}
