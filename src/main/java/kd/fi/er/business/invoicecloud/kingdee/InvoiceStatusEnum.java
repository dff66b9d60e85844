/*
 * Invoice usage states, with integer codes 0, 1 and 2 for unused, submitted and audited.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云中发票的使用状态
 */
public enum InvoiceStatusEnum {
    unused(0),
    submitted(1),
    audited(2);

    private final int value;

    InvoiceStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
