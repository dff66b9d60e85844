// Stand-in for the invoice cloud (an outside server): its invoices are the "invoicecloud_invoice" records that invoicecloud.InvoiceCloudServer also keeps (serialno, invoiceno, billid, and here status, billno, billtype, orgid, provider, amounts); a bill takes an invoice by setting its status, and one held by another bill cannot be taken.
package kd.fi.er.business.invoicecloud;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;

public class InvoiceService {

    public static final String INVOICES = "invoicecloud_invoice";

    private final String provider;

    public InvoiceService(String provider) {
        this.provider = provider;
    }

    public static InvoiceService getInstanceService() {
        return InvoiceServiceFactory.getInvoiceService();
    }

    /** Frees the invoices of the bill (or only the given serial numbers): unused, held by no bill. */
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DynamicObject bill, Long orgId, List<String> serialNos) {
        return deleteRelationBetweenInvoiceAndBill(null, bill, orgId, serialNos);
    }

    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject bill, Long orgId,
            List<String> serialNos) {
        Object billId = request == null ? bill.getPkValue() : request.getBillOperationInfo().getBillId();
        List<DynamicObject> freed = new ArrayList<>();
        for (DynamicObject invoice : Store.find(INVOICES, new QFilter("billid", "=", billId))) {
            if (serialNos == null || serialNos.contains(invoice.getString("serialno"))) {
                setUse(invoice, InvoiceStatusEnum.unused.getValue(), null, null, null, orgId);
                freed.add(invoice);
            }
        }
        Store.save(freed.toArray(new DynamicObject[0]));
        DeleteInvoiceRespParam resp = new DeleteInvoiceRespParam();
        resp.setErrcode("0000");
        return resp;
    }

    /** Changes the amounts, currency, parties and due date of known invoices; unknown serial numbers are passed over. */
    public void editInvoice(List<EditInvoiceReqParam> params) {
        for (EditInvoiceReqParam param : params) {
            DynamicObject invoice = queryInvoice(param.getSerialNo());
            if (invoice != null) {
                invoice.set("currency", param.getCurrencyId());
                invoice.set("totalamount", param.getTotalAmount());
                invoice.set("invoiceamount", param.getInvoiceAmount());
                invoice.set("taxamount", param.getTotalTaxAmount());
                invoice.set("buyername", param.getBuyerName());
                invoice.set("salername", param.getSalerName());
                invoice.set("duedate", param.getDueDate());
                Store.save(invoice);
            }
        }
    }

    /** The cloud's record of an invoice (status, billid, billno), or null when the cloud does not know it. */
    public DynamicObject queryInvoice(String serialNo) {
        List<DynamicObject> found = Store.find(INVOICES, new QFilter("serialno", "=", serialNo));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Sets the status of the request's invoices for its bill; refuses all when one is unknown or held by another bill. */
    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, UpdateInvoiceStatusParam param) {
        UpdateInvoiceStatusRespParam resp = new UpdateInvoiceStatusRespParam();
        int status = Integer.parseInt(param.getStatus());
        List<DynamicObject> invoices = new ArrayList<>();
        for (InvoiceData data : param.getInvoiceData()) {
            DynamicObject invoice = queryInvoice(data.getSerialNo());
            if (invoice == null) {
                resp.setErrcode("1001");
                resp.setDescription("invoice " + data.getSerialNo() + " is not in the invoice cloud");
                return resp;
            }
            String holder = invoice.getString("billid");
            if (invoice.getInt("status") != InvoiceStatusEnum.unused.getValue() && holder != null && !holder.equals(param.getBillId())) {
                resp.setErrcode("1002");
                resp.setDescription("invoice " + data.getSerialNo() + " is used by bill " + invoice.getString("billno"));
                return resp;
            }
            if (data.getOffsetAmount() != null) {
                invoice.set("offsetamount", data.getOffsetAmount());
            }
            invoices.add(invoice);
        }
        boolean free = status == InvoiceStatusEnum.unused.getValue();
        for (DynamicObject invoice : invoices) {
            setUse(invoice, status, free ? null : param.getBillId(), free ? null : param.getBillNo(), free ? null : param.getBillType(),
                    param.getOrgId());
        }
        Store.save(invoices.toArray(new DynamicObject[0]));
        resp.setErrcode("0000");
        return resp;
    }

    private void setUse(DynamicObject invoice, int status, String billId, String billNo, String billType, Object orgId) {
        invoice.set("status", status);
        invoice.set("billid", billId);
        invoice.set("billno", billNo);
        invoice.set("billtype", billType);
        invoice.set("orgid", orgId == null ? null : orgId.toString());
        invoice.set("provider", provider);
    }
}
