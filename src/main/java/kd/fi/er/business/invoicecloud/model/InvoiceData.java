/*
 * Per-invoice payload sent with a status update. It holds the serial number, offset flag and
 * amount, transfer-out and no-deduction reasons, outgoing amount, source, type and invoice
 * organisation.
 */
package kd.fi.er.business.invoicecloud.model;

import java.math.BigDecimal;

/**
 * 更新状态时随单据传给发票云的发票信息
 */
public class InvoiceData {

    /**
     * The serial number identifies the invoice on the invoice cloud side.
     */
    private String serialNo;
    /**
     * Boxed, so null means the flag was never set, which is distinct from false.
     */
    private Boolean isOffset;
    private BigDecimal offsetAmount;
    private String inOutReson;
    private String noDeductionReason;
    private BigDecimal outAount;
    private String invoiceFrom;
    private String invoiceType;
    /**
     * Boxed id, so it stays null when no organisation is given.
     */
    private Long invoiceOrgId;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    public void setNoDeductionReason(String noDeductionReason) {
        this.noDeductionReason = noDeductionReason;
    }

    public void setOutAount(BigDecimal outAount) {
        this.outAount = outAount;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }
}
