// Stand-in for the bill callback to a privately deployed invoice cloud: records the operation in "invoicecloud_callback" and, when asked, moves the bill's invoices to the status the operation gives them.
package kd.fi.er.business.invoicecloud.privatization.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;

public class PrivatizationRunable implements Runnable {

    private final DynamicObject bill;
    private final String opType;
    private final boolean updateStatus;

    public PrivatizationRunable(DynamicObject bill, String opType, boolean updateStatus) {
        this.bill = bill;
        this.opType = opType;
        this.updateStatus = updateStatus;
    }

    @Override
    public void run() {
        DynamicObject callback = new DynamicObject(Store.type("invoicecloud_callback"));
        callback.set("billid", bill.getPkValue());
        callback.set("billno", bill.getString("billno"));
        callback.set("billtype", bill.getDataEntityType().getName());
        callback.set("optype", opType);
        Store.save(callback);
        if (!updateStatus) {
            return;
        }
        InvoiceStatusEnum status = "submit".equals(opType) ? InvoiceStatusEnum.submitted
                : "audit".equals(opType) ? InvoiceStatusEnum.audited : InvoiceStatusEnum.unused;
        List<InvoiceData> invoices = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("invoiceentry")) {
            InvoiceData data = new InvoiceData();
            data.setSerialNo(row.getString("serialno"));
            invoices.add(data);
        }
        UpdateInvoiceStatusParam param = new UpdateInvoiceStatusParam();
        param.setBillId(String.valueOf(bill.getPkValue()));
        param.setBillNo(bill.getString("billno"));
        param.setBillType(bill.getDataEntityType().getName());
        param.setStatus(String.valueOf(status.getValue()));
        param.setInvoiceData(invoices);
        InvoiceService.getInstanceService().updateInvoiceStatus(bill, param);
    }
}
