/*
 * Stand-in for the host platform's report column beans: a column group with child columns.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
