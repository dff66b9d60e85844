/*
 * Checks the write-off application amounts on each submitted reimbursement bill, but only for
 * bills whose applicant company has the over-apply control switched off. Bills with no write-off
 * application rows, no company, or a company key of null or 0 are skipped. For each remaining
 * bill, the company's loan check type is looked up and passed to
 * AmountCheckUtil.loanClearEntryCheck, and any message it returns becomes that bill's error.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountCheckUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;

/**
 * 报销单提交时，未开启超申控制的，校验核销申请的金额
 */
public class ReimBillOverApplySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        // Bills run in order; an error on one bill does not stop the bills after it from being
        // checked in this pass.
        for(ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection writeOffApplyEntrys = dynamicObject.getDynamicObjectCollection("writeoffapply");
            // A null or empty write-off application entry means there is nothing to check, so the
            // bill passes.
            if(writeOffApplyEntrys == null || writeOffApplyEntrys.size() < 1){
                continue;
            }
            DynamicObject applyerCompany = dynamicObject.getDynamicObject("company");
            if(applyerCompany == null){
                continue;
            }
            Long applyerCompanyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
            if(applyerCompanyId == null || applyerCompanyId.compareTo(0L) == 0){
                continue;
            }
            //是否开启超申控制
            boolean isOverApply = ReimburseControlUtils.isOverApplyControl(applyerCompanyId);
            //不开启超申控制时校验核销申请的金额
            if(isOverApply){
                continue;
            }
            String loanType =  (String) ErCommonUtils.getLoanCheckType(applyerCompanyId);
            if(loanType == null){
                // A null loan check type from the company falls back to the code "1" before the
                // amount check runs.
                loanType = "1";
            }
            // The check reports a problem by returning a message; null or an empty string means
            // the bill passes.
            String checkMessage = AmountCheckUtil.loanClearEntryCheck(dynamicObject,loanType,"applyCheckType");
            if(checkMessage != null && !"".equals(checkMessage)){
                this.addErrorMessage(dataEntity,checkMessage);
                continue;
            }
        }

    }
}
