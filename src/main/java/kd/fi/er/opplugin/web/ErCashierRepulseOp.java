/*
 * Declares the fields that the cashier's reject operation loads for each bill and registers the
 * reject validator. The field list covers header, expense, loan-clearing, trip, order and
 * source-link keys. onPreparePropertys runs before the bills are loaded, and onAddValidators
 * supplies the checks that run before the operation executes.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.ErCashierRepulseValidator;

/**
 * 出纳-拒绝 操作插件
 */
public class ErCashierRepulseOp extends AbstractOperationServicePlugIn {

    /**
     * Adds to the framework's field-key list rather than replacing it. A key left out here is not
     * loaded into the bill objects, so the validator and later steps would not see that value.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list is the one owned by the event arguments, so adding to it directly changes what
        // gets loaded.
        List<String> fileKeys =e.getFieldKeys();
        fileKeys.add("billstatus");
        fileKeys.add("loanclearoriamount");
        fileKeys.add("loanclearamount");
        fileKeys.add("expenseentryentity");
        fileKeys.add("writeoffmoney");
        fileKeys.add("accloanamount");
        fileKeys.add("curraccloanamount");
        fileKeys.add("balanceamount");
        fileKeys.add("usedamount");
        fileKeys.add("reqaccountentryid");
        fileKeys.add("oriaccbalanceamount");
        fileKeys.add("accbalanceamount");
        fileKeys.add("balanceamount");
        fileKeys.add("usedamount");
        fileKeys.add("loanbillno");
        fileKeys.add("sourcebillid");
        fileKeys.add("sourceentryid");
        fileKeys.add("loanamount");
        fileKeys.add("currloanamount");
        fileKeys.add("orgiexpebalanceamount");
        fileKeys.add("expebalanceamount");
        fileKeys.add("loanoribalanceamount");
        fileKeys.add("clearloanentry");
        fileKeys.add("loanaccbalanceamount");
        fileKeys.add("loanbillnov1");
        fileKeys.add("tripentry");
        fileKeys.add("sourcebillid");
        fileKeys.add("company");
        fileKeys.add("costcompany");
        fileKeys.add("costdept");
        fileKeys.add("billno");
        fileKeys.add("entryentity");
        fileKeys.add("orderformid");
        fileKeys.add("ordernum");
        fileKeys.add("provider");
    }

   /**
    * Registers ErCashierRepulseValidator for the reject operation. Bills it rejects are taken out
    * of the operation before the operation executes.
    */
   @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new ErCashierRepulseValidator()); // 拒绝校验
    }

}
