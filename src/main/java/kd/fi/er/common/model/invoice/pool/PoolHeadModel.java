/*
 * Fills the head part of a bill pool record. Each setter puts one value into the ordered field map
 * inherited from PoolModel, under a fixed lower-case field key, and nothing is checked or
 * converted beyond the boxing of primitives. Calling a setter twice overwrites the value, but the
 * key keeps its first position in the map. Passing null stores a null entry; it does not remove
 * the key.
 */
package kd.fi.er.common.model.invoice.pool;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 账单池单头（字段名到值）
 */
public class PoolHeadModel extends PoolModel {

    /**
     * Reference fields take a Long id and store it under the field key without the Id suffix. For
     * example, setApplierId(11L) puts applier → 11.
     */
    public void setApplierId(Long value) {
        set("applier", value);
    }

    public void setGatherId(Long value) {
        set("gather", value);
    }

    public void setCompanyId(Long value) {
        set("company", value);
    }

    public void setCostDeptId(Long value) {
        set("costdept", value);
    }

    public void setCostCompanyId(Long value) {
        set("costcompany", value);
    }

    public void setValidateOrgId(Long value) {
        set("validateorg", value);
    }

    public void setOrgId(Long value) {
        set("org", value);
    }

    public void setInvoiceTypeId(Long value) {
        set("invoicetype", value);
    }

    public void setBillPoolTypeId(Long value) {
        set("billpooltype", value);
    }

    public void setBillTypeId(Long value) {
        set("billtype", value);
    }

    /**
     * The list object itself becomes the value, so later changes to that list show up in
     * getValues().
     */
    public void setProjectower(List<Long> value) {
        set("projectower", value);
    }

    public void setCountryId(Long value) {
        set("country", value);
    }

    public void setCountryStr(String value) {
        set("countrystr", value);
    }

    /**
     * Dates are stored as the given Date objects, without any formatting.
     */
    public void setInvoiceDate(Date value) {
        set("invoicedate", value);
    }

    public void setExpiryPayDate(Date value) {
        set("expirypaydate", value);
    }

    public void setInvoiceNo(String value) {
        set("invoiceno", value);
    }

    public void setInvoiceCode(String value) {
        set("invoicecode", value);
    }

    public void setProjectTypeId(Long value) {
        set("projecttype", value);
    }

    public void setInvoiceCurrencyId(Long value) {
        set("invoicecurrency", value);
    }

    public void setCurrencyId(Long value) {
        set("currency", value);
    }

    /**
     * The red-invoice flag is kept as a String, unlike the offset flags below, which are booleans.
     */
    public void setIsRed(String value) {
        set("isred", value);
    }

    /**
     * The key keeps the underscore from the method name: offset_invoice.
     */
    public void setOffset_invoice(boolean value) {
        set("offset_invoice", value);
    }

    public void setOffsetExpense(boolean value) {
        set("offsetexpense", value);
    }

    public void setMutilReimburse(boolean value) {
        set("mutilreimburse", value);
    }

    public void setOriUsedAmount(BigDecimal value) {
        set("oriusedamount", value);
    }

    public void setOriBalanceAmount(BigDecimal value) {
        set("oribalanceamount", value);
    }

    public void setRelBillType(String value) {
        set("relbilltype", value);
    }

    public void setRelBill(String value) {
        set("relbill", value);
    }

    public void setSerialNo(String value) {
        set("serialno", value);
    }

    public void setInvoiceFrom(String value) {
        set("invoicefrom", value);
    }

    public void setBillCreateTime(Date value) {
        set("billcreatetime", value);
    }

    public void setInvoiceStatus(String value) {
        set("invoicestatus", value);
    }
}
