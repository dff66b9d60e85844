/*
 * Prepares a loan-type bill for submission. It loads a wider set of fields than the approval-flow
 * variant, including payee account, advance flag and contract entry ids. It also registers five
 * validators covering loan, prepayment, daily loan, contract entries and payee account. Before the
 * transaction, each bill gets its payer department and company filled in by CommonServiceHelper,
 * and then its non-payment amount recalculated.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.validator.DailyLoanBillSubmitValidator;
import kd.fi.er.validator.LoanBillSubmitValidator;
import kd.fi.er.validator.PayeraccountSubmitValidator;
import kd.fi.er.validator.PrepayBillSubmitValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimContractEntryValidator;

/**
 * 借款单提交OP
 *
 */
public class LoanBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        // These keys make fields available that the validators and the pre-transaction helpers
        // read, and they are loaded even when the form does not predefine them.
        List<String> list = e.getFieldKeys();
        // 设置未预定义字段，待提交时校验
        // 费用明细
        list.add("expenseentryentity");
        list.add("expenseamount");
        list.add("expenseitem");
        list.add("entrycurrency");
        list.add("expeapprovecurramount");
        list.add("currexpenseamount");
        list.add("approveamount");
        // 收款明细
        list.add("accountentry");
        list.add("payer");
        list.add("orireceiveamount");
        list.add("receiveamount");
        list.add("accountcurrency");
        list.add("paymode");
        list.add("payerdeptid");
        list.add("payercompid");
        list.add("expensetypenum");
        // 申请人、申请公司
        list.add("applier");
        list.add("company");
        list.add("isadvance");
        list.add("payertype");
        list.add("accountentry");
        // The payee bank, type, organization, payer and account on the account entries are what
        // PayeraccountSubmitValidator and handlePayerDeptAndCompInfo work with.
        list.add("accountentry.payerbank");
        list.add("accountentry.payertype");
        list.add("accountentry.casorg");
        list.add("accountentry.payer");
        list.add("accountentry.payeraccount");
        list.add("expenseentryentity.wbsrcbillid");
        list.add("expenseentryentity.wbsrcbilltype");
        //核销的金额
        list.add("contractentry");
        // The source bill id and the apply-project number on expense entries are loaded with the
        // contract fields for the write-off checks.
        list.add("expenseentryentity.sourcebillid");
        list.add("expenseentryentity.applyprojectno");
        list.add("concurrcanloanamount");
        list.add("expnonpayamount");
        list.add("frameworkcontract");
        list.add("contractcurrwriteoff");
        list.add("contractsid");
        list.add("contractcanamount");
        list.add("expenseamount");
        list.add("contractcanloanamount");
        list.add("ispush");

        // contractentry.id is loaded so contract entries can be told apart individually, and
        // detailtype sits alongside it.
        list.add("contractentry.id");
        list.add("detailtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators are added in this order, and all of them run as part of the submit
        // validation.
        e.addValidator(new LoanBillSubmitValidator());
        e.addValidator(new PrepayBillSubmitValidator());
        e.addValidator(new DailyLoanBillSubmitValidator());
        e.addValidator(new PublicReimContractEntryValidator());
        //提交时检查收款账号
        e.addValidator(new PayeraccountSubmitValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject d : objects) {
            // For each bill, the payer department and company are handled first and the
            // non-payment amount is calculated second, both before the transaction starts.
            CommonServiceHelper.handlePayerDeptAndCompInfo(d);
            // 计算非付款申请金额
            PublicBillUtil.calNonpayAmount(d);
        }
    }
}
