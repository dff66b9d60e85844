/*
 * Handles rejecting a bill under review, building on BillSavePlugin. The success status follows
 * the shared unsubmit setting, and rollback always restores submitted.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * @description: 审核不通过的插件
 */
public class BillUnSubmitPlugin extends BillSavePlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        // With the setting on, a rejected bill's invoices become unused. Otherwise the success and
        // rollback statuses are both submitted.
        if(ErStdConfig.isSetInvoiceStatusUnusedWhenUnsubmit()) {
            return InvoiceStatusEnum.unused;
        }
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("审核不通过","BillUnSubmitPlugin_0", "fi-er-opplugin");
    }
}
