/*
 * Checks travel requests on submit, and only for bills flagged as loans. It verifies the repayment
 * date against bizdate, requires payee rows that each have a payer, and requires the summed
 * receive amounts to equal encashamount. It then asks LoanBalanceServiceHelper for a loan-balance
 * message built from the company, the applier and the trip expense items, and reports any such
 * message as fatal. Errors build up for each bill, and only an amount mismatch skips the balance
 * lookup.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差申请提交校验器：借款时校验还款日期、收款信息及借款余额
 */
public class TripReqApproveSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            //是否借款
            boolean isLoan = dynamicObject.getBoolean("isloan");
            if(isLoan){
                Date repaydate = dynamicObject.getDate("repaymentdate");
                Date bizdate = dynamicObject.getDate("bizdate");
                // before is strict, so a repayment date equal to the business date passes.
                if(repaydate == null || repaydate.before(bizdate)){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("预计还款日期必须晚于申请日期。", "TripReqApproveSubmitValidator_0", "fi-er-opplugin", new Object[0]));
                }

                DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
                //收款人
                if(accountEntrys == null || accountEntrys.size() == 0){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("请填写收款人。", "TripReqApproveSubmitValidator_1", "fi-er-opplugin", new Object[0]));
                }

                BigDecimal totalReceiveAmount = BigDecimal.ZERO;
                // 收款信息收款金额本位币之和应等于支付金额 存在多币种情况
                for(DynamicObject accountEntry : accountEntrys){
                    BigDecimal receiveAmount = accountEntry.getBigDecimal("receiveamount");
                    totalReceiveAmount = totalReceiveAmount.add(receiveAmount);
                    if(accountEntry.get("payer") == null){
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("请填写收款人。", "TripReqApproveSubmitValidator_1", "fi-er-opplugin", new Object[0]));
                    }
                }
                BigDecimal encashamount = dynamicObject.getBigDecimal("encashamount");
                // A mismatch skips the loan-balance lookup for this bill. The other errors already
                // recorded remain.
                if(totalReceiveAmount.compareTo(encashamount) != 0){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款金额本位币之和应等于付现金额。","TripReqApproveSubmitValidator_2", "fi-er-opplugin", new Object[0]));
                    continue;
                }

                // Collects the distinct non-null expense item keys from all trip entries for the
                // balance lookup.
                Set<Long> itemSet = (dynamicObject.getDynamicObjectCollection("tripentry").stream().map(row -> ErCommonUtils.getPk(row.getDynamicObject("tripexpenseitem"))).filter(pk -> pk != null).collect(Collectors.toSet()));
                String msg = LoanBalanceServiceHelper.getloanBillMsg(dynamicObject.getDynamicObject("company"), dynamicObject.getDynamicObject("applier"),itemSet);
                if(StringUtils.isNotBlank(msg)){
                    // A non-blank message from the helper is recorded as a fatal error, not an
                    // ordinary one.
                    this.addFatalErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
