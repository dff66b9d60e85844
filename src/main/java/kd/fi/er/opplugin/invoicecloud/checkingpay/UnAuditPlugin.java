/*
 * Un-audit operation that reuses BillUnAuditPlugin and reads the invoices' org from company.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.fi.er.opplugin.invoicecloud.kingdee.BillUnAuditPlugin;

/**
 * description: 反审核操作
 *
 **/
public class UnAuditPlugin extends BillUnAuditPlugin {
    @Override
    protected String getInvocieOrgName() {
        return "company";
    }

}
