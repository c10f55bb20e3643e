/*
 * Filters for clearing the plan orders and collaborative orders that an earlier run made for the
 * demand bills selected in this run. Only bills of the plan's organizations are cleared, and only
 * while they are not audited (billstatus "C"); audited plan orders are cleared only for the order
 * types the plan names.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public final class MRPClearDataUtil {

    private static final String AUDITED = "C";

    private MRPClearDataUtil() {
    }

    /**
     * The plan orders of the requirement and supply organizations that are not audited. The last
     * filter of the list is the status filter, which getDeleteAuditBillFilters replaces.
     */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMRPEnvProvider ctx, QFilter reqOrgFilter,
            QFilter supplyOrgFilter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(reqOrgFilter);
        filters.add(supplyOrgFilter);
        filters.add(new QFilter("billstatus", "!=", AUDITED));
        return filters;
    }

    /**
     * withBill (base filters plus the demand bill filter) with the status filter of base replaced
     * by: audited, and of one of the audit order types.
     */
    public static List<QFilter> getDeleteAuditBillFilters(List<QFilter> base, List<QFilter> withBill,
            List<String> auditOrderTypes) {
        QFilter statusFilter = base.isEmpty() ? null : base.get(base.size() - 1);
        List<QFilter> filters = new ArrayList<>(withBill.size() + 1);
        for (QFilter filter : withBill) {
            if (filter != statusFilter) {
                filters.add(filter);
            }
        }
        filters.add(new QFilter("billstatus", "=", AUDITED));
        filters.add(new QFilter("billtype", "in", new ArrayList<>(auditOrderTypes)));
        return filters;
    }

    /**
     * Collaborative orders are cleared only while saved ("A"); a submitted one is already on its
     * way to the supplying organization.
     */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> filters) {
        filters.add(new QFilter("billstatus", "=", "A"));
    }
}
