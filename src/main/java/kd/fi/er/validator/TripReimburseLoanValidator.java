/*
 * Checks a travel reimbursement bill's loan write-off entries against loan balances and reimbursed
 * amounts. validate passes each data entity to validateLoanEntry, which runs only when
 * clearloanentry has rows. Every row's clearing amount must not exceed its loan balance. Then
 * either per-currency totals (loanchecktype "1") or the bill-level total from getCheckLoanAmount
 * are compared with what the bill reimburses.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;

public class TripReimburseLoanValidator extends AbstractValidator{

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.getDataEntities()) {

            // 1. 冲销不得超过借款余额
            // 2. 冲销的借款币种在差旅明细中必须存在
            // 3. if(loanchecktype=1) 按币种，冲销总金额不能大于该币种总报销金额；
            // else {冲销总金额不能大于报销金额。}
            validateLoanEntry(entity);
        }
    }

    /**
     * Each failed rule adds its own error, so one bill can collect several messages.
     */
    public void validateLoanEntry(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        DynamicObjectCollection loanClearEntry = dynamicObject
                .getDynamicObjectCollection("clearloanentry");

        if (loanClearEntry != null && loanClearEntry.size() > 0) {

            for (DynamicObject entry : loanClearEntry) {
                BigDecimal loanoribalanceamount = entry.getBigDecimal("loanoribalanceamount");

                BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearoriamount");

                // Compared row by row in the original currency; every offending row adds the same
                // message again.
                if (loanclearoriamount.compareTo(loanoribalanceamount) > 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("冲销金额不得超过借款余额。", "TripReimburseLoanValidator_0",
                                    "fi-er-opplugin", new Object[0]));
                }
            }

            DynamicObjectCollection trips = dynamicObject.getDynamicObjectCollection("tripentry");

            // Maps each loan currency id to its localized name, used only to put the currency into
            // the messages below.
            Map<String, String> currencyMap = new HashMap<String, String>();
            DynamicObjectCollection loans = dynamicObject.getDynamicObjectCollection("clearloanentry");

            for (DynamicObject loan : loans) {
                DynamicObject loancurrencyObj = loan.getDynamicObject("loancurrency");
                if (loancurrencyObj != null) {
                    String currencyid = loancurrencyObj.getString("id");
                    currencyMap.put(currencyid, loancurrencyObj.getLocaleString("name").getLocaleValue());
                }
            }

            String loanchecktype = dynamicObject.getString("loanchecktype");
            if(loanchecktype != null && "1".equals(loanchecktype)){

                // 冲销的借款币种在差旅明细中必须存在
                Map<String, BigDecimal> entryCurrencyAmount = AmountUtils.groupByCurrency(trips, "entryentity", "entrycurrency", "orientryappamount");

                // Sums clearing amounts per loan currency in the same way the trip detail amounts
                // were summed per entry currency just above, so one currency key looks up both
                // maps.
                Map<String, BigDecimal> loanCurrencAmount = AmountUtils.groupByCurrency(loans, "loancurrency", "loanclearoriamount");

                for (Map.Entry<String, BigDecimal> entry : loanCurrencAmount.entrySet()) {
                    String currency = entry.getKey();
                    BigDecimal amount = loanCurrencAmount.get(currency);
                    // A currency whose clearing total is zero needs no reimbursement in that
                    // currency.
                    if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Example: clearing 100 in a currency with no trip detail amount gives the
                    // not-reimbursed error and skips the amount comparison.
                    if (entryCurrencyAmount.get(currency) == null) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("差旅明细中未报销“%s”，无法冲销。", "TripReimburseLoanValidator_2", "fi-er-opplugin", new Object[0]),
                                currencyMap.get(currency)));
                        continue;
                    }

                    // Example: clearing 600 against 500 of detail amounts in that currency raises
                    // the total error.
                    if (amount.compareTo(entryCurrencyAmount.get(currency)) > 0) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("币种%s总冲销金额不能大于该币种总报销金额。",
                                        "TripReimburseLoanValidator_4", "fi-er-opplugin", new Object[0]),
                                currencyMap.get(currency)));
                    }
                }

            }else {
                // Otherwise the check is bill-wide: approveamount less monthsettleamount, e.g.
                // 1000 − 200 = 800, against the summed clearing amount; clearing 500 + 400 = 900
                // exceeds it and raises the error.
                BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
                BigDecimal monthsettleAmount = dynamicObject.getBigDecimal("monthsettleamount");
                // 差旅费用合计金额
                approveAmount = approveAmount.subtract(monthsettleAmount);

                // 冲销总金额
                BigDecimal checkLoanAmount = getCheckLoanAmount(dynamicObject);
                if (checkLoanAmount.compareTo(approveAmount) > 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("冲销金额不能大于报销金额。", "TripReimburseLoanValidator_6", "fi-er-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Adds loanclearamount, not the loanclearoriamount checked per row above, across all write-off
     * rows; with no rows the total is zero.
     */
    private BigDecimal getCheckLoanAmount(DynamicObject reimburseBill) {
        BigDecimal checkloanamount = BigDecimal.ZERO;

        DynamicObjectCollection clearloanentrys = reimburseBill.getDynamicObjectCollection("clearloanentry");
        if (clearloanentrys.size() > 0) {
            for (DynamicObject entry : clearloanentrys) {
                BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearamount");
                checkloanamount = checkloanamount.add(loanclearoriamount);
            }
        }
        return checkloanamount;
    }
}
