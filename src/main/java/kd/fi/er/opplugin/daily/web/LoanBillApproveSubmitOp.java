/*
 * Prepares a loan bill for submission in the approval flow. It loads the expense, receipt,
 * applicant and contract write-off fields that validation needs, registers
 * LoanBillSubmitValidator, and before the transaction recalculates each bill's non-payment amount
 * with PublicBillUtil.calNonpayAmount.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.validator.LoanBillSubmitValidator;

/**
 * 借款单提交OP
 *
 */
public class LoanBillApproveSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(LoanBillApproveSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        // These keys make fields available that the validator and calNonpayAmount read, and they
        // are loaded even when the form does not predefine them.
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
        list.add("payertype");
        // 申请人、申请公司
        list.add("applier");
        list.add("company");
        list.add("accountentry");
        list.add("accountentry.payerbank");
        list.add("expenseentryentity.wbsrcbillid");
        list.add("expenseentryentity.wbsrcbilltype");

        //核销的金额
        list.add("contractentry");
        list.add("concurrcanloanamount");
        list.add("expnonpayamount");
        list.add("frameworkcontract");
        list.add("contractcurrwriteoff");
        list.add("contractsid");
        list.add("contractcanamount");
        list.add("expenseamount");
        list.add("contractcanloanamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("LoanBillApproveSubmitOp.onAddValidators");
        // This is the only validator added here, so no prepayment or payee-account checks run.
        e.addValidator(new LoanBillSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 计算非付款申请金额
        DynamicObject[] billList = e.getDataEntities();
        for (DynamicObject bill : billList) {
            // calNonpayAmount changes each bill before the transaction starts, so the saved data
            // includes the recalculated amount.
            PublicBillUtil.calNonpayAmount(bill);
        }
    }

}
