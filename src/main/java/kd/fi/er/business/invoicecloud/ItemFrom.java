/*
 * Origins of an expense detail line, each carrying the code string stored on that line.
 */
package kd.fi.er.business.invoicecloud;

/**
 * 明细来源：手工录入、发票云、分录引入
 */
public enum ItemFrom {
    Manual("0"),
    InvoiceCloud("1"),
    EntryImport("2");


    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
