/*
 * Stand-in for the host platform's report column beans: what every report column has.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractReportColumn {
    private String fieldKey;
    private LocaleString caption;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
