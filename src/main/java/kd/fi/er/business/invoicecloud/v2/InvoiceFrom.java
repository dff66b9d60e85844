/*
 * Invoice source codes, compared against stored strings by equalsFrom, which returns false for
 * null.
 */
package kd.fi.er.business.invoicecloud.v2;

/**
 * 发票来源
 */
public enum InvoiceFrom {
    ManualAdd("2");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public boolean equalsFrom(String from) {
        return value.equals(from);
    }
}
