/*
 * Undoes a manual repayment on trip request loan bills. A validator adds a fatal error for any
 * bill whose ismanualrepay flag is false. Before the transaction, each bill goes back to status G
 * and the flag is cleared. On the header and on every trip entry row, the repaid amount is moved
 * into the balance and the repaid amount is zeroed.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 差旅申请借款单取消手动还款
 *
 */
public class ErTripReqLoanBillManualRepayRollbackOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the ismanualrepay flag the validator checks, plus the header and row amounts moved in
     * beforeExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");//单据状态
        fieldKeys.add("balanceamount");//单据头-余额（本位币）
        fieldKeys.add("returnedamount");//单据头-已还款金额
        fieldKeys.add("approveamount");//单据头-批准借款金额
        fieldKeys.add("ismanualrepay");//单据头-是否手工还款

        fieldKeys.add("triporiaccappamount");//差旅明细-报销日期原币批准金额
        fieldKeys.add("tripaccappamount");//差旅明细-报销日期批准金额
        fieldKeys.add("triporiamount");//差旅明细-原币金额
        fieldKeys.add("tripamount");//差旅明细-金额
        fieldKeys.add("accusedamount");//差旅明细-核销已报销金额
        fieldKeys.add("oriaccusedamount");//差旅明细-报销日期原币已报销金额
        fieldKeys.add("experepayamount");//差旅明细-核销已还款金额
        fieldKeys.add("expeorirepayamount");//差旅明细-报销日期原币已还款金额
        fieldKeys.add("accbalanceamount");//差旅明细-报销日期余额
        fieldKeys.add("oriaccbalanceamount");//差旅明细-报销日期原币余额
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验单据是否为手动还款
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntities = this.getDataEntities();
                for (final ExtendedDataEntity billEntity : billEntities) {
                    DynamicObject bill = billEntity.getDataEntity();
                    boolean isManualRepay = bill.getBoolean("ismanualrepay");
                    if (!isManualRepay) {
                        addFatalErrorMessage(billEntity, ResManager.loadKDString("非手动还款的单据，无需取消还款。", "ErTripReqLoanBillManualRepayRollbackOp_0", "fi-er-opplugin"));
                    }
                }
            }
        });
    }

    /**
     * The restored balances come from the repaid amounts the manual repayment wrote; usedamount
     * and the reimbursed row amounts are not changed here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject loanBill : e.getDataEntities()) {
            //取消还款时，设置余额 = 已还款金额
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");
            loanBill.set("billstatus", "G"); //设置单据状态为"已付款"
            loanBill.set("ismanualrepay", Boolean.FALSE); //设置是否手工还款为"否"
            loanBill.set("balanceamount", headRepayed);
            loanBill.set("returnedamount", BigDecimal.ZERO);
            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("tripentry");
            for (DynamicObject loanDetail : loanDetailEntry) {
                //取消还款时，设置余额 = 已还款，已还款清零
                BigDecimal detailRepayAmount = loanDetail.getBigDecimal("experepayamount");
                BigDecimal detailOriRepayAmount = loanDetail.getBigDecimal("expeorirepayamount");
                loanDetail.set("accbalanceamount", detailRepayAmount);
                loanDetail.set("oriaccbalanceamount", detailOriRepayAmount);
                loanDetail.set("expeorirepayamount", BigDecimal.ZERO);
                loanDetail.set("experepayamount", BigDecimal.ZERO);
            }
        }
    }

}
