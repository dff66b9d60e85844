/*
 * Reverses a manual repay on loan bills. It loads the same header and entry fields as the repay
 * and rejects any bill whose ismanualrepay flag is off. Before the transaction, it sets the status
 * back to "G", clears the flag, and moves each repaid amount back into the matching balance, then
 * zeroes the repaid fields on the header and on every expense entry.
 */
package kd.fi.er.opplugin.daily;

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
 * @description 手动还款单单据反还款
 */
public class ErLoanBillManualRepayRollback extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the fields that the validator and the transaction step read or set; a field
        // missing from this list would not be loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("balanceamount");
        fieldKeys.add("returnedamount");
        fieldKeys.add("appliedreimburseamount");
        fieldKeys.add("approveamount");
        fieldKeys.add("ismanualrepay");

        fieldKeys.add("expeapproveamount");
        fieldKeys.add("expeapprovecurramount");
        fieldKeys.add("orgiexpebalanceamount");
        fieldKeys.add("expebalanceamount");
        fieldKeys.add("expehasreimamount");
        fieldKeys.add("expeorihasreimamount");
        fieldKeys.add("expusedamount");
        fieldKeys.add("exporiusedamount");
        fieldKeys.add("experepayamount");
        fieldKeys.add("expeorirepayamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取校验单据
                ExtendedDataEntity[] billEntities = this.getDataEntities();

                for(ExtendedDataEntity billEntity: billEntities) {

                    DynamicObject bill = billEntity.getDataEntity();

                    // 校验一：是否是手动还款单据
                    boolean isManualRepay = bill.getBoolean("ismanualrepay");
                    // The flag is the only precondition checked here. The bill's current status
                    // and its downstream bills are not examined.
                    if (!isManualRepay) {
                        this.addErrorMessage(billEntity, ResManager.loadKDString("非手动还款单据无需取消还款。", "ErLoanBillManualRepayRollback_0", "fi-er-opplugin", new Object[]{}));
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Example: a header with returned amount 700 gets balance 700 and returned amount 0.
        for (DynamicObject loanBill : e.getDataEntities()) {
            // 总表数据
            BigDecimal headRepayed = loanBill.getBigDecimal("returnedamount");

            // 恢复单据状态并取消手动还款标记
            loanBill.set("billstatus", "G");
            // Only the status, the flag and the repaid and balance fields change. The header's
            // reimbursed amount keeps the value it holds.
            loanBill.set("ismanualrepay", Boolean.FALSE);
            // 【借款余额】=【回款金额】，【回款金额】=0
            loanBill.set("balanceamount", headRepayed);
            loanBill.set("returnedamount", BigDecimal.ZERO);

            // 明细表数据
            DynamicObjectCollection loanDetailEntry = loanBill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject loanDetail : loanDetailEntry) {
                // 计算各个金额的值
                BigDecimal detailRepayAmount = loanDetail.getBigDecimal("experepayamount");
                BigDecimal detailOriRepayAmount = loanDetail.getBigDecimal("expeorirepayamount");

                // 【借款余额】=【回款金额】，
                // 【借款余额原币】=【回款原币金额】
                // 【回款金额】=0，【回款原币金额】=0
                loanDetail.set("expebalanceamount", detailRepayAmount);
                loanDetail.set("orgiexpebalanceamount", detailOriRepayAmount);
                loanDetail.set("experepayamount", BigDecimal.ZERO);
                loanDetail.set("expeorirepayamount", BigDecimal.ZERO);

            }
        }
    }

}
