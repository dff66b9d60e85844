/*
 * Fills the miscellaneous part of a bill pool record. Each setter writes one entry into the
 * inherited ordered field map.
 */
package kd.fi.er.common.model.invoice.pool;

/**
 * 账单池的其他信息（字段名到值）
 */
public class PoolOtherModel extends PoolModel {

    /**
     * Each key is the method name without set, lower-cased: setIe_validaTest writes ie_validatest.
     * Boolean values are stored boxed.
     */
    public void setIe_validaTest(String value) {
        set("ie_validatest", value);
    }

    public void setInvoiceIsChange(boolean value) {
        set("invoiceischange", value);
    }

    public void setSequenceNum(String value) {
        set("sequencenum", value);
    }

    public void setSequenceNumInfo(String value) {
        set("sequencenuminfo", value);
    }

    public void setValidateMessage(String value) {
        set("validatemessage", value);
    }

    public void setReasonForTransferOut(String value) {
        set("reasonfortransferout", value);
    }

    public void setNodeductionreason(String value) {
        set("nodeductionreason", value);
    }

    public void setRemark_invoice(String value) {
        set("remark_invoice", value);
    }
}
