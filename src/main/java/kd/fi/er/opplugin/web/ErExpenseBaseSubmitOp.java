/*
 * Declares the fields needed at submit time and registers the submit checks. These cover currency
 * consistency, cost-center details and whether the expense item can be used. The expense-item
 * check is added only once per operation.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.validator.CostCenterSubmitValidator;
import kd.fi.er.validator.ErBillCheckExpItemCanUseValidator;
import kd.fi.er.validator.SameCurrencySubmitValidator;

/**
 * 单据提交时校验报销单跟申请单是否币别一致
 * 报销单费用承担部门必填检验
 *
 */
public class ErExpenseBaseSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Lists both header and entry cost company and department, plus the currency, rate,
     * expense-item and write-off keys. The validators registered below can only read fields that
     * are listed here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("expenseentryentity");
        fieldKeys.add("expenseentryentity.entrycostcompany");
        fieldKeys.add("expenseentryentity.entrycostdept");
        fieldKeys.add("entrycurrency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("accountcurrency");
        fieldKeys.add("accexchangerate");
        fieldKeys.add("entrycostdept");
        fieldKeys.add("projecttype");
        fieldKeys.add("company");
        fieldKeys.add("expenseitem");
        fieldKeys.add("writeoffapply");
        fieldKeys.add("writeoffmoney");
        fieldKeys.add("expenseitemfield");
        fieldKeys.add("sourceexpenseitem");
        fieldKeys.add("sourceapplyentryid");
    }

    /**
     * Registers the validators in order: currency first, then cost center, then the expense-item
     * check.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SameCurrencySubmitValidator());
        // 校验费用承担部门
        e.addValidator(new CostCenterSubmitValidator());

        // Reads the validators already registered for this operation, which may include ones added
        // by other plugins.
        List<AbstractValidator> validators = e.getValidators();
        // Compares the exact runtime class, so a subclass of ErBillCheckExpItemCanUseValidator
        // does not count as present. Without this guard, a second instance would run the same
        // check twice and report duplicate errors.
        if (validators.stream().noneMatch(validator -> validator.getClass() == ErBillCheckExpItemCanUseValidator.class)) {
            // 校验费用项目是否可用
            e.addValidator(new ErBillCheckExpItemCanUseValidator());
        }
    }
}
