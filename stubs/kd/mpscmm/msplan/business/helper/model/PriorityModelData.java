/*
 * Stand-in for the other application (supply chain planning, msplan): one rule of a requirement
 * priority model. Requirements whose dimension value is dimValue fall under the rule (a rule
 * without a value takes every requirement); within a rule they are ordered by sortField.
 */
package kd.mpscmm.msplan.business.helper.model;

import java.io.Serializable;

public class PriorityModelData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimValue;
    private final String sortField;
    private final boolean ascending;

    public PriorityModelData(String dimValue, String sortField, boolean ascending) {
        this.dimValue = dimValue;
        this.sortField = sortField;
        this.ascending = ascending;
    }

    public String getDimValue() {
        return dimValue;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isAscending() {
        return ascending;
    }
}
