/*
 * Reuses BillSavePlugin's field loading, rollback rules and pre-transaction logging for submit. It
 * overrides only the operation label and restates submitted as the success status.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * @description:  单据提交的插件
 */
public class BillSubmitPlugin extends BillSavePlugin {
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }
    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("提交","BillSubmitPlugin_0", "fi-er-opplugin");
    }
}
