/*
 * Wraps the bill operation whose invoice links are to be removed; the info object is held by
 * reference.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 删除发票与单据关联的请求
 */
public class DeleteInvoiceReqParam {

    private BillOperationInfo billOperationInfo;

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }
}
