/*
 * Runs a chain of submit checks on each bill that has expense rows. Receipt amounts must sum to
 * the approved expense amount, no receipt row may use a disabled payer bank, and the loan balance
 * limit is checked when required. Each of these failures adds a message and skips the later checks
 * for that bill. Prepay bills without a framework contract then need consistent currencies, when
 * the write-off type equals ORGI_WO, and requested totals within the contracts' loanable totals.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 借款单提交校验
 */
public class LoanBillSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(LoanBillSubmitValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
            // Bills without expense rows pass without any check.
            if (expenseEntrys == null || expenseEntrys.isEmpty()) {
                continue;
            }
            BigDecimal approveAmount =
                expenseEntrys.stream().map(v -> v.getBigDecimal("expeapprovecurramount")).reduce((v1, v2) -> v1.add(v2)).orElse(BigDecimal.ZERO);
            DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
            BigDecimal sumAmount = BigDecimal.ZERO;
            boolean isHavePayee = false;
            List<Integer> indexs = new ArrayList<>();
            // Row numbers start at 1 so the message matches what the user sees.
            int index = 1;
            for (DynamicObject accountEntry : accountEntrys) {
                sumAmount = sumAmount.add(accountEntry.getBigDecimal("receiveamount"));
                String payerType = accountEntry.getString("payertype");
                // A single payer row is enough to force the loan limit check below, even when the
                // company setting would not require it.
                if (PayerTypeEnum.PAYER.getType().equals(payerType)) {
                    isHavePayee = true;
                }

                DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                if (payerbank != null && !payerbank.getBoolean("enable")) {
                    indexs.add(index);
                }
                index += 1;
            }
            logger.info("approveAmount:" + approveAmount + ",sumAmount:" + sumAmount);
            // compareTo ignores scale, so 100.00 and 100 count as equal. Any other difference,
            // however small, fails.
            if (sumAmount.compareTo(approveAmount) != 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录的收款金额之和不等于付现金额。", "LoanBillSubmitValidator_4", "fi-er-opplugin"));
                continue;
            }

            if (!indexs.isEmpty()) {
                // Example: indexs [2, 5] prints as "[2, 5]". The first replace keeps only digits,
                // "|" and commas, giving "2,5", and the second turns commas full-width, giving
                // "2，5".
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "LoanBillSubmitValidator_5",
                        "fi-er-opplugin", indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
                continue;
            }

            // 借款额度限制提交校验
            if (isHavePayee || ErCommonUtils.storageLimits(
                ErCommonUtils.getPk(((DynamicObject) dynamicObject.get("company")).getPkValue()),
                getEntityKey())) {
                // Expense rows without an expense item are left out of the item set passed to the
                // balance lookup.
                Set<Long> itemSet =
                    (Set) dynamicObject.getDynamicObjectCollection("expenseentryentity").stream()
                        .map(row -> ErCommonUtils.getPk(
                            row.getDynamicObject("expenseitem"))).filter(pk -> pk != null)
                        .collect(Collectors.toSet());
                String msg = LoanBalanceServiceHelper.getloanBillMsg(dynamicObject.getDynamicObject("company"),
                    dynamicObject.getDynamicObject("applier"), itemSet);
                // A non-blank message from the balance helper is added as a fatal error.
                if (StringUtils.isNotBlank(msg)) {
                    this.addFatalErrorMessage(dataEntity, msg);
                    continue;
                }
            }

            if(ErEntityTypeUtils.isPrePayBill(dynamicObject.getDataEntityType().getName())) {
                // The company's "er010" parameter holds the write-off type, which picks between
                // the original-currency and local-currency comparisons below.
                String writeOffType = (String) ErCommonUtils.getEMParameter(
                    ErCommonUtils.getPk(((DynamicObject) dynamicObject.get("company")).getPkValue()), "er010");

                BigDecimal currAmountTO = BigDecimal.ZERO;
                BigDecimal expenseAmountTO = BigDecimal.ZERO;
                if (expenseEntrys!=null&&!expenseEntrys.isEmpty()) {
                    // currAmountTO is compared in the branch with the local-currency message and
                    // expenseAmountTO in the branch with the original-currency message.
                    currAmountTO = expenseEntrys.stream().map(e -> (BigDecimal) e.get("currexpenseamount"))
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

                    expenseAmountTO = expenseEntrys.stream().map(e -> (BigDecimal) e.get("expenseamount"))
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                }
                boolean frameworkcontract = dynamicObject.getBoolean("frameworkcontract");
                // Framework-contract prepayments skip all contract checks.
                if (!frameworkcontract) {
                    DynamicObjectCollection contracts = dynamicObject.getDynamicObjectCollection("contractentry");
                    if (contracts.size()>0) {

                        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)&&contracts != null && contracts.size() > 0) {

                            // For ORGI_WO, original-currency amounts are summed across rows, so
                            // contract and expense currencies must all be one. Contract {1} with
                            // expense {1} passes, while expense {1,2} fails.
                            Set<Long> concurrency = contracts.stream().map(v -> (Long) ((DynamicObject) v.get("contractexpcurrency")).getPkValue()).collect(Collectors.toSet());
                            Set<Long> expcurrency = expenseEntrys.stream().map(p -> (Long) ((DynamicObject) p.get("entrycurrency")).getPkValue()).collect(Collectors.toSet());
                            Set<Long> totalIds = Sets.newHashSet();
                            totalIds.addAll(concurrency);
                            totalIds.addAll(expcurrency);
                            if (totalIds.size()>1) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("所有预付明细分录币种、关联合同分录币种必须一致。", "RelationContractAmountValidator_11", "fi-er-opplugin")));
                                continue;
                            }
                        }
                        BigDecimal currCanAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("concurrcanloanamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

                        BigDecimal canloanAmountTO = contracts.stream().map(e -> (BigDecimal) e.get("contractcanloanamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);

                        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
                            // A positive result from compareWithTail with a tail of 0.1 means the
                            // requested total is over the contracts' loanable total. This error
                            // and the one below do not stop the loop, since no checks follow.
                            if (PublicBillUtil.compareWithTail(expenseAmountTO, canloanAmountTO, BigDecimal.valueOf(0.1)) > 0){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("预付信息申请金额原币合计不能超出关联合同可预付金额原币合计，请修改后再提交。", "RelationContractAmountValidator_17", "fi-er-opplugin"));
                            }
                        } else {
                            if (PublicBillUtil.compareWithTail(currAmountTO, currCanAmountTO, BigDecimal.valueOf(0.1)) > 0){
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("预付信息申请金额本位币合计不能超出关联合同可预付金额本位币合计，请修改后再提交。", "RelationContractAmountValidator_4", "fi-er-opplugin"));
                            }
                        }
                    }
                }
            }
        }
    }
}
