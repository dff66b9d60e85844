/*
 * Attaches StatementInvoiceAfterReimburseValidator to the operation. It also asks the platform to
 * load the status, balance and invoice fields, plus an approval flag from allorderbase, so they
 * are present on the entities being checked.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.validator.StatementInvoiceAfterReimburseValidator;

/**
 * @description 添加报销后开票校验的后台插件
 *
 */
public class StatementInvoiceAfterReimburseOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the list the platform supplies, so keys requested elsewhere stay in
        // place.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("formid");
        fieldKeys.add("billstatus");
        fieldKeys.add("isbalance");
        fieldKeys.add("invoicestatus");
        fieldKeys.add("allorderbase.isapprove");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is appended directly to the list returned by getValidators.
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new StatementInvoiceAfterReimburseValidator());
    }
}
