package kd.fi.er.business.invoicecloud;

/**
 * 费用明细来源（明细的 itemfrom）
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
