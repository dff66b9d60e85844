/*
 * Holds the operation codes for syncing meal allowance application bills; its single constant
 * carries the code audit, read through getValue.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

/** 餐补申请单同步商旅的操作 */
public enum MealApplicationBillInvokeEnum {
    AUDIT_OPERATE("audit");

    private final String value;

    MealApplicationBillInvokeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
