/*
 * Stand-in for the host platform's report column beans: one value column.
 */
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType;
    private boolean hyperlink;
    private int scale;
    private boolean noDisplayScaleZero;

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }
}
