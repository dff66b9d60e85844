/*
 * Sets up BillOpPlugin for the "no approval" operation on checking-pay bills: invoices move to
 * status unused, roll back to submitted for any bill, and take their org from the company field.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillOpPlugin;

/**
 * description: 未审批
 *
 **/
public class NoApprovalPlugin extends BillOpPlugin{
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.unused;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return  InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return "no approval";
    }

    @Override
    protected String getInvocieOrgName() {
        return "company";
    }
}
