/*
 * Request to edit one invoice, identified by its serial number. It carries the invoice type,
 * currency id and name, total, invoice and tax amounts, buyer and seller names, country and due
 * date.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.math.BigDecimal;

/**
 * 编辑发票的请求：按流水号改发票的币种、金额、购销方与到期日
 */
public class EditInvoiceReqParam {

    private String serialNo;
    private String invoiceType;
    /**
     * Currency is sent both as an id and as a name, and nothing here keeps the two consistent.
     */
    private Long currencyId;
    private String currencyName;
    /**
     * The three amounts are kept separately. This class does not check that they agree, for
     * example that the total equals the invoice amount plus the tax.
     */
    private BigDecimal totalAmount;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTaxAmount;
    /**
     * Party names are plain text, not references.
     */
    private String buyerName;
    private String salerName;
    private String country;
    /**
     * The due date travels as a string, so its format is whatever the caller writes.
     */
    private String dueDate;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
