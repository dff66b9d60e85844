/*
 * For each bill in the batch, checks that expense-row totals do not exceed the linked contracts'
 * reimbursable totals, and that payee-row totals do not exceed the contracts' unpaid totals. Each
 * breach adds its own error message, so a bill can collect more than one. A missing company
 * rejects the bill at once, while a framework contract or an empty contract list skips both
 * checks. The company parameter er010 decides which columns are compared: the original-currency
 * columns when it equals the ORGI_WO value, otherwise the other pair.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 *
 * 1.关联合同时，所有报销单明细报销金额之和 不可以大于 关联合同可报销金额之和；
 * 2.关联合同时，所有报销单收款明细收款金额之和 不可以大于 关联合同未付金额之和；
 * 3.选择了框架合同时不进行校验。
 *
 */
public class RelationContractAmountValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // This check comes first because the parameter lookup below reads the company's
            // primary key, so a null company has to be reported before that happens.
            if (bill.getDynamicObject("company") == null) {//公司是否为空
                this.addErrorMessage(dataEntity, ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErReimburseBaseBillEdit_0", "fi-er-formplugin"));
                continue;
            }
            //获取报销核销方式
            String writeofftype = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(((DynamicObject) bill.get("company")).getPkValue()), "er010");
            DynamicObjectCollection exps = bill.getDynamicObjectCollection("expenseentryentity");
            BigDecimal currAmountTO = BigDecimal.ZERO;
            BigDecimal expenseAmountTO = BigDecimal.ZERO;
            // Both totals stay zero when there are no expense rows. reduce sums a non-empty
            // stream, and orElse only covers the empty case; for example, rows of 100 and 50.5
            // give 150.5.
            if (exps != null && !exps.isEmpty()) {
                currAmountTO = exps.stream().map(e -> (BigDecimal) e.get("currexpenseamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                expenseAmountTO = exps.stream().map(e -> (BigDecimal) e.get("expenseamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            }
            // The skip comes before the contract rows are read, so neither the reimbursable check
            // nor the unpaid check runs for a framework contract.
            boolean frameworkcontract = bill.getBoolean("frameworkcontract");
            if (frameworkcontract) {//选择了框架合同，不进行逻辑校验
                continue;
            }
            //获取合同明细
            DynamicObjectCollection contracts = bill.getDynamicObjectCollection("contractentry");
            // A bill with no contract rows passes both checks.
            if (contracts.size() <= 0) continue;
            //合同可报销金额合计
            BigDecimal currCanAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractcurrcanamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            BigDecimal canAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractcanamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            // 按原币核销
            if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
                // An error is added only when compareWithTail, given a tail of 0.1, returns a
                // positive result. The same pattern is used for all four comparisons.
                if (PublicBillUtil.compareWithTail(expenseAmountTO, canAmountTO, BigDecimal.valueOf(0.1)) > 0) {//比较明细报销金额（原币）之和与关联合同明细可报销金额（原币）之和的大小
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额（原币）不能大于关联合同可报销金额（原币）合计，请修改后再提交。", "RelationContractAmountValidator_16", "fi-er-opplugin"));
                }
            } else {
                if (PublicBillUtil.compareWithTail(currAmountTO, currCanAmountTO, BigDecimal.valueOf(0.1)) > 0) {//比较明细报销金额之和与关联合同明细可报销金额之和的大小
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("报销金额不能大于关联合同可报销金额合计，请修改后再提交。", "RelationContractAmountValidator_0", "fi-er-opplugin"));
                }
            }
            //合同未付金额合计
            BigDecimal notPayAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractnotpayamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            BigDecimal orinotPayAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("oricontractnotpayamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            DynamicObjectCollection accounts = bill.getDynamicObjectCollection("accountentry");
            // With no payee rows, orElse makes the received total zero.
            BigDecimal receiveAmountTO = accounts.stream().map(e -> (BigDecimal) e.get("receiveamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            BigDecimal orireceiveAmountTO = accounts.stream().map(e -> (BigDecimal) e.get("orireceiveamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
            // 按原币核销
            if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
                if (PublicBillUtil.compareWithTail(orireceiveAmountTO, orinotPayAmountTO, BigDecimal.valueOf(0.1)) > 0) {//比较收款金额（原币）之和与关联合同明细未付金额（原币）之和的大小
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款金额（原币）不能大于关联合同未付金额（原币）合计，请修改后再提交。", "RelationContractAmountValidator_15", "fi-er-opplugin"));
                }
            } else {
                if (PublicBillUtil.compareWithTail(receiveAmountTO, notPayAmountTO, BigDecimal.valueOf(0.1)) > 0) {//比较收款金额之和与关联合同明细未付金额之和的大小
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款金额不能大于关联合同未付金额合计，请修改后再提交。", "RelationContractAmountValidator_14", "fi-er-opplugin"));
                }
            }
        }
    }
}
