/*
 * Reuses all of BillSavePlugin's behaviour for the audit operation. It overrides only the success
 * status, which is audited, and the localized operation label.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * @description: 核定/审核操作的插件
 */
public class BillAuditPlugin extends BillSavePlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected String getOpDesc() {
        return ResManager.loadKDString("审核","BillAuditPlugin_0", "fi-er-opplugin");
    }

}
