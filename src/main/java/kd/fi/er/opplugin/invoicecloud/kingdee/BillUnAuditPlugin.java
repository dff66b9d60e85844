/*
 * Reverses an audit. On success the bill's invoices return to submitted, and if the operation is
 * rolled back they go back to audited, whatever the bill's status. Everything else is inherited
 * from BillOpPlugin.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * @description: 反核定/反审核操作的插件
 */
public class BillUnAuditPlugin extends BillOpPlugin {

    /**
     * 执行成功状态为已提交
     */
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }


    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("反审核","BillUnAuditPlugin_0", "fi-er-opplugin");
    }
}
