/*
 * Attaches StatementPayAfterInvoiceValidator to the operation. It also asks the platform to load
 * the form id, bill status, balance flag and invoice status fields used during checking.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.validator.StatementPayAfterInvoiceValidator;

/**
 * @description 添加开票后付款校验的后台插件
 *
 */
public class StatementPayAfterInvoiceOp  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys are appended to the platform's list, so keys requested elsewhere are kept.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("formid");
        fieldKeys.add("billstatus");
        fieldKeys.add("isbalance");
        fieldKeys.add("invoicestatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added directly to the list returned by getValidators.
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new StatementPayAfterInvoiceValidator());
    }
}
