/*
 * Invoice type codes, with a reverse lookup from a code to its constant.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票类型（按发票类型编码）
 */
public enum InvoiceTypeEnum {
    key_30("30");

    private final String value;

    InvoiceTypeEnum(String value) {
        this.value = value;
    }

    public static InvoiceTypeEnum getByValue(String value) {
        for (InvoiceTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        // Unknown or null codes give null rather than an exception, because equals on the stored
        // value tolerates null.
        return null;
    }
}
