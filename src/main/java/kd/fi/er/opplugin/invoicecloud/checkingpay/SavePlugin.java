/*
 * Save operation that reuses BillSavePlugin, but overrides onAddValidators so it registers no
 * validators, and reads the invoices' org from company.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillSavePlugin;

/**
 * description: 保存操作
 *
 **/
public class SavePlugin extends BillSavePlugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 保存时不添加校验器
    }

    @Override
    protected String getInvocieOrgName() {
        return "company";
    }
}
