/*
 * Collects invoice pool amounts by field key: each setter stores its value through the inherited
 * set under the fixed key written in its body.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;

/**
 * 账单池的金额（字段名到值）
 */
public class PoolAmountModel extends PoolModel {

    /**
     * Amounts are stored as BigDecimal, while alltaxrate and taxdetails are stored as strings.
     */
    public void setTotalAmount(BigDecimal value) {
        set("totalamount", value);
    }

    public void setAllTaxRate(String value) {
        set("alltaxrate", value);
    }

    public void setTaxDetails(String value) {
        set("taxdetails", value);
    }

    /**
     * The setter name keeps the key's underscore; totalamount, offsetamount and taxamount_invoice
     * are also keys listed by InvoiceEntryfields.
     */
    public void setTaxAmount_invoice(BigDecimal value) {
        set("taxamount_invoice", value);
    }

    public void setInvoiceNoTaxAmount(BigDecimal value) {
        set("invoicenotaxamount", value);
    }

    public void setOffsetAmount(BigDecimal value) {
        set("offsetamount", value);
    }

    public void setInOutAmount(BigDecimal value) {
        set("inoutamount", value);
    }

    public void setGatherTotalAmount(BigDecimal value) {
        set("gathertotalamount", value);
    }

    public void setGatherTaxAmount(BigDecimal value) {
        set("gathertaxamount", value);
    }

    public void setInsurancePremium(BigDecimal value) {
        set("insurancepremium", value);
    }

    public void setAirConstFee(BigDecimal value) {
        set("airconstfee", value);
    }

    public void setOtherTotalTaxAmount(BigDecimal value) {
        set("othertotaltaxamount", value);
    }
}
