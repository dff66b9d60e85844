package kd.fi.er.business.invoicecloud.model;

/**
 * 发票类型（er_invoicetype）
 */
public class InvoiceTypeModel {

    private final Long id;
    private final String number;

    public InvoiceTypeModel(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
