/*
 * Declares the properties the cost estimate bill operation loads and attaches two validators:
 * `CostestimateBillSubmitValidator` for submit rules and `PublicReimContractEntryValidator` for
 * the related contract entries. The plugin has no logic of its own beyond this setup.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.publicbiz.bill.CostestimateBillSubmitValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimContractEntryValidator;

public class CostestimateBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The key list is changed in place. Only these properties are requested, so a validator
        // that reads a field not listed here may not find it on the bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("approveamount");
        fieldKeys.add("balanceamount");
        fieldKeys.add("billcanloanamount");
        fieldKeys.add("expenseentryentity.wbsrcbillid");
        fieldKeys.add("expenseentryentity.wbsrcbilltype");
        fieldKeys.add("expeapprovecurramount");
        // 是否已下推单据
        fieldKeys.add("ispush");
        // 关联合同
        fieldKeys.add("contractentry.id");
        //关联业务
        fieldKeys.add("relatedbiz");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are added on every operation this plugin is bound to. No operation key
        // is checked.
        e.addValidator(new CostestimateBillSubmitValidator());
        // 关联合同校验
        e.addValidator(new PublicReimContractEntryValidator());
    }
}
