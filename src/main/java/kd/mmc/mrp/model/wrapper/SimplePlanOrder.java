/*
 * A plan order created for an unmet requirement mapping: its id and number, quantity and supply
 * date, the organization, supplier, dimensions (project, track number, WBS, auxiliary property)
 * and plan scope it is created with, the adjustment suggestion (BillAdjustStrategy value and
 * date; none for a new order), and the exception it carries.
 */
package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;

/**
 * Plain mutable holder with no checks: every field starts null and each setter accepts null, so
 * code reading an order must allow for values that were never set.
 */
public class SimplePlanOrder {

    private String id;

    private String number;

    /**
     * Held as BigDecimal, which is immutable, so callers cannot change the stored quantity through
     * the getter's result.
     */
    private BigDecimal qty;

    /**
     * Kept as a Long, not a date object; it stays null until setSupplyDate is called.
     */
    private Long supplyDate;

    /**
     * The organization, supplier, dimension and plan scope fields are typed Object and store
     * whatever value the caller passes, with no conversion here.
     */
    private Object productOrgUnit;

    private Object supplier;

    private Object project;

    private Object trackNumber;

    private Object wbs;

    private Object auxProperty;

    private Object planScope;

    /** 调整建议（BillAdjustStrategy的值），新建的计划订单没有 */
    private Integer adjustFlag;

    /**
     * Typed Object, unlike the Long supply date; like adjustFlag it has a getter but no setter in
     * this class.
     */
    private Object adjustDate;

    /**
     * The exception message and number are set separately, so either may be null while the other
     * holds a value.
     */
    private String exceptionMsg;

    private String exceptionNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    public Object getProductOrgUnit() {
        return productOrgUnit;
    }

    public void setProductOrgUnit(Object productOrgUnit) {
        this.productOrgUnit = productOrgUnit;
    }

    public Object getSupplier() {
        return supplier;
    }

    public void setSupplier(Object supplier) {
        this.supplier = supplier;
    }

    public Object getProject() {
        return project;
    }

    public void setProject(Object project) {
        this.project = project;
    }

    public Object getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Object trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Object getWbs() {
        return wbs;
    }

    public void setWbs(Object wbs) {
        this.wbs = wbs;
    }

    public Object getAuxProperty() {
        return auxProperty;
    }

    public void setAuxProperty(Object auxProperty) {
        this.auxProperty = auxProperty;
    }

    public Object getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Object planScope) {
        this.planScope = planScope;
    }

    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public Object getAdjustDate() {
        return adjustDate;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public String getExceptionNumber() {
        return exceptionNumber;
    }

    public void setExceptionNumber(String exceptionNumber) {
        this.exceptionNumber = exceptionNumber;
    }
}
