/*
 * Prepares the public reimbursement bill for submission in two steps. It adds field keys to the
 * list the operation loads, so that the validators can read those fields from the bill. It then
 * registers five validators that check the bill's payment accounts, loan write-offs, linked
 * contract amounts, in-transit amounts and contract rows.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.validator.ReimbAccEntryForPayableValidator;
import kd.fi.er.validator.ReimbWrLoanEntryForPayableValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimContractEntryValidator;
import kd.fi.er.validator.publicbiz.bill.reim.PublicReimOnWayAmountValidator;
import kd.fi.er.validator.publicbiz.bill.reim.RelationContractAmountValidator;

/**
 * 对公报销单提交操作插件
 */
public class PublicReimBillSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The list returned by the event args is changed in place. Keys added to it here join the
        // fields loaded for each bill.
        List<String> fieldList = e.getFieldKeys();
        // 对公付款账户
        fieldList.add("accountentry");
        fieldList.add("payeraccount");
        // 冲销金额
        fieldList.add("writeoffmoney");
        fieldList.add("accountentry");
        fieldList.add("loanbillnov1");
        fieldList.add("applier");
        // 收款类型
        fieldList.add("payertype");
        fieldList.add("payername");
        // 申请人公司
        fieldList.add("company");
        fieldList.add("contractentry");
        fieldList.add("payamount");
        // wbs
        fieldList.add("expenseentryentity.wbsrcbillid");
        fieldList.add("expenseentryentity.wbsrcbilltype");
        fieldList.add("expeapprovecurramount");
        fieldList.add("expnonpayamount");
        // 合同未付款
        fieldList.add("contractnonpayamount");
        //合同
        fieldList.add("contractsid");
        fieldList.add("frameworkcontract");
        // 借款合同号
        fieldList.add("loancontractno");
        //借款来源项目号
        fieldList.add("loanprojectno");
        //费用明细类型
        fieldList.add("detailtype");
        // wbs相关单据编号
        fieldList.add("wbsrcbillno");
        fieldList.add("currexpenseamount");
        fieldList.add("wbcuramount");
        //合同货款未付款
        fieldList.add("oricontractnonpayamount");
        fieldList.add("accloanamount");
        fieldList.add("oricontractnotpayamount");
        //合同可用金额
        fieldList.add("contractcanamount");
        //本次货款付款
        fieldList.add("orireceiveamount");
        //合同币种
        fieldList.add("contractexpcurrency");
        //合同汇率
        fieldList.add("contractexpchangerate");
        //合同汇率类型
        fieldList.add("contractexpquotetype");
        //货款未付款
        fieldList.add("contractnotpayamount");
        fieldList.add("ispush");
        //单据分录费用类型
        fieldList.add("detailtype");
    }

    /**
     * Each call appends one validator to the event's validator list. This method registers no
     * other checks.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验：对公付款信息
        e.addValidator(new ReimbAccEntryForPayableValidator());
        // 校验：冲借款信息
        e.addValidator(new ReimbWrLoanEntryForPayableValidator());
        // 校验：关联合同金额
        e.addValidator(new RelationContractAmountValidator());
        //校验：在途金额
        e.addValidator(new PublicReimOnWayAmountValidator());
        //校验：合同分录
        e.addValidator(new PublicReimContractEntryValidator());
    }
}
